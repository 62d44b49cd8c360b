package com.telnodex.ui.booking

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.telnodex.data.DayAvailability
import com.telnodex.data.Repo
import com.telnodex.data.ServiceCard
import com.telnodex.ui.MAX_PLACE_PHOTOS
import com.telnodex.ui.PhotoButtons
import com.telnodex.ui.PhotoGrid
import com.telnodex.ui.dailyLimitText
import com.telnodex.ui.duration
import com.telnodex.ui.isolate
import com.telnodex.ui.money
import com.telnodex.ui.thumbnailOf
import com.telnodex.ui.components.AreaField
import com.telnodex.ui.components.Card
import com.telnodex.ui.components.Chip
import com.telnodex.ui.components.Divider
import com.telnodex.ui.components.Eyebrow
import com.telnodex.ui.components.Failed
import com.telnodex.ui.components.Field
import com.telnodex.ui.components.KeyValue
import com.telnodex.ui.components.Loading
import com.telnodex.ui.components.PrimaryAction
import com.telnodex.ui.components.SecondaryAction
import com.telnodex.ui.components.ServiceGlyph
import com.telnodex.ui.theme.citrus
import com.telnodex.ui.theme.grime
import com.telnodex.ui.theme.inkMuted
import com.telnodex.ui.theme.outline
import com.telnodex.ui.theme.rinsePale
import com.telnodex.ui.theme.settled
import com.telnodex.ui.theme.squeegee
import com.telnodex.ui.theme.warn
import java.time.LocalDate
import java.time.format.TextStyle
import java.util.Locale
import java.util.UUID

/**
 * Booking: the basket with its quantities and estimate, a day and an optional time, the
 * guest's contact, the place, notes and photos. On success [onBooked] gets the job id and the
 * picked photos, once.
 */
@Composable
fun BookingScreen(
    repo: Repo,
    serviceId: String,
    onBooked: (String, List<String>) -> Unit,
) {
    // A fresh form on each visit: the view model outlives the screen, keyed per visit.
    val visit = rememberSaveable { UUID.randomUUID().toString() }
    val vm: BookingViewModel = viewModel(
        key = "booking-$serviceId-$visit",
        factory = viewModelFactory { initializer { BookingViewModel(repo, serviceId) } },
    )
    val form by vm.form.collectAsState()
    val context = LocalContext.current
    var timeOpen by remember { mutableStateOf(false) }
    var photoError by remember { mutableStateOf<String?>(null) }
    // Keyed on the booked job, so the caller hears of it once.
    LaunchedEffect(form.booked) { form.booked?.let { onBooked(it.id, form.photos) } }

    if (form.loading) return Loading()
    form.loadError?.let { message ->
        return Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Failed(message, offline = form.offline, onRetry = vm::start)
        }
    }
    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        LazyColumn(
            Modifier.fillMaxWidth().weight(1f),
            contentPadding = PaddingValues(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item { Eyebrow("الخدمات") }
            items(form.basket, key = { it.service.id }) { line ->
                BasketLine(line, removable = form.basket.size > 1, vm)
            }
            if (form.picking) {
                val addable = form.addable
                items(
                    addable.size,
                    key = ServiceKeyAt({ "pick:${(it as ServiceCard).id}" }, addable),
                    contentType = ServiceContentTypeAt(ServiceDefaultContentType, addable),
                ) { i -> ServicePickerItem(addable[i], vm::add) }
            }
            if (form.addable.isNotEmpty()) item {
                SecondaryAction(if (form.picking) "إغلاق القائمة" else "أضف خدمة أخرى") {
                    vm.picking(!form.picking)
                }
            }
            item {
                Card {
                    KeyValue("التقدير", money(form.estimate), valueColor = squeegee, emphasise = true)
                    KeyValue("المدة التقديرية", duration(form.estimatedMinutes))
                }
            }
            item { Eyebrow("اليوم") }
            item {
                val days = form.days
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(
                        days.size,
                        key = DayKeyAt({ (it as DayAvailability).date }, days),
                        contentType = DayContentTypeAt(DayDefaultContentType, days),
                    ) { i -> DayItemContent(days, form, vm)(this, i) }
                }
            }
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Chip("أي وقت", form.time == null) { vm.pickTime(null) }
                    Chip(form.time?.let { "الساعة ${isolate(it)}" } ?: "حدّد ساعة", form.time != null) {
                        timeOpen = true
                    }
                }
            }
            if (form.guest) {
                item { Eyebrow("بيانات التواصل") }
                item { Field(form.name, { v -> vm.edit { it.copy(name = v) } }, label = "الاسم") }
                item {
                    Field(form.phone, { v -> vm.edit { it.copy(phone = v) } }, label = "رقم الهاتف",
                        keyboard = KeyboardType.Phone, ltr = true)
                }
            }
            item { Eyebrow("المكان") }
            item { AreaField(repo, form.area, { a -> vm.edit { it.copy(area = a) } }, farNote = true) }
            item { Field(form.address, { v -> vm.edit { it.copy(address = v) } }, label = "العنوان") }
            item {
                Field(form.notes, { v -> vm.edit { it.copy(notes = v) } }, label = "ملاحظات",
                    singleLine = false)
            }
            item {
                Card {
                    Eyebrow("صور المكان")
                    Spacer(Modifier.height(10.dp))
                    // Thumbnails decode off the main thread; a slot stays empty until its turn.
                    val thumbs by produceState<List<ImageBitmap?>>(form.photos.map { null }, form.photos) {
                        value = form.photos.map { thumbnailOf(context, Uri.parse(it))?.asImageBitmap() }
                    }
                    if (form.photos.isNotEmpty()) {
                        PhotoGrid(thumbs, onRemove = { i ->
                            vm.edit { f -> f.copy(photos = f.photos.filterIndexed { j, _ -> j != i }) }
                        })
                        Spacer(Modifier.height(10.dp))
                    }
                    PhotoButtons(
                        room = MAX_PLACE_PHOTOS - form.photos.size,
                        enabled = !form.submitting,
                        onPicked = { uris ->
                            photoError = null
                            vm.edit { f -> f.copy(photos = (f.photos + uris.map { it.toString() }).take(MAX_PLACE_PHOTOS)) }
                        },
                        onFailed = { photoError = it },
                    )
                    photoError?.let { Text(it, color = warn, style = MaterialTheme.typography.bodySmall) }
                }
            }
            // What the form's rules say about this basket, before the send button does.
            if (form.addonOnly) item { Warning("الإضافات تُطلب مع خدمة أساسية في الزيارة نفسها — أضف خدمة أساسية.") }
            if (form.needsInspection) item {
                Warning("بعض الخدمات تُسعَّر بعد المعاينة: يزوركم مشرفنا ثم نرسل عرض السعر.", citrus)
            }
            if (form.requirements.isNotEmpty()) item {
                Warning((listOf("عليك تأمين:") + form.requirements).joinToString("\n"), inkMuted)
            }
            if (form.leftToday <= 0) item { Warning(dailyLimitText()) }
        }
        Column(
            Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surface),
        ) {
            Divider()
            Column(
                Modifier.navigationBarsPadding().padding(horizontal = 16.dp, vertical = 10.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                form.error?.let { Text(it, color = warn, style = MaterialTheme.typography.bodySmall) }
                // After a refused send, the same button sends again.
                PrimaryAction(
                    "أرسل الطلب",
                    enabled = form.submittable,
                    busy = form.submitting,
                    onClick = vm::submit,
                )
            }
        }
    }

    if (timeOpen) {
        val state = rememberTimePickerState(initialHour = 9, initialMinute = 0, is24Hour = true)
        AlertDialog(
            onDismissRequest = { timeOpen = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        vm.pickTime("%02d:%02d".format(Locale.US, state.hour, state.minute))
                        timeOpen = false
                    },
                    content = ComposableSingletonsBookingScreen.doneLabel,
                )
            },
            dismissButton = {
                TextButton(onClick = { timeOpen = false }, content = ComposableSingletonsBookingScreen.cancelLabel)
            },
            text = { TimePicker(state) },
        )
    }
}

/** One basket line: the service, its quantity with steppers, the line's amount and tier notes. */
@Composable
private fun BasketLine(line: BasketItem, removable: Boolean, vm: BookingViewModel) {
    val s = line.service
    Card {
        Row(verticalAlignment = Alignment.CenterVertically) {
            ServiceGlyph(s.icon, name = s.name)
            Spacer(Modifier.width(11.dp))
            Column(Modifier.weight(1f)) {
                Text(s.name ?: "—", style = MaterialTheme.typography.titleSmall)
                Text(
                    if (s.needsInspection) "يُسعَّر بعد المعاينة"
                    else "${money(line.unitPrice)} لكل ${s.unitLabel ?: "وحدة"}",
                    color = inkMuted,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            // The last line stays: the basket never empties.
            if (removable) IconButton(onClick = { vm.remove(s.id) }) {
                Icon(Icons.Default.Close, "احذف ${s.name ?: ""}", tint = inkMuted)
            }
        }
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { vm.quantity(s.id, -1) }) { Icon(Icons.Default.Remove, "أنقص", tint = squeegee) }
            // The field keeps what is typed; only a quantity the service allows reaches the view
            // model, and on leaving, the field shows the line's quantity again.
            var typed by remember(line.quantity) { mutableStateOf(line.quantity.toString()) }
            Field(
                typed,
                { v ->
                    typed = v
                    v.toIntOrNull()?.takeIf { it in s.minimum..9999 }?.let { vm.quantityTo(s.id, it) }
                },
                label = s.unitLabel ?: "الكمية",
                modifier = Modifier.width(96.dp)
                    .onFocusChanged { if (!it.hasFocus) typed = line.quantity.toString() },
                keyboard = KeyboardType.Number,
                ltr = true,
            )
            IconButton(onClick = { vm.quantity(s.id, 1) }) { Icon(Icons.Default.Add, "زِد", tint = squeegee) }
            Spacer(Modifier.weight(1f))
            Text(
                if (s.needsInspection) "بعد المعاينة" else money(line.amount),
                color = squeegee,
                style = MaterialTheme.typography.titleSmall,
            )
        }
        line.saving?.let { Text(it, color = settled, style = MaterialTheme.typography.labelSmall) }
        line.nextRate?.let { Text(it, color = settled, style = MaterialTheme.typography.labelSmall) }
    }
}

/** A notice the form's rules raise, tinted by how much it stops the booking. */
@Composable
private fun Warning(text: String, tint: androidx.compose.ui.graphics.Color = warn) {
    Text(
        text,
        Modifier.fillMaxWidth().clip(MaterialTheme.shapes.medium)
            .border(1.dp, tint.copy(alpha = 0.4f), MaterialTheme.shapes.medium).padding(12.dp),
        color = tint,
        style = MaterialTheme.typography.bodyMedium,
    )
}

/**
 * One day of the strip: weekday and day number. A closed (FULL) day can't be picked; when the
 * server's counts are known, the day also says whether it is free, busy or full.
 */
@Composable
fun DayCell(
    date: LocalDate,
    open: Boolean,
    busy: Boolean,
    selected: Boolean,
    countKnown: Boolean,
    onPick: () -> Unit,
) {
    val shape = MaterialTheme.shapes.medium
    Column(
        Modifier
            .width(66.dp)
            .clip(shape)
            .background(if (selected) rinsePale else MaterialTheme.colorScheme.surface)
            .border(1.dp, if (selected) squeegee else outline, shape)
            .clickable(enabled = open, onClick = onPick)
            .padding(vertical = 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(date.dayOfWeek.getDisplayName(TextStyle.SHORT, Locale("ar")), color = inkMuted,
            style = MaterialTheme.typography.labelSmall)
        Text(isolate("${date.dayOfMonth}/${date.monthValue}"), color = if (open) squeegee else grime,
            style = MaterialTheme.typography.titleSmall)
        if (countKnown) {
            Text(
                when { !open -> "ممتلئ"; busy -> "مزدحم"; else -> "متاح" },
                color = when { !open -> grime; busy -> citrus; else -> settled },
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

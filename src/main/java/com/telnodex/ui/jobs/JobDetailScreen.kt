package com.telnodex.ui.jobs

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Event
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.telnodex.data.JobView
import com.telnodex.data.Repo
import com.telnodex.data.ServiceLocator
import com.telnodex.data.Status
import com.telnodex.ui.Load
import com.telnodex.ui.MAX_PLACE_PHOTOS
import com.telnodex.ui.PhotoButtons
import com.telnodex.ui.PhotoGrid
import com.telnodex.ui.PhotoViewer
import com.telnodex.ui.art.SuccessMark
import com.telnodex.ui.clock
import com.telnodex.ui.components.Card
import com.telnodex.ui.components.Divider
import com.telnodex.ui.components.Failed
import com.telnodex.ui.components.FoldLine
import com.telnodex.ui.components.KeyValue
import com.telnodex.ui.components.Loading
import com.telnodex.ui.components.RowNumber
import com.telnodex.ui.components.SecondaryAction
import com.telnodex.ui.components.SectionHeader
import com.telnodex.ui.components.ServiceGlyph
import com.telnodex.ui.components.WipeTimeline
import com.telnodex.ui.duration
import com.telnodex.ui.formatPhone
import com.telnodex.ui.isolate
import com.telnodex.ui.longDate
import com.telnodex.ui.money
import com.telnodex.ui.money.PriceBreakdown
import com.telnodex.ui.quantity
import com.telnodex.ui.spanText
import com.telnodex.ui.statusExplainer
import com.telnodex.ui.theme.citrus
import com.telnodex.ui.theme.inkMuted
import com.telnodex.ui.theme.outline
import com.telnodex.ui.theme.rinsePale
import com.telnodex.ui.theme.settled
import com.telnodex.ui.theme.squeegee
import com.telnodex.ui.theme.warn
import com.telnodex.ui.workDayLabel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Number of lines shown.
const val LINES_SHOWN = 4

@Composable
fun JobDetailScreen(
    repo: Repo,
    id: String,
    /** Photo URIs handed over by the wizard, sent via sendHandedOver when the screen opens. */
    sendPhotos: List<String> = emptyList(),
    /** True right after a client creates the booking: opens the booking-confirmed
     *  overlay. The seeded boolean is rememberSaveable-backed, so it is one-shot
     *  for this back-stack entry, survives config changes and closes on dismiss. */
    fresh: Boolean = false,
    onOpenInvoice: (String) -> Unit,
    /** Defaults to a no-op. */
    onOpenProfile: () -> Unit = {},
    /** Called with the job id from a closed job's "Rate your team". */
    onRateTeam: (String) -> Unit = {},
) {
    // Keying by id gives each job its own ViewModel in the store. Without the key, opening another
    // job from the same owner would reuse the model built for the first id.
    val model: JobDetailViewModel = viewModel(
        key = "job-$id",
        initializer = { JobDetailViewModel(repo, id) },
    )
    val load by model.state.collectAsState()
    val cancelError by model.cancelError.collectAsState()
    val cancelling by model.cancelling.collectAsState()
    val photos by model.photos.collectAsState()
    // This uses plain remember, not rememberSaveable, so a configuration change closes an open
    // cancel dialog. bookedShown below survives one.
    var askCancel by remember { mutableStateOf(false) }
    val context = LocalContext.current

    // The effect runs again whenever the screen re-enters composition, such as after a
    // configuration change. The same sendPhotos list is then passed to sendHandedOver again.
    LaunchedEffect(id) {
        // Load the job and its photos, then send any handed-over photos.
        model.load()
        model.loadPhotos()
        model.sendHandedOver(context, sendPhotos)
    }

    // Binding the delegated state to a local lets the branches smart-cast it to Busy, Broken or
    // Ready.
    when (val current = load) {
        is Load.Busy -> Loading()
        is Load.Broken -> Box(
            Modifier.fillMaxSize(), contentAlignment = Alignment.Center,
        ) { Failed(current.message, offline = current.offline, onRetry = { model.load() }) }
        is Load.Ready -> {
            val view = current.value
            // Confirm clears askCancel before calling cancel, so the dialog closes whatever the
            // outcome. A failure shows through cancelError under the details.
            if (askCancel) {
                CancelDialog(
                    onDismiss = { askCancel = false },
                    onConfirm = {
                        askCancel = false
                        model.cancel()
                    },
                )
            }
            Column(
                Modifier
                    .fillMaxSize()
                    .background(MaterialTheme.colorScheme.background),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                HeadBlock(view, Modifier.padding(start = 16.dp, top = 8.dp, end = 16.dp), onOpenProfile)
                // weight(1f) gives the list the height left under HeadBlock, so it scrolls there
                // instead of pushing past the screen.
                LazyColumn(
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    contentPadding = PaddingValues(start = 16.dp, top = 14.dp, end = 16.dp, bottom = 32.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    item { StateBlock(view) }
                    if (view.state.finished) {
                        // Remembered on onRateTeam and view so the callback keeps the same identity across
                        // recompositions until either one changes.
                        item { RateTeamBlock(remember(onRateTeam, view) { { onRateTeam(view.id) } }) }
                    }
                    item { ServicesBlock(view) }
                    item { MoneyBlock(view, view.balance ?: 0.0, onOpenInvoice) }
                    item { DetailBlock(view) }
                    // Photos stay visible while uploads are in flight, even when the count is still
                    // zero and the section is closed.
                    if (view.photoCount > 0 || view.photosOpen || photos.sending > 0) item { PlacePhotosBlock(view, photos, model) }
                    if (cancelError != null) {
                        // A delegated property cannot be smart-cast, so the null check above is
                        // restated with !!.
                        item { Text(cancelError!!, color = warn, style = MaterialTheme.typography.bodyMedium) }
                    }
                    // The button only asks for confirmation; it is disabled while cancelling so a
                    // second request cannot start.
                    if (view.cancellable) item { SecondaryAction(label = if (cancelling) "جارٍ الإلغاء…" else "إلغاء الطلب", enabled = !cancelling, destructive = true, onClick = remember { { askCancel = true } }) } else if (view.state.open) item(content = ComposableSingletons.workStartedNote)
                }
            }
        }
    }

    // Booking-confirmed overlay, shown for a fresh booking only; it only hides.
    var bookedShown by rememberSaveable(id) { mutableStateOf(fresh) }
    // The overlay is emitted after the state content, so it draws on top of it. It shows in every
    // load state, not only Ready.
    if (bookedShown) {
        // number stays null until the job is Ready, so the overlay can open without a booking
        // number.
        val number = (load as? Load.Ready)?.value?.number
        BookedOverlay(number, { bookedShown = false })
    }

}

/** Head card of the job; tapping it calls [onOpenProfile]. */
@Composable
private fun HeadBlock(job: JobView, modifier: Modifier = Modifier, onOpenProfile: () -> Unit = {}) = Card(modifier) {
    headBlockContent(job, onOpenProfile, this)
}

/**
 * Passes onOpenProfile to the account card as onClick.
 */
@Composable
internal fun headBlockContent(view: JobView, onOpenProfile: (() -> Unit)?, card: ColumnScope) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            ServiceGlyph(view.serviceIcon, name = view.serviceName)
            Spacer(Modifier.width(12.dp))
            // Weight 1f gives the text column whatever width the glyph and spacer leave, so long
            // service names stay inside the row.
            Column(Modifier.weight(1f)) {
                // A missing name or order number shows the dash placeholder instead of "null".
                Text(view.serviceName ?: "—", style = MaterialTheme.typography.titleMedium)
                Text("طلب رقم ${view.number ?: "—"}", style = MaterialTheme.typography.bodySmall, color = inkMuted)
            }
        }

        Spacer(Modifier.height(10.dp))
        // appointmentOf supplies a pair, split into its date line and time line.
        val (appDate, appTime) = appointmentOf(view)
        HeadFact(Icons.Default.Event, appDate, appTime)

        Spacer(Modifier.height(8.dp))
        // The amount and the account, of equal width.
        Row(
            Modifier.height(IntrinsicSize.Min),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The amount owed or paid, if any.
            headMoney(view)?.let { (label, value, unpaid) ->
                HeadFact(
                    Icons.Default.Payments, label, money(value),
                    Modifier.weight(1f).fillMaxHeight(),
                    tint = if (unpaid) citrus else settled,
                    valueColor = if (unpaid) citrus else settled,
                )
            }
            // The account, or the guest's details.
            val isGuestData = ServiceLocator.repo(LocalContext.current).api.isGuest
            // Inside the row's IntrinsicSize.Min height, fillMaxHeight stretches this card to
            // match the taller neighbour. Weight 1f shares the width equally with the money card,
            // or takes the whole row when headMoney returns null.
            HeadFact(
                Icons.Default.Person,
                if (isGuestData) "بياناتي" else "حسابي",
                if (isGuestData) "الاسم والرقم والعنوان" else "بياناتي ورصيدي",
                Modifier.weight(1f).fillMaxHeight(),
                onClick = onOpenProfile,
            )
        }
}

/**
 * A fact in a head row: an icon, then a label and a value; with onClick the row becomes a button
 * with an arrow.
 */
@Composable
private fun HeadFact(
    icon: ImageVector,
    label: String,
    value: String,
    modifier: Modifier = Modifier,
    tint: androidx.compose.ui.graphics.Color = squeegee,
    valueColor: androidx.compose.ui.graphics.Color = Color.Unspecified,
    onClick: (() -> Unit)? = null,
) {
    // A fact on a tile of uniform height; passing onClick makes the row clickable.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(MaterialTheme.shapes.medium)
            .background(
                if (onClick != null) rinsePale.copy(alpha = .45f) else MaterialTheme.colorScheme.background,
            )
            .border(
                1.dp,
                if (onClick != null) squeegee.copy(alpha = .35f) else outline,
                MaterialTheme.shapes.medium,
            )
            .then(
                if (onClick != null)
                    Modifier.clickable(onClickLabel = "فتح $label", role = Role.Button, onClick = onClick)
                else Modifier,
            )
            .heightIn(min = 52.dp)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The null content description leaves the icon out of accessibility output; the label text
        // carries the meaning.
        Icon(icon, null, modifier = Modifier.size(20.dp), tint = tint)
        Spacer(Modifier.width(10.dp))
        // weight(1f) takes the remaining width, so the arrow stays at the end edge.
        Column(Modifier.weight(1f)) {
            Text(label, style = MaterialTheme.typography.labelSmall, color = inkMuted)
            Text(
                value,
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.Bold,
                color = valueColor,
            )
        }
        if (onClick != null) {
            Spacer(Modifier.width(6.dp))
            // AutoMirrored flips the arrow in right-to-left layouts. Its null description relies
            // on the click label "فتح $label" to announce the action.
            Icon(Icons.AutoMirrored.Filled.ArrowForward, null, modifier = Modifier.size(18.dp), tint = squeegee)
        }
    }
}

/** The appointment: during inspection, the inspection appointment; otherwise the requested one. */
fun appointmentOf(job: JobView): Pair<String, String> = when {
    // The inspection date is used only in INSPECTION state with a non-blank date. Otherwise even
    // an inspection job falls back to the required date. A null inspectionTime drops the " · time"
    // suffix, while the required time is always appended.
    job.state == Status.INSPECTION && !job.inspectionDate.isNullOrBlank() ->
        "موعد المعاينة" to (longDate(job.inspectionDate) + (job.inspectionTime?.let { " · ${clock(it)}" } ?: ""))
    else -> "الموعد" to (longDate(job.requiredDate) + " · ${clock(job.requiredTime)}")
}

/** The amount shown in the head; null hides it (no price / cancelled / inspection). A nonzero
 *  balance takes priority. Returns (label, amount, owed?). */
fun headMoney(job: JobView): Triple<String, Double, Boolean>? {
    val price = job.price ?: 0.0
    // A missing price counts as 0.0, so no price, or a zero or negative one, hides the amount.
    // Cancelled and inspection jobs hide it whatever the balance.
    if (job.state == Status.CANCELLED || job.state == Status.INSPECTION || price <= 0.0) return null
    val bal = job.balance ?: 0.0
    // Example: price 300, balance 120 gives ("المتبقي", 120, true). A balance that is null, zero
    // or negative gives ("مدفوع", 300, false), showing the full price.
    return if (bal > 0.0) Triple("المتبقي", bal, true) else Triple("مدفوع", price, false)
}

// ═══ Status block ═══
@Composable
private fun StateBlock(job: JobView) {
    Card {
        // The status timeline, then a text explaining it.
        WipeTimeline(job.state)
        Spacer(Modifier.height(12.dp))
        Text(
            statusExplainer(job.state),
            style = MaterialTheme.typography.bodyMedium,
            color = inkMuted,
        )
    }
}

@Composable
private fun ServicesBlock(view: JobView) {
    // With no lines the whole card is omitted, not shown empty.
    if (view.lines.isEmpty()) return
    // More than four lines collapse behind a fold line showing the total.
    val many = view.lines.size > LINES_SHOWN
    // Keyed by view.id, so a different job starts collapsed, while the same job keeps its fold
    // state across recreation.
    var expanded by rememberSaveable(view.id) { mutableStateOf(false) }
    Card {
        if (many) {
            // The fold shows view.subtotal when present; otherwise line amounts are summed with
            // missing amounts counted as zero, e.g. 20.0, null and 15.0 give 35.0.
            val total = view.subtotal ?: view.lines.sumOf { it.amount ?: 0.0 }
            FoldLine("الخدمات في هذه الزيارة", view.lines.size, expanded, { expanded = !expanded }, trailing = money(total))
        } else {
            // The plural heading is used only with two to four lines; a single line gets the
            // singular heading.
            SectionHeader(if (view.lines.size > 1) "الخدمات في هذه الزيارة" else "الخدمة")
        }
        if (!many || expanded) {
            Spacer(Modifier.height(10.dp))
            view.lines.forEachIndexed { i, l ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Rows are numbered from 1.
                RowNumber(i + 1)
                Spacer(Modifier.width(8.dp))
                ServiceGlyph(l.serviceIcon, name = l.serviceName)
                Spacer(Modifier.width(11.dp))
                Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                    Text(l.serviceName ?: "—", style = MaterialTheme.typography.titleSmall)
                    Text(quantity(l.quantity, l.unitLabel), style = MaterialTheme.typography.labelSmall, color = inkMuted)
                }
                Text(money(l.amount), style = MaterialTheme.typography.titleSmall, color = squeegee, maxLines = 1)
            }
            // Spacing goes only between rows, never after the last one.
            if (i < view.lines.lastIndex) Spacer(Modifier.height(12.dp))
            }
        }
    }
}

/**
 * The remaining amount is taken from the caller, not computed here from price and paidAmount.
 */
@Composable
private fun MoneyBlock(
    view: JobView,
    remaining: Double,
    onInvoice: (String) -> Unit
) {
    Card {
        SectionHeader("التكلفة")
        Spacer(Modifier.height(8.dp))
        // During inspection no price exists yet, so the breakdown, amounts and invoice action are
        // all replaced by a note that a quote will follow.
        if (view.state == Status.INSPECTION) {
            Text(
                "يُحدَّد السعر بعد المعاينة، ونرسله لك كعرض سعر.",
                style = MaterialTheme.typography.bodyMedium,
                color = inkMuted
            )
        } else {
            PriceBreakdown(
                subtotal = view.subtotal,
                surcharge = view.surcharge,
                discount = view.discount,
                travelFee = view.travelFee,
                equipmentRent = view.equipmentRent,
                price = view.price
            )
            KeyValue("السعر", money(view.price), emphasise = true, valueColor = squeegee)
            KeyValue("المدفوع", money(view.paidAmount), valueColor = settled)
            Spacer(Modifier.height(4.dp))
            Divider()
            Spacer(Modifier.height(4.dp))
            // Only a positive balance gets the citrus accent; zero or a negative remaining shows
            // as settled.
            KeyValue(
                "المتبقي",
                money(remaining),
                emphasise = true,
                valueColor = if (remaining > 0) citrus else settled
            )
            // The invoice action appears only once work has started or the job is finished;
            // earlier states get a note that the invoice comes after the work and payment is cash
            // on completion.
            if (view.state.finished || view.state == Status.IN_PROGRESS) {
                Spacer(Modifier.height(10.dp))
                SecondaryAction(
                    label = "عرض الفاتورة",
                    onClick = { onInvoice(view.id) }
                )
            } else {
                Spacer(Modifier.height(6.dp))
                Text(
                    "تصدر الفاتورة بعد تنفيذ العمل. الدفع نقداً عند الإنجاز.",
                    style = MaterialTheme.typography.bodySmall,
                    color = inkMuted
                )
            }
        }
    }
}

@Composable
private fun DetailBlock(view: JobView) {
    Card {
        SectionHeader("التفاصيل")
        Spacer(Modifier.height(8.dp))
        // The time is appended only when present, so a date without a time still renders.
        if (!view.inspectionDate.isNullOrBlank()) {
            KeyValue(
                "موعد المعاينة",
                longDate(view.inspectionDate) +
                    (view.inspectionTime?.let { " · ${clock(it)}" } ?: "")
            )
        }
        // A sent quote takes precedence: the contract requirement is folded into the quote row,
        // and the separate contract row shows only while no quote has been sent.
        if (!view.quoteSentAt.isNullOrBlank()) {
            KeyValue(
                "عرض السعر",
                if (view.contractRequired) "أُرسل مع عقد" else "أُرسل"
            )
        } else if (view.contractRequired) {
            KeyValue("العقد", "يُوقَّع قبل البدء")
        }
        KeyValue("اليوم", longDate(view.requiredDate))
        // These rows are omitted entirely when the helper yields null.
        spanText(view)?.let { KeyValue("المدة بالأيام", it) }
        workDayLabel(view)?.let { KeyValue("ضمن", it) }
        KeyValue("الوقت", clock(view.requiredTime))
        KeyValue("المدة التقديرية", duration(view.durationMinutes))
        // A blank address falls back to the area, then to a dash.
        KeyValue(
            "العنوان",
            (view.address?.takeIf { it.isNotBlank() } ?: view.area) ?: "—"
        )
        if (!view.phone.isNullOrBlank()) {
            KeyValue("رقم التواصل", isolate(formatPhone(view.phone)))
        }
        if (!view.notes.isNullOrBlank()) {
            KeyValue("ملاحظاتك", view.notes)
        }
        if (!view.completedDate.isNullOrBlank()) {
            KeyValue("تاريخ الإنجاز", longDate(view.completedDate))
        }
        if (view.requirements.isNotEmpty()) {
            Spacer(Modifier.height(6.dp))
            Divider()
            Spacer(Modifier.height(6.dp))
            Text("عليك تأمين", style = MaterialTheme.typography.labelMedium, color = inkMuted)
            for (item in view.requirements) {
                Text("• $item", style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}

// ════════════════════════════════════════════════════════════════════════════
// Cancellation confirmation
// ════════════════════════════════════════════════════════════════════════════

@Composable
private fun CancelDialog(onDismiss: () -> Unit, onConfirm: () -> Unit) {
    // Tapping outside and the back-out button both just dismiss; only the confirm button cancels.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = ComposableSingletons.cancelDialogTitle,
        text = ComposableSingletons.cancelDialogText,
        confirmButton = {
            CancelDialogButton(onConfirm)
        },
        dismissButton = {
            TextButton(onClick = onDismiss, content = ComposableSingletons.cancelDismissLabel)
        }
    )
}

@Composable
private fun CancelDialogButton(onClick: () -> Unit) {
    TextButton(onClick = onClick, content = ComposableSingletons.cancelConfirmLabel)
}

@Composable
private fun RateTeamBlock(onClick: () -> Unit) {
    Card(onClick = onClick, content = ComposableSingletons.rateTeamCard)
}

@Composable
private fun PlacePhotosBlock(view: JobView, photos: PlacePhotos, model: JobDetailViewModel) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val photoOpen = remember { mutableStateOf<ImageBitmap?>(null) }
    var photoBitmap by photoOpen
    var photoError by remember { mutableStateOf<String?>(null) }
    // A null list is treated as no photos.
    val list = photos.list ?: emptyList()

    Card {
        SectionHeader(title = "صور المكان")
        Spacer(Modifier.height(4.dp))
        Text(if (view.photosOpen)
            "صور ما تريد تنظيفه تساعد المكتب على تقدير العمل. حتى 8 صور، ويمكنك إضافتها أو حذفها حتى يُرسَل الفريق."
        else "أُرسل الفريق — لصور إضافية تواصل مع المكتب.",
            color = inkMuted, style = MaterialTheme.typography.bodySmall)
        if (list.isNotEmpty() || photos.sending > 0) {
            Spacer(Modifier.height(12.dp))
            // Photos still being sent show as empty placeholders after the loaded thumbnails.
            val thumbs: List<ImageBitmap?> = list.map { photos.thumbs[it.id] } +
                List(photos.sending) { null }
            // Tapping a placeholder opens nothing. A loaded photo is shown in the viewer below.
            val openAt: (Int) -> Unit = { i -> list.getOrNull(i)?.let { p ->
                scope.launch { loadPlacePhotoImage(model, p, photoOpen) } } }
            // Deleting is offered only while photos are open and no upload is in flight. Indices
            // past list.size are placeholders, which getOrNull ignores.
            val delAt: ((Int) -> Unit)? = if (view.photosOpen && photos.sending == 0)
                { i -> list.getOrNull(i)?.let { model.removePhoto(it.id) } } else null
            PhotoGrid(thumbs, openAt, delAt)
        }
        if (photos.sending > 0) {
            Spacer(Modifier.height(8.dp))
            Text("جارٍ إرسال ${photos.sending} ${if (photos.sending == 1) "صورة" else "صور"}…",
                color = inkMuted, style = MaterialTheme.typography.bodySmall)
        }
        if (view.photosOpen) {
            Spacer(Modifier.height(12.dp))
            // Counts only stored photos, so 3 saved leaves 5. Buttons stay disabled while sending,
            // so pending uploads are not picked on top.
            PhotoButtons(room = MAX_PLACE_PHOTOS - list.size,
                enabled = photos.sending == 0 && photos.removing == null,
                onPicked = { uris -> photoError = null; model.send(context, uris) },
                onFailed = { photoError = it })
        }
        (photoError ?: photos.error)?.let { m ->
            Spacer(Modifier.height(8.dp))
            Text(m, color = warn, style = MaterialTheme.typography.bodySmall)
        }
    }
    // Dismissing clears the bitmap, which closes the viewer.
    photoBitmap?.let { b -> PhotoViewer(b) { photoBitmap = null } }
}

@Composable
private fun BookedOverlay(number: Long?, onDismiss: () -> Unit) {
    // Stays false until the success mark reports it has finished. Flipping it restarts the keyed
    // effect below, which starts the dismiss timer.
    val celebrated = remember { mutableStateOf(false) }
    // Once the success mark has finished, close the overlay after a short pause.
    LaunchedEffect(celebrated.value) {
        // The effect also runs once on first composition with false and does nothing. If the
        // overlay leaves composition during the 1.6 s pause, the coroutine is cancelled and this
        // onDismiss is skipped.
        if (celebrated.value) {
            delay(1_600)
            onDismiss()
        }
    }
    Box(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.97f))
            .clickable(indication = null, interactionSource = remember { MutableInteractionSource() }) { onDismiss() },
        contentAlignment = Alignment.Center
    ) {
        Column(
            Modifier.padding(24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            SuccessMark(Modifier.size(180.dp), { celebrated.value = true })
            Spacer(Modifier.height(8.dp))
            Text("تم إرسال طلبك", style = MaterialTheme.typography.headlineSmall)
            // A null number drops both the order line and its spacer.
            if (number != null) {
                Spacer(Modifier.height(4.dp))
                Text("رقم الطلب ${isolate("#$number")}", style = MaterialTheme.typography.titleMedium, color = squeegee)
            }
            Spacer(Modifier.height(10.dp))
            Text("سنتصل بك لتأكيد الموعد. تابع حالة طلبك من «طلباتي».",
                color = inkMuted,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium)
        }
    }
}

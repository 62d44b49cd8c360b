/*
 * Shows the guest's profile screen: saved contact details, today's booking allowance, account
 * entries, contact numbers and the app version. The contact is read from repo.guest.contact and
 * copied into local edit state. It is written back through saveContact only when the trimmed input
 * differs from the stored values and passes the name and phone checks. The greeting badge reads
 * the same contact. TodayCard turns the count from repo.bookingsLeftToday into a sentence and a
 * row of pips, and VersionCard starts AppUpdate.check with flags set for a check the user asked
 * for.
 */
package com.telnodex.ui.profile

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.telnodex.data.AppUpdate
import com.telnodex.data.AreaOption
import com.telnodex.data.DAILY_BOOKINGS
import com.telnodex.data.Guest
import com.telnodex.data.Repo
import com.telnodex.ui.isolate
import com.telnodex.ui.Reveal
import com.telnodex.ui.art.CleanIcons
import com.telnodex.ui.booking.phoneDigits
import com.telnodex.ui.components.AreaField
import com.telnodex.ui.components.Card
import com.telnodex.ui.components.Field
import com.telnodex.ui.components.PrimaryAction
import com.telnodex.ui.components.SectionHeader
import com.telnodex.ui.theme.citrus
import com.telnodex.ui.theme.deepwater
import com.telnodex.ui.theme.foam
import com.telnodex.ui.theme.inkMuted
import com.telnodex.ui.theme.rinsePale
import com.telnodex.ui.theme.squeegee
import com.telnodex.ui.theme.squeegeeDark
import com.telnodex.ui.theme.warn
import kotlinx.coroutines.delay

/**
 * "My details" — the guest's booking details saved on this device, today's booking allowance,
 * the account entries, the contact numbers and the app version.
 */
@Composable
fun MyDetailsScreen(
    repo: Repo,
    onSignIn: () -> Unit,
    onCheckStaff: () -> Unit,
    onCall: (String) -> Unit,
) {
    val contact by repo.guest.contact.collectAsState()
    // remember has no key, so these fields take the contact's values only on first composition; a
    // contact that arrives or changes later does not refill them, though dirty below still
    // compares against the latest one.
    var name by remember { mutableStateOf(contact?.name ?: "") }
    var phone by remember { mutableStateOf(contact?.phone ?: "") }
    var area by remember { mutableStateOf<AreaOption?>(contact?.area) }
    var address by remember { mutableStateOf(contact?.address ?: "") }
    var savedNote by remember { mutableStateOf(false) }
    // Compares trimmed input with the stored values, and a null contact counts as empty strings
    // and no area. Stored "Sami" against typed "Sami " is not dirty. Leaving the area empty when
    // none is saved is not dirty either, since null equals null.
    val dirty = name.trim() != (contact?.name ?: "") || phone.trim() != (contact?.phone ?: "") ||
        area?.id != contact?.areaId || address.trim() != (contact?.address ?: "")
    // The phone threshold applies to whatever phoneDigits returns, not to the raw text. A name of
    // "A", or a blank name, fails the two-character minimum.
    val canSave = name.trim().length >= 2 && phoneDigits(phone).length >= 9
    // Keyed on savedNote, so it runs each time the flag flips. When the flag is true it waits 2200
    // ms and clears it, which fades the saved note out. Setting it true again while it is already
    // true does not restart the timer.
    LaunchedEffect(savedNote) { if (savedNote) { delay(2200); savedNote = false } }

    // imePadding with verticalScroll keeps the lower fields and the save button reachable above
    // the keyboard.
    Column(
        Modifier.fillMaxSize().imePadding().verticalScroll(rememberScrollState())
            .padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // Greeting badge with the guest's initial and name.
        Reveal(0) { Badge(contact) }

        // Booking details, editable and saved together.
        Reveal(1) {
            Card {
                SectionHeader("بيانات الحجز")
                Spacer(Modifier.height(4.dp))
                Text(
                    "تُملأ بها استمارة الحجز تلقائياً. محفوظة على هذا الجهاز فقط وتُرسل مع كل طلب.",
                    color = inkMuted, style = MaterialTheme.typography.bodySmall,
                )
                Spacer(Modifier.height(12.dp))
                // The take calls cap the fields at 100, 20 and 300 characters, so longer typed or
                // pasted text is cut rather than rejected.
                Field(name, { name = it.take(100) }, "الاسم")
                Spacer(Modifier.height(10.dp))
                Field(phone, { phone = it.take(20) }, "رقم الموبايل", hint = "09xxxxxxxx", keyboard = KeyboardType.Phone, ltr = true)
                Spacer(Modifier.height(10.dp))
                AreaField(repo, area, { area = it })
                Spacer(Modifier.height(10.dp))
                Field(address, { address = it.take(300) }, "العنوان", hint = "الحي، الشارع، رقم البناء، الطابق",
                    imeAction = ImeAction.Done)
                Spacer(Modifier.height(12.dp))
                // The hint appears only after an edit that fails the checks. The name is tested
                // first, so with both fields invalid only the name hint shows.
                if (dirty && !canSave) {
                    val hint = when { name.trim().length < 2 -> "اكتب اسمك."; else -> "اكتب رقم الموبايل." }
                    Text(hint, color = warn, style = MaterialTheme.typography.bodySmall)
                    Spacer(Modifier.height(8.dp))
                }
                // Saves the trimmed text together with both the area id and its display name. The
                // button is enabled only while dirty and canSave both hold. If the contact flow
                // then reflects the saved values, dirty turns false and the button disables again.
                PrimaryAction("حفظ", enabled = dirty && canSave, onClick = {
                    repo.guest.saveContact(
                        Guest.Contact(name.trim(), phone.trim(), area?.id, area?.name, address.trim()),
                    )
                    savedNote = true
                })
                // The confirmation fades in when savedNote is set and fades out when the timer
                // above clears it.
                AnimatedVisibility(visible = savedNote, enter = fadeIn(), exit = fadeOut(), content = ComposableSingletons.detailsSavedNote)
            }
        }

        // What's left of today's booking allowance.
        Reveal(2) { TodayCard(repo.bookingsLeftToday()) }

        // Account entries: sign in and the staff check.
        Reveal(3) { Card(onClick = onSignIn, content = ComposableSingletons.existingAccountCard) }
        Reveal(4) { Card(onClick = onCheckStaff, content = ComposableSingletons.staffCheckCard) }

        // Contact numbers, tap to call.
        Reveal(5) {
            Card {
                SectionHeader("تواصل معنا")
                Spacer(Modifier.height(8.dp))
                // Each number gets its own tappable card. isolate wraps the number for display
                // only, while onCall receives the raw string.
                listOf("0900000001", "0900000002").forEach { number ->
                    Card(onClick = { onCall(number) }) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(CleanIcons.phone, null, Modifier.size(20.dp), tint = squeegee)
                            Spacer(Modifier.width(10.dp))
                            Text(
                                isolate(number), Modifier.weight(1f),
                                style = MaterialTheme.typography.titleMedium,
                            )
                            Text("اتصال", color = citrus, style = MaterialTheme.typography.labelMedium)
                        }
                    }
                    Spacer(Modifier.height(8.dp))
                }
            }
        }

        // App version and the update check.
        Reveal(6, content = ComposableSingletons.versionCard)
    }
}

/** The greeting header: a gradient badge with the guest's initial or a person icon, their name and phone. */
@Composable
private fun Badge(contact: Guest.Contact?) {
    Row(
        Modifier
            .fillMaxWidth()
            .background(Brush.linearGradient(listOf(deepwater, squeegeeDark, squeegee)), MaterialTheme.shapes.extraLarge)
            .padding(18.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // First letter on a citrus circle, or a person icon when there's no name.
        Box(
            Modifier.size(56.dp).background(citrus, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // Trimming first means leading spaces do not give a blank initial: "  Rana" yields
            // "R". An empty or all-space name gives null, so the person icon is shown instead.
            val initial = contact?.name?.trim()?.firstOrNull()?.toString()
            if (initial != null) {
                Text(initial, color = deepwater, style = MaterialTheme.typography.headlineMedium)
            } else {
                Icon(CleanIcons.person, null, Modifier.size(28.dp), tint = deepwater)
            }
        }
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            // A blank saved name falls back to the greeting text rather than showing an empty
            // title.
            Text(
                contact?.name?.takeIf { it.isNotBlank() } ?: "أهلاً بك",
                color = Color.White, style = MaterialTheme.typography.titleLarge,
            )
            // A blank phone falls back to the line about booking without an account.
            Text(
                contact?.phone?.takeIf { it.isNotBlank() }
                    ?.let { isolate(it) }
                    ?: "احجز دون حساب — نحفظ بياناتك هنا بعد أول حجز.",
                color = rinsePale, style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

/** Today's booking allowance as a short stat plus a five-pip slot meter. */
@Composable
private fun TodayCard(left: Int) {
    Card {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier.size(42.dp).background(foam, MaterialTheme.shapes.medium),
                contentAlignment = Alignment.Center,
            ) { Icon(CleanIcons.calendar, null, Modifier.size(22.dp), tint = squeegee) }
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text("حجوزات اليوم", style = MaterialTheme.typography.titleSmall)
                // Any count above zero shows "left of 5". Zero or a negative count switches to the
                // limit message in the warn colour.
                Text(
                    if (left > 0) "يمكنك إرسال ${isolate(left.toString())} من ${isolate("5")} طلبات اليوم."
                    else "استُنفد حد اليوم (${isolate("5")} طلبات). يمكنك الحجز غداً أو الاتصال بالمكتب.",
                    color = if (left > 0) inkMuted else warn,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        Spacer(Modifier.height(10.dp))
        // Five slot pips for the day — citrus for each slot already used.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // A pip is lit when its index is below DAILY_BOOKINGS minus left, which is the number
            // of slots used. If DAILY_BOOKINGS is 5 and left is 2, three slots are used, so pips 0
            // to 2 are citrus and 3 and 4 are pale. A negative left lights every pip.
            repeat(DAILY_BOOKINGS) { i ->
                Box(
                    Modifier.weight(1f).height(6.dp)
                        .background(if (i < DAILY_BOOKINGS - left) citrus else rinsePale, CircleShape),
                )
            }
        }
    }
}

/** The app version line with a button that runs the update check. */
@Composable
internal fun VersionCard() {
    val context = LocalContext.current
    // checking is local to this composable and affects only the status line below; it does not
    // show what AppUpdate found.
    var checking by remember { mutableStateOf(false) }
    Card {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    "إصدار التطبيق " + isolate("2.0"),
                    style = MaterialTheme.typography.titleSmall,
                )
                // The when checks its cases in order, so a pending offer wins over the checking
                // message, and the default line shows only when neither holds.
                Text(
                    when {
                        AppUpdate.offer != null -> "يتوفر إصدار أحدث."
                        checking -> "تبحث عن تحديث… سيظهر إن وُجد."
                        else -> "يتحدّث التطبيق من خادم كلين إت مباشرة."
                    },
                    color = inkMuted, style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        Spacer(Modifier.height(10.dp))
        // checking only changes the status text. The check itself runs in AppUpdate.check, forced
        // past its reminder interval; the user's own check also offers a postponed version again,
        // and the result flags ask it to report the same-version and failure cases too.
        PrimaryAction("البحث عن تحديث", onClick = {
            checking = true
            AppUpdate.check(context, onLanding = true, force = true,
                notifyIfSame = true, notifyOnFail = true)
        })
    }
}

/** An icon tile beside a title and a body line. */
@Composable
internal fun Line(icon: ImageVector, title: String, body: String) {
    // Uses the same 42 dp foam tile with a 22 dp squeegee icon as TodayCard's header. The weighted
    // column lets long titles and bodies take the remaining width.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier.size(42.dp).background(foam, MaterialTheme.shapes.medium),
            contentAlignment = Alignment.Center,
        ) { Icon(icon, null, Modifier.size(22.dp), tint = squeegee) }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.titleSmall)
            Text(body, color = inkMuted, style = MaterialTheme.typography.bodySmall)
        }
    }
}

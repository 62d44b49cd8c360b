/*
 * Shows a modal that blocks the app while new sign-in alerts exist and the user must answer them.
 * NewLoginBlocker checks the gate conditions, then builds a scrollable card with one AlertRow per
 * alert from NewLogin.alerts. AlertRow shows device, optional code, optional time and status;
 * CodePlate draws the code inside an LTR island. Both buttons call NewLogin.acknowledge(repo); the
 * password button then also calls onChangePassword.
 */
package com.telnodex.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.telnodex.data.LoginAlert
import com.telnodex.data.NewLogin
import com.telnodex.data.Repo
import com.telnodex.data.ServerWatch
import com.telnodex.ui.alertCode
import com.telnodex.ui.alertDevice
import com.telnodex.ui.alertState
import com.telnodex.ui.momentText
import com.telnodex.ui.theme.citrus
import com.telnodex.ui.theme.deepwater
import com.telnodex.ui.theme.foam
import com.telnodex.ui.theme.inkMuted
import com.telnodex.ui.theme.outline
import com.telnodex.ui.theme.settled
import com.telnodex.ui.theme.squeegee
import com.telnodex.ui.theme.warn

// Blocking gate for new sign-ins: lists each alert and offers two ways out - confirm it was
// you, or change the password now.
@Composable
fun NewLoginBlocker(repo: Repo, onChangePassword: () -> Unit) {
    // Shown only while there are alerts, the user is signed in and the server isn't down.
    val alerts = NewLogin.alerts
    // collectAsState subscribes to the session flow, so signing out recomposes this function and
    // the gate below removes the dialog.
    val signedIn by repo.session.signedIn.collectAsState()

    // Returning early means no Dialog is composed at all, rather than a hidden one; any of the
    // three conditions is enough to suppress it.
    if (alerts.isEmpty() || !signedIn || ServerWatch.down) return

    // Not dismissable by back press or outside tap: the buttons are the only way out.
    Dialog(
        onDismissRequest = { },
        properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false),
    ) {
        // Rounded 24dp surface is the card; the Dialog itself supplies no background.
        Surface(
            shape = RoundedCornerShape(24.dp),
            color = MaterialTheme.colorScheme.surface,
        ) {
            // Scroll comes before padding, so the padding scrolls with the content. The assertive
            // live region makes screen readers announce the card's text right away.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    // The alert list can outgrow a short window; scroll it, never clip it off-screen.
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 24.dp, vertical = 28.dp)
                    .semantics { liveRegion = LiveRegionMode.Assertive },
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // An empty box drawn only by its modifiers: clip comes before background so the
                // fill is circular, and orbitMark is applied last, on top of the fill.
                Box(
                    modifier = Modifier.padding(bottom = 8.dp).size(72.dp).clip(CircleShape)
                        .background(deepwater)
                        .orbitMark(citrus, 0.9f, 0.7f),
                )
                // Title and explanation are centered, unlike the alert rows below, which align to
                // the start edge.
                Text("دخول جديد إلى حسابك", color = MaterialTheme.colorScheme.onSurface,
                    textAlign = TextAlign.Center, style = MaterialTheme.typography.titleMedium)
                Text(
                    "سُجّل الدخول إلى حسابك من جهاز آخر. إن لم تكن أنت، غيّر كلمة السر الآن " +
                        "ليخرج الحساب من كل الأجهزة الأخرى.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // One row per alert in list order; an empty list never reaches here because of the
                // gate above.
                alerts.forEach { alert ->
                    AlertRow(alert)
                }
                // Since back press and outside taps do nothing, this button and the one below are
                // the only ways to close the dialog from inside it.
                PrimaryAction("موافق", Modifier.padding(top = 6.dp),
                    onClick = { NewLogin.acknowledge(repo) })
                // Acknowledges first, then hands off to the caller, so choosing a password change
                // records the same acknowledgement as the confirm button.
                SecondaryAction("تغيير كلمة السر", onClick = {
                    NewLogin.acknowledge(repo)
                    onChangePassword()
                })
            }
        }
    }
}

/**
 * One tinted card per alert. The device line and status line always appear; the code and time
 * appear only when their helpers return non-null.
 */
@Composable
private fun AlertRow(alert: LoginAlert) {
    // Alignment.Start follows the layout direction, so in an RTL layout the rows hug the right
    // edge.
    Column(
        modifier = Modifier.fillMaxWidth().clip(MaterialTheme.shapes.medium)
            .background(foam).padding(horizontal = 14.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(alertDevice(alert), color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.titleSmall)
        // The sign-in code, when the alert carries one.
        alertCode(alert)?.let {
            // Its own 4dp spacing keeps the label tight to its code, inside the row's wider 6dp
            // gaps.
            Column(verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.Start) {
                Text("المعرّف", color = inkMuted,
                    style = MaterialTheme.typography.labelSmall)
                // The plate switches to LTR only for itself; the label above stays in the outer
                // direction.
                CodePlate(it)
            }
        }
        // Time of the sign-in, when known.
        momentText(alert.at)?.let {
            Text(it, color = inkMuted, style = MaterialTheme.typography.bodySmall)
        }
        Text(alertState(alert), color = if (alert.active) warn else settled,
            style = MaterialTheme.typography.labelMedium)
        // Active alerts get the attention color.
    }
}

// The code is Latin letters and digits; force this single run LTR so the surrounding RTL
// layout doesn't reorder it.
@Composable
private fun CodePlate(code: String) = CompositionLocalProvider(
    LocalLayoutDirection provides LayoutDirection.Ltr,
) {
    // The order is clip, then fill, then border, then padding, so the padding sits inside the
    // border. The wide letter spacing keeps the characters of the code visibly apart.
    Text(
        code,
        modifier = Modifier.clip(MaterialTheme.shapes.small).background(MaterialTheme.colorScheme.surface)
            .border(1.5.dp, outline, MaterialTheme.shapes.small).padding(horizontal = 12.dp, vertical = 6.dp),
        color = squeegee, style = MaterialTheme.typography.titleMedium.copy(letterSpacing = 2.sp),
    )
}

/*
 * Shows a dialog for the release held in AppUpdate.offer and drives the update flow from it.
 * UpdatePrompt reads the offer, stage and confirmation from AppUpdate on each recomposition and
 * passes them to Heading, StageLine and Actions. The buttons either call back into AppUpdate
 * (start, postpone) or launch intents directly. When AppUpdate publishes a confirmation intent, it
 * is launched once for each new value through openConfirmation. While that system screen is
 * expected, Actions shows a disabled button for up to INSTALL_WAIT_MS. The stage decides both the
 * message line and which primary button appears.
 */
package com.telnodex.ui.components

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.telnodex.data.AppInstaller
import com.telnodex.data.AppRelease
import com.telnodex.data.AppUpdate
import com.telnodex.data.ServerWatch
import com.telnodex.data.UpdateStage
import com.telnodex.data.isSafeLink
import com.telnodex.data.megabytes
import com.telnodex.data.secondsLeft
import com.telnodex.ui.isolate
import com.telnodex.ui.percentOf
import com.telnodex.ui.timeLeftWords
import com.telnodex.ui.art.CleanIcons
import com.telnodex.ui.theme.citrus
import com.telnodex.ui.theme.deepwater
import kotlinx.coroutines.delay
import kotlin.ranges.coerceIn

/**
 * How long the install button stays in its waiting state before it is released again.
 */
private const val INSTALL_WAIT_MS = 10_000L

/**
 * Dialog offering the pending release. It cannot be dismissed by back press or an outside tap while a
 * download or check is running.
 */
@Composable
fun UpdatePrompt() {
    // Returning early renders nothing when there is no offer, so the dialog disappears as soon as
    // AppUpdate clears it.
    val offer = AppUpdate.offer ?: return
    // While the server-down screen is showing, no second dialog is stacked on top of it.
    if (ServerWatch.down) return
    val context = LocalContext.current
    val stage = AppUpdate.stage
    // busy is true only for Downloading and Checking; it locks dismissal and relabels the
    // secondary button.
    val busy = stage is UpdateStage.Downloading || stage == UpdateStage.Checking

    // Launch the system install confirmation as soon as one is available.
    val confirmation = AppUpdate.confirmation
    // Keyed on the intent, so the effect reruns only when a different confirmation value arrives,
    // not on every recomposition. A null value launches nothing, and the Boolean result is ignored
    // here because Actions can relaunch through the same helper on a tap.
    LaunchedEffect(confirmation) {
        if (confirmation != null) openConfirmation(context, confirmation)
    }

    // Dismissal postpones instead of merely hiding, since whether the dialog shows is decided by
    // AppUpdate.offer, not by local state.
    Dialog(
        // Back press and outside taps are ignored while busy.
        onDismissRequest = { AppUpdate.postpone() },
        properties = DialogProperties(dismissOnBackPress = !busy, dismissOnClickOutside = !busy),
    ) {
        Surface(
            shape = RoundedCornerShape(24.dp),
            color = MaterialTheme.colorScheme.surface,
        ) {
            Column(
                // Scrolls so that long stage messages still fit on small screens.
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(start = 20.dp, top = 20.dp, end = 20.dp, bottom = 12.dp)
                    .animateContentSize(),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Heading(offer)
                // A polite live region lets accessibility services announce changes to the stage
                // text, such as download progress, without interrupting current speech.
                Box(modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite }) {
                    StageLine(stage, offer)
                }
                // The lambda closes over the current context and offer; Actions reuses it for the
                // first attempt, for retries and as the fallback when a confirmation cannot be
                // relaunched.
                Actions(offer, stage, busy) { AppUpdate.start(context, offer) }
            }
        }
    }
}

@Composable
private fun Heading(release: AppRelease) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Box(
            modifier = Modifier.size(44.dp).background(deepwater, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = CleanIcons.sparkle,
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = citrus,
            )
        }
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = "تحديث جديد",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.onSurface,
            )
            // listOfNotNull drops the size part when the release has no APK, so only the version
            // shows and no trailing separator is joined.
            Text(
                text = listOfNotNull(
                    "الإصدار ${isolate(release.version)}",
                    release.apk?.let { "${isolate(megabytes(it.size))} م.ب" },
                ).joinToString(" · "),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/** What the installer is doing right now. */
@Composable
private fun StageLine(stage: UpdateStage, release: AppRelease) {
    // total is zero when there is no APK; the Downloading branch checks for zero before dividing.
    val total = release.apk?.size ?: 0L
    when (stage) {
        UpdateStage.Idle -> Notes(release)

        UpdateStage.NeedsPermission -> Note(
            "اسمح للتطبيق بتثبيت تحديثاته: افتح الإعدادات وفعّل «السماح من هذا المصدر»، ثم ارجع فيكمل وحده.",
        )

        is UpdateStage.Downloading -> {
            // Example: 30 MB done of a 60 MB total gives a target of 0.5, animated over 300 ms. A
            // done value above the total is clamped to 1, and a total of 0 keeps the bar empty.
            val fraction by animateFloatAsState(
                targetValue = if (total > 0) (stage.done.toFloat() / total).coerceIn(0f, 1f) else 0f,
                animationSpec = tween(durationMillis = 300),
                label = "bar",
            )
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Passing a lambda lets the indicator read the animated value when drawing, rather
                // than when composing.
                Bar(fraction = { fraction })
                Note(
                    listOfNotNull(
                        isolate("${percentOf(stage.done, total)}%"),
                        "${isolate(megabytes(stage.done))} من ${isolate(megabytes(total))} م.ب",
                        timeLeftWords(secondsLeft(stage.done, total, stage.perSecond)),
                    ).joinToString(" · "),
                )
            }
        }

        UpdateStage.Installing -> Note(
            "وافق على «تحديث» في نافذة الهاتف. يُغلق التطبيق لحظة التثبيت، ثم افتحه من جديد.",
        )

        UpdateStage.Checking -> Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // A null fraction selects the indeterminate bar, since the check reports no measurable
            // progress.
            Bar(fraction = null)
            Note("جارٍ التحقق من الملف…")
        }

        is UpdateStage.Failed -> Note(stage.message, color = MaterialTheme.colorScheme.error)
    }
}

/**
 * The release notes, or where to get the file when the release carries no downloadable APK.
 */
@Composable
private fun Notes(release: AppRelease) {
    // Without an APK, the notes are replaced by instructions, chosen by whether the release url is
    // non-blank.
    if (release.apk == null) {
        Note(
            if (release.url.isNotBlank()) {
                "حمّل الإصدار الجديد من الرابط، ثم ثبّته فوق التطبيق الحالي."
            } else {
                "اطلب ملف التحديث من المكتب."
            },
        )
        return
    }

    // Notes are trimmed and blank entries dropped; if none remain, nothing renders under the
    // heading.
    val lines = release.notes.map { it.trim() }.filter { it.isNotEmpty() }
    if (lines.isEmpty()) return
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        lines.forEach { line ->
            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(
                    text = "•",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.primary,
                )
                Note(line, color = MaterialTheme.colorScheme.onSurface)
            }
        }
    }
}

@Composable
private fun Bar(fraction: (() -> Float)?) {
    val modifier = Modifier.fillMaxWidth().height(6.dp)
    val track = MaterialTheme.colorScheme.surfaceContainerHighest
    // A null lambda means indeterminate; otherwise the determinate bar is drawn with no gap and no
    // stop indicator.
    if (fraction == null) {
        LinearProgressIndicator(modifier = modifier, trackColor = track, strokeCap = StrokeCap.Round)
    } else {
        LinearProgressIndicator(
            progress = fraction,
            modifier = modifier,
            trackColor = track,
            strokeCap = StrokeCap.Round,
            gapSize = 0.dp,
            drawStopIndicator = {},
        )
    }
}

@Composable
private fun Actions(release: AppRelease, stage: UpdateStage, busy: Boolean, start: () -> Unit) {
    val context = LocalContext.current
    // Set when the download link could not be opened.
    var openFailed by remember(release) { mutableStateOf(false) }
    val confirmation = AppUpdate.confirmation
    // While the system confirmation is up, the primary button shows progress instead of an action.
    var waiting by remember(stage, confirmation) { mutableStateOf(stage == UpdateStage.Installing) }
    // Release the waiting state after a fixed delay, again each time a tap sets it.
    LaunchedEffect(stage, confirmation, waiting) {
        if (waiting && stage == UpdateStage.Installing) {
            delay(INSTALL_WAIT_MS)
            waiting = false
        }
    }

    val apk = release.apk
    // The pair holds the button label and its action; null means no primary button, leaving only
    // the postpone button. With an APK, Downloading and Checking fall through to null.
    val primary: Pair<String, () -> Unit>? = when {
        apk != null -> when {
            stage == UpdateStage.Idle -> "حدّث الآن" to start
            stage == UpdateStage.NeedsPermission -> "افتح الإعدادات" to {
                // runCatching keeps a missing settings screen from crashing the dialog; a failure
                // is ignored and the stage stays unchanged.
                runCatching {
                    context.startActivity(AppInstaller.permissionSettings(context))
                }
            }
            stage is UpdateStage.Failed -> "أعد المحاولة" to start
            // Tapping sets waiting, then relaunches the latest confirmation. If there is none or
            // it fails to start, start() runs the flow again.
            stage == UpdateStage.Installing ->
                "ثبّت الآن" to { waiting = true; val current = AppUpdate.confirmation; if (current == null || !openConfirmation(context, current)) start() }
            else -> null
        }

        // A release without an APK can only be opened in the browser, and only if its link is safe.
        isSafeLink(release.url) ->
            "حمّل التحديث" to {
                // isFailure is true when startActivity throws, for example
                // ActivityNotFoundException when no app handles the link. A later successful tap
                // sets the flag back to false and hides the error.
                openFailed = runCatching {
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(release.url)))
                }.isFailure
            }

        else -> null
    }

    if (openFailed) {
        Note("تعذّر فتح الرابط. لا يوجد متصفح على هذا الهاتف.", color = MaterialTheme.colorScheme.error)
    }

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Both labels call postpone; busy changes only the text shown.
        TextButton(onClick = AppUpdate::postpone) {
            Text(if (busy) "إلغاء" else "لاحقاً")
        }
        // This uses the same condition as the timer effect, so the placeholder replaces the
        // primary button only while the stage is Installing and the wait has not elapsed.
        if (waiting && stage == UpdateStage.Installing) {
            // Disabled placeholder while the system confirmation is showing.
            Button(onClick = {}, enabled = false, content = ComposableSingletonsUpdatePromptKt.openingInstallerContent)
        } else if (primary != null) {
            Button(onClick = primary.second) { Text(primary.first, fontWeight = FontWeight.Bold) }
        }
    }
}

/** One explanatory line in small body text. */
@Composable
private fun Note(text: String, color: Color = MaterialTheme.colorScheme.onSurfaceVariant) {
    // Note keeps every explanatory line in the same small style; callers override only the color,
    // for errors or note bullets.
    Text(text, style = MaterialTheme.typography.bodySmall, color = color)
}

/**
 * Launches a copy of the system confirmation intent and reports whether it started.
 */
private fun openConfirmation(context: Context, confirm: Intent): Boolean =
    runCatching { context.startActivity(Intent(confirm)) }.isSuccess

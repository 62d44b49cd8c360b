package com.telnodex.ui.staff

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.telnodex.data.Outcome
import com.telnodex.data.Repo
import com.telnodex.data.StaffCheck
import com.telnodex.ui.failureText
import com.telnodex.ui.offlineText
import com.telnodex.ui.components.PrimaryAction
import com.telnodex.ui.theme.settled
import com.telnodex.ui.theme.settledPale
import com.telnodex.ui.theme.warn
import com.telnodex.ui.theme.warnPale

@Composable
private fun VerdictBand(good: Boolean, title: String, body: String) {
    val fg = if (good) settled else warn
    val bg = if (good) settledPale else warnPale
    Row(
        modifier = Modifier.fillMaxWidth().clip(MaterialTheme.shapes.large).background(bg).padding(16.dp),
    ) {
        Icon(
            if (good) Icons.Filled.CheckCircle else Icons.Filled.ErrorOutline,
            contentDescription = null,
            tint = fg,
            modifier = Modifier.size(26.dp),
        )
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text the width left after the icon, so long text wraps instead of
        // pushing the row wider.
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.titleLarge, color = fg)
            Spacer(Modifier.height(4.dp))
            Text(body, style = MaterialTheme.typography.bodyLarge)
        }
    }
}

@Composable
private fun CallOffice(onCall: (String) -> Unit) {
    // The number in the label and the number passed to onCall are separate literals and must be
    // changed together.
    PrimaryAction("اتصل بالإدارة 0900000000", onPrimary = { onCall("0900000000") })
}

// --------- the visit question -----------------------------------------

internal sealed interface Answer {
    /** Recognised: the code carries a visit. */
    data class Visit(val match: StaffCheck) : Answer

    /** A code the app can read but does not carry visit rights for. */
    data object Unknown : Answer

    /** We could not answer; [retryable] is set only when the device was offline. */
    data class Failed(val text: String, val retryable: Boolean) : Answer
}

// The visit lookup rules first. Only a NOT_FOUND answer falls through to the card lookup.
private suspend fun askVisit(repo: Repo, code: String): Answer = when (val answer = repo.api.staffVisit(code)) {
    is Outcome.Ok -> Answer.Visit(answer.value)
    Outcome.Offline -> Answer.Failed(offlineText(), retryable = true)
    // An expired session cannot be fixed by retrying, so retryable stays false and the text points
    // to signing in again.
    Outcome.Unauthorized -> Answer.Failed(
        "انتهت جلستك في التطبيق، فلم نتحقق من زيارتك. اتصل بالإدارة للتأكد، أو سجّل الدخول من جديد.",
        retryable = false,
    )
    is Outcome.Failure -> {
        // Any failure code other than NOT_FOUND ends the check here, without asking about the
        // card.
        if (answer.code != "NOT_FOUND") {
            Answer.Failed(failureText(answer.code, answer.message), retryable = false)
        } else {
            // The card lookup is a second network call, made only after the visit lookup answered
            // NOT_FOUND.
            val card = repo.api.staffCard(code)
            when {
                // A known card without a visit is still not confirmed.
                card is Outcome.Ok -> Answer.Failed(
                    "تعذّر التحقق من زيارتك الآن. لا تعتمد البطاقة قبل أن تتصل بالإدارة للتأكد.",
                    retryable = false,
                )
                // Being offline on the second call is retryable, just as on the first.
                card == Outcome.Offline -> Answer.Failed(offlineText(), retryable = true)
                // Only when both lookups report NOT_FOUND is the code treated as unknown rather
                // than as a failed check.
                card is Outcome.Failure && card.code == "NOT_FOUND" -> Answer.Unknown
                card is Outcome.Failure -> Answer.Failed(
                    "تعذّر التحقق من زيارتك الآن. لا تعتمد البطاقة قبل أن تتصل بالإدارة للتأكد.",
                    retryable = false,
                )
                else -> Answer.Failed(
                    "تعذّر التحقق من زيارتك الآن. لا تعتمد البطاقة قبل أن تتصل بالإدارة للتأكد.",
                    retryable = false,
                )
            }
        }
    }
}

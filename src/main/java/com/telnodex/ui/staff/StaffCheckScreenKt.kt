package com.telnodex.ui.staff

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.telnodex.data.Outcome
import com.telnodex.data.Repo
import com.telnodex.ui.failureText
import com.telnodex.ui.offlineText
import com.telnodex.ui.components.Card
import com.telnodex.ui.components.Failed
import com.telnodex.ui.components.SecondaryAction
import com.telnodex.ui.components.Spinner
import com.telnodex.ui.theme.inkMuted

// Starts the staff-card check for a scanned code and picks which verdict to show.
@Composable
private fun Verdict(
    repo: Repo,
    code: String,
    signedIn: Boolean,
    onCall: (String) -> Unit,
    onScanAgain: () -> Unit,
) {
    // Keyed on code, so a new scanned code starts from Asking with a fresh retry count instead of
    // showing the last verdict.
    var answer by remember(code) { mutableStateOf<Answer>(Answer.Asking) }
    var retry by remember(code) { mutableIntStateOf(0) }

    // Re-runs the check whenever the code changes or the user asks to retry.
    LaunchedEffect(code, retry) {
        // Reset first so a retry shows the spinner again while the new request is pending.
        answer = Answer.Asking
        answer = if (signedIn) {
            askVisit(repo, code)
        } else {
            when (val outcome = repo.api.staffCard(code)) {
                is Outcome.Ok -> Answer.Known(outcome.value)
                is Outcome.Failure ->
                    if (outcome.code == "NOT_FOUND") {
                        Answer.Unknown
                    } else {
                        Answer.Failed(failureText(outcome.code, outcome.message), false)
                    }
                Outcome.Offline -> Answer.Failed(offlineText(), true)
                // Signed-out lookups get a fixed message here rather than the server's failure
                // text, and it is not flagged as offline.
                Outcome.Unauthorized -> Answer.Failed(
                    "\u062a\u0639\u0630\u0651\u0631 \u0627\u0644\u062a\u062d\u0642\u0642 \u0627\u0644\u0622\u0646. \u062d\u0627\u0648\u0644 \u0645\u0631\u0629 \u0623\u062e\u0631\u0649.",
                    false,
                )
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // Copied to a local val so the smart cast to each Answer subtype works on the delegated
        // var.
        when (val current = answer) {
            Answer.Asking -> Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 60.dp),
                contentAlignment = Alignment.Center,
            ) {
                Spinner()
            }
            is Answer.Failed -> {
                Failed(
                    message = current.message,
                    offline = current.offline,
                    onRetry = { retry++ },
                )
                Text(
                    text = "\u0644\u0645 \u0646\u062a\u062d\u0642\u0642 \u0645\u0646 \u0627\u0644\u0628\u0637\u0627\u0642\u0629 \u0628\u0639\u062f. \u0625\u0646 \u062a\u0639\u0630\u0651\u0631 \u0627\u0644\u0627\u062a\u0635\u0627\u0644\u060c \u0627\u062a\u0635\u0644 \u0628\u0646\u0627 \u0644\u0646\u062a\u0623\u0643\u062f \u0644\u0643 \u0645\u0646 \u0627\u0644\u0645\u0648\u0638\u0641.",
                    modifier = Modifier.fillMaxWidth(),
                    color = inkMuted,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyMedium,
                )
                CallOffice(onCall)
            }
            Answer.Unknown -> {
                VerdictBand(
                    false,
                    "\u0628\u0637\u0627\u0642\u0629 \u063a\u064a\u0631 \u0645\u0639\u0631\u0648\u0641\u0629",
                    "\u0647\u0630\u0627 \u0627\u0644\u0631\u0645\u0632 \u0644\u0627 \u064a\u0639\u0648\u062f \u0644\u0623\u064a \u0645\u0648\u0638\u0641 \u0641\u064a \u0634\u0631\u0643\u0629 \u0627\u0644\u0645\u062b\u0627\u0644. \u0644\u0627 \u062a\u0639\u062a\u0645\u062f \u0647\u0630\u0647 \u0627\u0644\u0628\u0637\u0627\u0642\u0629\u060c \u0648\u0627\u062a\u0635\u0644 \u0628\u0646\u0627 \u0644\u0644\u062a\u0623\u0643\u062f.",
                )
                CallOffice(onCall)
            }
            is Answer.Visit -> VisitVerdict(repo, code, current.check, onCall)
            is Answer.Known -> {
                VerdictBand(
                    current.card.valid,
                    staffVerdictTitle(current.card),
                    staffVerdictBody(current.card),
                )
                Card {
                    Text(
                        text = code,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                // A valid card needs no follow-up, so the office call is offered only for an
                // invalid one.
                if (!current.card.valid) {
                    CallOffice(onCall)
                }
            }
        }
        // Hidden while checking so a scan cannot start mid-request.
        if (answer != Answer.Asking) {
            SecondaryAction(
                "\u0645\u0633\u062d \u0631\u0645\u0632 \u0622\u062e\u0631",
                onClick = onScanAgain,
            )
        }
    }
}

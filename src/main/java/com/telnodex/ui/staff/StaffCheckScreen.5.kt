package com.telnodex.ui.staff

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.telnodex.data.Repo
import com.telnodex.data.StaffCheck
import com.telnodex.data.StaffVisit
import com.telnodex.ui.clock
import com.telnodex.ui.isolate
import com.telnodex.ui.components.Card
import com.telnodex.ui.components.Divider
import com.telnodex.ui.components.Eyebrow
import com.telnodex.ui.components.KeyValue

// The verdict for a scanned staff member: a band, the person's card and, when expected, today's visits.
@Composable
private fun VisitVerdict(repo: Repo, code: String, check: StaffCheck, onCall: (String) -> Unit) {
    VerdictBand(check.expected, staffVisitTitle(check), staffVisitBody(check))
    // The office call option appears only for unexpected staff, placed between the band and the
    // card.
    if (!check.expected) CallOffice(onCall)

    Card {
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            if (check.expected) {
                // The face is only shown for staff who are expected today.
                val name = check.name
                val photo = check.photo
                val woman = isWoman(check.gender)
                // Keyed on repo and code, so StaffFace gets the same suspend lambda across
                // recompositions, and a new one only when either key changes.
                val enlist = remember(repo, code) {
                    suspend { repo.visitVerdictFace(code) }
                }
                StaffFace(code, name, photo, woman, enlist)
                Spacer(Modifier.height(14.dp))
            }
            Text(check.name, style = MaterialTheme.typography.headlineSmall, textAlign = TextAlign.Center)
        }
        // Copied to a local so the null check below can smart-cast it to non-null.
        val staffNumber = check.number
        if (staffNumber != null) {
            Spacer(Modifier.height(12.dp)); Divider(); Spacer(Modifier.height(12.dp))
            KeyValue("\u0627\u0644\u0631\u0642\u0645 \u0627\u0644\u0648\u0638\u064a\u0641\u064a", staffNumber.toString())
        }
    }

    // Visit cards follow the person's card and appear only when expected; an empty visit list
    // shows none.
    if (check.expected) check.visits.forEach { visit ->
        VisitCard(visit, isWoman(check.gender))
    }
}

@Composable
private fun VisitCard(visit: StaffVisit, woman: Boolean) {
    Card {
        Eyebrow("\u0632\u064a\u0627\u0631\u062a\u0643 \u0627\u0644\u064a\u0648\u0645")
        Spacer(Modifier.height(6.dp))
        // A fixed title stands in when serviceName is null.
        Text(visit.serviceName ?: "\u0639\u0645\u0644 \u0643\u0644\u064a\u0646 \u0625\u062a", style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(10.dp))
        // The role label is worded for the staff member's gender.
        KeyValue(
            if (woman) "\u062f\u0648\u0631\u0647\u0627" else "\u062f\u0648\u0631\u0647",
            visit.role,
        )
        KeyValue("\u0627\u0644\u0645\u0648\u0639\u062f", clock(visit.time))
        // A blank address is treated like a missing one, so the row never shows empty text.
        val address = visit.address?.takeIf { it.isNotBlank() }
        if (address != null) KeyValue("\u0627\u0644\u0639\u0646\u0648\u0627\u0646", address)
        // The request number row is omitted when the visit carries no number.
        val requestNo = visit.number
        if (requestNo != null) KeyValue("\u0631\u0642\u0645 \u0627\u0644\u0637\u0644\u0628", isolate(requestNo.toString()))
    }
}

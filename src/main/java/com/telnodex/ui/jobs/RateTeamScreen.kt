/*
 * Shows a job's team-feedback screen: a view model loads the job's TeamFeedback, and once it is
 * ready the user picks the whole team or one member, sets stars and an optional note, and sends a
 * FeedbackOrder. The chosen target, rating and note live in saveable state keyed by jobId.
 * Whenever the target changes, prefillFor refills the rating and note from what was saved for that
 * target. orderFor turns the edits into an order, or into null when there is nothing to send, and
 * that null disables the send button; below the form each member is listed with their saved stars
 * and note.
 */
package com.telnodex.ui.jobs

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.telnodex.data.FeedbackOrder
import com.telnodex.data.Repo
import com.telnodex.data.TeamFeedback
import com.telnodex.data.TeamMember
import com.telnodex.ui.Load
import com.telnodex.ui.isolate
import com.telnodex.ui.components.Card
import com.telnodex.ui.components.Chip
import com.telnodex.ui.components.Divider
import com.telnodex.ui.components.Failed
import com.telnodex.ui.components.Field
import com.telnodex.ui.components.Loading
import com.telnodex.ui.components.PrimaryAction
import com.telnodex.ui.components.RowNumber
import com.telnodex.ui.components.SectionHeader
import com.telnodex.ui.theme.citrus
import com.telnodex.ui.theme.inkMuted
import com.telnodex.ui.theme.outline
import com.telnodex.ui.theme.settled
import com.telnodex.ui.theme.warn

/**
 * Target value meaning the whole team; the chips set it, and the screen compares against it to
 * show team-only hints.
 */
const val TEAM = ""
/**
 * Maximum length of the trimmed note; a longer note shows an error on the field and disables
 * sending.
 */
const val TEAM_NOTE_MAX = 1000

/**
 * Returns the rating and note to prefill for a target. For one member it takes that member's saved
 * values, or null and an empty note when the id is not in the team.
 */
fun prefillFor(feedback: TeamFeedback, target: String): Pair<Int?, String> =
    if (target.isNotEmpty()) {
        val m = feedback.team.firstOrNull { it.id == target }
        Pair(m?.rating, m?.note ?: "")
    } else {
        // For the whole team a value is prefilled only when every member shares it: ratings 4, 4,
        // 4 give 4, but 4, 5 give null. A missing note counts as empty, so notes "good" and none
        // give an empty note, and an empty team gives null and an empty note.
        val ratings = feedback.team.map { it.rating }.distinct()
        val notes = feedback.team.map { it.note ?: "" }.distinct()
        Pair(ratings.singleOrNull(), notes.singleOrNull() ?: "")
    }

/**
 * Builds the order to send, or null when it would change nothing; opened is the note saved before
 * editing, and an empty target becomes a null member id.
 */
fun orderFor(target: String, rating: Int?, note: String, opened: String = ""): FeedbackOrder? {
    // Trimming means a whitespace-only note is sent as no text at all.
    val text = note.trim().ifEmpty { null }
    // An emptied note that had text before asks the server to clear it.
    val clearing = text == null && opened.isNotBlank()
    // Example: rating null, note "  ", opened "late" gives an order with null text and clearing
    // true; the same inputs with a blank opened return null.
    if (rating == null && text == null && !clearing) return null
    return FeedbackOrder(if (target.isEmpty()) null else target, rating, text, clearing)
}

fun ratedWords(team: List<TeamMember>): String {
    // A member counts as rated if they have stars or a non-blank note, so a note alone is enough.
    val rated = team.count { it.rating != null || !it.note.isNullOrBlank() }
    if (rated == 0) return "لم تقيّم الفريق بعد"
    // Both counts go through isolate before being placed in the sentence, e.g. 2 rated out of a
    // team of 5.
    return "قيّمتَ ${isolate("$rated")} من ${isolate("${team.size}")}"
}

@Composable
public fun RateTeamScreen(repo: Repo, jobId: String) {
    // Keying by job gives each job its own view model instance, and the factory builds it with
    // this repo and job id.
    val vm: RateTeamViewModel = viewModel(
        key = "rate-$jobId",
        factory = viewModelFactory { initializer { RateTeamViewModel(repo, jobId) } },
    )
    val state by vm.state.collectAsState()
    val sending by vm.sending.collectAsState()
    val said by vm.said.collectAsState()
    val failed by vm.failed.collectAsState()

    // The form state survives configuration changes and starts over when jobId changes, since
    // jobId is the rememberSaveable input.
    var target by rememberSaveable(jobId) { mutableStateOf(TEAM) }
    var rating by rememberSaveable(jobId) { mutableStateOf<Int?>(null) }
    var note by rememberSaveable(jobId) { mutableStateOf("") }
    // Starts as null so that the first Ready composition always prefills, even for the default
    // team target.
    var lastTarget by rememberSaveable(jobId) { mutableStateOf<String?>(null) }

    // Loads once per job id; the retry in the Broken state calls load again.
    LaunchedEffect(jobId) { vm.load() }

    when (val load = state) {
        is Load.Busy -> Loading()
        is Load.Broken -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Failed(load.message, offline = load.offline, onRetry = { vm.load() })
        }
        is Load.Ready -> {
            val feedback = load.value
            // Reload the saved rating and note whenever the chosen target changes.
            if (lastTarget != target) {
                val (r, n) = prefillFor(feedback, target)
                rating = r
                note = n
                lastTarget = target
            }
            // This label is passed to send along with the order; a member id that is not in the
            // team falls back to a generic label.
            val about = if (target.isNotEmpty()) {
                "عن " + feedback.team.firstOrNull { it.id == target }?.name.let { it ?: "الموظف" }
            } else {
                "عن الفريق كله"
            }
            // The length is checked on the trimmed note, the same text that orderFor sends.
            val tooLong = note.trim().length > TEAM_NOTE_MAX

            LazyColumn(
                Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).imePadding(),
                contentPadding = PaddingValues(start = 16.dp, top = 14.dp, end = 16.dp, bottom = 32.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // When feedback is not open, only a notice is shown, with no form and no member
                // list; its wording differs for an empty team.
                if (!feedback.open) {
                    item {
                        Card {
                            Text(
                                if (feedback.team.isEmpty()) "لا فريق مسجّل على هذا الطلب."
                                else "يمكنك تقييم الفريق بعد انتهاء العمل.",
                                style = MaterialTheme.typography.bodyLarge,
                            )
                        }
                    }
                } else {
                    item {
                        Card {
                            Text("كيف كان العمل؟", style = MaterialTheme.typography.titleMedium)
                            Text(
                                "قيّم الفريق كله، أو اختر شخصاً بعينه. يصل تقييمك إلى إدارة كلين إت.",
                                style = MaterialTheme.typography.bodySmall,
                                color = inkMuted,
                            )
                            Spacer(Modifier.size(10.dp))
                            Text("التقييم لـ", style = MaterialTheme.typography.labelMedium, color = inkMuted)
                            Spacer(Modifier.size(6.dp))
                            FlowRow(
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalArrangement = Arrangement.spacedBy(8.dp),
                            ) {
                                // Chips are disabled while sending, so the target cannot change
                                // during a send.
                                Chip("الفريق كله", target == TEAM, enabled = !sending) { target = TEAM }
                                feedback.team.forEach { member ->
                                    Chip(
                                        member.name,
                                        target == member.id,
                                        enabled = !sending,
                                    ) { target = member.id }
                                }
                            }

                            Spacer(Modifier.size(12.dp))
                            // Tapping the star that matches the current rating clears it back to
                            // null.
                            StarsInput(rating, feedback.max, enabled = !sending) { rating = it }

                            Spacer(Modifier.size(8.dp))
                            Field(
                                value = note,
                                onChange = { note = it },
                                label = "ملاحظتك (اختياري)",
                                hint = "ما الذي أعجبك؟ وما الذي نحسّنه؟",
                                singleLine = false,
                                error = if (tooLong) {
                                    "الملاحظة أطول من ${isolate("$TEAM_NOTE_MAX")} حرف."
                                } else null,
                                imeAction = ImeAction.Default,
                            )

                            // Warns when the user has blanked a note that was saved for this
                            // target, which orderFor turns into a clearing order.
                            val hasSaved = prefillFor(feedback, target).second.isNotBlank()
                            if (note.isBlank() && hasSaved) {
                                Text(
                                    "حذفتَ ملاحظتك السابقة — ستُحذف عند الإرسال.",
                                    style = MaterialTheme.typography.bodySmall,
                                    color = warn,
                                )
                            }
                            // This team-wide rating hint is only shown when the team has more than
                            // one member.
                            if (target == TEAM && feedback.team.size > 1) {
                                Text(
                                    "يُكتب هذا التقييم لكل أفراد الفريق، ويحلّ محلّ ما قيّمتَه لكلٍّ منهم من قبل.",
                                    style = MaterialTheme.typography.bodySmall,
                                    color = inkMuted,
                                )
                            }
                            // said holds the message from the last send; failed picks the warning
                            // color instead of the success one.
                            said?.let {
                                Spacer(Modifier.size(8.dp))
                                Text(it, color = if (failed) warn else settled,
                                    style = MaterialTheme.typography.bodyMedium)
                            }

                            Spacer(Modifier.size(12.dp))
                            // The note saved for the target is passed as opened, so orderFor can
                            // tell clearing an old note apart from never having written one.
                            val priorNote = prefillFor(feedback, target).second
                            val order = orderFor(target, rating, note, priorNote)
                            // Enabled only with a non-null order, a note within the limit and no
                            // send in progress; the click still checks the order for null before
                            // sending.
                            PrimaryAction(
                                label = if (sending) "جارٍ الإرسال…" else "أرسل التقييم",
                                enabled = order != null && !tooLong && !sending,
                                busy = sending,
                            ) { order?.let { vm.send(it, about) } }
                        }
                    }

                    // The header carries the rated count from ratedWords over the whole team list.
                    item { SectionHeader("الفريق · ${ratedWords(feedback.team)}") }
                    item {
                        Card {
                            feedback.team.forEachIndexed { i, m ->
                                if (i > 0) Divider(Modifier.padding(vertical = 8.dp))
                                // Members are numbered from 1 in list order, with a divider before
                                // each member but the first.
                                MemberLine(i + 1, m, feedback.max)
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun MemberLine(number: Int, member: TeamMember, max: Int) {
    Row(verticalAlignment = Alignment.Top) {
        RowNumber(number)
        Spacer(Modifier.width(8.dp))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(if (member.lead) "${member.name} · رئيس الفريق" else member.name,
                style = MaterialTheme.typography.bodyLarge)
            if (member.rating != null) {
                Stars(member.rating, max, 16.dp)
            } else {
                Text("لم تقيّمه بعد", style = MaterialTheme.typography.bodySmall, color = inkMuted)
            }
            member.note?.takeIf { it.isNotBlank() }?.let {
                Text(it, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}

@Composable
private fun Stars(rating: Int, max: Int, size: Dp) {
    Row(
        verticalAlignment = Alignment.Top,
        modifier = Modifier.semantics(mergeDescendants = false) {
            contentDescription = "$rating من $max"
        },
    ) {
        for (i in 1..max) {
            Icon(
                if (i <= rating) Icons.Filled.Star else Icons.Outlined.StarBorder,
                contentDescription = null,
                modifier = Modifier.size(size),
                tint = if (i <= rating) citrus else outline,
            )
        }
    }
}

@Composable
private fun StarsInput(rating: Int?, max: Int, enabled: Boolean, onChange: (Int?) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        for (i in 1..max) {
            IconButton(
                onClick = { onChange(if (rating == i) null else i) },
                enabled = enabled,
                modifier = Modifier.semantics(mergeDescendants = false) {
                    contentDescription = "$i من $max"
                },
            ) {
                Icon(
                    if (rating != null && i <= rating) Icons.Filled.Star else Icons.Outlined.StarBorder,
                    contentDescription = null,
                    modifier = Modifier.size(34.dp),
                    tint = if (rating != null && i <= rating) citrus else outline,
                )
            }
        }
        Spacer(Modifier.width(6.dp))
        // Shows rating/max through isolate when a rating is set, and empty text when it is null.
        Text(
            if (rating == null) "" else isolate("$rating/$max"),
            style = MaterialTheme.typography.labelLarge,
            color = inkMuted,
        )
    }
}

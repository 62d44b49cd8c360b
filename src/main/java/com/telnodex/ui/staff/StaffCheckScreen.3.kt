package com.telnodex.ui.staff

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.telnodex.data.Outcome
import com.telnodex.data.Repo
import com.telnodex.data.StaffCard
import com.telnodex.data.StaffCheck
import com.telnodex.ui.components.Divider
import com.telnodex.ui.components.KeyValue

private fun verdictAnswer(state: MutableState<Answer>): Answer = state.value

private fun verdictCount(state: MutableIntState): Int = state.intValue

private fun incrementVerdictCounter(state: MutableIntState) {
    // Int addition wraps, so incrementing at Int.MAX_VALUE stores Int.MIN_VALUE.
    setVerdictCounter(state, verdictCount(state) + 1)
}

/** Content of the verdict card for a card the office knows: face, name and employee number. */
@Composable
private fun ColumnScope.verdictCardContent(answer: Answer, staffId: String, repo: Repo) {
    // The cast is unchecked, so callers must pass only an Answer.Known. Any other Answer throws
    // ClassCastException here instead of rendering.
    val known = answer as Answer.Known
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        // The face is shown only for a valid card. An invalid card shows the name alone.
        if (known.card.valid) {
            // Keying remember on repo and staffId keeps one lambda instance across recompositions.
            // A new one is built only when either key changes.
            val loadFace: suspend () -> Outcome<ByteArray> =
                remember(repo, staffId) { suspend { repo.staffFace(staffId) } }
            StaffFace(staffId, known.card.name, known.card.photo, isWoman(known.card.gender), loadFace)
            Spacer(Modifier.height(14.dp))
        }
        Text(
            known.card.name,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.headlineSmall,
        )
    }
    // The employee-number row, with its divider and spacing, is drawn only when the card has a
    // number.
    known.card.number?.let { number ->
        Spacer(Modifier.height(12.dp))
        Divider()
        Spacer(Modifier.height(12.dp))
        KeyValue(
            "\u0627\u0644\u0631\u0642\u0645 \u0627\u0644\u0648\u0638\u064a\u0641\u064a",
            number.toString(),
        )
    }
}

/**
 * Branch order matters. An expected visitor gets the first title even when onStaff is also true.
 * Only the onStaff case has separate wordings by gender; the fallback title is shared.
 */
fun staffVisitTitle(check: StaffCheck): String = when {
    check.expected ->
        "\u0645\u0646 \u0641\u0631\u064a\u0642 \u0632\u064a\u0627\u0631\u062a\u0643 \u0627\u0644\u064a\u0648\u0645"
    check.onStaff ->
        if (isWoman(check.gender)) "\u062a\u0646\u0628\u064a\u0647: \u0644\u064a\u0633\u062a \u0645\u0646 \u0641\u0631\u064a\u0642 \u0632\u064a\u0627\u0631\u062a\u0643"
        else "\u062a\u0646\u0628\u064a\u0647: \u0644\u064a\u0633 \u0645\u0646 \u0641\u0631\u064a\u0642 \u0632\u064a\u0627\u0631\u062a\u0643"
    else ->
        "\u062a\u0646\u0628\u064a\u0647: \u0628\u0637\u0627\u0642\u0629 \u063a\u064a\u0631 \u0633\u0627\u0631\u064a\u0629"
}

/**
 * The branches run expected, then onStaff split by gender, then everyone else split by gender.
 * Only the expected body appends matchWords. Reordering would let a staff member on today's visit
 * fall into a warning text.
 */
fun staffVisitBody(check: StaffCheck): String {
    val woman = isWoman(check.gender)
    return when {
        check.expected ->
            check.name +
                " \u0645\u0646 \u0641\u0631\u064a\u0642 \u0643\u0644\u064a\u0646 \u0625\u062a \u0627\u0644\u0645\u0643\u0644\u0651\u0641 \u0628\u0627\u0644\u0639\u0645\u0644 \u0639\u0646\u062f\u0643 \u0627\u0644\u064a\u0648\u0645. " +
                matchWords(woman, check.photo)
        check.onStaff && woman ->
            check.name +
                " \u0644\u064a\u0633\u062a \u0645\u0646 \u0627\u0644\u0641\u0631\u064a\u0642 \u0627\u0644\u0645\u0643\u0644\u0651\u0641 \u0628\u0627\u0644\u0639\u0645\u0644 \u0639\u0646\u062f\u0643\u060c \u0648\u0644\u0627 \u064a\u064f\u0641\u062a\u0631\u0636 \u0623\u0646 \u062a\u0643\u0648\u0646 \u0639\u0646\u062f\u0643 \u0641\u064a \u0647\u0630\u0627 \u0627\u0644\u0648\u0642\u062a. \u0644\u0627 \u062a\u0633\u0645\u062d \u0644\u0647\u0627 \u0628\u0627\u0644\u062f\u062e\u0648\u0644 \u0642\u0628\u0644 \u0623\u0646 \u062a\u062a\u0635\u0644 \u0628\u0627\u0644\u0625\u062f\u0627\u0631\u0629."
        check.onStaff ->
            check.name +
                " \u0644\u064a\u0633 \u0645\u0646 \u0627\u0644\u0641\u0631\u064a\u0642 \u0627\u0644\u0645\u0643\u0644\u0651\u0641 \u0628\u0627\u0644\u0639\u0645\u0644 \u0639\u0646\u062f\u0643\u060c \u0648\u0644\u0627 \u064a\u064f\u0641\u062a\u0631\u0636 \u0623\u0646 \u064a\u0643\u0648\u0646 \u0639\u0646\u062f\u0643 \u0641\u064a \u0647\u0630\u0627 \u0627\u0644\u0648\u0642\u062a. \u0644\u0627 \u062a\u0633\u0645\u062d \u0644\u0647 \u0628\u0627\u0644\u062f\u062e\u0648\u0644 \u0642\u0628\u0644 \u0623\u0646 \u062a\u062a\u0635\u0644 \u0628\u0627\u0644\u0625\u062f\u0627\u0631\u0629."
        woman ->
            check.name +
                " \u0644\u064a\u0633\u062a \u0639\u0644\u0649 \u0631\u0623\u0633 \u0639\u0645\u0644\u0647\u0627 \u0641\u064a \u0643\u0644\u064a\u0646 \u0625\u062a\u060c \u0648\u0644\u064a\u0633\u062a \u0645\u0646 \u0641\u0631\u064a\u0642 \u0632\u064a\u0627\u0631\u062a\u0643. \u0644\u0627 \u062a\u0633\u0645\u062d \u0644\u0647\u0627 \u0628\u0627\u0644\u062f\u062e\u0648\u0644\u060c \u0648\u0627\u062a\u0635\u0644 \u0628\u0627\u0644\u0625\u062f\u0627\u0631\u0629."
        else ->
            check.name +
                " \u0644\u064a\u0633 \u0639\u0644\u0649 \u0631\u0623\u0633 \u0639\u0645\u0644\u0647 \u0641\u064a \u0643\u0644\u064a\u0646 \u0625\u062a\u060c \u0648\u0644\u064a\u0633 \u0645\u0646 \u0641\u0631\u064a\u0642 \u0632\u064a\u0627\u0631\u062a\u0643. \u0644\u0627 \u062a\u0633\u0645\u062d \u0644\u0647 \u0628\u0627\u0644\u062f\u062e\u0648\u0644\u060c \u0648\u0627\u062a\u0635\u0644 \u0628\u0627\u0644\u0625\u062f\u0627\u0631\u0629."
    }
}

/** The sentence telling the customer how to match the person against the card, by photo or by name and number. */
fun matchWords(she: Boolean, photo: Boolean): String = when {
    // The photo flag is tested before gender, so the four photo and gender combinations each map
    // to exactly one sentence.
    photo && she ->
        "\u0637\u0627\u0628\u0642 \u0648\u062c\u0647\u0647\u0627 \u0645\u0639 \u0627\u0644\u0635\u0648\u0631\u0629 \u0623\u062f\u0646\u0627\u0647."
    photo ->
        "\u0637\u0627\u0628\u0642 \u0648\u062c\u0647\u0647 \u0645\u0639 \u0627\u0644\u0635\u0648\u0631\u0629 \u0623\u062f\u0646\u0627\u0647."
    she ->
        "\u0644\u0627 \u0635\u0648\u0631\u0629 \u0644\u0647\u0627 \u0644\u062f\u0649 \u0627\u0644\u0645\u0643\u062a\u0628\u060c \u0641\u0637\u0627\u0628\u0642 \u0627\u0633\u0645\u0647\u0627 \u0648\u0631\u0642\u0645\u0647\u0627 \u0627\u0644\u0648\u0638\u064a\u0641\u064a \u0623\u062f\u0646\u0627\u0647 \u0645\u0639 \u0628\u0637\u0627\u0642\u062a\u0647\u0627."
    else ->
        "\u0644\u0627 \u0635\u0648\u0631\u0629 \u0644\u0647 \u0644\u062f\u0649 \u0627\u0644\u0645\u0643\u062a\u0628\u060c \u0641\u0637\u0627\u0628\u0642 \u0627\u0633\u0645\u0647 \u0648\u0631\u0642\u0645\u0647 \u0627\u0644\u0648\u0638\u064a\u0641\u064a \u0623\u062f\u0646\u0627\u0647 \u0645\u0639 \u0628\u0637\u0627\u0642\u062a\u0647."
}

/**
 * The match is exact and case-sensitive. A null gender, or any other spelling, takes the
 * non-female wording everywhere this is used.
 */
fun isWoman(gender: String?): Boolean = gender == "FEMALE"

/**
 * Validity is tested first, so an invalid card gets the same title whatever its gender.
 */
fun staffVerdictTitle(card: StaffCard): String = when {
    !card.valid ->
        "\u0628\u0637\u0627\u0642\u0629 \u063a\u064a\u0631 \u0633\u0627\u0631\u064a\u0629"
    isWoman(card.gender) ->
        "\u0645\u0648\u0638\u0641\u0629 \u0645\u0639\u062a\u0645\u062f\u0629 \u0641\u064a \u0643\u0644\u064a\u0646 \u0625\u062a"
    else ->
        "\u0645\u0648\u0638\u0641 \u0645\u0639\u062a\u0645\u062f \u0641\u064a \u0643\u0644\u064a\u0646 \u0625\u062a"
}

/**
 * Only valid cards append matchWords. Invalid cards end with their own fixed sentence, split only
 * by gender.
 */
fun staffVerdictBody(card: StaffCard): String = when {
    card.valid && isWoman(card.gender) ->
        card.name +
            " \u0645\u0646 \u0641\u0631\u064a\u0642 \u0643\u0644\u064a\u0646 \u0625\u062a \u0648\u0639\u0644\u0649 \u0631\u0623\u0633 \u0639\u0645\u0644\u0647\u0627 \u0627\u0644\u064a\u0648\u0645. " +
            matchWords(true, card.photo)
    card.valid ->
        card.name +
            " \u0645\u0646 \u0641\u0631\u064a\u0642 \u0643\u0644\u064a\u0646 \u0625\u062a \u0648\u0639\u0644\u0649 \u0631\u0623\u0633 \u0639\u0645\u0644\u0647 \u0627\u0644\u064a\u0648\u0645. " +
            matchWords(false, card.photo)
    isWoman(card.gender) ->
        card.name +
            " \u0644\u064a\u0633\u062a \u0639\u0644\u0649 \u0631\u0623\u0633 \u0639\u0645\u0644\u0647\u0627 \u0641\u064a \u0643\u0644\u064a\u0646 \u0625\u062a \u0627\u0644\u064a\u0648\u0645. \u0644\u0627 \u062a\u0639\u062a\u0645\u062f \u0647\u0630\u0647 \u0627\u0644\u0628\u0637\u0627\u0642\u0629\u060c \u0648\u0627\u062a\u0635\u0644 \u0628\u0646\u0627 \u0644\u0644\u062a\u0623\u0643\u062f."
    else ->
        card.name +
            " \u0644\u064a\u0633 \u0639\u0644\u0649 \u0631\u0623\u0633 \u0639\u0645\u0644\u0647 \u0641\u064a \u0643\u0644\u064a\u0646 \u0625\u062a \u0627\u0644\u064a\u0648\u0645. \u0644\u0627 \u062a\u0639\u062a\u0645\u062f \u0647\u0630\u0647 \u0627\u0644\u0628\u0637\u0627\u0642\u0629\u060c \u0648\u0627\u062a\u0635\u0644 \u0628\u0646\u0627 \u0644\u0644\u062a\u0623\u0643\u062f."
}

/*
 * Provides a form field for choosing an area and the bottom sheet it opens. AreaField owns the
 * load state of the area list, seeded from the repo's cached areas or fetched in an effect that
 * reruns whenever a retry counter changes. It hands that state, the current id and callbacks to
 * AreaSheet only while the sheet is open. AreaSheet shows a spinner, an error with retry, or a
 * searchable list of AreaRow rows headed by a "no area" row. Search runs through searchAreas,
 * which matches foldArabic forms of the query and names, and a pick reports to the caller and then
 * closes the sheet.
 */
package com.telnodex.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp

import com.telnodex.data.AreaOption
import com.telnodex.data.Outcome
import com.telnodex.data.Repo
import com.telnodex.ui.Load
import com.telnodex.ui.failureText
import com.telnodex.ui.offlineText
import com.telnodex.ui.valueOrNull
import com.telnodex.ui.theme.citrusDeep
import com.telnodex.ui.theme.citrusPale
import com.telnodex.ui.theme.inkMuted
import com.telnodex.ui.theme.rinsePale
import com.telnodex.ui.theme.squeegee
import com.telnodex.ui.theme.squeegeeDark
/**
 * Any run of whitespace; foldArabic uses it to collapse runs to one space.
 */
private val SPACES = Regex("\\s+")

/**
 * The area field: a read-only text field that opens a searchable sheet of the areas.
 *
 * [farNote] adds a line under a far pick saying that travel is added to the price.
 *
 * The whole surface is one tap target.
 */
@Composable
fun AreaField(
    repo: Repo,
    selected: AreaOption?,
    onPick: (AreaOption?) -> Unit,
    modifier: Modifier = Modifier,
    label: String = "المنطقة",
    farNote: Boolean = false,
) {
    // When the repo already holds areas, the field starts Ready and the effect below never
    // fetches.
    val cached = repo.knownAreas
    // Seeded once per composition site, so a later change to the repo's cache does not reset this
    // state.
    var load by remember { mutableStateOf<Load<List<AreaOption>>>(if (cached != null) Load.Ready(cached) else Load.Busy) }
    // Retry counter: bumping it changes the effect key and relaunches the fetch.
    var tick by remember { mutableIntStateOf(0) }
    var open by remember { mutableStateOf(false) }

    // Runs on first composition and after each retry, and only fetches when the state is Busy or
    // Broken.
    LaunchedEffect(tick) {
        if (load is Load.Ready) return@LaunchedEffect // already showing — no background refresh
        // Set Busy first so an open sheet swaps its error for the spinner while a retry is in
        // flight.
        load = Load.Busy
        when (val outcome = repo.areas()) {
            is Outcome.Ok -> load = Load.Ready(outcome.value)
            is Outcome.Failure -> load = Load.Broken(failureText(outcome.code, outcome.message), offline = false)
            // Each outcome maps to one state, and only Offline sets the offline flag.
            Outcome.Offline -> load = Load.Broken(offlineText(), offline = true)
            Outcome.Unauthorized -> load = Load.Broken("انتهت الجلسة.", offline = false)
        }
    }

    // Keep showing the name even when the area list cannot be reached — the selection is
    // truth, the list is an aid.
    val resolved = selected?.let { v -> load.valueOrNull?.find { it.id == v.id } ?: v }
    // The caller's modifier applies to the column, so the far note below moves with the field.
    Column(modifier.fillMaxWidth()) {
        Box {
            OutlinedTextField(
                value = resolved?.name ?: "اختر المنطقة",
                onValueChange = { /* not typable here — the sheet is the way */ },
                modifier = Modifier.fillMaxWidth(),
                readOnly = true,
                // An unpicked field is a prompt (muted ink), a picked one a definite name.
                // The field stays enabled for full alpha; the tap layer below does the work.
                textStyle = MaterialTheme.typography.bodyLarge.copy(
                    color = if (resolved == null) inkMuted else MaterialTheme.colorScheme.onSurface,
                ),
                label = { Text(label, style = MaterialTheme.typography.bodyMedium) },
                trailingIcon = ComposableSingletonsAreaPickerKt.expandChevron,
                singleLine = true,
                shape = MaterialTheme.shapes.medium,
            )
            // Transparent overlay sized to the text field through matchParentSize, so taps
            // anywhere on it open the sheet instead of reaching the read-only field.
            Box(
                Modifier
                    .matchParentSize()
                    .padding(top = 8.dp) // below the floating label
                    .clip(MaterialTheme.shapes.medium)
                    .clickable(role = Role.Button, onClickLabel = "اختر المنطقة") { open = true },
            )
        }
        // Shown only when the caller asks and the resolved area, preferring the list's copy, is
        // marked remote.
        if (farNote && resolved?.remote == true) {
            Text(
                "منطقة بعيدة — تُضاف أجرة الطريق إلى السعر.",
                color = citrusDeep,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(start = 4.dp, top = 4.dp, end = 4.dp),
            )
        }
    }

    if (open) {
        // Remembered inside the open branch, so each opening starts a fresh, fully expanded sheet
        // state.
        val sheet = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        ModalBottomSheet(
            onDismissRequest = { open = false },
            sheetState = sheet,
            containerColor = MaterialTheme.colorScheme.surface,
        ) {
            // A pick is first passed to the caller and then closes the sheet; a dismissal closes
            // it without calling onPick.
            AreaSheet(
                load = load,
                selectedId = resolved?.id,
                onRetry = { tick++ },
                onPick = {
                    onPick(it)
                    open = false
                },
            )
        }
    }
}

/**
 * Draws the sheet body from the load state; it never fetches, and retry only asks the parent to
 * bump its counter.
 */
@Composable
private fun AreaSheet(
    load: Load<List<AreaOption>>,
    selectedId: String?,
    onRetry: () -> Unit,
    onPick: (AreaOption?) -> Unit,
) {
    // Lives only while the sheet is composed, so the search resets each time the sheet reopens.
    var query by remember { mutableStateOf("") }
    Column(Modifier.padding(horizontal = 16.dp).padding(bottom = 28.dp)) {
        Text("اختر المنطقة", style = MaterialTheme.typography.titleMedium)
        when (load) {
            Load.Busy ->
                // Busy is its own state, distinct from an empty Ready list.
                Box(Modifier.fillMaxWidth().height(160.dp)) { Spinner() }
            is Load.Broken ->
                Failed(load.message, offline = load.offline, onRetry = onRetry)
            is Load.Ready -> {
                // Explain the far tag once, only when some area carries it.
                if (load.value.any { it.remote }) {
                    Spacer(Modifier.height(4.dp))
                    Text(
                        "«بعيدة»: تُضاف أجرة الطريق إلى السعر.",
                        color = inkMuted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // The search field appears only once the list is Ready, since there is nothing to
                // filter before then.
                Spacer(Modifier.height(12.dp))
                Field(
                    value = query,
                    onChange = { query = it },
                    label = "ابحث عن منطقة",
                    imeAction = ImeAction.Search,
                )
                Spacer(Modifier.height(10.dp))
                // Recomputed only when the list or the query changes; weight with fill false plus
                // the 420dp cap lets a short list shrink to fit while a long one scrolls.
                val filtered = remember(load.value, query) { searchAreas(load.value, query) }
                // The "no area" row always comes first, even when the search matches nothing.
                LazyColumn(
                    Modifier.weight(1f, fill = false).heightIn(max = 420.dp).selectableGroup(),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    // Picking this row reports null, and it is marked selected whenever no id is
                    // selected.
                    item(key = "none") {
                        AreaRow(
                            label = "بلا منطقة",
                            far = false,
                            selected = selectedId == null,
                            muted = true,
                        ) { onPick(null) }
                    }
                    // Rows are keyed by area id, so a filter change moves existing rows instead of
                    // recreating them.
                    items(
                        filtered.size,
                        AreaSheetItemKeyAt({ it.id }, filtered),
                        AreaSheetItemContentTypeAt(AreaSheetItemsDefaultContentType, filtered),
                    ) { AreaSheetItemContent(filtered, selectedId, onPick)(this, it) }
                    // Added only when the filter leaves nothing, and it shows under the "no area"
                    // row.
                    if (filtered.isEmpty()) {
                        item(key = "empty", content = ComposableSingletonsAreaPickerKt.noMatchingArea)
                    }
                }
            }
        }
        // Shown under every state, including loading and failure.
        Spacer(Modifier.height(12.dp))
        // Leaving the area empty is a valid choice; the office settles it later.
        Text(
            "منطقتك غير موجودة؟ اتركها فارغة وسيحددها المكتب عند الاتصال بك.",
            color = inkMuted,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * Shared row: the selectable modifier with the RadioButton role, inside the parent's
 * selectableGroup, lets accessibility services read the list as one choice.
 */
@Composable
internal fun AreaRow(label: String, far: Boolean, selected: Boolean, muted: Boolean = false, onClick: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .clip(MaterialTheme.shapes.medium)
            .background(if (selected) rinsePale else Color.Transparent)
            .selectable(selected = selected, role = Role.RadioButton, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            label,
            Modifier.weight(1f),
            color = when {
                selected -> squeegeeDark
                muted -> inkMuted // the escape-hatch row
                else -> MaterialTheme.colorScheme.onSurface
            },
            style = MaterialTheme.typography.bodyLarge,
        )
        if (far) {
            Spacer(Modifier.width(8.dp))
            FarTag()
        }
        if (selected) {
            Spacer(Modifier.width(8.dp))
            // No content description is given; the selected state is already exposed by the
            // selectable modifier.
            Icon(Icons.Default.Check, null, Modifier.size(18.dp), tint = squeegee)
        }
    }
}

/** The far-area chip. */
@Composable
private fun FarTag() {
    // Clipped before the background so the pale fill follows the rounded corners.
    Box(
        Modifier
            .clip(RoundedCornerShape(8.dp))
            .background(citrusPale)
            .padding(horizontal = 8.dp, vertical = 3.dp),
    ) {
        Text("بعيدة", color = citrusDeep, style = MaterialTheme.typography.labelSmall)
    }
}

/**
 * Folds Arabic the way an Arabic keyboard is used:
 * أ/إ/آ/ٱ fold to ا, ة to ه, ى to ي, tashkeel and tatweel strip, case folds, spaces collapse.
 */
fun foldArabic(text: String): String =
    buildString(text.length) {
        // Works one character at a time, so a dropped mark leaves no gap, and each other character
        // is lowercased on its own.
        for (c in text) {
            when (c) {
                in '\u064B'..'\u065F', '\u0670', '\u0640' -> {} // tashkeel & tatweel — not letters
                'أ', 'إ', 'آ', 'ٱ' -> append('ا')
                'ة' -> append('ه')
                'ى' -> append('ي')
                else -> append(c.lowercaseChar())
            }
        }
    }.trim().replace(SPACES, " ")

/** [areas] narrowed to a search — shallow (they are in memory), split words AND'd over the folded name. */
fun searchAreas(areas: List<AreaOption>, query: String): List<AreaOption> {
    // Empty pieces are dropped, so for example "  North  Hill " folds to "north hill" and gives
    // the terms north and hill.
    val terms = foldArabic(query).split(' ').filter { it.isNotEmpty() }
    // A blank or mark-only query returns the input list unchanged.
    if (terms.isEmpty()) return areas
    // A name must contain every term as a substring in any order, so "Hill North" matches the
    // terms above, and a null name folds to empty and matches nothing.
    return areas.filter { area ->
        val name = foldArabic(area.name ?: "")
        terms.all { name.contains(it) }
    }
}

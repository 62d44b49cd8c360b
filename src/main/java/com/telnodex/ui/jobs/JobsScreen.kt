/*
 * Renders the jobs screen. A view model exposes the load state, the chosen filter and an optional
 * pinned stage as flows, and the screen turns them into filter chips, a count-and-owed summary and
 * a lazy list. A one-time launch effect seeds the view model from the opening stage or filter, or
 * does a plain load, and then calls onOpened. Under the All filter with no pinned stage, allGroups
 * splits the jobs into folding bands, and the open state of each band lives in a saveable list of
 * band keys. Every other view lists its rows flat.
 */
package com.telnodex.ui.jobs

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.telnodex.data.JobView
import com.telnodex.data.Repo
import com.telnodex.data.Status
import com.telnodex.ui.Load
import com.telnodex.ui.Reveal
import com.telnodex.ui.components.Chip
import com.telnodex.ui.components.Empty
import com.telnodex.ui.components.FoldLine
import com.telnodex.ui.components.Failed
import com.telnodex.ui.components.Loading
import com.telnodex.ui.home.JobStage
import com.telnodex.ui.money
import com.telnodex.ui.theme.citrus
import com.telnodex.ui.theme.inkMuted

/**
 * The Jobs screen: fixed filter chips over the member's jobs, a count of the jobs in
 * view with the amount still owed, and the list itself.
 */
@Composable
fun JobsScreen(
    repo: Repo,
    onOpenJob: (String) -> Unit,
    onBook: () -> Unit,
    opening: JobFilter? = null,
    openingStage: JobStage? = null,
    onOpened: () -> Unit = {},
) {
    // The factory lambda only runs when no JobsViewModel exists yet for this owner, so later
    // recompositions reuse that instance and its flows.
    val vm: JobsViewModel = viewModel { JobsViewModel(repo) }
    val state by vm.state.collectAsState()
    val selected by vm.filter.collectAsState()
    // A non-null stage overrides the filter chips, and none of them shows as selected while it is
    // set.
    val selectedStage by vm.stage.collectAsState()
    // An opening stage wins over an opening filter. Once either has been applied,
    // report it as consumed.
    LaunchedEffect(Unit) {
        // The stage is checked first, so when both opening values are given the filter is ignored.
        when {
            openingStage != null -> vm.show(openingStage)
            opening != null -> vm.show(opening)
            else -> vm.load()
        }
        // LaunchedEffect(Unit) runs once per entry into composition, so opening values that change
        // afterwards are not applied again.
        if (openingStage != null || opening != null) onOpened()
    }
    // Holds band labels, not indexes, and rememberSaveable keeps them across configuration
    // changes.
    val collapsed = rememberSaveable { mutableStateOf(listOf<String>()) }

    // Count of the jobs in view and the amount still owed on them.
    val resolved = (state as? Load.Ready)?.value
    Column(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, end = 16.dp, top = 8.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Gives one chip per JobFilter entry, in declaration order, and each tap goes
                // through vm.choose.
                items(JobFilter.entries.toList()) { j ->
                    Chip(
                        j.label,
                        selectedStage == null && selected == j,
                        onClick = { vm.choose(j) },
                    )
                }
                // A chip for the stage the list is pinned to, if any.
                selectedStage?.let { s -> item { Chip(s.label, selected = true, onClick = {}) } }
            }
            // The summary row only shows for a Ready, non-empty list, so it disappears while
            // loading or after a failure.
            if (resolved != null && resolved.isNotEmpty()) {
                // Cancelled jobs are skipped, and a null balance counts as zero.
                val owed = owedOn(resolved)
                Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(jobsCount(resolved.size), color = inkMuted, style = MaterialTheme.typography.labelLarge)
                    Box(Modifier.weight(1f))
                    // Hides the amount owed when the total is zero or below.
                    if (owed > 0) {
                        Text("متبقٍ عليك " + money(owed), color = citrus, style = MaterialTheme.typography.labelLarge)
                    }
                }
            }
        }

        LazyColumn(
            Modifier.fillMaxWidth().weight(1f),
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 12.dp, bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Binding the state to st lets the branches smart-cast to reach message, offline and
            // value.
            when (val st = state) {
                is Load.Busy -> item { Loading() }
                is Load.Broken -> item {
                    // A dropped link reads differently to "the server said no"; retry reloads.
                    Failed(st.message, offline = st.offline, onRetry = { vm.load() })
                }
                is Load.Ready -> {
                    val scoped = st.value
                    // The empty-state title checks the stage first and then the filter. The
                    // subtitle only looks at the filter, so a pinned stage with OPEN selected gets
                    // the OPEN subtitle.
                    if (scoped.isEmpty()) {
                        item {
                            Empty(
                                when {
                                    selectedStage != null -> "لا طلبات بهذه الحالة"
                                    selected == JobFilter.OPEN -> "لا طلبات مفتوحة"
                                    selected == JobFilter.DONE -> "لا طلبات منجزة بعد"
                                    selected == JobFilter.CANCELLED -> "لا طلبات ملغاة"
                                    else -> "لم تحجز أي خدمة بعد"
                                },
                                when (selected) {
                                    JobFilter.OPEN -> "كل طلباتك مغلقة. احجز خدمة جديدة متى احتجت."
                                    else -> "اختر خدمة وابدأ أول حجز لك."
                                },
                                actionLabel = "احجز خدمة",
                                onAction = onBook,
                            )
                        }
                    } else {
                        // "All" is shown in folding bands. The first band starts open and the
                        // others closed; a key in `collapsed` flips its band's default.
                        if (selectedStage == null && selected == JobFilter.ALL) {
                            val groups = allGroups(scoped)
                            // Running total of the rows in earlier bands, counted even when those
                            // bands are folded.
                            var n = 0
                            groups.forEachIndexed { g, group ->
                                val key = group.first
                                val rows = group.second
                                // Example: with bands of 3 and 2 rows, the second band is numbered
                                // 4 and 5 even while the first is closed.
                                val base = n
                                // XOR of "first band" and "key stored". For the first band, stored
                                // means closed. For any later band, stored means open. Because
                                // keys are labels, a stored key can flip a different default if
                                // the band order shifts, for example when the open band becomes
                                // empty.
                                val isOpen = (g == 0) != (key in collapsed.value)
                                // A lone band gets no header and is always shown expanded (see the
                                // check below).
                                if (groups.size > 1) {
                                    // The g- prefix separates header keys from row keys, which are
                                    // job ids.
                                    item(key = "g-$key") {
                                        FoldLine(
                                            key, rows.size, isOpen,
                                            onToggle = {
                                                collapsed.value =
                                                    if (key in collapsed.value) collapsed.value - key else collapsed.value + key
                                            },
                                        )
                                    }
                                }
                                if (isOpen || groups.size == 1) {
                                    // Reveal receives the index within the band, while the card
                                    // number uses the running total.
                                    itemsIndexed(rows, key = { _, j -> j.id }) { i, j ->
                                        // Numbering runs on across the bands.
                                        Reveal(i) {
                                            JobCard(j, index = base + i + 1, onClick = { onOpenJob(j.id) })
                                        }
                                    }
                                }
                                n += rows.size
                            }
                        } else {
                            // Outside the banded view, numbering starts at 1 in list order.
                            itemsIndexed(scoped, key = { _, j -> j.id }) { i, j ->
                                Reveal(i) {
                                    JobCard(j, index = i + 1, onClick = { onOpenJob(j.id) })
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/** Total owed on the booked (non-cancelled) jobs. */
fun owedOn(jobs: List<JobView>): Double =
    jobs.asSequence().filter { it.state != Status.CANCELLED }.sumOf { it.balance ?: 0.0 }

/** Arabic count label with the right plural form. */
fun jobsCount(n: Int): String = when (n) {
    // Only 1 and 2 have their own forms. The range 3 to 10 shares one form, and 0 and 11 or more
    // fall to the else branch.
    1 -> "طلب واحد"
    2 -> "طلبان"
    in 3..10 -> "$n طلبات"
    else -> "$n طلباً"
}

/**
 * Splits the list into the open, done and cancelled bands, plus one band for jobs in
 * any other state. Bands with nothing in them are dropped.
 */
fun allGroups(jobs: List<JobView>): List<Pair<String, List<JobView>>> {
    // A job whose state appears in more than one filter's statuses would appear in each matching
    // band.
    fun of(f: JobFilter) = jobs.filter { it.state in f.statuses }

    val out = listOf(
        JobFilter.OPEN.label to of(JobFilter.OPEN),
        JobFilter.DONE.label to of(JobFilter.DONE),
        JobFilter.CANCELLED.label to of(JobFilter.CANCELLED),
    )
    // The union of the three anchored filters' statuses. Any job whose state is outside it goes to
    // the catch-all band.
    val anchored = listOf(JobFilter.OPEN, JobFilter.DONE, JobFilter.CANCELLED).flatMap { it.statuses }.toSet()
    val other = jobs.filter { it.state !in anchored }
    // The catch-all band is appended last. After empty bands are dropped, the result holds 0 to 4
    // bands, and an empty input gives an empty list.
    return (out + ("أخرى" to other)).filter { it.second.isNotEmpty() }
}

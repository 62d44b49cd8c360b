/*
 * Shows the customer's notifications from a NotificationsViewModel in one of four states: a
 * spinner, a failure with retry, an empty state that links to the services, or a list of rows. The
 * screen asks the view model to load once when it enters composition. Only after the state becomes
 * Ready does it ask the view model to mark everything seen, so unseen rows still show their dot
 * and bold title during this visit. A row with a request id opens that job through onOpenJob, and
 * a row without one passes a null click action to Card.
 */
package com.telnodex.ui.notifications

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.telnodex.data.NotificationView
import com.telnodex.data.Repo
import com.telnodex.ui.Load
import com.telnodex.ui.NotificationsCopy
import com.telnodex.ui.Reveal
import com.telnodex.ui.clock
import com.telnodex.ui.components.Card
import com.telnodex.ui.components.Empty
import com.telnodex.ui.components.Failed
import com.telnodex.ui.components.Loading
import com.telnodex.ui.relativePast
import com.telnodex.ui.theme.citrus
import com.telnodex.ui.theme.inkMuted

/**
 * The customer's notifications, newest as the backend orders them. The unseen ones are marked;
 * once the list is shown they are all marked seen. A tap opens the notification's job.
 */
@Composable
fun NotificationsScreen(
    repo: Repo,
    onOpenJob: (String) -> Unit,
    onServices: () -> Unit,
) {
    // viewModel keeps one instance per owner across recompositions, so this factory lambda, which
    // captures repo, runs only when no instance exists yet.
    val vm: NotificationsViewModel = viewModel { NotificationsViewModel(repo) }
    val state by vm.state.collectAsState()
    // Keyed on Unit, this first load runs once on entry and not on each recomposition; the retry
    // in the Broken branch calls load again itself.
    LaunchedEffect(Unit) { vm.load() }
    // Marked seen only after the list arrived, so this visit still shows what was new.
    val shown = state is Load.Ready
    // The effect restarts each time shown flips and calls markSeen only when it turns true. For
    // example, Busy → Ready marks once, and Ready → Busy → Ready after a reload marks again.
    LaunchedEffect(shown) { if (shown) vm.markSeen() }

    // Binding state to s lets each branch smart-cast, which is how the branches reach message,
    // offline and value.
    when (val s = state) {
        is Load.Busy -> Loading()
        is Load.Broken -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // The trailing lambda is the retry action, and it simply reruns load.
            Failed(s.message, offline = s.offline) { vm.load() }
        }
        is Load.Ready -> if (s.value.isEmpty()) {
            Empty(
                NotificationsCopy.EMPTY_TITLE,
                NotificationsCopy.EMPTY_BODY,
                actionLabel = NotificationsCopy.EMPTY_ACTION,
                onAction = onServices,
            )
        } else {
            LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Keying by id keeps each row's identity when the list changes. requestId?.let
                // yields a click lambda only when a request id exists, and null otherwise.
                itemsIndexed(s.value, key = { _, n -> n.id }) { i, n ->
                    Reveal(i) { NotificationRow(n, n.requestId?.let { id -> { onOpenJob(id) } }) }
                }
            }
        }
    }
}

/** One notification: a dot while unseen, its title and summary, and when it came. */
@Composable
private fun NotificationRow(n: NotificationView, onClick: (() -> Unit)?) {
    Card(onClick = onClick) {
        Row(verticalAlignment = Alignment.Top) {
            // The 8 dp dot is always laid out and only turns transparent once seen, so titles line
            // up whether or not it shows. The 7 dp top padding drops the dot toward the title's
            // first line.
            Box(
                Modifier.padding(top = 7.dp).size(8.dp)
                    .background(if (n.seen) Color.Transparent else citrus, CircleShape),
            )
            Spacer(Modifier.width(10.dp))
            // weight(1f) hands this column all the width left over, so the time column at the end
            // keeps its natural width.
            Column(Modifier.weight(1f)) {
                // A null title falls back to the UNTITLED copy, and the title is bold only while
                // the notification is unseen.
                Text(
                    n.title ?: NotificationsCopy.UNTITLED,
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = if (n.seen) null else FontWeight.Bold,
                )
                n.summary?.let {
                    Text(it, style = MaterialTheme.typography.bodySmall, color = inkMuted)
                }
            }
            Spacer(Modifier.width(8.dp))
            Column(horizontalAlignment = Alignment.End) {
                // The relative date is always shown, and the clock time is added under it only
                // when time is non-null.
                Text(relativePast(n.date), style = MaterialTheme.typography.labelSmall, color = inkMuted)
                n.time?.let { Text(clock(it), style = MaterialTheme.typography.labelSmall, color = inkMuted) }
            }
        }
    }
}

package com.telnodex.ui.jobs

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.telnodex.data.Repo
import com.telnodex.ui.Load
import com.telnodex.ui.components.Failed
import com.telnodex.ui.components.Loading

@Composable
fun JobDetailScreen(
    repo: Repo,
    id: String,
    /** Photo URIs handed over by the wizard, sent via sendHandedOver when the screen opens. */
    sendPhotos: List<String> = emptyList(),
    /** True right after a client creates the booking: opens the booking-confirmed
     *  overlay. The seeded boolean is rememberSaveable-backed, so it is one-shot
     *  for this back-stack entry, survives config changes and closes on dismiss. */
    fresh: Boolean = false,
    onOpenInvoice: (String) -> Unit,
    /** Defaults to a no-op. */
    onOpenProfile: () -> Unit = {},
    /** Called with the job id from a closed job's "Rate your team". */
    onRateTeam: (String) -> Unit = {},
) {
    // Keying by id gives each job its own ViewModel in the store. Without the key, opening another
    // job from the same owner would reuse the model built for the first id.
    val model: JobDetailViewModel = viewModel(
        key = "job-$id",
        initializer = { JobDetailViewModel(repo, id) },
    )
    val load by model.state.collectAsState()
    val cancelError by model.cancelError.collectAsState()
    val cancelling by model.cancelling.collectAsState()
    val photos by model.photos.collectAsState()
    // This uses plain remember, not rememberSaveable, so a configuration change closes an open
    // cancel dialog. bookedShown below survives one.
    var askCancel by remember { mutableStateOf(false) }
    val context = LocalContext.current

    // The effect runs again whenever the screen re-enters composition, such as after a
    // configuration change. The same sendPhotos list is then passed to sendHandedOver again.
    LaunchedEffect(id) {
        // Load the job and its photos, then send any handed-over photos.
        model.load()
        model.loadPhotos()
        model.sendHandedOver(context, sendPhotos)
    }

    // Binding the delegated state to a local lets the branches smart-cast it to Busy, Broken or
    // Ready.
    when (val current = load) {
        is Load.Busy -> Loading()
        is Load.Broken -> Box(
            Modifier.fillMaxSize(), contentAlignment = Alignment.Center,
        ) { Failed(current.message, offline = current.offline, onRetry = { model.load() }) }
        is Load.Ready -> {
            val job = current.value
            // Confirm clears askCancel before calling cancel, so the dialog closes whatever the
            // outcome. A failure shows through cancelError in ProgressSection.
            if (askCancel) {
                CancelDialog(
                    onDismiss = { askCancel = false },
                    onConfirm = {
                        askCancel = false
                        model.cancel()
                    },
                )
            }
            Column(
                Modifier
                    .fillMaxSize()
                    .background(MaterialTheme.colorScheme.background),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                HeadBlock(job, Modifier.padding(start = 16.dp, top = 8.dp, end = 16.dp), onOpenProfile)
                // weight(1f) gives the list the height left under HeadBlock, so it scrolls there
                // instead of pushing past the screen.
                LazyColumn(
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    contentPadding = PaddingValues(start = 16.dp, top = 14.dp, end = 16.dp, bottom = 32.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    // The team block shows once a team exists or a worker is assigned.
                    if (job.team != null || job.stage.ordinal >= BookingStage.Worker_assigned.ordinal) {
                        item { TeamCard(job) }
                    }
                    // Only these two exact stages show the ETA row. Every later stage hides it.
                    if (job.stage == BookingStage.Booked || job.stage == BookingStage.Worker_assigned) {
                        item { WorkerEtaRow(job) }
                    }
                    item { SummarySection(job, "detail") }
                    item { AddressSection(job) }
                    item {
                        ProgressSection(
                            job, cancelError, cancelling,
                            onCancel = { askCancel = true },
                        )
                    }
                    // Ordinal comparisons depend on BookingStage declaration order. Reordering the
                    // enum changes which stages count as completed or assigned.
                    if (job.stage.ordinal >= BookingStage.Completed.ordinal) {
                        item { JobDoneState(job.id, onOpenInvoice, onRateTeam = { onRateTeam(job.id) }) }
                    }
                    // The problem photos attached at booking time.
                    if (photos.isNotEmpty()) item { PhotosSection(photos.size) }
                }
            }
        }
    }

    // Booking-confirmed overlay, shown for a fresh booking only; it only hides.
    var bookedShown by rememberSaveable(id) { mutableStateOf(fresh) }
    // The overlay is emitted after the state content, so it draws on top of it. It shows in every
    // load state, not only Ready.
    if (bookedShown) {
        // number stays null until the job is Ready, so the overlay can open without a booking
        // number.
        val number = (load as? Load.Ready)?.value?.number
        BookedOverlay(number, { bookedShown = false })
    }

}

/**
 * Closed-job block: a done header, the "Rate your team" action and the
 * receipt link.
 */
@Composable
private fun JobDoneState(
    id: String,
    onOpenInvoice: (String) -> Unit,
    onRateTeam: () -> Unit,
) {
    Column(
        Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surfaceContainer, RoundedCornerShape(10.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text("Job done.", style = BodySemi)
        Text("Work physically completed and verified above. Thank you for the review.", style = Caption1)
    }
    SideCard(
        title = "Review complete",
        accep = SideAccep.Done,
        action = "Rate your team",
        onAction = onRateTeam,
    )
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        SectionHeader("Receipts")
        Surface(
            color = MaterialTheme.colorScheme.surface,
            shape = RoundedCornerShape(12.dp),
            border = androidx.compose.foundation.BorderStroke(0.5.dp, Stroke),
        ) {
            Row(
                Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text("Work receipt", style = Subhead)
                    Text("Include proof of work on your receipt", style = Caption1)
                }
                Switch(checked = true, onCheckedChange = null)
            }
        }
    }
    // The receipt opens on the invoice screen.
    Button(
        onClick = { onOpenInvoice(id) },
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
    ) { Text("View receipt") }
}

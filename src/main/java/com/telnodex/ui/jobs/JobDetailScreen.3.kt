package com.telnodex.ui.jobs

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.telnodex.data.JobView
import com.telnodex.ui.components.Card
import com.telnodex.ui.components.SecondaryAction
import com.telnodex.ui.theme.Bg
import com.telnodex.ui.theme.ink
import com.telnodex.ui.theme.Ink2
import com.telnodex.ui.theme.Ink3
import com.telnodex.ui.theme.warn

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun JobDetailScreen(jobId: String, onOpenMoney: (String) -> Unit, onBack: () -> Unit = {}, onRate: (String) -> Unit = {}) {
    val repo = LocalRepo.current
    // Keyed by jobId so each job gets its own view model; without the key, opening another job
    // could reuse the model built for the previous id.
    val model: JobDetailViewModel = viewModel(key = jobId) {
        JobDetailViewModel(repo, jobId)
    }
    // Until the view is Ok, a skeleton is shown and the function returns, so the sheet state and
    // confirm flag below are only remembered once data has arrived.
    val view = (model.view as? UiState.Ok)?.data ?: run {
        Column(Modifier.fillMaxSize().background(Bg), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Entrance(0) { Bar(onBack, null) }
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Skeleton(height = 22.dp, width = 220.dp)
                Skeleton(height = 38.dp)
                Skeleton(height = 110.dp)
                Skeleton(height = 160.dp)
            }
        }
        return
    }
    val sheet = rememberModalBottomSheetState()
    val photos by model.photos.collectAsStateWithLifecycle()
    val error by model.error.collectAsStateWithLifecycle()
    val cancelling by model.cancelling.collectAsStateWithLifecycle()
    var confirmCancel by remember { mutableStateOf(false) }
    Box(Modifier.fillMaxSize().background(Bg)) {
        RefreshBox(refreshing = model.reloading, onRefresh = { model.load() }, modifier = Modifier.fillMaxSize()) {
            LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                item { StateBlock(view) }
                if (view.state.finished) {
                    // Remembered on onRate and view so the callback keeps the same identity across
                    // recompositions until either one changes.
                    item { RateTeamBlock(remember(onRate, view) { { onRate(view.id) } }) }
                }
                item { ServicesBlock(view) }
                item { MoneyBlock(view, onOpenMoney) }
                item { DetailBlock(view) }
                // Photos stay visible while uploads are in flight, even when the count is still
                // zero and the section is closed.
                if (view.photoCount > 0 || view.photosOpen || photos.sending > 0) item { PlacePhotosBlock(view, photos, model) }
                if (error != null) {
                    // A delegated property cannot be smart-cast, so the null check above is
                    // restated with !!.
                    item { Text(error!!, color = warn, style = MaterialTheme.typography.bodyMedium) }
                }
                // The button only asks for confirmation; it is disabled while cancelling so a
                // second request cannot start.
                if (view.cancellable) item { SecondaryAction(label = if (cancelling) "جارٍ الإلغاء…" else "إلغاء الطلب", enabled = !cancelling, danger = true, onClick = remember { { confirmCancel = true } }) } else if (view.state.open) item { Text("تمت جدولة العمل — سنُعلِمك قبل وصول الفريق بـ 30 دقيقة.", color = Ink3, style = MaterialTheme.typography.bodySmall) }
            }
        }
        // The loader shows only for an unpaid job that is not cancelled, and only during a reload.
        YLoader(!view.paid && view.state != JobState.CANCELLED && model.reloading, Modifier.align(Alignment.TopCenter).padding(top = 8.dp))
    }
    // The sheet is closed before the cancel starts.
    CancelSheet(confirmCancel, sheet, onDismiss = { confirmCancel = false }, onConfirm = { confirmCancel = false; model.cancel() })
}

/** Head card of the job; tapping it calls [onOpenProfile]. */
@Composable
private fun HeadBlock(job: JobView, modifier: Modifier = Modifier, onOpenProfile: () -> Unit = {}) = Card(modifier) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onOpenProfile), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            KindChip(job.kind, job.state)
            // With no place, only "#id · " is shown.
            Text("#${job.id} · ${job.place?.localizedName.orEmpty()}", fontWeight = FontWeight.Bold, color = ink, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text("${job.place?.city?.name.orEmpty()} · ${job.slot.fmt()}", color = Ink2, style = MaterialTheme.typography.bodySmall)
        }
    }
}

package com.telnodex.ui.jobs

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.telnodex.data.JobView
import com.telnodex.ui.PhotoButtons
import com.telnodex.ui.PhotoGrid
import com.telnodex.ui.PhotoViewer
import com.telnodex.ui.components.Card
import com.telnodex.ui.components.SectionHeader
import com.telnodex.ui.theme.inkMuted
import com.telnodex.ui.theme.warn
import kotlinx.coroutines.launch

@Composable
private fun CancelDialogButton(onClick: () -> Unit) {
    TextButton(onClick = onClick) { Text("إلغاء الطلب") }
}

@Composable
private fun RateTeamBlock(onClick: () -> Unit) {
    Card(onClick = onClick) {
        Text("قيّم الفريق ونُحسّن خدمتنا", style = MaterialTheme.typography.labelLarge)
    }
}

@Composable
private fun PlacePhotosBlock(view: JobView, photos: PlacePhotos, model: JobDetailViewModel) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var photoBitmap by remember { mutableStateOf<ImageBitmap?>(null) }
    var photoError by remember { mutableStateOf<String?>(null) }
    // A null list is treated as no photos.
    val list = photos.list ?: emptyList()

    Card {
        SectionHeader(title = "صور المكان")
        Spacer(Modifier.height(4.dp))
        Text(if (view.photosOpen)
            "صور ما تريد تنظيفه تساعد المكتب على تقدير العمل. حتى 8 صور، ويمكنك إضافتها أو حذفها حتى يُرسَل الفريق."
        else "أُرسل الفريق — لصور إضافية تواصل مع المكتب.",
            color = inkMuted, style = MaterialTheme.typography.bodySmall)
        if (list.isNotEmpty() || photos.sending > 0) {
            Spacer(Modifier.height(12.dp))
            // Photos still being sent show as empty placeholders after the loaded thumbnails.
            val thumbs: List<ImageBitmap?> = list.map { photos.thumbs[it.id] } +
                List(photos.sending) { null }
            // Tapping a placeholder opens nothing. A loaded photo is shown in the viewer below.
            val openAt: (Int) -> Unit = { i -> list.getOrNull(i)?.let { p ->
                scope.launch { photoBitmap = model.loadPhoto(p) } } }
            // Deleting is offered only while photos are open and no upload is in flight. Indices
            // past list.size are placeholders, which getOrNull ignores.
            val delAt: ((Int) -> Unit)? = if (view.photosOpen && photos.sending == 0)
                { i -> list.getOrNull(i)?.let { model.removePhoto(it.id) } } else null
            PhotoGrid(thumbs, openAt, delAt)
        }
        if (photos.sending > 0) {
            Spacer(Modifier.height(8.dp))
            Text("جارٍ إرسال ${photos.sending} ${if (photos.sending == 1) "صورة" else "صور"}…",
                color = inkMuted, style = MaterialTheme.typography.bodySmall)
        }
        if (view.photosOpen) {
            Spacer(Modifier.height(12.dp))
            // Counts only stored photos, so 3 saved leaves 5. Buttons stay disabled while sending,
            // so pending uploads are not picked on top.
            PhotoButtons(remaining = 8 - list.size,
                enabled = photos.sending == 0 && photos.removing == null,
                onUris = { uris -> photoError = null; model.send(context, uris) },
                onError = { photoError = it })
        }
        (photoError ?: photos.error)?.let { m ->
            Spacer(Modifier.height(8.dp))
            Text(m, color = warn, style = MaterialTheme.typography.bodySmall)
        }
    }
    // Dismissing clears the bitmap, which closes the viewer.
    photoBitmap?.let { b -> PhotoViewer(b) { photoBitmap = null } }
}

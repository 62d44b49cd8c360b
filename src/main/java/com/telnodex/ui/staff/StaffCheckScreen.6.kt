package com.telnodex.ui.staff

import android.graphics.BitmapFactory
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.telnodex.data.Outcome
import com.telnodex.ui.components.Card
import com.telnodex.ui.components.StatusPill
import com.telnodex.ui.theme.Calm
import com.telnodex.ui.theme.foam
import com.telnodex.ui.theme.inkMuted
import com.telnodex.ui.theme.settled
import com.telnodex.ui.theme.squeegee
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Shows a staff member's photo inside a framed circle. The photo bytes are
 * loaded with [load] and decoded off the main thread. While there is no
 * bitmap, the first letter of the name is shown instead. Below the circle a
 * note is shown when there is no photo on file, or when loading or decoding
 * the photo failed.
 */
@Composable
private fun StaffFace(
    code: String,
    name: String,
    photo: Boolean,
    she: Boolean,
    load: suspend () -> Outcome<ByteArray>,
) {
    // Keyed on code so a new staff code starts with no bitmap and no failure note, never showing
    // the previous person's photo.
    var face by remember(code) { mutableStateOf<ImageBitmap?>(null) }
    var missed by remember(code) { mutableStateOf(false) }
    LaunchedEffect(code, photo) {
        if (!photo) return@LaunchedEffect
        // Cleared first so a restarted load doesn't keep showing an earlier failure.
        missed = false
        // Any outcome other than Ok counts as no bytes and ends in the failure note.
        val bytes = (load() as? Outcome.Ok<ByteArray>)?.value
        face = if (bytes == null) {
            null
        } else {
            // Decoding runs off the main thread. A null result from undecodable bytes is treated
            // like a failed load.
            withContext(Dispatchers.Default) {
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            }?.asImageBitmap()
        }
        // Set only after the attempt finishes, so the note never shows while loading is still in
        // progress.
        missed = face == null
    }
    // The 8dp padding insets the clipped photo to 152dp, leaving a 4dp gap inside the 4dp ring.
    Box(
        modifier = Modifier
            .size(168.dp)
            .border(4.dp, settled, CircleShape)
            .padding(8.dp)
            .clip(CircleShape)
            .background(foam),
        contentAlignment = Alignment.Center,
    ) {
        // Copied to a local so the null check smart-casts; a delegated state property can't be
        // smart-cast.
        val bitmap = face
        if (bitmap != null) {
            Image(
                bitmap = bitmap,
                contentDescription = "صورة $name",
                modifier = Modifier.fillMaxSize(),
                alignment = Alignment.TopCenter,
                contentScale = ContentScale.Crop,
            )
        } else {
            // A blank name shows an empty circle.
            Text(
                name.trim().take(1),
                color = squeegee,
                style = MaterialTheme.typography.displaySmall,
            )
        }
    }
    // The failure note takes priority over the no-photo note.
    if (!photo || missed) {
        Spacer(Modifier.height(10.dp))
        Text(
            if (missed) {
                (if (she) "تعذّر تحميل صورة الموظفة." else "تعذّر تحميل صورة الموظف.") +
                    " طابق الاسم والرقم مع البطاقة، أو اتصل بنا."
            } else if (she) {
                "لا صورة لهذه الموظفة لدى المكتب."
            } else {
                "لا صورة لهذا الموظف لدى المكتب."
            },
            color = inkMuted,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

@Composable
fun StaffCheckDoor(modifier: Modifier = Modifier, signedIn: Boolean = false, onOpen: () -> Unit) {
    Card(modifier, onOpen) {
        Text(
            "باب تسجيل حضور الموظفين",
            style = MaterialTheme.typography.titleMedium,
            color = inkMuted,
        )
        Spacer(Modifier.height(4.dp))
        Text(
            "امسح بطاقتك لتسجيل حضورك وانصرافك — واحد لكل موظف، لا يستطيع موظف تسجيل حضور موظف آخر.",
            style = MaterialTheme.typography.bodyMedium,
            color = inkMuted,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(6.dp))
        StatusPill(
            text = if (signedIn) "مُسجَّل الدخول" else "تسجيل دخول",
            color = if (signedIn) Calm else settled,
        )
    }
}

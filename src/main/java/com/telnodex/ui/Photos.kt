/*
 * Turns picked or captured photos into upload-ready JPEG bytes and provides the Compose controls
 * around them. PhotoButtons hands content URIs from the Photo Picker or a camera capture to its
 * caller. prepareJpeg then decodes each URI with decodeDownsampled, turns it upright from its EXIF
 * tag, scales it to UPLOAD_MAX_SIDE and lowers quality through encodeWithinBudget. thumbnailOf and
 * decodeBytes make bitmaps for PhotoGrid, whose tiles open PhotoViewer. A capture is a cacheDir
 * file reached through a fileprovider URI, held in saveable state until TakePicture answers and
 * deleted if the shot is not saved.
 */
package com.telnodex.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.telnodex.ui.theme.outline
import com.telnodex.ui.theme.rinsePale
import com.telnodex.ui.theme.squeegee
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Photo helpers. Quanta: upload target UPLOAD_MAX_SIDE px and <= BUDGET_BYTES
 *  per photo; at most MAX_PLACE_PHOTOS picked at once; compression never drops
 *  below FLOOR_QUALITY. Camera capture (TakePicture into a private cacheDir URI
 *  via the fileprovider) alongside the gallery picker. */
const val MAX_PLACE_PHOTOS = 8
const val UPLOAD_MAX_SIDE = 1600
const val BUDGET_BYTES = 450 * 1024
const val START_QUALITY = 82
const val FLOOR_QUALITY = 70
/**
 * With a start of 82 and a floor of 70, the qualities tried are 82, 78, 74 and 70, so there are at
 * most four encodes per photo.
 */
private const val QUALITY_STEP = 4

/** Step quality down until the JPEG fits budget (pure). */
fun encodeWithinBudget(encode: (quality: Int) -> ByteArray): ByteArray {
    // The first encode always runs at START_QUALITY, so a photo that already fits costs only one
    // compression.
    var quality = START_QUALITY
    var bytes = encode(quality)
    // The loop stops as soon as the bytes fit or quality reaches the floor. If the result is still
    // over BUDGET_BYTES at 70, those oversized bytes are returned as they are.
    while (bytes.size > BUDGET_BYTES && quality > FLOOR_QUALITY) {
        // maxOf clamps the last step to the floor, so a step can never go below FLOOR_QUALITY.
        quality = maxOf(FLOOR_QUALITY, quality - QUALITY_STEP)
        bytes = encode(quality)
    }
    return bytes
}

/**
 * Decodes in two passes, which is why it takes a stream factory and not a stream: the first pass
 * reads only the header and consumes it, so the second pass needs a freshly opened stream.
 */
fun decodeDownsampled(open: () -> InputStream, maxSide: Int): Bitmap? {
    val probe = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    // With inJustDecodeBounds set, decodeStream returns no bitmap and only fills outWidth and
    // outHeight.
    open().use { BitmapFactory.decodeStream(it, null, probe) }
    // Bounds that are not positive mean the data could not be read as an image, so there is
    // nothing to decode.
    if (probe.outWidth <= 0 || probe.outHeight <= 0) return null
    var sample = 1
    // This doubles the sample only while the halved long side would still be at least maxSide, so
    // the decoded image never drops below maxSide when the source is larger. Example: 4000x3000
    // with maxSide 1600 gives 4000/2 = 2000, so sample becomes 2; then 4000/4 = 1000 stops the
    // loop, and the result is about 2000x1500.
    while (maxOf(probe.outWidth, probe.outHeight) / (sample * 2) >= maxSide) sample *= 2
    val opts = BitmapFactory.Options().apply { inSampleSize = sample }
    // A power-of-two inSampleSize lets the decoder skip pixels while reading, which keeps large
    // camera images from being decoded at full size.
    return open().use { BitmapFactory.decodeStream(it, null, opts) }
}

/**
 * Opens its own stream, since the decode passes have already consumed theirs. Any failure to open
 * or parse falls back to ORIENTATION_NORMAL, so a missing EXIF block only means no rotation.
 */
private fun exifOrientation(open: () -> InputStream): Int =
    runCatching {
        open().use {
            ExifInterface(it).getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL,
            )
        }
    }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)

/**
 * Uses post-operations, so these come after any scale already on the matrix. TRANSPOSE and
 * TRANSVERSE are each built as a rotation followed by a horizontal mirror.
 */
private fun Matrix.turnUpright(orientation: Int) {
    when (orientation) {
        ExifInterface.ORIENTATION_ROTATE_90 -> postRotate(90f)
        ExifInterface.ORIENTATION_ROTATE_180 -> postRotate(180f)
        ExifInterface.ORIENTATION_ROTATE_270 -> postRotate(270f)
        ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> postScale(-1f, 1f)
        ExifInterface.ORIENTATION_FLIP_VERTICAL -> postScale(1f, -1f)
        ExifInterface.ORIENTATION_TRANSPOSE -> {
            postRotate(90f); postScale(-1f, 1f)
        }
        ExifInterface.ORIENTATION_TRANSVERSE -> {
            postRotate(270f); postScale(-1f, 1f)
        }
        else -> Unit
    }
}

/** Decode, orient upright, downsample to [UPLOAD_MAX_SIDE], flatten
 *  transparency onto white, and encode within the size budget. */
suspend fun prepareJpeg(context: Context, uri: Uri): ByteArray? = withContext(Dispatchers.IO) {
    // Each call opens a new stream for the URI. A null stream throws here, and the runCatching
    // wrappers below turn that into a null result or normal orientation.
    val open = { context.contentResolver.openInputStream(uri) ?: error("no stream") }
    // Any decode failure, including an unreadable URI, makes the whole preparation return null.
    val source = runCatching { decodeDownsampled(open, UPLOAD_MAX_SIDE) }.getOrNull() ?: return@withContext null
    val orientation = exifOrientation(open)
    // The downsampled source can still be up to nearly twice UPLOAD_MAX_SIDE. Continuing the
    // 2000x1500 example, the scale is 1600/2000 = 0.8, which gives 1600x1200.
    val scale = if (maxOf(source.width, source.height) > UPLOAD_MAX_SIDE) {
        UPLOAD_MAX_SIDE.toFloat() / maxOf(source.width, source.height)
    } else {
        1f
    }
    val matrix = Matrix().apply {
        // The scale is added before the orientation, so rotation works on the already shrunk
        // image; a scale of exactly 1 adds nothing, so the matrix can stay identity.
        if (scale < 1f) postScale(scale, scale)
        turnUpright(orientation)
    }
    // When there is neither a scale nor a rotation, the source is used directly and no copy is
    // made.
    val oriented = if (matrix.isIdentity) {
        source
    } else {
        // The last argument turns on bilinear filtering, which smooths the downscale.
        Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
    }
    // The identity check ensures the source is recycled only when a separate transformed bitmap
    // exists.
    if (oriented !== source) source.recycle()
    // JPEG holds no alpha, so a bitmap with transparency is first drawn over a white canvas and
    // then released.
    val flat = if (oriented.hasAlpha()) {
        Bitmap.createBitmap(oriented.width, oriented.height, Bitmap.Config.ARGB_8888).also { flat ->
            Canvas(flat).apply { drawColor(android.graphics.Color.WHITE); drawBitmap(oriented, 0f, 0f, null) }
            oriented.recycle()
        }
    } else {
        oriented
    }
    // The finally block frees the final bitmap even when compression throws, after all the quality
    // attempts have finished using it.
    try {
        encodeWithinBudget { quality ->
            ByteArrayOutputStream().use { out ->
                flat.compress(Bitmap.CompressFormat.JPEG, quality, out)
                out.toByteArray()
            }
        }
    } finally {
        flat.recycle()
    }
}

/** Thumbnail: decode downsampled to [maxSide] and orient upright. */
suspend fun thumbnailOf(context: Context, uri: Uri, maxSide: Int = 360): Bitmap? =
    withContext(Dispatchers.IO) {
        // Same two-pass decode and EXIF read as prepareJpeg, but with no extra scale: the
        // thumbnail is only as small as power-of-two sampling makes it, so its long side may be up
        // to about twice maxSide.
        val open = { context.contentResolver.openInputStream(uri) ?: error("no stream") }
        val source = runCatching { decodeDownsampled(open, maxSide) }.getOrNull() ?: return@withContext null
        val orientation = exifOrientation(open)
        val matrix = Matrix().apply { turnUpright(orientation) }
        // When no rotation is needed, the decoded bitmap is returned without a copy.
        if (matrix.isIdentity) source
        else Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
    }

/** Decode in-memory JPEG bytes. */
suspend fun decodeBytes(bytes: ByteArray, maxSide: Int): Bitmap? =
    withContext(Dispatchers.Default) {
        // No EXIF step is needed here, because prepareJpeg output already has its rotation built
        // into the pixels. Each pass gets a new ByteArrayInputStream over the same array, and the
        // Default dispatcher is used because no I/O happens.
        runCatching {
            decodeDownsampled(
                { ByteArrayInputStream(bytes) },
                maxSide,
            )
        }.getOrNull()
    }

/** A fresh capture file in the private cacheDir (`captures/`) and its
 *  fileprovider content URI for TakePicture. */
fun newCaptureUri(context: Context): Uri {
    // mkdirs does nothing if the directory already exists, so each capture only needs the
    // directory to be present.
    val dir = File(context.cacheDir, "captures").apply { mkdirs() }
    // The millisecond timestamp gives each capture its own file name.
    val file = File(dir, "capture-${System.currentTimeMillis()}.jpg")
    // This authority string is the same one isCapture compares against, so URIs made here are
    // recognised as captures.
    return FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
}

/** Clean a dismissed capture's leftover file out of `captures/` (e.g. on
 *  cancel); failures are ignored. */
fun discardCapture(context: Context, uri: Uri) {
    // Deletes through the content resolver using the fileprovider URI, so the caller needs no file
    // path.
    runCatching { context.contentResolver.delete(uri, null, null) }
}

/** Whether [uri] is one of our private `captures/` files (fileprovider
 *  authority) rather than a gallery/Photo Picker content URI. */
fun isCapture(context: Context, uri: Uri): Boolean =
    uri.authority == "${context.packageName}.fileprovider"

/**
 * Two buttons, camera and gallery, that report the chosen URIs through onPicked and user-facing
 * messages through onFailed. Both buttons are disabled when enabled is false or room is zero or
 * less.
 */
@Composable
fun PhotoButtons(
    room: Int,
    enabled: Boolean,
    onPicked: (List<Uri>) -> Unit,
    onFailed: (String) -> Unit,
) {
    val context = LocalContext.current
    // The launcher callbacks are registered once, and these holders let them call the caller's
    // current lambdas instead of the ones from the first composition.
    val latestOnPicked by rememberUpdatedState(onPicked)
    val latestOnFailed by rememberUpdatedState(onFailed)
    // The gallery pick uses the Photo Picker multi-select, which needs no
    // READ_MEDIA_* runtime permission.
    // The capture awaits the TakePicture callback, so it must survive rotation
    // or its file is leaked.
    var pendingCapture by rememberSaveable { mutableStateOf<Uri?>(null) }

    // Reads and clears the pending URI in one step, so a result that arrives with no pending
    // capture is ignored. A saved shot goes to onPicked as a one-item list; a cancelled one has
    // its file deleted.
    val takePicture = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        val uri = pendingCapture
        pendingCapture = null
        if (uri == null) return@rememberLauncherForActivityResult
        if (saved) latestOnPicked(listOf(uri)) else discardCapture(context, uri)
    }
    val requestCameraPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) {
            // Permission granted here starts the same capture path as a click that already had
            // permission.
            launchCamera(context, { pendingCapture = it }, takePicture, latestOnFailed)
        } else {
            // A denied camera permission only reports a message; the gallery button still works.
            latestOnFailed("التصوير يحتاج إذن الكاميرا. اسمح به من إعدادات التطبيق، أو اختر من المعرض.")
        }
    }
    // The picker itself limits a selection to MAX_PLACE_PHOTOS.
    val pickMedia = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(MAX_PLACE_PHOTOS),
    ) { uris ->
        // An empty list means the picker was cancelled.
        if (uris.isNotEmpty()) latestOnPicked(uris)
    }

    // Both buttons share this flag, so they are always enabled or disabled together.
    val capacityLeft = enabled && room > 0

    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        PhotoButton(
            icon = Icons.Filled.PhotoCamera,
            label = "صوّر",
            enabled = capacityLeft,
            modifier = Modifier.weight(1f),
            onClick = {
                when {
                    // Checks permission on every click, so the dialog appears only while CAMERA is
                    // not yet granted.
                    ContextCompat.checkSelfPermission(
                        context,
                        Manifest.permission.CAMERA,
                    ) == PackageManager.PERMISSION_GRANTED -> launchCamera(
                        context,
                        { pendingCapture = it },
                        takePicture,
                        latestOnFailed,
                    )
                    else -> requestCameraPermission.launch(Manifest.permission.CAMERA)
                }
            },
        )
        PhotoButton(
            icon = Icons.Filled.PhotoLibrary,
            label = "من المعرض",
            enabled = capacityLeft,
            modifier = Modifier.weight(1f),
            onClick = {
                pickMedia.launch(
                    PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
                )
            },
        )
    }
}

/** Opens the system camera against a fresh private URI. If no camera app can
 *  take it, the capture is discarded and the failure reported instead of crashing. */
private fun launchCamera(
    context: Context,
    setPending: (Uri?) -> Unit,
    launcher: androidx.activity.result.ActivityResultLauncher<Uri>,
    onFailed: (String) -> Unit,
) {
    // The pending URI is stored before launching, so the TakePicture callback can find it even
    // after a configuration change.
    val uri = newCaptureUri(context)
    setPending(uri)
    // If the launch throws, for example when no activity can handle the capture intent, the
    // pending state is cleared and the empty file is deleted before reporting.
    runCatching { launcher.launch(uri) }.onFailure {
        setPending(null)
        discardCapture(context, uri)
        onFailed("لا يوجد تطبيق كاميرا على هذا الهاتف — اختر من المعرض.")
    }
}

@Composable
private fun PhotoButton(
    icon: ImageVector,
    label: String,
    enabled: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    val shape = MaterialTheme.shapes.medium
    // The icon and the label share one enabled or disabled colour scheme, so a disabled button
    // reads as inactive.
    val tint = if (enabled) squeegee else outline
    Row(
        modifier = modifier
            .clip(shape)
            .background(if (enabled) rinsePale.copy(alpha = 0.45f) else MaterialTheme.colorScheme.background)
            .border(1.dp, if (enabled) squeegee.copy(alpha = 0.35f) else outline, shape)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .heightIn(min = 48.dp)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center,
    ) {
        Icon(icon, contentDescription = null, tint = tint, modifier = Modifier.size(20.dp))
        Spacer(Modifier.width(8.dp))
        Text(label, style = MaterialTheme.typography.labelLarge, color = if (enabled) squeegee else MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/** Thumbnail grid; tap opens the viewer, the corner x removes. [pictures] may
 *  contain null slots for photos still decoding. */
@Composable
fun PhotoGrid(
    pictures: List<ImageBitmap?>,
    onOpen: ((Int) -> Unit)? = null,
    onRemove: ((Int) -> Unit)? = null,
) {
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The index passed to onOpen and onRemove is the position in pictures, and the tile labels
        // show it counted from 1.
        pictures.forEachIndexed { index, bitmap ->
            val shape = MaterialTheme.shapes.medium
            val tile = Modifier
                .size(92.dp)
                .clip(shape)
                .background(MaterialTheme.colorScheme.background)
                .border(1.dp, outline, shape)
                .then(
                    if (onOpen != null && bitmap != null) {
                        Modifier.clickable(
                            onClickLabel = "عرض الصورة",
                        ) { onOpen(index) }
                    } else {
                        Modifier
                    },
                )
            Box(tile, contentAlignment = Alignment.Center) {
                // A null slot shows a spinner in place of the image.
                if (bitmap == null) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(22.dp),
                        strokeWidth = 2.dp,
                        color = squeegee,
                    )
                } else {
                    Image(
                        bitmap = bitmap,
                        contentDescription = "صورة ${index + 1}",
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                }
                // The remove control is shown on loading slots too, so a photo can be removed
                // before it finishes decoding.
                if (onRemove != null) {
                    Box(
                        modifier = Modifier
                            .align(Alignment.TopStart)
                            .padding(4.dp)
                            .size(28.dp)
                            .clip(CircleShape)
                            .background(Color.Black.copy(alpha = 0.55f))
                            .clickable(
                                role = Role.Button,
                                onClickLabel = "حذف الصورة ${index + 1}",
                            ) { onRemove(index) },
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            Icons.Filled.Close,
                            contentDescription = "حذف",
                            tint = Color.White,
                            modifier = Modifier.size(18.dp),
                        )
                    }
                }
            }
        }
    }
}

/** Full-screen in-app viewer; tapping anywhere closes it. */
@Composable
fun PhotoViewer(picture: ImageBitmap, onClose: () -> Unit) {
    // Turning off usePlatformDefaultWidth lets the dialog fill the screen instead of using the
    // platform's narrow dialog width; back press and outside taps also close it.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = true,
            usePlatformDefaultWidth = false,
        ),
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black)
                .clickable(onClickLabel = "إغلاق", onClick = onClose),
            contentAlignment = Alignment.Center,
        ) {
            Image(
                bitmap = picture,
                contentDescription = "الصورة",
                modifier = Modifier.fillMaxWidth(),
                contentScale = ContentScale.Fit,
            )
        }
    }
}

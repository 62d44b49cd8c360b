package com.telnodex.ui.staff

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Color.Companion.White
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.google.zxing.BinaryBitmap
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.util.concurrent.Executors

@Composable
fun StaffCheckScreen(
    state: StaffScanState,
    onCodeDetected: (String) -> Unit,
    onScanAgain: () -> Unit,
    onResultDismissed: () -> Unit,
    onSyncQueue: () -> Unit,
) {
    // This flag makes sure the tone plays once per result. It is cleared only when the result is
    // gone and loading has ended, which arms it for the next scan.
    val tonesPlayed = remember { mutableStateOf(false) }
    // A result with the blocked-overlap message plays no tone and, through the BackHandler below,
    // cannot be dismissed with Back.
    if (state.result?.message != BLOCKED_OVERLAP_MESSAGE) {
        LaunchedEffect(state.result, state.loading) {
            if (state.result != null && state.loading.not() && tonesPlayed.value.not()) {
                tonesPlayed.value = true
                playScanResultTone(state.result)
            }
            if (state.result == null && state.loading.not()) {
                tonesPlayed.value = false
            }
        }
    }
    BackHandler(enabled = state.result?.message != BLOCKED_OVERLAP_MESSAGE, onBack = onResultDismissed)
    Scaffold(Modifier.fillMaxSize()) { padding ->
        BoxWithConstraints(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .background(Brush.verticalGradient(listOf(CleanBrand.SurfaceAlt, White)))
        ) {
            // Widths under 700dp use the compact paddings and sizes throughout.
            val compact = maxWidth < 700.dp
            val horizontalPadding = if (compact) 12.dp else 24.dp
            Row(
                Modifier
                    .fillMaxSize()
                    .padding(horizontal = horizontalPadding, vertical = if (compact) 12.dp else 20.dp),
                horizontalArrangement = Arrangement.spacedBy(if (compact) 12.dp else 20.dp),
            ) {
                Surface(
                    Modifier
                        .widthIn(max = if (compact) 560.dp else 620.dp)
                        .fillMaxHeight(),
                    shape = RoundedCornerShape(28.dp),
                    color = Color.Transparent,
                ) {
                    Box(
                        Modifier
                            .fillMaxSize()
                            .background(Brush.verticalGradient(listOf(Color(0xFF101828), CleanBrand.Primary, CleanBrand.PrimaryDark)))
                            .padding(if (compact) 12.dp else 16.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Column(
                            Modifier
                                .fillMaxWidth()
                                .fillMaxHeight(),
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            // Codes are forwarded only while idle, meaning not loading, with no
                            // result and no error. Frames read meanwhile are ignored.
                            Scanner(
                                message = state.error?.takeIf { state.result == null },
                                compact = compact,
                                onCodeDetected = { code ->
                                    if (state.loading.not() && state.result == null && state.error == null) onCodeDetected(code)
                                },
                            )
                            if (state.loading) {
                                Spacer(Modifier.height(16.dp))
                                CircularProgressIndicator(color = White)
                            }
                        }
                    }
                }
                Column(
                    Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .padding(vertical = if (compact) 4.dp else 8.dp)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    StaffResultPanel(
                        state = state,
                        maxWidth = maxWidth,
                        onScanAgain = onScanAgain,
                        onSyncQueue = onSyncQueue,
                        onResultDismissed = onResultDismissed,
                    )
                }
            }
        }
    }
}

@Composable
private fun Scanner(
    message: String?,
    compact: Boolean,
    onCodeDetected: (String) -> Unit,
) {
    val context = LocalContext.current

    fun cameraAllowed(): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

    var cameraPermissionGranted by remember { mutableStateOf(cameraAllowed()) }
    var permissionAsked by remember { mutableStateOf(false) }
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        cameraPermissionGranted = granted
        permissionAsked = true
    }
    var showCameraUnavailable by remember { mutableStateOf(false) }
    var scannerMessage by remember { mutableStateOf("") }

    // The permission may have been changed in the system settings while the app was paused.
    LifecycleResumeEffect(context) {
        // The value is re-read on every resume, which is how a grant made in the settings screen
        // opened below takes effect.
        cameraPermissionGranted = cameraAllowed()
        onPauseOrDispose { }
    }
    // Missing permission wins over camera failure, so the permission view is shown even if the
    // camera also failed.
    val scanKey = when {
        cameraPermissionGranted.not() -> "permission"
        showCameraUnavailable -> "camera_unavailable"
        else -> "camera"
    }
    // The permission is requested automatically at most once. After that the user must use the
    // buttons.
    LaunchedEffect(cameraPermissionGranted, permissionAsked) {
        if (cameraPermissionGranted || permissionAsked) return@LaunchedEffect
        // The flag is set before launching so that a recomposition before the result arrives does
        // not launch a second request.
        permissionAsked = true
        permissionLauncher.launch(Manifest.permission.CAMERA)
    }
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = if (compact) 150.dp else 180.dp),
        shape = RoundedCornerShape(24.dp),
        color = Color.Black,
        contentColor = White,
        tonalElevation = 0.dp
    ) {
        // The scanner area stays between 150dp (compact) or 180dp and 640dp tall, whatever its
        // content.
        val sizeModifier = Modifier.heightIn(min = if (compact) 150.dp else 180.dp, max = 640.dp)
        Box(Modifier.fillMaxSize()) {
            AnimatedContent(
                targetState = scanKey,
                transitionSpec = {
                    fadeIn(tween(220)) togetherWith fadeOut(tween(180))
                },
                label = "scanner_transition"
            ) { targetState ->
                when (targetState) {
                    "permission" -> {
                        Column(
                            modifier = sizeModifier
                                .verticalScroll(rememberScrollState())
                                .padding(if (compact) 14.dp else 18.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Text(
                                "إذن الكاميرا مطلوب",
                                color = White,
                                textAlign = TextAlign.Center,
                                fontWeight = FontWeight.Bold,
                                style = MaterialTheme.typography.titleMedium,
                            )
                            Text(
                                "فعّل صلاحية الكاميرا ليعمل مسح الباركود.",
                                color = Color.White.copy(alpha = 0.85f),
                                textAlign = TextAlign.Center,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                            PrimaryButton("السماح", modifier = Modifier.fillMaxWidth(), enabled = true, onClick = { permissionLauncher.launch(Manifest.permission.CAMERA) })
                            // This opens the system page for this app's details, where the camera
                            // permission can be granted after the dialog has been refused.
                            PrimaryButton("فتح الإعدادات", modifier = Modifier.fillMaxWidth(), enabled = true, onClick = {
                                context.startActivity(
                                    Intent(
                                        "android.settings.APPLICATION_DETAILS_SETTINGS",
                                        Uri.fromParts("package", context.packageName, null),
                                    )
                                )
                            })
                        }
                    }

                    "camera_unavailable" -> {
                        Column(
                            modifier = sizeModifier
                                .verticalScroll(rememberScrollState())
                                .padding(if (compact) 14.dp else 18.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Text(
                                "الكاميرا غير متاحة حاليًا.",
                                color = White,
                                textAlign = TextAlign.Center,
                                fontWeight = FontWeight.Bold,
                                style = MaterialTheme.typography.titleMedium,
                            )
                        }
                    }

                    else -> {
                        Column(modifier = sizeModifier) {
                            CameraReader(
                                onRead = { text ->
                                    val code = staffCardCodeOf(text)
                                    if (code != null) {
                                        onCodeDetected(code)
                                    } else {
                                        scannerMessage = "هذا الرمز ليس بطاقة موظف من برايت هوم."
                                    }
                                },
                                onFailure = { showCameraUnavailable = true },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(if (compact) 14.dp else 18.dp),
                            )
                        }
                    }
                }
            }

            // A message from the screen state takes precedence over the scanner's own message.
            // Neither is shown while camera permission is missing.
            val shownMessage = message?.takeIf { it.isNotBlank() } ?: scannerMessage.takeIf { it.isNotBlank() }
            if (shownMessage != null && cameraPermissionGranted) {
                Surface(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .padding(horizontal = if (compact) 12.dp else 16.dp, vertical = if (compact) 8.dp else 10.dp),
                    shape = RoundedCornerShape(16.dp),
                    color = Color.Black.copy(alpha = 0.55f),
                    contentColor = Color.White,
                ) {
                    Text(
                        shownMessage,
                        modifier = Modifier
                            .padding(vertical = if (compact) 8.dp else 10.dp, horizontal = 12.dp)
                            .fillMaxWidth(),
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodySmall,
                        color = Color(0xFFFFC9C9),
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }
    }
}

@Composable
private fun CameraReader(
    onRead: (String) -> Unit,
    onFailure: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // The effect is keyed only on lifecycleOwner, so the latest callbacks are read through these
    // holders without rebinding the camera.
    val currentOnRead = rememberUpdatedState(onRead)
    val currentOnFailure = rememberUpdatedState(onFailure)
    // The same view instance is given to AndroidView and bound to the camera preview, so it must
    // survive recomposition.
    val previewView = remember {
        PreviewView(context).apply {
            scaleType = PreviewView.ScaleType.FILL_CENTER
        }
    }

    DisposableEffect(lifecycleOwner) {
        // A single thread means the shared reader and lastDeliveredValue are used by one frame at
        // a time.
        val analysisExecutor = Executors.newSingleThreadExecutor()
        val mainHandler = Handler(Looper.getMainLooper())
        val reader = QRCodeReader()
        // Single-element arrays act as mutable holders shared by the listener, the analyzer and
        // onDispose.
        val lastDeliveredValue = arrayOfNulls<String>(1)
        val isDisposed = BooleanArray(1)
        val provider = arrayOfNulls<ProcessCameraProvider>(1)

        val providerFuture = ProcessCameraProvider.getInstance(context)
        providerFuture.addListener({
            // Disposed before the provider was ready, so nothing is bound.
            if (isDisposed[0]) return@addListener
            try {
                val cameraProvider = providerFuture.get()
                provider[0] = cameraProvider

                val preview = Preview.Builder().build().also {
                    it.setSurfaceProvider(previewView.surfaceProvider)
                }
                // While one frame is being decoded, newer frames replace older ones, so decoding
                // never falls behind the camera.
                val imageAnalysis = ImageAnalysis.Builder()
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .build()

                imageAnalysis.setAnalyzer(analysisExecutor) { imageProxy ->
                    val value = imageProxy.use { image ->
                        // The first plane holds the luminance (Y) data.
                        val plane = image.planes[0]
                        // The whole remaining buffer is copied, row padding included, which is why
                        // rowStride rather than width is passed as the data width.
                        val bytes = ByteArray(plane.buffer.remaining()).also { plane.buffer.get(it) }
                        decodeLuminance(reader, bytes, plane.rowStride, image.width, image.height)
                    }
                    // A value equal to the last delivered one is dropped for as long as this
                    // effect lives, so a code held in frame reaches onRead once, not on every
                    // frame.
                    if (value != null && value != lastDeliveredValue[0]) {
                        lastDeliveredValue[0] = value
                        mainHandler.post {
                            // The post can run after onDispose, so the flag is checked again on
                            // the main thread before calling back.
                            if (isDisposed[0].not()) currentOnRead.value(value)
                        }
                    }
                }

                // Binding again without clearing earlier use cases from this provider could fail
                // or leave the old preview and analysis attached.
                cameraProvider.unbindAll()
                cameraProvider.bindToLifecycle(
                    lifecycleOwner,
                    CameraSelector.DEFAULT_BACK_CAMERA,
                    preview,
                    imageAnalysis,
                )
            } catch (_: Exception) {
                // Any failure getting the provider or binding leads to onFailure, which switches
                // the scanner to the camera-unavailable view. Nothing in this file switches it
                // back.
                currentOnFailure.value()
            }
        }, ContextCompat.getMainExecutor(context))

        // The flag is set first so pending posts and a provider listener that has not run yet both
        // become no-ops before the camera is unbound.
        onDispose {
            isDisposed[0] = true
            provider[0]?.unbindAll()
            // The executor stops taking new frames, but an analysis already queued may still
            // finish after this point.
            analysisExecutor.shutdown()
        }
    }

    AndroidView(
        factory = { previewView },
        modifier = modifier,
    )
}

fun decodeLuminance(reader: QRCodeReader, bytes: ByteArray, stride: Int, width: Int, height: Int): String? =
    try {
        // The source reads the buffer as rows of stride bytes and crops each to the first width
        // bytes, which drops the row padding. For example, width 640 and rowStride 704 read bytes
        // 0 to 639 of each 704-byte row.
        val source = PlanarYUVLuminanceSource(bytes, stride, height, 0, 0, width, height, false)
        reader.decode(BinaryBitmap(HybridBinarizer(source))).text
    } catch (_: ReaderException) {
        null
    } catch (_: IllegalArgumentException) {
        null
    } finally {
        // The reader is reused for every frame, so its state is cleared whether decoding succeeded
        // or threw.
        reader.reset()
    }

/*
 * Lets a customer scan the QR code on a staff card and shows whether the office vouches for that
 * person. StaffCheckScreen holds the scanned text. While it is null, Scanner manages the camera
 * permission, and CameraReader feeds CameraX frames through decodeLuminance on a background
 * thread, posting each newly seen value back to the main thread. Once a code is set, Verdict
 * queries the Repo API and renders one Answer: signed-in users go through askVisit, signed-out
 * users get only the card lookup. The title and body builders choose wording by validity, visit
 * match and gender, and StaffFace loads and decodes the photo off the main thread. Scanning again
 * sets the code back to null, and the verdict state keyed on it starts fresh for the next code.
 */
package com.telnodex.ui.staff

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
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
import com.telnodex.data.Outcome
import com.telnodex.data.Repo
import com.telnodex.data.StaffCard
import com.telnodex.data.StaffCheck
import com.telnodex.data.StaffVisit
import com.telnodex.ui.clock
import com.telnodex.ui.components.Card
import com.telnodex.ui.components.Divider
import com.telnodex.ui.components.Eyebrow
import com.telnodex.ui.components.Failed
import com.telnodex.ui.components.KeyValue
import com.telnodex.ui.components.PrimaryAction
import com.telnodex.ui.components.SecondaryAction
import com.telnodex.ui.components.Spinner
import com.telnodex.ui.failureText
import com.telnodex.ui.isolate
import com.telnodex.ui.offlineText
import com.telnodex.ui.theme.citrus
import com.telnodex.ui.theme.deepwater
import com.telnodex.ui.theme.foam
import com.telnodex.ui.theme.inkMuted
import com.telnodex.ui.theme.settled
import com.telnodex.ui.theme.settledPale
import com.telnodex.ui.theme.squeegee
import com.telnodex.ui.theme.warn
import com.telnodex.ui.theme.warnPale
import java.util.concurrent.Executors
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

// The screen holds the scanned code: the scanner while there is none, then the verdict for it.
@Composable
fun StaffCheckScreen(repo: Repo, signedIn: Boolean, onDial: (String) -> Unit) {
    // Null means nothing has been read yet. Setting it removes Scanner from composition, which
    // also runs the camera effect's dispose.
    var scanned by remember { mutableStateOf<String?>(null) }
    val code = scanned
    if (code == null) {
        // The callback only stores the code; the switch to Verdict happens on the next
        // recomposition.
        Scanner(onRead = { scanned = it })
    } else {
        // Scan again clears the code, so Scanner and a fresh camera binding come back and the old
        // Answer state is dropped.
        Verdict(repo, code, signedIn, onCall = onDial, onScanAgain = { scanned = null })
    }
}

// Tracks camera permission, a camera failure flag and a short notice, and
// shows either the camera reader or the permission prompt.
@Composable
private fun Scanner(onRead: (String) -> Unit) {
    val context = LocalContext.current
    // Seeded from the real permission at first composition, so an already granted camera opens
    // without a prompt.
    var granted by remember { mutableStateOf(cameraAllowed(context)) }
    // Only becomes true when the system dialog comes back refused. It separates "not asked yet"
    // from "refused", and that choice picks which button is shown.
    var denied by remember { mutableStateOf(false) }
    // Re-check the permission when the screen resumes, e.g. after returning from settings.
    LifecycleResumeEffect(Unit) {
        granted = cameraAllowed(context)
        // LifecycleResumeEffect requires the block to end with a pause-or-dispose result;
        // ScannerPauseOrDispose supplies it.
        ScannerPauseOrDispose(this)
    }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        // Both flags are set from the same result, so a later grant also clears an earlier denial.
        granted = it
        denied = !it
    }
    // Ask for the camera straight away when it is not yet granted.
    LaunchedEffect(Unit) { if (!granted) launcher.launch(Manifest.permission.CAMERA) }
    // Nothing in this composable resets the flag, so once set it holds until Scanner leaves
    // composition, for example after a scan-again cycle.
    var cameraFailed by remember { mutableStateOf(false) }
    var notice by remember { mutableStateOf<String?>(null) }
    // The notice clears itself after six seconds.
    LaunchedEffect(notice) {
        if (notice != null) {
            delay(6_000)
            notice = null
        }
    }
    // The Box stacks its children, so the full-size preview is drawn first and the frame and hint
    // are layered on top of it.
    Box(Modifier.fillMaxSize().background(deepwater), contentAlignment = Alignment.Center) {
        if (granted && !cameraFailed) {
            CameraReader(
                onRead = { code ->
                    notice = if (notice != null) null else code
                    if (notice != null) onRead(code)
                },
                // A camera failure switches to the fallback message.
                onFailure = { cameraFailed = true },
                modifier = Modifier.fillMaxSize(),
            )
            // This overlay is centred over the live preview by the Box's contentAlignment.
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // An empty bordered square that only marks where to hold the card; decoding reads
                // the whole frame, not just this area.
                Box(
                    Modifier.size(230.dp).border(3.dp, citrus, RoundedCornerShape(18.dp)),
                )
                Spacer(Modifier.height(14.dp))
                // Shows the notice, or the aiming hint when there is none.
                Text(
                    text = (notice ?: "وجّه الكاميرا إلى الرمز المربّع على بطاقة الموظف"),
                    color = Color.White,
                    style = MaterialTheme.typography.titleMedium,
                    modifier =
                        Modifier
                            .padding(horizontal = 20.dp)
                            .background(
                                (if (notice != null) warn else deepwater).copy(alpha = if (notice != null) 0.92f else 0.6f),
                                RoundedCornerShape(10.dp),
                            )
                            .padding(horizontal = 14.dp, vertical = 8.dp),
                    textAlign = TextAlign.Center,
                )
            }
        } else {
            // Fallback shown when permission is missing or the camera could not be started.
            Column(
                Modifier.padding(28.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // Decorative icon; its null description keeps screen readers on the text below.
                Icon(Icons.Default.PhotoCamera, null, Modifier.size(44.dp), tint = Color.White.copy(alpha = 0.7f))
                // Camera failure, denied permission, or permission not yet granted.
                Text(
                    text =
                        when {
                            // The order matters: a camera failure wins over a denial, and a denial
                            // wins over the plain request.
                            cameraFailed ->
                                "تعذّر تشغيل الكاميرا على هذا الهاتف. اتصل بنا لنتأكد لك من الموظف."
                            denied ->
                                "الكاميرا غير مسموحة. اسمح بها لمسح رمز بطاقة الموظف."
                            else ->
                                "التحقق من البطاقة يحتاج الكاميرا لقراءة رمزها."
                        },
                    color = Color.White,
                    style = MaterialTheme.typography.bodyLarge,
                    textAlign = TextAlign.Center,
                )
                // After a camera failure no button is shown, because asking again would not help;
                // the message points to calling instead.
                if (!cameraFailed && !granted) {
                    // After a refusal the button opens this app's settings page instead of
                    // launching the system dialog again. Returning from there re-checks the
                    // permission through the resume effect above.
                    if (denied) {
                        PrimaryAction("فتح الإعدادات", onClick = { openAppSettings(context) })
                    } else {
                        PrimaryAction("السماح بالكاميرا", onClick = { launcher.launch(Manifest.permission.CAMERA) })
                    }
                }
            }
        }
    }
}

/**
 * True only when the camera permission is currently held, compared against PERMISSION_GRANTED.
 */
private fun cameraAllowed(context: Context): Boolean =
    ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

private fun openAppSettings(context: Context) {
    // Builds the application-details settings intent with a "package:" URI for this app's own
    // package name, so the settings page opens on this app.
    context.startActivity(
        Intent(
            "android.settings.APPLICATION_DETAILS_SETTINGS",
            Uri.fromParts("package", context.packageName, null),
        )
    )
}

/**
 * Hosts a CameraX preview and a QR analyzer bound to the current lifecycle owner. It reports each
 * decoded value to onRead and any setup error to onFailure.
 */
@Composable
private fun CameraReader(
    onRead: (String) -> Unit,
    onFailure: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // The listener and analyzer are created once per lifecycle owner. Reading the callbacks
    // through updated state lets them call the newest lambdas from Scanner without rebinding the
    // camera.
    val currentOnRead = rememberUpdatedState(onRead)
    val currentOnFailure = rememberUpdatedState(onFailure)
    // The view is created once and survives recompositions; previewFactory returns this same
    // instance to AndroidView, and the Preview use case draws into it.
    val previewView = remember {
        PreviewView(context).apply {
            scaleType = PreviewView.ScaleType.FILL_CENTER
        }
    }

    // Keyed on the lifecycle owner: a new owner disposes this binding and builds a fresh executor,
    // reader and camera binding.
    DisposableEffect(lifecycleOwner) {
        // A single thread means analyzer calls never overlap. The QRCodeReader and
        // lastDeliveredValue are therefore only touched from this thread.
        val analysisExecutor = Executors.newSingleThreadExecutor()
        val mainHandler = Handler(Looper.getMainLooper())
        val reader = QRCodeReader()
        // Single-element arrays and refs act as mutable holders shared by the listener, the
        // analyzer and CameraReaderDisposable.
        val lastDeliveredValue = arrayOfNulls<String>(1)
        // The flag is set by the disposable and read on the main thread, both before binding and
        // before each delivery.
        val isDisposed = Ref.BooleanRef()
        val provider = Ref.ObjectRef<ProcessCameraProvider?>()

        // The provider arrives asynchronously; the listener runs on the main executor once the
        // future completes.
        val providerFuture = ProcessCameraProvider.getInstance(context)
        providerFuture.addListener({
            // If the effect was disposed before the provider was ready, nothing is bound.
            if (isDisposed.element) return@addListener
            try {
                val cameraProvider = providerFuture.get()
                provider.element = cameraProvider

                val preview = Preview.Builder().build().also {
                    it.setSurfaceProvider(previewView.surfaceProvider)
                }
                // With KEEP_ONLY_LATEST, frames that arrive while the analyzer is still busy are
                // dropped, and only the newest one waits.
                val imageAnalysis = ImageAnalysis.Builder()
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .build()

                // Runs on analysisExecutor for every frame CameraX hands over.
                imageAnalysis.setAnalyzer(analysisExecutor) { imageProxy ->
                    val value = imageProxy.use { image ->
                        // The first plane holds the luminance (Y) data.
                        val plane = image.planes[0]
                        // Copies the remaining Y-plane bytes out of the buffer before the proxy is
                        // closed by use.
                        val bytes = ByteArray(plane.buffer.remaining()).also { plane.buffer.get(it) }
                        // The row stride is passed as the data width because rows can carry
                        // padding. For example, a 640-pixel-wide frame with a 704-byte stride is
                        // read as 704-wide rows cropped to 640.
                        decodeLuminance(reader, bytes, plane.rowStride, image.width, image.height)
                    }
                    // Drops frames with no code and repeats of the last delivered code. A card
                    // held in view is reported once, and frames with no code in between do not
                    // reset it. Only a different code, or the first code again after another, gets
                    // through.
                    if (value != null && value != lastDeliveredValue[0]) {
                        lastDeliveredValue[0] = value
                        // Delivery is posted to the main thread because onRead writes Compose
                        // state.
                        mainHandler.post {
                            // Checked again at run time, since the effect may be disposed between
                            // posting and running.
                            if (isDisposed.element.not()) currentOnRead.value(value)
                        }
                    }
                }

                // Clears any use cases bound earlier before binding the preview and analysis
                // together.
                cameraProvider.unbindAll()
                // Binding to the lifecycle owner lets CameraX start and stop the camera with that
                // owner.
                cameraProvider.bindToLifecycle(
                    lifecycleOwner,
                    CameraSelector.DEFAULT_BACK_CAMERA,
                    preview,
                    imageAnalysis,
                )
            } catch (_: Exception) {
                // Any exception from getting the provider or binding ends here; Scanner then sets
                // cameraFailed and shows the fallback text.
                currentOnFailure.value()
            }
        }, ContextCompat.getMainExecutor(context))

        // The effect's dispose result is built from the shared disposed flag, the provider holder
        // and the analysis executor.
        CameraReaderDisposable(isDisposed, provider, analysisExecutor)
    }

    // factory receives the view's context but previewFactory ignores it and returns the remembered
    // PreviewView.
    AndroidView(
        factory = { previewFactory(previewView, it) },
        modifier = modifier,
    )
}

/**
 * Decodes one QR code from a luminance plane and returns its text, or null when no code is read.
 * The reader is left reset for the next call.
 */
fun decodeLuminance(reader: QRCodeReader, bytes: ByteArray, stride: Int, width: Int, height: Int): String? =
    try {
        // The data is stride wide and height tall, cropped from (0,0) to width x height, with no
        // horizontal flip.
        val source = PlanarYUVLuminanceSource(bytes, stride, height, 0, 0, width, height, false)
        // HybridBinarizer turns the luminance into black and white before the QR reader searches
        // it.
        reader.decode(BinaryBitmap(HybridBinarizer(source))).text
    } catch (_: ReaderException) {
        null
    } catch (_: IllegalArgumentException) {
        null
    } finally {
        // Runs on every path so state from this frame does not carry into the next decode.
        reader.reset()
    }

// Starts the staff-card check for a scanned code and picks which verdict to show.
@Composable
internal fun Verdict(
    repo: Repo,
    code: String,
    signedIn: Boolean,
    onCall: (String) -> Unit,
    onScanAgain: () -> Unit,
) {
    // Keyed on the code: a new scan starts again at Asking with a retry count of zero.
    var answer by remember(code) { mutableStateOf<Answer>(Answer.Asking) }
    // Only Failed's retry button increments this. Because it is a key of the effect below, each
    // increment cancels and reruns the lookup.
    var retry by remember(code) { mutableIntStateOf(0) }

    // Re-runs the check whenever the code changes or the user asks to retry.
    LaunchedEffect(code, retry) {
        // Setting Asking first shows the spinner during a retry instead of leaving the old failure
        // on screen.
        answer = Answer.Asking
        // The signed-in path asks for a visit first, and that path never yields Known; the
        // signed-out path only looks up the card.
        answer = if (signedIn) {
            askVisit(repo, code)
        } else {
            // Signed-out mapping: Ok becomes Known, NOT_FOUND becomes Unknown, and any other
            // failure code is turned into text by failureText.
            when (val outcome = repo.api.staffCard(code)) {
                is Outcome.Ok -> Answer.Known(outcome.value)
                is Outcome.Failure ->
                    if (outcome.code == "NOT_FOUND") {
                        Answer.Unknown
                    } else {
                        Answer.Failed(failureText(outcome.code, outcome.message), false)
                    }
                // offline = true is what lets Failed present the problem as a connection issue.
                Outcome.Offline -> Answer.Failed(offlineText(), true)
                // Unauthorized gets a fixed retry message with offline false.
                Outcome.Unauthorized -> Answer.Failed(
                    "\u062a\u0639\u0630\u0651\u0631 \u0627\u0644\u062a\u062d\u0642\u0642 \u0627\u0644\u0622\u0646. \u062d\u0627\u0648\u0644 \u0645\u0631\u0629 \u0623\u062e\u0631\u0649.",
                    false,
                )
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // Exactly one branch renders, chosen by the current Answer subtype.
        when (val current = answer) {
            Answer.Asking -> Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 60.dp),
                contentAlignment = Alignment.Center,
            ) {
                Spinner()
            }
            is Answer.Failed -> {
                Failed(
                    message = current.message,
                    offline = current.offline,
                    onRetry = { retry++ },
                )
                Text(
                    text = "\u0644\u0645 \u0646\u062a\u062d\u0642\u0642 \u0645\u0646 \u0627\u0644\u0628\u0637\u0627\u0642\u0629 \u0628\u0639\u062f. \u0625\u0646 \u062a\u0639\u0630\u0651\u0631 \u0627\u0644\u0627\u062a\u0635\u0627\u0644\u060c \u0627\u062a\u0635\u0644 \u0628\u0646\u0627 \u0644\u0646\u062a\u0623\u0643\u062f \u0644\u0643 \u0645\u0646 \u0627\u0644\u0645\u0648\u0638\u0641.",
                    modifier = Modifier.fillMaxWidth(),
                    color = inkMuted,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyMedium,
                )
                CallOffice(onCall)
            }
            // An unknown code gets the warning band and the call button, but no person card.
            Answer.Unknown -> {
                VerdictBand(
                    false,
                    StaffCheckCopy.UNKNOWN_TITLE,
                    StaffCheckCopy.UNKNOWN_BODY,
                )
                CallOffice(onCall)
            }
            is Answer.Visit -> VisitVerdict(repo, code, current.check, onCall)
            is Answer.Known -> {
                // The band turns good or warning from the card's valid flag alone.
                VerdictBand(
                    current.card.valid,
                    staffVerdictTitle(current.card),
                    staffVerdictBody(current.card),
                )
                Card {
                    // current is an Answer.Known here, which is what the unchecked cast inside
                    // verdictCardContent requires.
                    verdictCardContent(current, code, repo)
                }
                // Only invalid cards add the call button; valid ones end with the person card.
                if (!current.card.valid) {
                    CallOffice(onCall)
                }
            }
        }
        // Hidden while asking, so the scan-again button appears only beside a finished verdict.
        if (answer != Answer.Asking) {
            SecondaryAction(
                "\u0645\u0633\u062d \u0631\u0645\u0632 \u0622\u062e\u0631",
                onClick = onScanAgain,
            )
        }
    }
}

private fun verdictAnswer(state: MutableState<Answer>): Answer = state.value

private fun verdictCount(state: MutableIntState): Int = state.intValue

private fun incrementVerdictCounter(state: MutableIntState) {
    storeAttempts(state, verdictCount(state) + 1)
}

/** Content of the verdict card for a card the office knows: face, name and employee number. */
@Composable
private fun ColumnScope.verdictCardContent(answer: Answer, staffId: String, repo: Repo) {
    // The cast is not guarded, so callers must pass only an Answer.Known. Any other Answer throws
    // ClassCastException here instead of rendering.
    val known = answer as Answer.Known
    // Centres the face and name; the staff number row follows below this column.
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        // Only valid cards get a face; invalid ones show just the name and number.
        if (known.card.valid) {
            // Remembered per repo and staffId so the loader is not rebuilt on every recomposition.
            // StaffFace's effect is keyed on the code and photo flag, not on this lambda.
            val loadFace: suspend () -> Outcome<ByteArray> =
                remember(repo, staffId) { suspend { loadCardPhoto(repo, staffId) } }
            // The scanned staffId doubles as StaffFace's state key, so a new scan clears the old
            // photo.
            StaffFace(staffId, known.card.name, known.card.photo, isWoman(known.card.gender), loadFace)
            Spacer(Modifier.height(14.dp))
        }
        Text(
            known.card.name,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.headlineSmall,
        )
    }
    // When the card carries no number, the divider and row are both skipped.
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
 * Checks are ordered: expected wins even when onStaff is false, then onStaff, and anything else
 * counts as an invalid card.
 */
fun staffVisitTitle(check: StaffCheck): String = when {
    check.expected ->
        "\u0645\u0646 \u0641\u0631\u064a\u0642 \u0632\u064a\u0627\u0631\u062a\u0643 \u0627\u0644\u064a\u0648\u0645"
    // On staff but not on this visit gets a warning title whose wording follows the gender.
    check.onStaff ->
        if (isWoman(check.gender)) "\u062a\u0646\u0628\u064a\u0647: \u0644\u064a\u0633\u062a \u0645\u0646 \u0641\u0631\u064a\u0642 \u0632\u064a\u0627\u0631\u062a\u0643"
        else "\u062a\u0646\u0628\u064a\u0647: \u0644\u064a\u0633 \u0645\u0646 \u0641\u0631\u064a\u0642 \u0632\u064a\u0627\u0631\u062a\u0643"
    else ->
        "\u062a\u0646\u0628\u064a\u0647: \u0628\u0637\u0627\u0642\u0629 \u063a\u064a\u0631 \u0633\u0627\u0631\u064a\u0629"
}

/**
 * Same precedence as staffVisitTitle, split further by gender, giving five outcomes. Every outcome
 * starts with check.name.
 */
fun staffVisitBody(check: StaffCheck): String {
    val woman = isWoman(check.gender)
    return when {
        // Only the expected case appends matchWords, telling the customer to match by photo or by
        // name and number.
        check.expected ->
            check.name +
                " \u0645\u0646 \u0641\u0631\u064a\u0642 \u0643\u0644\u064a\u0646 \u0625\u062a \u0627\u0644\u0645\u0643\u0644\u0651\u0641 \u0628\u0627\u0644\u0639\u0645\u0644 \u0639\u0646\u062f\u0643 \u0627\u0644\u064a\u0648\u0645. " +
                matchWords(woman, check.photo)
        // Checked before the plain onStaff case, so the feminine wording wins for a FEMALE gender.
        check.onStaff && woman ->
            check.name +
                " \u0644\u064a\u0633\u062a \u0645\u0646 \u0627\u0644\u0641\u0631\u064a\u0642 \u0627\u0644\u0645\u0643\u0644\u0651\u0641 \u0628\u0627\u0644\u0639\u0645\u0644 \u0639\u0646\u062f\u0643\u060c \u0648\u0644\u0627 \u064a\u064f\u0641\u062a\u0631\u0636 \u0623\u0646 \u062a\u0643\u0648\u0646 \u0639\u0646\u062f\u0643 \u0641\u064a \u0647\u0630\u0627 \u0627\u0644\u0648\u0642\u062a. \u0644\u0627 \u062a\u0633\u0645\u062d \u0644\u0647\u0627 \u0628\u0627\u0644\u062f\u062e\u0648\u0644 \u0642\u0628\u0644 \u0623\u0646 \u062a\u062a\u0635\u0644 \u0628\u0627\u0644\u0625\u062f\u0627\u0631\u0629."
        check.onStaff ->
            check.name +
                " \u0644\u064a\u0633 \u0645\u0646 \u0627\u0644\u0641\u0631\u064a\u0642 \u0627\u0644\u0645\u0643\u0644\u0651\u0641 \u0628\u0627\u0644\u0639\u0645\u0644 \u0639\u0646\u062f\u0643\u060c \u0648\u0644\u0627 \u064a\u064f\u0641\u062a\u0631\u0636 \u0623\u0646 \u064a\u0643\u0648\u0646 \u0639\u0646\u062f\u0643 \u0641\u064a \u0647\u0630\u0627 \u0627\u0644\u0648\u0642\u062a. \u0644\u0627 \u062a\u0633\u0645\u062d \u0644\u0647 \u0628\u0627\u0644\u062f\u062e\u0648\u0644 \u0642\u0628\u0644 \u0623\u0646 \u062a\u062a\u0635\u0644 \u0628\u0627\u0644\u0625\u062f\u0627\u0631\u0629."
        // Reached only when the person is neither expected nor on staff.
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
    // Photo is checked first: photo with she gives the feminine photo sentence, photo alone the
    // masculine one. Without a photo, she picks between the two name-and-number sentences.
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
 * An exact, case-sensitive match, so null, "female" or any other value takes the masculine
 * wording.
 */
fun isWoman(gender: String?): Boolean = gender == "FEMALE"

/**
 * Invalidity is checked first, so an invalid card gets one neutral title regardless of gender.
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
 * Valid cards append matchWords with the photo flag. For example, a valid FEMALE card with a photo
 * gives the name, the feminine on-duty sentence, then the feminine photo sentence. Invalid cards
 * end with a warning not to rely on the card.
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

/**
 * Draws a rounded band with an icon, a title and a body. good selects both the colours and the
 * icon.
 */
@Composable
private fun VerdictBand(good: Boolean, title: String, body: String) {
    val fg = if (good) settled else warn
    val bg = if (good) settledPale else warnPale
    Row(
        modifier = Modifier.fillMaxWidth().clip(MaterialTheme.shapes.large).background(bg).padding(16.dp),
    ) {
        Icon(
            if (good) Icons.Filled.CheckCircle else Icons.Filled.ErrorOutline,
            contentDescription = null,
            tint = fg,
            modifier = Modifier.size(26.dp),
        )
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text the rest of the row after the icon and spacer, so long bodies
        // wrap beside the icon.
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.titleLarge, color = fg)
            Spacer(Modifier.height(4.dp))
            Text(body, style = MaterialTheme.typography.bodyLarge)
        }
    }
}

@Composable
private fun CallOffice(onCall: (String) -> Unit) {
    // The number in the label and the number passed to onCall are written separately, so both have
    // to change together.
    PrimaryAction("اتصل بالإدارة 0900000000", onClick = { onCall("0900000000") })
}

// --------- the visit question -----------------------------------------

// The visit lookup rules first. Only a NOT_FOUND answer falls through to the card lookup.
private suspend fun askVisit(repo: Repo, code: String): Answer = when (val answer = repo.api.staffVisit(code)) {
    is Outcome.Ok -> Answer.Visit(answer.value)
    // An offline visit lookup stops here; the card is not tried.
    Outcome.Offline -> Answer.Failed(offlineText(), offline = true)
    // An expired session cannot be fixed by retrying, so offline stays false and the text points
    // to signing in again.
    Outcome.Unauthorized -> Answer.Failed(
        StaffCheckCopy.SIGNED_OUT,
        offline = false,
    )
    is Outcome.Failure -> {
        // Any failure code other than NOT_FOUND is reported directly, without trying the card.
        if (answer.code != "NOT_FOUND") {
            Answer.Failed(failureText(answer.code, answer.message), offline = false)
        } else {
            // Example: the visit lookup answers NOT_FOUND. Then a card answer of Ok gives
            // NOT_CHECKED, a card NOT_FOUND gives Unknown, and Offline gives the retryable offline
            // failure.
            val card = repo.api.staffCard(code)
            when {
                // A known card without a visit is still not confirmed.
                card is Outcome.Ok -> Answer.Failed(
                    StaffCheckCopy.NOT_CHECKED,
                    offline = false,
                )
                // Compared with == because Offline is a single object, like Unauthorized elsewhere
                // in this file.
                card == Outcome.Offline -> Answer.Failed(offlineText(), offline = true)
                // Only when both lookups answer NOT_FOUND is the code treated as unknown.
                card is Outcome.Failure && card.code == "NOT_FOUND" -> Answer.Unknown
                card is Outcome.Failure -> Answer.Failed(
                    StaffCheckCopy.NOT_CHECKED,
                    offline = false,
                )
                else -> Answer.Failed(
                    StaffCheckCopy.NOT_CHECKED,
                    offline = false,
                )
            }
        }
    }
}

// The verdict for a scanned staff member: a band, the person's card and, when expected, today's visits.
@Composable
private fun VisitVerdict(repo: Repo, code: String, check: StaffCheck, onCall: (String) -> Unit) {
    // The band is good only when the person is expected on this visit.
    VerdictBand(check.expected, staffVisitTitle(check), staffVisitBody(check))
    // For anyone not expected, the call button is placed above the person card, right under the
    // warning.
    if (!check.expected) CallOffice(onCall)

    Card {
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            if (check.expected) {
                // The face is only shown for staff who are expected today.
                val name = check.name
                val photo = check.photo
                val woman = isWoman(check.gender)
                val loadFace = remember(repo, code) {
                    suspend { loadVisitPhoto(repo, code) }
                }
                StaffFace(code, name, photo, woman, loadFace)
                Spacer(Modifier.height(14.dp))
            }
            Text(check.name, style = MaterialTheme.typography.headlineSmall, textAlign = TextAlign.Center)
        }
        // The staff number row appears whether or not the person is expected.
        val staffNumber = check.number
        if (staffNumber != null) {
            Spacer(Modifier.height(12.dp)); Divider(); Spacer(Modifier.height(12.dp))
            KeyValue("\u0627\u0644\u0631\u0642\u0645 \u0627\u0644\u0648\u0638\u064a\u0641\u064a", staffNumber.toString())
        }
    }

    // Each of today's visits gets its own card in list order, and only for an expected person.
    if (check.expected) check.visits.forEach { visit ->
        VisitCard(visit, isWoman(check.gender))
    }
}

/**
 * One card per visit: an eyebrow label, the service name, then the role, time, address and
 * request-number rows.
 */
@Composable
private fun VisitCard(visit: StaffVisit, woman: Boolean) {
    Card {
        Eyebrow("\u0632\u064a\u0627\u0631\u062a\u0643 \u0627\u0644\u064a\u0648\u0645")
        Spacer(Modifier.height(6.dp))
        // A visit with no service name falls back to a fixed label.
        Text(visit.serviceName ?: "\u0639\u0645\u0644 \u0643\u0644\u064a\u0646 \u0625\u062a", style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(10.dp))
        // The role label is worded for the staff member's gender.
        KeyValue(
            if (woman) "\u062f\u0648\u0631\u0647\u0627" else "\u062f\u0648\u0631\u0647",
            visit.role,
        )
        // The time is shown as formatted by clock.
        KeyValue("\u0627\u0644\u0645\u0648\u0639\u062f", clock(visit.time))
        // A blank address counts the same as a missing one, so the row is dropped.
        val address = visit.address?.takeIf { it.isNotBlank() }
        if (address != null) KeyValue("\u0627\u0644\u0639\u0646\u0648\u0627\u0646", address)
        // The request number row is omitted when the visit carries no number.
        val requestNo = visit.number
        // The request number goes through isolate before it is shown.
        if (requestNo != null) KeyValue("\u0631\u0642\u0645 \u0627\u0644\u0637\u0644\u0628", isolate(requestNo.toString()))
    }
}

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
    // Both values are keyed on the code, so a new person never shows the previous face or failure
    // note.
    var face by remember(code) { mutableStateOf<ImageBitmap?>(null) }
    var missed by remember(code) { mutableStateOf(false) }
    // Reruns for a new code or photo flag. A changed load lambda alone does not rerun it.
    LaunchedEffect(code, photo) {
        // Without a photo on file nothing is loaded: face stays null and missed stays false. That
        // shows the initial letter and the no-photo note.
        if (!photo) return@LaunchedEffect
        // Cleared before loading so an earlier failure note is not shown during a new load.
        missed = false
        // Every outcome other than Ok, such as Offline or a failure, is treated as having no
        // bytes.
        val bytes = (load() as? Outcome.Ok<ByteArray>)?.value
        face = if (bytes == null) {
            null
        } else {
            // Decoding runs on the Default dispatcher, and a null result from decodeStaffFace
            // counts as a failed load.
            withContext(Dispatchers.Default) {
                decodeStaffFace(bytes)
            }?.asImageBitmap()
        }
        // Set after the attempt finishes, so the failure note appears only once loading or
        // decoding has actually failed.
        missed = face == null
    }
    Box(
        modifier = Modifier
            .size(168.dp)
            .border(4.dp, settled, CircleShape)
            .padding(8.dp)
            .clip(CircleShape)
            .background(foam),
        contentAlignment = Alignment.Center,
    ) {
        // A local copy lets the null check smart-cast the delegated state.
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
            // The first character of the trimmed name; a blank name gives an empty placeholder.
            Text(
                name.trim().take(1),
                color = squeegee,
                style = MaterialTheme.typography.displaySmall,
            )
        }
    }
    // Checked in this order: a failed load shows the failure note, which wins over the no-photo
    // note.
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

// Entry card that lets the customer check the staff member at the door.
// The hint text depends on whether the customer is signed in.
@Composable
fun StaffCheckDoor(
  modifier: Modifier = Modifier,
  signedIn: Boolean,
  onOpen: () -> Unit,
) {
  // The whole entry is one card: an icon and heading row, a hint, then the open button.
  Card(modifier = modifier) {
    Row(verticalAlignment = Alignment.CenterVertically) {
      Box(
        modifier = Modifier
          .size(46.dp)
          .clip(RoundedCornerShape(14.dp))
          .background(foam),
        contentAlignment = Alignment.Center,
      ) {
        Icon(Icons.Default.QrCodeScanner, contentDescription = null, tint = squeegee)
      }
      Spacer(Modifier.width(12.dp))
      Column(Modifier.weight(1f)) {
        Eyebrow("للاطمئنان")
        Spacer(Modifier.height(4.dp))
        Text("موظف كلين إت على بابك؟", style = MaterialTheme.typography.titleMedium)
      }
    }
    Spacer(Modifier.height(8.dp))
    // The signed-in hint mentions today's assigned team, matching the visit check; the signed-out
    // hint says no account is needed, matching the card-only check.
    Text(
      if (signedIn) {
        "امسح الرمز على بطاقته لتتأكد أنه من الفريق المكلّف بزيارتك اليوم."
      } else {
        "امسح الرمز على بطاقته لتتأكد أنه من فريقنا وعلى رأس عمله اليوم — لا حاجة لحساب."
      },
      color = inkMuted,
      style = MaterialTheme.typography.bodySmall,
    )
    Spacer(Modifier.height(12.dp))
    // The button only forwards to onOpen; navigating to the check screen is left to the caller.
    PrimaryAction("تحقّق من بطاقة الموظف") { onOpen() }
  }
}

// Small setters and getters behind the screen's delegated state.

private fun storeText(
  state: MutableState<String?>,
  text: String?,
) {
  state.value = text
}

private fun storeScanned(
  state: MutableState<String?>,
  code: String?,
) {
  state.value = code
}

private fun latestOnCall(state: State<(String) -> Unit>): (String) -> Unit = state.value

private fun latestOnDone(state: State<() -> Unit>): () -> Unit = state.value

private fun storeAnswer(
  state: MutableState<Answer?>,
  answer: Answer?,
) {
  state.value = answer
}

private fun storeAttempts(
  state: MutableIntState,
  attempts: Int,
) {
  state.intValue = attempts
}

private fun storeBitmap(
  state: MutableState<ImageBitmap?>,
  bitmap: ImageBitmap?,
) {
  state.value = bitmap
}

// Factory for the camera preview host: always hands back the same view.
private fun previewFactory(
  view: PreviewView,
  context: Context,
): PreviewView = view

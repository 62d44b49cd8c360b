package com.telnodex.ui.staff

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.Icon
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import com.telnodex.ui.components.PrimaryAction
import com.telnodex.ui.theme.citrus
import com.telnodex.ui.theme.deepwater
import com.telnodex.ui.theme.warn
import kotlinx.coroutines.delay

// Tracks camera permission, a camera failure flag and a short notice, and
// shows either the camera reader or the permission prompt.
@Composable
private fun Scanner(onRead: (String) -> Unit) {
    val context = LocalContext.current
    // This is evaluated only on first composition. The resume effect below keeps it current
    // afterwards.
    var granted by remember { mutableStateOf(cameraAllowed(context)) }
    var denied by remember { mutableStateOf(false) }
    // Re-check the permission when the screen resumes, e.g. after returning from settings.
    LifecycleResumeEffect(Unit) {
        granted = cameraAllowed(context)
        onPauseOrDispose { }
    }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        granted = it
        // Only a request result sets denied. A grant made in settings is picked up through granted
        // on resume.
        denied = !it
    }
    // Ask for the camera straight away when it is not yet granted.
    LaunchedEffect(Unit) { if (!granted) launcher.launch(Manifest.permission.CAMERA) }
    // Once set, cameraFailed is never reset here, so the fallback stays until this composable
    // leaves composition.
    var cameraFailed by remember { mutableStateOf(false) }
    var notice by remember { mutableStateOf<String?>(null) }
    // The notice clears itself after six seconds.
    LaunchedEffect(notice) {
        // The effect is keyed on notice, so a new notice cancels the pending wait and gets the
        // full six seconds. Clearing to null restarts the effect, which then does nothing.
        if (notice != null) {
            delay(6_000)
            notice = null
        }
    }
    Box(Modifier.fillMaxSize().background(deepwater), contentAlignment = Alignment.Center) {
        if (granted && !cameraFailed) {
            // A read while a notice is showing only dismisses it and is not passed on. Otherwise
            // the code becomes the notice and goes to onRead, so one read is reported per notice.
            CameraReader(
                onCode = { code ->
                    notice = if (notice != null) null else code
                    if (notice != null) onRead(code)
                },
                // A camera failure switches to the fallback message.
                onError = { cameraFailed = true },
                modifier = Modifier.fillMaxSize(),
            )
            // Drawn after CameraReader, so this frame and text sit on top of the preview. The
            // frame is only an aiming guide.
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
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
            Column(
                Modifier.padding(28.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                Icon(Icons.Default.PhotoCamera, null, Modifier.size(44.dp), tint = Color.White.copy(alpha = 0.7f))
                // Camera failure, denied permission, or permission not yet granted.
                Text(
                    text =
                        when {
                            // Camera failure takes precedence, since it can happen with permission
                            // granted.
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
                // When the camera failed, no action is offered. After a denial, the button opens
                // app settings instead of asking again.
                if (!cameraFailed && !granted) {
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

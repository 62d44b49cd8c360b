package com.telnodex.ui.jobs

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.telnodex.ui.art.SuccessMark
import com.telnodex.ui.isolate
import com.telnodex.ui.theme.inkMuted
import com.telnodex.ui.theme.squeegee
import kotlinx.coroutines.delay

@Composable
private fun BookedOverlay(number: Long?, onDismiss: () -> Unit) {
    // Stays false until the success mark reports it has finished. Flipping it restarts the keyed
    // effect below, which starts the dismiss timer.
    val celebrated = remember { mutableStateOf(false) }
    // Once the success mark has finished, close the overlay after a short pause.
    LaunchedEffect(celebrated.value) {
        // The effect also runs once on first composition with false and does nothing. If the
        // overlay leaves composition during the 1.6 s pause, the coroutine is cancelled and this
        // onDismiss is skipped.
        if (celebrated.value) {
            delay(1_600)
            onDismiss()
        }
    }
    Box(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.97f))
            .clickable(indication = null, interactionSource = remember { MutableInteractionSource() }) { onDismiss() },
        contentAlignment = Alignment.Center
    ) {
        Column(
            Modifier.padding(24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            SuccessMark(Modifier.size(180.dp), { celebrated.value = true })
            Spacer(Modifier.height(8.dp))
            Text("تم إرسال طلبك", style = MaterialTheme.typography.headlineSmall)
            // A null number drops both the order line and its spacer.
            if (number != null) {
                Spacer(Modifier.height(4.dp))
                Text("رقم الطلب ${"#$number".isolate()}", style = MaterialTheme.typography.titleMedium, color = squeegee)
            }
            Spacer(Modifier.height(10.dp))
            Text("سنتصل بك لتأكيد الموعد. تابع حالة طلبك من «طلباتي».",
                color = inkMuted,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium)
        }
    }
}

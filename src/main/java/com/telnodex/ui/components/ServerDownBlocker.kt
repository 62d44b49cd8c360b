/*
 * Shows a dialog that the user cannot close while ServerWatch.down is true, with optional message
 * text under a card, and supplies a spinning two-oval drawing. ServerDownBlocker reads
 * ServerWatch.down and ServerWatch.message each time it composes. When it composes with the flag
 * false, the early return emits no dialog, so the dialog leaves the screen. TurningOrbit runs its
 * own endless animation and redraws both ovals at the current angle on every frame.
 */
package com.telnodex.ui.components

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.telnodex.data.ServerWatch
import com.telnodex.ui.theme.citrus
import com.telnodex.ui.theme.deepwater
import com.telnodex.ui.theme.rinse

/**
 * Full-screen, non-dismissible blocker shown while [ServerWatch] reports the
 * server as down. It renders over the app with no dismiss path (no back press,
 * no tap-outside) until the flag clears.
 */
@Composable
fun ServerDownBlocker() {
    if (!ServerWatch.down) return

    // An empty onDismissRequest and both dismiss flags set to false leave no way for the user to
    // close the dialog. Only the early return above can remove it.
    Dialog(
        onDismissRequest = {},
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false,
        ),
    ) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(32.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center,
            ) {
                ComposableSingletonsServerDownBlockerKt.serverDownCard()
                // A blank or whitespace-only message skips both the spacer and the text, so no
                // empty gap appears under the card.
                if (ServerWatch.message.isNotBlank()) {
                    Spacer(Modifier.height(12.dp))
                    Text(
                        ServerWatch.message,
                        style = MaterialTheme.typography.bodyLarge,
                        fontWeight = FontWeight.SemiBold,
                        color = MaterialTheme.colorScheme.primary,
                        textAlign = TextAlign.Center,
                    )
                }
            }
        }
    }
}

@Composable
internal fun TurningOrbit(modifier: Modifier) {
    val transition = rememberInfiniteTransition(label = "server-down")
    // Sweeps linearly from 0 to 360 degrees over 6000 ms and restarts. Because 360 and 0 are the
    // same angle, the spin has no visible jump.
    val turn by transition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(tween(6_000, easing = LinearEasing)),
        label = "turn",
    )

    Canvas(
        modifier
            .background(color = deepwater, shape = CircleShape),
    ) {
        // Centres the outer oval in the canvas. For a 200px canvas this gives width 148, height
        // 85.84, left 26 and top 57.08.
        val ovalWidth = size.width * 0.74f
        val ovalHeight = ovalWidth * 0.58f
        val left = (size.width - ovalWidth) / 2f
        val top = (size.height - ovalHeight) / 2f

        // Subtracting 14 degrees tilts the ovals even at turn 0. Turning about the centre keeps
        // them centred at every angle.
        rotate(turn - 14f, pivot = center) {
            drawOval(
                color = rinse,
                topLeft = Offset(left, top),
                size = Size(ovalWidth, ovalHeight),
                style = Stroke(width = 3.dp.toPx()),
            )
            // An inset of 0.09 on each side matches the 0.82 width, and 0.14 on each side matches
            // the 0.72 height, so the inner oval stays concentric with the outer one.
            drawOval(
                color = citrus,
                topLeft = Offset(left + ovalWidth * 0.09f, top + ovalHeight * 0.14f),
                size = Size(ovalWidth * 0.82f, ovalHeight * 0.72f),
                style = Stroke(width = 1.6.dp.toPx()),
            )
        }
    }
}

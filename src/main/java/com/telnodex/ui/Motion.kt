package com.telnodex.ui

import android.provider.Settings
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.telnodex.ui.theme.foamDeep
import com.telnodex.ui.theme.outline
import kotlinx.coroutines.delay

/*
 * Shared motion vocabulary:
 *  - [settle]             ease-out cubic bezier used by every entrance
 *  - [Reveal]             staggered fade+rise for lists
 *  - [rememberCountUp]    settle animation toward [target]
 *  - [Modifier.shimmer]   foam skeleton sweep; static foam fill under reduced motion
 *  - [LocalAnimationsEnabled] — `animator_duration_scale = 0` (accessibility reduce motion)
 *    shortens/statics every one of these.
 */

/** Animator duration scale reads 0 when the user set "Remove animations". */
@Composable
fun rememberAnimationsEnabled(): Boolean {
    val context = LocalContext.current
    return remember(context) {
        // If reading the setting throws, animations stay enabled.
        runCatching {
            Settings.Global.getFloat(context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) != 0f
        }.getOrDefault(true)
    }
}

/** Everything in the system keys off one flag: off → state jumps to its final value. */
val LocalAnimationsEnabled = compositionLocalOf { true }

/** The one place the motion curve lives. */
val settle: Easing = CubicBezierEasing(0.16f, 0.84f, 0.24f, 1.0f)

private const val STAGGER_MS = 55L
private const val STAGGER_CAP = 6 // only the top rows cascade

/**
 * Fades and rises [content] into place, cascaded by [revealSlot] so a list lands as one
 * continuous ordered motion. Reduced motion shows it in place instantly.
 */
@Composable
fun Reveal(revealSlot: Int = 0, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    val animated = LocalAnimationsEnabled.current
    // Under reduced motion this starts shown, so progress targets 1 from the first frame and the 0
    // ms tween jumps straight there.
    var shown by remember { mutableStateOf(!animated) }
    // Keyed on Unit, so the stagger runs once when this enters composition; later index changes do
    // not replay it.
    LaunchedEffect(Unit) {
        if (animated) {
            // The cap bounds the wait: index 10 delays 6 × 55 = 330 ms, the same as index 6. A
            // negative index gives a negative delay, which returns at once.
            delay(revealSlot.coerceAtMost(STAGGER_CAP) * STAGGER_MS)
            shown = true
        }
    }
    val progress by animateFloatAsState(
        targetValue = if (shown) 1f else 0f,
        animationSpec = tween((if (animated) 380 else 0), easing = settle),
        label = "reveal",
    )
    Box(
        modifier.graphicsLayer {
            alpha = progress
            // Starts 14 dp below its place and rises to 0 as progress reaches 1.
            translationY = (1f - progress) * 14.dp.toPx()
        },
    ) { content() }
}

/**
 * Animates a number from zero up to [target], then on to each new [target].
 * Returns [target] untouched under reduced motion.
 */
@Composable
fun rememberCountUp(target: Double, durationMs: Int = 900): Double {
    val animated = LocalAnimationsEnabled.current
    if (!animated) return target
    var start by remember { mutableFloatStateOf(0f) }
    // Keyed on target and run after composition, so the first frame animates up from 0 and each
    // later target animates on from the value currently shown.
    LaunchedEffect(target) { start = target.toFloat() }
    val value by animateFloatAsState(
        targetValue = start,
        animationSpec = tween(durationMs, easing = settle),
        label = "countUp",
    )
    return value.toDouble()
}

/**
 * Foam sweep for placeholder blocks.
 * Under reduced motion this is a static foam fill — the block stays honest, it just
 * stops moving.
 */
@Composable
fun Modifier.shimmer(): Modifier {
    val animated = LocalAnimationsEnabled.current
    if (!animated) return background(foamDeep)
    val transition = rememberInfiniteTransition(label = "shimmer")
    val phase by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(animation = tween(1250, easing = LinearEasing), repeatMode = RepeatMode.Restart),
        label = "shimmerPhase",
    )
    // The gradient works in pixels: the band sweeps x 0→900 while spanning 450 px wide and 220 px
    // down. At phase 0.5 it runs from (0,0) to (450,220).
    val sweep = phase * 900f
    return background(
        Brush.linearGradient(
            colors = listOf(foamDeep, outline.copy(alpha = 0.55f), foamDeep),
            start = Offset(sweep - 450f, 0f),
            end = Offset(sweep, 220f),
        ),
    )
}

/** A shimmering placeholder block, clipped to rounded [corner]s; sized by [modifier]. */
@Composable
fun ShimmerBlock(modifier: Modifier = Modifier, corner: Dp = 10.dp) {
    // Clip comes before shimmer so the background is drawn inside the rounded corners.
    Box(modifier.clip(RoundedCornerShape(corner)).shimmer())
}

package com.telnodex.ui.art

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.unit.dp
import com.telnodex.ui.LocalAnimationsEnabled
import com.telnodex.ui.theme.citrus
import com.telnodex.ui.theme.citrusDeep
import com.telnodex.ui.theme.deepwater
import com.telnodex.ui.theme.rinse
import com.telnodex.ui.theme.rinsePale
import com.telnodex.ui.theme.settled
import com.telnodex.ui.theme.squeegee
import java.util.Random
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

object Scenes {
    /** Spotless home with a spray bottle and a broom. */
    val cleanHome = scene("CleanHome") {
        // Ground shadow: a 160×12 bar whose ends are half-circles of radius 6.
        fill("M20 140h160a6 6 0 0 1 0 12H20a6 6 0 0 1 0-12z", rinsePale.copy(alpha = 0.55f))
        // Call order is paint order. The wall goes down before the roof, and the roof overlaps it.
        fill("M50 72l50-40 50 40v70H50z", Color.White)
        fill("M40 76l60-48 60 48-6 8-54-43-54 43z", squeegee)
        // windows
        fill("M64 88h26v22H64zM110 88h26v22h-26z", rinsePale)
        // Glare is painted over the panes and under the mullions.
        fill("M64 88l26 0-18 22H64zM110 88h26l-18 22h-8z", Color.White.copy(alpha = 0.6f))
        stroke("M77 88v22M64 99h26M123 88v22M110 99h26", squeegee, 2.5f)
        // door
        fill("M90 118h20v24H90z", deepwater)
        // SVG omits an arc whose endpoints coincide, so the end is offset by .1 to draw a
        // near-full radius-2 dot.
        fill("M104 130a2 2 0 1 1 0 .1z", citrus)
        // spray bottle
        fill("M150 118h26l-4 24h-18z", citrus)
        stroke("M151 118a12 10 0 0 1 24 0", deepwater, 2.5f)
        // Drawn after the arc so the cap covers its ends.
        fill("M148 114h30v5h-30z", citrusDeep)
        stroke("M30 142l18-40", deepwater, 3f) // broom handle
        fill("M40 96l18 8-3 5-18-8z", squeegee)
        // bubbles
        stroke("M163 104m-6 0a6 6 0 1 0 12 0a6 6 0 1 0-12 0", rinse, 2f)
        stroke("M174 92m-4 0a4 4 0 1 0 8 0a4 4 0 1 0-8 0", rinse, 2f)
        stroke("M158 86m-3 0a3 3 0 1 0 6 0a3 3 0 1 0-6 0", rinse, 2f)
    }

    /** Confirmation — calendar with a check. */
    val booked = scene("Booked") {
        fill("M20 140h160a6 6 0 0 1 0 12H20a6 6 0 0 1 0-12z", rinsePale.copy(alpha = 0.55f))
        fill("M40 34h96a8 8 0 0 1 8 8v92a8 8 0 0 1-8 8H40a8 8 0 0 1-8-8V42a8 8 0 0 1 8-8z", Color.White)
        fill("M40 34h96a8 8 0 0 1 8 8v16H32V42a8 8 0 0 1 8-8z", squeegee)
        fill("M56 26h8v18h-8zM112 26h8v18h-8z", deepwater)
        // calendar grid
        val slots = listOf(48, 72, 96, 120)
        // 4 columns × 3 rows gives 12 cells of 12 units, spaced 24 apart horizontally and 22
        // vertically.
        for (x in slots) for (y in listOf(72, 94, 116)) {
            // Braces are needed because `$yh` would be read as a variable named `yh`.
            fill("M$x ${y}h12v12h-12z", rinsePale)
        }
        // Repaints the cell at (96,94) over the grid, so it must come after the loop.
        fill("M96 94h12v12H96z", citrus)
        stroke("M99 100l3 3 5-6", Color.White, 2.5f)
        // clock badge
        fill("M160 96m-24 0a24 24 0 1 0 48 0a24 24 0 1 0-48 0", citrus)
        // Radius 18 over radius 24 leaves a 6-unit citrus ring.
        fill("M160 96m-18 0a18 18 0 1 0 36 0a18 18 0 1 0-36 0", Color.White)
        stroke("M160 84v12l8 6", deepwater, 3f) // clock
    }

    /** Phone tracking an order, with a van on its way. */
    val follow = scene("Follow") {
        fill("M20 140h160a6 6 0 0 1 0 12H20a6 6 0 0 1 0-12z", rinsePale.copy(alpha = 0.55f))
        // phone
        fill("M62 18h52a8 8 0 0 1 8 8v108a8 8 0 0 1-8 8H62a8 8 0 0 1-8-8V26a8 8 0 0 1 8-8z", deepwater)
        fill("M60 30h56v96H60z", Color.White)
        // progress timeline
        stroke("M74 44v58", rinsePale, 3f)
        // "m-6 0" moves to the left edge, then two half arcs close a radius-6 circle centred at
        // (74,44).
        fill("M74 44m-6 0a6 6 0 1 0 12 0a6 6 0 1 0-12 0", settled)
        fill("M74 64m-6 0a6 6 0 1 0 12 0a6 6 0 1 0-12 0", settled)
        fill("M74 84m-6 0a6 6 0 1 0 12 0a6 6 0 1 0-12 0", citrus)
        fill("M74 104m-6 0a6 6 0 1 0 12 0a6 6 0 1 0-12 0", rinsePale)
        // Each 6-high bar starts 3 above its dot's centre, so it lines up with the dot.
        fill("M86 41h22v6H86zM86 61h18v6H86zM86 81h22v6H86zM86 101h14v6H86z", rinsePale)
        // van
        fill("M126 108h40l10 12v14h-50z", squeegee)
        fill("M166 110l8 10h-8z", rinsePale)
        fill("M126 120h40v3h-40z", citrus)
        // Wheels are drawn last so they sit over the body's bottom edge at y 134.
        fill("M138 134m-6 0a6 6 0 1 0 12 0a6 6 0 1 0-12 0M166 134m-6 0a6 6 0 1 0 12 0a6 6 0 1 0-12 0", deepwater)
    }

    /** Empty state — no results. */
    val Empty = scene("Empty") {
        fill("M30 140h140a6 6 0 0 1 0 12H30a6 6 0 0 1 0-12z", rinsePale.copy(alpha = 0.55f))
        // bucket
        fill("M70 70h60l-8 70H78z", Color.White)
        // Same outline as the fill, stroked on top.
        stroke("M70 70h60l-8 70H78z", squeegee, 3f)
        fill("M66 64h68v8H66z", squeegee)
        stroke("M76 66a24 26 0 0 1 48 0", deepwater, 3f) // handle
        // foam bubbles
        stroke("M100 40m-8 0a8 8 0 1 0 16 0a8 8 0 1 0-16 0", rinse, 2.5f)
        stroke("M120 28m-5 0a5 5 0 1 0 10 0a5 5 0 1 0-10 0", rinse, 2.5f)
        stroke("M84 26m-4 0a4 4 0 1 0 8 0a4 4 0 1 0-8 0", rinse, 2.5f)
    }
}

/**
 * Shared motion for the illustrations: small loops and a one-shot success burst.
 *
 * Every loop lives behind [LocalAnimationsEnabled]; when it is off the drawing freezes at a fixed
 * phase.
 */

/**
 * Faded loop of bubbles drifting up.
 * @param seed  same seed -> same bubble field
 */
@Composable
fun Bubbles(
    modifier: Modifier = Modifier,
    count: Int = 14,
    color: Color = Color.White,
    seed: Int = 7,
) {
    // Keyed on count and seed, and seeded java.util.Random gives the same sequence each time, so
    // the field only changes when one of those changes.
    val bubbles = remember(count, seed) {
        val random = Random(seed.toLong())
        List(count) {
            Bubble(
                x = random.nextFloat(),            // 0..1 of width
                r = 4f + random.nextFloat() * 14f, // radius, dp
                speed = 0.5f + random.nextFloat() * 0.9f,
                phase = random.nextFloat(),        // start offset
                sway = 6f + random.nextFloat() * 14f,
            )
        }
    }
    val animate = LocalAnimationsEnabled.current
    val t by if (animate) {
        rememberInfiniteTransition(label = "bubbles").animateFloat(
            0f, 1f,
            infiniteRepeatable(tween(14000, easing = LinearEasing)),
            label = "rise",
        )
    } else {
        remember { mutableFloatStateOf(0.35f) } // frozen pose, deterministic
    }
    Canvas(modifier) {
        bubbles.forEach { b ->
            val progress = (t * b.speed + b.phase) % 1f // bottom -> top, looping
            // progress 0 puts a bubble at 1.1x the height, just below the bottom edge; progress 1
            // puts it at -0.15x the height, just above the top, so it wraps while out of view.
            val y = size.height * (1.1f - progress * 1.25f)
            val sway = sin((progress * 2f * Math.PI * 1.5f + b.phase * 6f).toFloat()) * b.sway
            val x = size.width * b.x + sway
            // r ranges from 4 to 18, so the drawn radius is about 1.8 to 8.2 dp.
            val radius = b.r * density / 2.2f
            // fade in, then out at the top — never a hard pop
            val alpha =
                (min(progress * 4f, 1f) * min((1f - progress) * 3f, 1f)).coerceIn(0f, 1f)
            drawCircle(color.copy(alpha = alpha * 0.10f), radius, Offset(x, y)) // soft fill
            drawCircle(
                color.copy(alpha = alpha * 0.45f), radius, Offset(x, y),
                style = Stroke(1.2f * density),
            ) // visible edge
            drawCircle(
                color.copy(alpha = alpha * 0.70f), radius * 0.22f,
                Offset(x - radius * 0.38f, y - radius * 0.38f),
            ) // glint
        }
    }
}

/** A four-point sparkle that twinkles in and out. */
@Composable
fun Twinkles(
    modifier: Modifier = Modifier,
    color: Color = citrus,
    points: List<Offset> = DEFAULT_TWINKLES,
) {
    val animate = LocalAnimationsEnabled.current
    val t by if (animate) {
        rememberInfiniteTransition(label = "twinkle").animateFloat(
            0f, 1f,
            infiniteRepeatable(tween(2400, easing = LinearEasing)),
            label = "t",
        )
    } else remember { mutableFloatStateOf(0.25f) }
    Canvas(modifier) {
        points.forEachIndexed { i, p ->
            // staggered phase so they never flash together
            val phase = (t + i.toFloat() / points.size) % 1f
            // Over one cycle, sin(phase * PI) rises from 0 to 1 and back, which drives size,
            // thickness and alpha together.
            val a = sin(phase * Math.PI).toFloat().coerceAtLeast(0f)
            // Nearly invisible stars are skipped rather than drawn as near-degenerate paths.
            if (a < 0.05f) return@forEachIndexed
            val cx = p.x * size.width
            val cy = p.y * size.height
            val c = Offset(cx, cy)
            val r = 9f * density * a
            val thin = 2.2f * density * a
            // The tips sit at distance r from the centre, and the control points are pulled close
            // to the centre, which makes the four sides curve inward.
            val path = Path().apply {
                moveTo(cx, cy - r)
                quadraticTo(cx + thin * 0.3f, cy - thin * 0.3f, cx + r, cy)
                quadraticTo(cx + thin * 0.3f, cy + thin * 0.3f, cx, cy + r)
                quadraticTo(cx - thin * 0.3f, cy + thin * 0.3f, cx - r, cy)
                quadraticTo(cx - thin * 0.3f, cy - thin * 0.3f, cx, cy - r)
                close()
            }
            // each star turns a little as it twinkles
            withTransform({ rotate(phase * 45f, c) }) {
                drawPath(path, color.copy(alpha = a * 0.9f))
            }
        }
    }
}

/**
 * One-shot success flourish: the mark surfaces with a gentle overshoot, its checkmark draws itself
 * in via PathMeasure, and particles burst outward. Plays once; [onDone] fires when it has settled.
 *
 * Reduced motion: the full mark at rest and [onDone] immediately.
 */
@Composable
fun SuccessMark(
    modifier: Modifier = Modifier,
    onDone: () -> Unit = {},
) {
    val animate = LocalAnimationsEnabled.current
    // One 0..1 timeline: the mark enters over 0-35%, the tick draws over 30-75%, particles
    // travel over 35-100%.
    val progress = remember { Animatable(if (animate) 0f else 1f) }
    // animateTo suspends until the tween ends, so onDone runs only after the mark has settled.
    // With motion off, it runs straight away.
    LaunchedEffect(Unit) {
        if (animate) progress.animateTo(1f, tween(1400, easing = FastOutSlowInEasing))
        onDone()
    }
    Canvas(modifier) {
        val p = progress.value
        val cx = size.width / 2f
        val cy = size.height / 2f
        val c = Offset(cx, cy)
        val r = size.minDimension * 0.3f // base mark radius

        // Particles: twelve dots burst outward over the tail of the timeline, fading as they leave.
        val burst = ((p - 0.35f) / 0.65f).coerceIn(0f, 1f)
        if (burst > 0f) {
            // Particles are drawn first so the halo and mark paint over them.
            repeat(12) { i ->
                val angle = (i / 12.0 * 2 * Math.PI).toFloat()
                val dist = r * (1.1f + burst * 0.75f)
                val pos = Offset(cx + dist * cos(angle), cy + dist * sin(angle))
                val dotColor = when (i % 3) { 0 -> citrus; 1 -> rinse; else -> rinsePale }
                drawCircle(
                    color = dotColor.copy(alpha = 1f - burst),
                    radius = (if (i % 2 == 0) 5f else 3.5f) * density * (1f - burst * 0.5f),
                    center = pos,
                )
            }
        }

        // Mark: enters over the first 35% of the timeline with a soft overshoot.
        val enter = (p / 0.35f).coerceIn(0f, 1f)
        // The sine peaks at 1.12 when enter is 0.5 and returns to 1 when enter is 1, so the
        // resting mark is exactly r.
        val bounce = 1f + 0.12f * sin(enter * Math.PI).toFloat()
        // Halo behind the mark.
        drawCircle(settled.copy(alpha = 0.16f), r * 1.25f * enter, c)
        drawCircle(settled, r * enter * bounce, c)

        // The check: one PathMeasure-trimmed path over the tail band, so it draws itself in.
        val tick = ((p - 0.30f) / 0.45f).coerceIn(0f, 1f)
        if (tick > 0f) {
            val tickPath = Path().apply {
                moveTo(cx - r * 0.45f, cy + r * 0.02f)
                lineTo(cx - r * 0.12f, cy + r * 0.34f)
                lineTo(cx + r * 0.48f, cy - r * 0.30f)
            }
            // Not forced closed, so the length covers only the two strokes and not a segment back
            // to the start.
            val measure = PathMeasure().apply { setPath(tickPath, false) }
            val partial = Path()
            // The segment length is proportional to tick, so the stroke grows from the short arm
            // to the long one.
            measure.getSegment(0f, measure.length * tick, partial, true)
            drawPath(
                partial,
                Color.White,
                style = Stroke(width = r * 0.16f, cap = StrokeCap.Round, join = StrokeJoin.Round),
            )
        }
    }
}

/**
 * Wraps a task illustration so it never lands static: a small vertical float loop plus twinkles on
 * top.
 * @param art      the vector scene to float
 * @param twinkle  whether to overlay sparkles
 */
@Composable
fun FloatingArt(
    art: ImageVector,
    modifier: Modifier = Modifier,
    twinkle: Boolean = true,
) {
    val animate = LocalAnimationsEnabled.current
    // Reverse mode swings between -1 and 1, which is at most 6 dp up or down.
    val y by if (animate) {
        rememberInfiniteTransition(label = "float").animateFloat(
            -1f, 1f,
            infiniteRepeatable(
                tween(2600, easing = FastOutSlowInEasing),
                repeatMode = RepeatMode.Reverse,
            ),
            label = "lift",
        )
    } else remember { mutableFloatStateOf(0f) }
    Box(modifier, contentAlignment = Alignment.Center) {
        Image(
            painter = rememberVectorPainter(art),
            contentDescription = null,
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer { translationY = y * 6.dp.toPx() },
        )
        // Drawn after the Image and without its translation, so the sparkles stay put while the
        // art floats.
        if (twinkle) Twinkles(Modifier.fillMaxSize())
    }
}

/** Default sparkle positions, as fractions of the canvas size. */
private val DEFAULT_TWINKLES = listOf(
    Offset(0.18f, 0.22f), Offset(0.82f, 0.16f),
    Offset(0.88f, 0.62f), Offset(0.1f, 0.7f),
)

/** Build one scene ImageVector in the fixed frame: 200x160 dp viewport, 200x160 units (1u = 1dp). */
internal fun scene(name: String, block: SceneBuilder.() -> Unit): ImageVector {
    val builder = ImageVector.Builder(
        name = "Scene.$name",
        defaultWidth = 200.dp,
        defaultHeight = 160.dp,
        viewportWidth = 200f,
        viewportHeight = 160f,
    )
    SceneBuilder(builder).block()
    return builder.build()
}

/** Drifting micro-bubble. */
private data class Bubble(val x: Float, val r: Float, val speed: Float, val phase: Float, val sway: Float)

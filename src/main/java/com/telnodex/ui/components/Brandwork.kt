/*
 * Builds reusable branding visuals from the theme colours citrus, deepwater, rinse and squeegee: a
 * logo plate, a ring pair painted behind any element, a photo banner with a darkening scrim, a
 * stats row and a small label with a bar. The pieces share no state and do not call one another,
 * so each can be used alone. In every composable, later children draw over earlier ones. The photo
 * banner relies on that order so that its caller's content lands on top of the scrim.
 */
package com.telnodex.ui.components

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.telnodex.R
import com.telnodex.ui.isolate
import com.telnodex.ui.theme.citrus
import com.telnodex.ui.theme.deepwater
import com.telnodex.ui.theme.rinse
import com.telnodex.ui.theme.squeegee

/**
 * The logo on a rounded white plate, so it sits on any background unchanged.
 */
@Composable
fun BrandLockup(
    modifier: Modifier = Modifier,
    width: Dp = 210.dp,
) {
    // Clipping comes before the background, so the white fill takes the rounded corners. Padding
    // comes after it, so the margin stays inside the plate. At the default width the plate is 210
    // + 28 = 238dp wide.
    Box(
        modifier.clip(RoundedCornerShape(18.dp)).background(Color.White)
            .padding(horizontal = 14.dp, vertical = 10.dp),
    ) {
        // FillWidth scales the logo to the given width and lets its height follow the image's
        // aspect ratio.
        Image(
            painter = painterResource(R.drawable.brand_lockup),
            contentDescription = "\u0643\u0644\u064a\u0646 \u0625\u062a",
            modifier = Modifier.width(width),
            contentScale = ContentScale.FillWidth,
        )
    }
}

/**
 * Two tilted elliptical strokes drawn behind the content.
 */
fun Modifier.orbitMark(
    tint: Color = rinse,
    alpha: Float = 0.20f,
    scale: Float = 1f,
): Modifier = drawBehind {
    // A scale above about 1.087 makes the oval taller than the box, and the top offset below then
    // goes negative.
    val ovalHeight = size.height * 0.92f * scale
    // Oval width is ovalHeight / 0.58, so the ring is about 1.7 times wider than tall. For a
    // 100px-high box at scale 1, ovalHeight = 92 and the width is about 158.6.
    val ovalWidth = ovalHeight / 0.58f
    // The ring starts at 46% of the width and is centred vertically. For a 200×100px box this
    // gives x = 92 and y = (100 − 92) / 2 = 4, and the right edge reaches about 250.6, past the
    // box.
    val topLeft = Offset(size.width * 0.46f, (size.height - ovalHeight) / 2f)
    // The pivot is the oval's own centre, so the tilt turns the ring in place rather than moving
    // it.
    val pivot = Offset(topLeft.x + ovalWidth / 2f, topLeft.y + ovalHeight / 2f)

    rotate(degrees = -14f, pivot = pivot) {
        drawOval(
            color = tint.copy(alpha = alpha),
            topLeft = topLeft,
            size = Size(ovalWidth, ovalHeight),
            style = Stroke(width = 3.dp.toPx()),
        )
        // The inner ring is inset symmetrically: 0.09 + 0.82 + 0.09 and 0.14 + 0.72 + 0.14 both
        // equal 1. At the default alpha its opacity is 0.2 × 0.55 = 0.11.
        drawOval(
            color = citrus.copy(alpha = alpha * 0.55f),
            topLeft = Offset(topLeft.x + ovalWidth * 0.09f, topLeft.y + ovalHeight * 0.14f),
            size = Size(ovalWidth * 0.82f, ovalHeight * 0.72f),
            style = Stroke(width = 1.6.dp.toPx()),
        )
    }
}

/**
 * A photograph cropped to a rounded panel under a deepwater gradient scrim,
 * with optional content layered on top.
 */
@Composable
fun PhotoPanel(
    @DrawableRes photo: Int,
    modifier: Modifier = Modifier,
    height: Dp = 150.dp,
    scrim: Float = 0.55f,
    align: Alignment = Alignment.Center,
    contentDescription: String? = null,
    content: @Composable BoxScope.() -> Unit = ComposableSingletonsBrandworkKt.emptyBoxContent,
) {
    // Size is set before clipping, so the image and the scrim share the theme's large shape.
    Box(
        modifier.fillMaxWidth().height(height)
            .clip(MaterialTheme.shapes.large),
    ) {
        // Crop fills the panel and cuts off the overflow, and align decides which part of the
        // photo stays visible.
        Image(
            painter = painterResource(photo),
            contentDescription = contentDescription,
            alignment = align,
            contentScale = ContentScale.Crop,
            modifier = Modifier.fillMaxSize(),
        )
        // The scrim darkens toward the bottom. At the default 0.55 the stop alphas run 0.1925,
        // 0.396 and 0.6325.
        Box(
            Modifier.fillMaxSize().background(
                Brush.verticalGradient(
                    0f to deepwater.copy(alpha = scrim * 0.35f),
                    0.45f to deepwater.copy(alpha = scrim * 0.72f),
                    1f to deepwater.copy(alpha = scrim * 1.15f),
                ),
            ),
        )
        // Content is drawn last, so it sits above both the photo and the scrim.
        content()
    }
}

/**
 * A row of value/label pairs in equal columns, separated by thin dividers.
 */
@Composable
fun BrandStats(
    stats: List<Pair<String, String>>,
    modifier: Modifier = Modifier,
) {
    Row(modifier.fillMaxWidth()) {
        // Each column has weight 1f, so the columns split whatever width the dividers and spacers
        // leave.
        stats.forEachIndexed { i, (value, label) ->
            Column(modifier = Modifier.weight(1f)) {
                Text(isolate(value), style = MaterialTheme.typography.titleMedium,
                    color = Color.White)
                Spacer(Modifier.height(1.dp))
                Text(label, style = MaterialTheme.typography.labelSmall,
                    color = Color.White.copy(alpha = 0.72f))
            }
            // Dividers go only between entries. Three stats get two dividers, one stat gets none,
            // and an empty list draws nothing.
            if (i < stats.lastIndex) {
                Box(
                    Modifier.width(1.dp).height(30.dp)
                        .background(Color.White.copy(alpha = 0.22f)),
                )
                Spacer(Modifier.width(12.dp))
            }
        }
    }
}

/**
 * The eyebrow above a display line — a short citrus bar and a quiet label.
 */
@Composable
fun Eyebrow(
    text: String,
    modifier: Modifier = Modifier,
    tint: Color = squeegee,
) {
    // Centring vertically lines the 3dp bar up with the middle of the label text.
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier.size(18.dp, 3.dp).clip(RoundedCornerShape(2.dp))
                .background(citrus),
        )
        Spacer(Modifier.width(7.dp))
        Text(text, style = MaterialTheme.typography.labelMedium, color = tint)
    }
}

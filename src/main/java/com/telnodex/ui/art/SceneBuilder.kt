/*
 * Lets scene code add SVG path-data strings to an ImageVector.Builder as solid fills or strokes;
 * each call appends one path, so shapes paint in call order, with later ones over earlier ones.
 */
package com.telnodex.ui.art

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes

/** Tiny DSL over [ImageVector.Builder] for the scene illustrations. */
internal class SceneBuilder(val builder: ImageVector.Builder) {
    fun fill(d: String, color: Color) {
        builder.addPath(addPathNodes(d), fill = SolidColor(color))
    }

    /**
     * Strokes use round caps and joins, so open lines end in rounded tips.
     */
    fun stroke(d: String, color: Color, width: Float) {
        builder.addPath(
            addPathNodes(d),
            stroke = SolidColor(color),
            strokeLineWidth = width,
            strokeLineCap = StrokeCap.Round,
            strokeLineJoin = StrokeJoin.Round,
        )
    }
}

package com.telnodex.ui.art

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

/** Picks the glyph for a service from keywords in its name and category, falling back to its icon key. */
fun serviceGlyph(
    icon: String?,
    name: String? = null,
    category: String? = null,
): ImageVector {
    // Nulls are dropped. When both name and category are null, no keyword can match and the icon
    // key decides.
    val hay = listOfNotNull(name, category).joinToString(" ")
    // The first match wins, so earlier keywords take priority. In the spray branch `&&` binds
    // tighter than `||`, so the exclusion applies only to the third keyword.
    return when {
        "شمس" in hay -> CleanIcons.solarPanel
        "كنب" in hay || "صالون" in hay -> CleanIcons.sofa
        "سيار" in hay -> CleanIcons.car
        "محل" in hay || "متجر" in hay -> CleanIcons.shop
        "واجه" in hay || "رافعة" in hay || "حبال" in hay -> CleanIcons.facade
        "خزان" in hay || "مياه" in hay -> CleanIcons.tank
        "مبيد" in hay || "حشر" in hay || "تعقيم" in hay && "فرش" !in hay -> CleanIcons.spray
        "فرش" in hay || "سرير" in hay || "فرشة" in hay -> CleanIcons.bed
        "كرسي" in hay -> CleanIcons.chair
        "موظف" in hay || "عامل" in hay -> CleanIcons.worker
        "مستودع" in hay || "فارغ" in hay -> CleanIcons.warehouse
        "منزل" in hay || "منازل" in hay || "بيت" in hay || "شقة" in hay -> CleanIcons.house
        else -> when (icon) {
            "sun" -> CleanIcons.solarPanel
            "weekend" -> CleanIcons.sofa
            "car" -> CleanIcons.car
            "th-large" -> CleanIcons.shop
            "building" -> CleanIcons.facade
            "drink" -> CleanIcons.tank
            "tank" -> CleanIcons.tank
            "trash" -> CleanIcons.spray
            "home" -> CleanIcons.house
            "warehouse" -> CleanIcons.warehouse
            "sparkles" -> CleanIcons.sparkle
            "users" -> CleanIcons.worker
            else -> CleanIcons.bucket
        }
    }
}

/**
 * Builds a 24×24 glyph on a 24-unit viewport, so path data must use 0–24 coordinates.
 */
internal fun icon(name: String, vararg paths: String): ImageVector = ImageVector.Builder(
    name = "Clean.$name",
    defaultWidth = 24.dp,
    defaultHeight = 24.dp,
    viewportWidth = 24f,
    viewportHeight = 24f,
).apply {
    // Each string becomes its own path, with outline only and no fill. Later paths draw over
    // earlier ones.
    for (d in paths) {
        addPath(
            pathData = addPathNodes(d),
            stroke = SolidColor(Color.Black),
            strokeLineWidth = 1.7f,
            strokeLineCap = StrokeCap.Round,
            strokeLineJoin = StrokeJoin.Round,
        )
    }
}.build()

/*
 * Builds a fixed set of 24 by 24 stroked vector icons from SVG path strings and picks one of them
 * for a service. Each CleanIcons property calls icon once when the object is first initialised.
 * That call parses every path string with addPathNodes and adds it as a black, round-capped stroke
 * 1.7 units wide. serviceGlyph joins a service's name and category into one search string and
 * tests keyword groups in a fixed order. Only when no group matches does it fall back to the icon
 * key, and unknown or null keys end at bucket.
 */
package com.telnodex.ui.art

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

/** Custom icon set built from SVG path data. */
object CleanIcons {

    /**
     * Each extra string passed to icon becomes a separate stroked path in the same image, so one
     * shape can be split into several strings; all coordinates lie in the 24-unit viewport.
     */
    val sparkle: ImageVector = icon("Sparkle",
        "M12 3l1.8 5.2L19 10l-5.2 1.8L12 17l-1.8-5.2L5 10l5.2-1.8z",
        "M19 3v3M17.5 4.5h3",
        "M5.5 17v3M4 18.5h3")

    /**
     * Circles are written as a move to the centre, a relative move left by the radius, then two
     * half arcs; for example, centre 17,5 with radius 1.8 starts at 15.2,5 and arcs 3.6 units
     * across and back.
     */
    val solarPanel: ImageVector = icon("SolarPanel",
        "M4 11h16l-2 8H6z",
        "M5 15h14M9.3 11l-.7 8M14.7 11l.7 8",
        "M12 19v2M9 21h6",
        "M17 5m-1.8 0a1.8 1.8 0 1 0 3.6 0a1.8 1.8 0 1 0 -3.6 0",
        "M17 1.4v.6M20.6 5h-.6M19.6 2.4l-.5.5M13.4 5h.6M14.4 2.4l.5.5")

    val sofa: ImageVector = icon("Sofa",
        "M5 11V8a2 2 0 0 1 2-2h10a2 2 0 0 1 2 2v3",
        "M3 13a2 2 0 0 1 4 0v1h10v-1a2 2 0 0 1 4 0v4a1 1 0 0 1-1 1H4a1 1 0 0 1-1-1z",
        "M6 18v2M18 18v2")

    val car: ImageVector = icon("Car",
        "M3 16v-3l2-4.6A2 2 0 0 1 6.9 7h10.2A2 2 0 0 1 19 8.4L21 13v3a1 1 0 0 1-1 1H4a1 1 0 0 1-1-1z",
        "M4 13h16",
        "M7.5 17m-1.6 0a1.6 1.6 0 1 0 3.2 0a1.6 1.6 0 1 0 -3.2 0",
        "M16.5 17m-1.6 0a1.6 1.6 0 1 0 3.2 0a1.6 1.6 0 1 0 -3.2 0",
        "M20 2v2.4M18.8 3.2h2.4")

    val facade: ImageVector = icon("Facade",
        "M5 21V4h10v17",
        "M8 7h1M11 7h1M8 10h1M11 10h1M8 13h1M11 13h1",
        "M9 21v-3h2v3",
        "M19 2v9M16.8 11h4.4v2.2h-4.4z",
        "M3 21h18")

    val house: ImageVector = icon("House",
        "M3 11l9-7 9 7",
        "M5 9.6V20h14V9.6",
        "M10 20v-5h4v5",
        "M18.5 2v2.4M17.3 3.2h2.4")

    val tank: ImageVector = icon("Tank",
        "M6 6c0-1.1 2.7-2 6-2s6 .9 6 2v11c0 1.1-2.7 2-6 2s-6-.9-6-2z",
        "M6 6c0 1.1 2.7 2 6 2s6-.9 6-2",
        "M12 10.5c1.2 1.6 1.9 2.6 1.9 3.4a1.9 1.9 0 0 1-3.8 0c0-.8.7-1.8 1.9-3.4z",
        "M8 19v2M16 19v2")

    val spray: ImageVector = icon("Spray",
        "M8.5 10h6v10a1 1 0 0 1-1 1h-4a1 1 0 0 1-1-1z",
        "M9.5 10V7h4v3",
        "M9.5 7V4.5h4.5l2 2h-2.5",
        "M19 3v.01M20.5 6v.01M19 9v.01M21.5 9v.01")

    val bed: ImageVector = icon("Bed",
        "M3 19V7",
        "M3 14h18v5",
        "M21 14a3 3 0 0 0-3-3h-7v3",
        "M7 11.5m-1.5 0a1.5 1.5 0 1 0 3 0a1.5 1.5 0 1 0 -3 0")

    val chair: ImageVector = icon("Chair",
        "M7 3v10M17 3v10M7 6.5h10",
        "M5 13h14v2.5H5z",
        "M6.5 15.5V21M17.5 15.5V21")

    val worker: ImageVector = icon("Worker",
        "M9 6.5m-2.5 0a2.5 2.5 0 1 0 5 0a2.5 2.5 0 1 0 -5 0",
        "M4 21v-4.5a5 5 0 0 1 10 0V21",
        "M20.5 3l-2 12.5",
        "M15.6 15.5h5.6l.6 3.5h-6.8z")

    val shop: ImageVector = icon("Shop",
        "M3 9l1.5-5h15L21 9",
        "M3 9a3 3 0 0 0 6 0a3 3 0 0 0 6 0a3 3 0 0 0 6 0",
        "M5 12v8h14v-8",
        "M10 20v-4h4v4")

    val warehouse: ImageVector = icon("Warehouse",
        "M3 21V9l9-5 9 5v12",
        "M7 21v-8h10v8M7 17h10")

    val bucket: ImageVector = icon("Bucket",
        "M5 9h14l-1.5 11.1a1 1 0 0 1-1 .9h-9a1 1 0 0 1-1-.9z",
        "M4 9h16",
        "M7 9a5 5 0 0 1 10 0",
        "M20.5 2v3M19 3.5h3")

    val jobs: ImageVector = icon("Jobs",
        "M9 3.5h6v3H9z",
        "M9 5H7a2 2 0 0 0-2 2v12a2 2 0 0 0 2 2h10a2 2 0 0 0 2-2V7a2 2 0 0 0-2-2h-2",
        "M9 14l2 2 4-4")

    val receipt: ImageVector = icon("Receipt",
        "M6 3h12v18l-2-1.5-2 1.5-2-1.5-2 1.5-2-1.5L6 21z",
        "M9 8h6M9 12h6M9 16h3")

    val person: ImageVector = icon("Person",
        "M12 8m-4 0a4 4 0 1 0 8 0a4 4 0 1 0 -8 0",
        "M4 21a8 8 0 0 1 16 0")

    val calendar: ImageVector = icon("Calendar",
        "M5 5h14a1 1 0 0 1 1 1v14a1 1 0 0 1-1 1H5a1 1 0 0 1-1-1V6a1 1 0 0 1 1-1z",
        "M4 10h16M8 3v4M16 3v4",
        "M9 15l2 2 4-4")

    val pin: ImageVector = icon("Pin",
        "M12 21s-7-6.2-7-11.5a7 7 0 0 1 14 0C19 14.8 12 21 12 21z",
        "M12 9.5m-2.5 0a2.5 2.5 0 1 0 5 0a2.5 2.5 0 1 0 -5 0")

    val phone: ImageVector = icon("Phone",
        "M5 4h3l1.5 4-2 1.2a11 11 0 0 0 5.3 5.3l1.2-2 4 1.5v3a2 2 0 0 1-2 2A16 16 0 0 1 3 6a2 2 0 0 1 2-2z")

    val shield: ImageVector = icon("Shield",
        "M12 3l7 3v5c0 4.5-3 8.3-7 10-4-1.7-7-5.5-7-10V6z",
        "M9 12l2 2 4-4")

    val clock: ImageVector = icon("Clock",
        "M12 12m-9 0a9 9 0 1 0 18 0a9 9 0 1 0 -18 0",
        "M12 7v5l3 2")

    val bell: ImageVector = icon("Bell",
        "M6 16v-5a6 6 0 0 1 12 0v5l2 2H4z",
        "M10 20a2 2 0 0 0 4 0")

    val scan: ImageVector = icon("Scan",
        "M4 8V5a1 1 0 0 1 1-1h3M16 4h3a1 1 0 0 1 1 1v3M20 16v3a1 1 0 0 1-1 1h-3M8 20H5a1 1 0 0 1-1-1v-3",
        "M7 12h10")

    /**
     * A single path string is enough when the whole shape is one closed outline.
     */
    val bolt: ImageVector = icon("Bolt", "M13 2L5 13h6l-1 9 8-11h-6z")

    val leaf: ImageVector = icon("Leaf",
        "M5 19c0-8 5-13 15-14-1 10-6 15-14 15",
        "M5 19l7-7")
}

/** Picks the glyph for a service from keywords in its name and category, falling back to its icon key. */
fun serviceGlyph(
    icon: String?,
    name: String? = null,
    category: String? = null,
): ImageVector {
    // listOfNotNull drops missing values, so a name alone gives just the name with no trailing
    // space, and with both null the string is empty; then no keyword matches and the icon key
    // alone decides.
    val hay = listOfNotNull(name, category).joinToString(" ")
    // Checks run top to bottom and the first match wins, so a name holding both the car and shop
    // keywords gets car. Because && binds tighter than ||, the exclusion in the spray branch
    // applies only to its third keyword. In the fallback, both "drink" and "tank" map to tank.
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
 * The viewport equals the default size, so one path unit is one dp when drawn at 24dp, and the
 * given name is prefixed with "Clean.".
 */
internal fun icon(name: String, vararg paths: String): ImageVector = ImageVector.Builder(
    name = "Clean.$name",
    defaultWidth = 24.dp,
    defaultHeight = 24.dp,
    viewportWidth = 24f,
    viewportHeight = 24f,
).apply {
    // Each string is parsed on its own, so paths keep their order and later ones draw over earlier
    // ones; passing no strings yields an empty image.
    for (d in paths) {
        // Round caps give very short segments visible width, so a path such as "v.01" in spray
        // renders as a dot about 1.7 units across.
        addPath(
            pathData = addPathNodes(d),
            stroke = SolidColor(Color.Black),
            strokeLineWidth = 1.7f,
            strokeLineCap = StrokeCap.Round,
            strokeLineJoin = StrokeJoin.Round,
        )
    }
}.build()

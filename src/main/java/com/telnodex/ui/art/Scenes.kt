package com.telnodex.ui.art

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import com.telnodex.ui.theme.citrus
import com.telnodex.ui.theme.deepwater
import com.telnodex.ui.theme.rinse
import com.telnodex.ui.theme.rinsePale
import com.telnodex.ui.theme.settled
import com.telnodex.ui.theme.squeegee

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
        fill("M148 114h30v5h-30z", Color(0xFFD87A00))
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

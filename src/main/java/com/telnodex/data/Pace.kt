package com.telnodex.data

/**
 * A transfer's speed, in bytes a second. Pure arithmetic with one clock read in, one number out:
 * samples are taken at least a second apart and each new rate is smoothed with the previous one.
 */
class Pace {
    var perSecond: Long = 0L
        private set
    private var markTime = -1L
    private var markBytes = 0L

    fun add(done: Long, nowMs: Long) {
        val last = markTime
        // The first sample only sets the mark, so no rate exists yet.
        if (last < 0L) {
            markTime = nowMs
            markBytes = done
            return
        }
        val span = nowMs - last
        if (span < 1_000L) return
        val rate = (done - markBytes) * 1_000L / span
        // Weights the old rate two to one: 300 then 600 gives (600 + 600) / 3 = 400.
        perSecond = if (perSecond == 0L) rate else (perSecond * 2 + rate) / 3
        markTime = nowMs
        markBytes = done
    }
}

package com.telnodex.ui

/** Roughly how much time is left, in plain words. Returns null when the time is unknown. */
internal fun timeLeftWords(seconds: Long?): String? = when {
    seconds == null -> null
    seconds < 60 -> "باقٍ أقل من دقيقة"
    else -> {
        // Adding 30 before dividing rounds to the nearest minute, so 89 s gives 1 and 90 s gives
        // 2.
        val minutes = (seconds + 30) / 60          // round to the nearest minute
        when {
            // Rounding reaches 60 minutes from 3570 s onward.
            minutes >= 60 -> "باقٍ أكثر من ساعة"
            minutes == 1L -> "باقٍ نحو دقيقة"
            minutes == 2L -> "باقٍ نحو دقيقتين"
            // Arabic takes the plural noun for 3 to 10 and the singular from 11 up.
            minutes <= 10 -> "باقٍ نحو ${isolate(minutes.toString())} دقائق"
            else -> "باقٍ نحو ${isolate(minutes.toString())} دقيقة"
        }
    }
}

/** A safe percentage: no division by zero, and at most 99% until the real completion. */
internal fun percentOf(done: Long, size: Long): Int =
    if (size <= 0) 0 else (if (done >= size) 100 else ((done * 100 / size).toInt()).coerceIn(0, 99))

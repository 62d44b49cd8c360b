package com.telnodex.ui

/** كم بقي من الوقت تقريبيًا، بكلام بسيط. يعيد null إذا كان الوقت غير معروف. */
internal fun timeLeftWords(seconds: Long?): String? = when {
    seconds == null -> null
    seconds < 60 -> "باقٍ أقل من دقيقة"
    else -> {
        // Adding 30 before dividing rounds to the nearest minute, so 89 s gives 1 and 90 s gives
        // 2.
        val m = (seconds + 30) / 60          // تقريب لأقرب دقيقة
        when {
            // Rounding reaches 60 minutes from 3570 s onward.
            m >= 60 -> "باقٍ أكثر من ساعة"
            m == 1L -> "باقٍ نحو دقيقة"
            m == 2L -> "باقٍ نحو دقيقتين"
            // Arabic takes the plural noun for 3 to 10 and the singular from 11 up.
            m <= 10 -> "باقٍ نحو ${isolate(m.toString())} دقائق"
            else -> "باقٍ نحو ${isolate(m.toString())} دقيقة"
        }
    }
}

/** نسبة مئوية آمنة: بدون قسمة على صفر، وأقصاها 99% تنتظر الاكتمال الحقيقي. */
internal fun percentOf(done: Long, size: Long): Int =
    if (size <= 0) 0 else (if (done >= size) 100 else ((done * 100 / size).toInt()).coerceIn(0, 99))

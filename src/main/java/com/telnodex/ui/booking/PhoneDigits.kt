package com.telnodex.ui.booking

import com.telnodex.ui.latinDigit

/** The digits of a typed phone number, Eastern digits made Latin: «٠٩٤٤ 000-111» → "0944000111". */
fun phoneDigits(phone: String): String = phone.map { latinDigit(it) }.filter { it in '0'..'9' }.joinToString("")

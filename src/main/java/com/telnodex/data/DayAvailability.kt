package com.telnodex.data

import kotlinx.serialization.Serializable

/** Загрузка дня: FULL = мест нет (день закрыт), BUSY = день занят, но открыт. */
@Serializable
data class DayAvailability(val date: String = "", val level: String? = null) {
    /**
     * A null or unknown level counts as open; only FULL closes the day.
     */
    val open get() = level != "FULL"
    val busy get() = level == "BUSY"
}

package com.telnodex.data

import kotlinx.serialization.Serializable

/** How full a day is: FULL = no places left (the day is closed), BUSY = the day is busy but open. */
@Serializable
data class DayAvailability(val date: String = "", val level: String? = null) {
    /**
     * A null or unknown level counts as open; only FULL closes the day.
     */
    val open get() = level != "FULL"
    val busy get() = level == "BUSY"
}

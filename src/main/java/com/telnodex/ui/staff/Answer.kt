package com.telnodex.ui.staff

import com.telnodex.data.StaffCard
import com.telnodex.data.StaffCheck

/**
 * What the screen knows about the scanned code, or is finding out. One value at a time.
 */
internal sealed interface Answer {
    /**
     * The lookup is still running, so no result is known yet.
     */
    data object Asking : Answer

    /** The lookup failed; [offline] tells whether the device had no connection. */
    data class Failed(val message: String, val offline: Boolean) : Answer

    /**
     * The lookup answered but matched no one, unlike Failed, where nothing was learned.
     */
    data object Unknown : Answer

    /** The code belongs to a staff member; [card] holds their details. */
    data class Known(val card: StaffCard) : Answer

    /** The code names a visit; [check] holds its result. */
    data class Visit(val check: StaffCheck) : Answer
}

package com.telnodex.ui.booking

import com.telnodex.data.AreaOption
import com.telnodex.data.DayAvailability
import com.telnodex.data.JobView
import com.telnodex.data.ServiceCard
import java.time.LocalDate

// ── View state ───
data class BookingForm(
    val basket: List<BasketItem> = emptyList(),   // the gathering basket
    val guest: Boolean = false,                   // customer enters name/phone at booking
    val name: String = "",                        // guest only
    val phone: String = "",                       // guest only
    val leftToday: Int = 5,                       // daily cap, left today
    val catalogue: List<ServiceCard> = emptyList(),
    val date: LocalDate? = null,
    val time: String? = null,
    val address: String = "",
    val area: AreaOption? = null,
    val notes: String = "",
    val photos: List<String> = emptyList(),
    val days: List<DayAvailability> = emptyList(),
    val capacityKnown: Boolean = true,
    val picking: Boolean = false,
    val loading: Boolean = true,
    val submitting: Boolean = false,
    val error: String? = null,
    val loadError: String? = null,
    val offline: Boolean = false,
    val booked: JobView? = null,
) {
    /**
     * A line with no amount counts as 0, so a partly priced basket understates the total. For
     * example, 40.0 plus null gives 40.0, and an empty basket gives 0.0.
     */
    val estimate get() = basket.sumOf { it.amount ?: 0.0 }             // basket-level sum
    /**
     * A missing duration counts as 0 minutes.
     */
    val estimatedMinutes get() = basket.sumOf { it.minutes ?: 0 }
    /** Catalogue services not yet gathered. */
    val addable get() = catalogue.filter { c -> basket.none { it.service.id == c.id } }

    // ── Derived rules ─
    /** Every basketed service is an add-on: nothing stands alone to carry the visit. */
    val addonOnly get() = basket.isNotEmpty() && basket.all { it.service.addon }
    /** The gathering basket contains a needsInspection line. */
    val needsInspection get() = basket.any { it.service.needsInspection }
    /**
     * Blank requirements are skipped. distinct() drops only lines identical after the service-name
     * prefix.
     */
    val requirements get() = basket.mapNotNull { bi ->
        bi.service.customerRequirements?.takeIf { it.isNotBlank() }?.let { "${bi.service.name}: $it" }
    }.distinct()

    /**
     * Non-guests always pass. Guests need a trimmed name of at least 2 characters,
     * phoneDigits(phone) of at least 9, an area, and a trimmed address of at least 3 characters.
     */
    val contactReady get() = !guest ||
        (name.trim().length >= 2 && phoneDigits(phone).length >= 9 && area != null &&
            address.trim().length >= 3)
    /** The daily cap gate lives here. */
    val submittable get() = basket.isNotEmpty() && date != null && !submitting && !addonOnly &&
        contactReady && leftToday > 0
}

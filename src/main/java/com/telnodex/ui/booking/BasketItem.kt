package com.telnodex.ui.booking

import com.telnodex.data.ServiceCard
import com.telnodex.ui.nextTierHint
import com.telnodex.ui.tierSaving

/** One line in the booking basket: a catalogue service and its quantity. */
data class BasketItem(
    val service: ServiceCard,
    val quantity: Int = 1,
) {
    /** Unit price at the chosen quantity. */
    val unitPrice: Double? get() = service.priceAt(quantity.toDouble())

    /** Line total at the chosen quantity. */
    val amount: Double? get() = service.amountAt(quantity.toDouble())

    /** Minutes the line includes; null when the service has no duration. */
    val minutes: Int? get() = service.durationMinutes?.times(quantity)

    /** Text describing the saving at the chosen quantity. */
    val saving: String? get() = tierSaving(service, quantity.toDouble())

    /** Hint about the next rate tier. */
    val nextRate: String? get() = nextTierHint(service, quantity.toDouble())
}

/** A basket line for [service] at [quantity], never below the service's minimum. */
fun basketItem(service: ServiceCard, quantity: Int = 1) =
    BasketItem(service, quantity.coerceAtLeast(service.minimum))

package com.telnodex.data

import kotlin.math.ceil
import kotlinx.serialization.Serializable

/**
 * A bookable service with its flat [basePrice] and optional [priceTiers].
 */
@Serializable
data class ServiceCard(
    val id: String = "",
    val name: String? = null,
    val nameEn: String? = null,
    val description: String? = null,
    val unit: String? = null,
    val unitLabel: String? = null,
    /** Flat per-unit rate, used where no tier applies. */
    val basePrice: Double? = null,
    val durationMinutes: Int? = null,
    val icon: String? = null,
    val priceTiers: List<PriceTier> = emptyList(),
    val categoryName: String? = null,
    val addon: Boolean = false,
    val needsInspection: Boolean = false,
    val minQuantity: Double? = null,
    val customerRequirements: String? = null
) {
    /** The smallest size this work will be booked at. */
    val minimum: Int
        get() = ceil(minQuantity ?: 1.0).toInt().coerceAtLeast(1)

    /** Average per-unit price for [quantity] units, rounded to two decimals. */
    fun priceAt(quantity: Double): Double? {
        // A zero or negative quantity is treated as one unit, so the division below never divides
        // by zero.
        val units = if (quantity > 0) quantity else 1.0
        // Rounds the average to cents, e.g. 1000 over 3 units gives 333.33.
        return amountAt(units)?.let { Math.round(it / units * 100.0) / 100.0 }
    }

    /**
     * Total price for [quantity] units, metered the way an invoice has to be:
     * each tier only prices the units that fall INSIDE it. A tier is a rate, not
     * a contract — at 100/m for the first nine and 80/m after, five meters cost
     * 500 and only the tenth buys from the next tier.
     *
     * With no tiers the whole [quantity] is billed at the flat [basePrice]. When
     * tiers do exist, units below the cheapest tier boundary are still billed at
     * [basePrice] rather than dropped.
     */
    fun amountAt(quantity: Double): Double? {
        val units = if (quantity > 0) quantity else 1.0
        // Tiers lacking a boundary or price, or with a boundary of zero or less, are ignored.
        // Ascending order lets each tier end one below the next tier's boundary.
        val tiers = priceTiers.filter {
            it.minQuantity != null && it.unitPrice != null && it.minQuantity!! > 0
        }.sortedBy { it.minQuantity }
        if (tiers.isEmpty()) return basePrice?.let { it * units }

        // Begin with the flat rate over the units no tier covers yet: everything
        // up to the first tier's boundary minus one.
        val firstBoundary = tiers.first().minQuantity!!
        var priced = (firstBoundary - 1.0).coerceAtMost(units).coerceAtLeast(0.0)
        // A null basePrice makes the whole amount null only when some units fall below the first
        // tier.
        var total = if (priced > 0) (basePrice ?: return null) * priced else 0.0

        for (i in tiers.indices) {
            if (priced >= units) break
            // Tier i only prices units once the quantity has reached its boundary.
            if (units < tiers[i].minQuantity!!) break
            // The last tier has no ceiling and runs to the quantity. With a base of 100 and a tier
            // of 80 from 10, twelve units cost 9×100 + 3×80 = 1140.
            val ceil = if (i + 1 < tiers.size) (tiers[i + 1].minQuantity!! - 1.0).coerceAtMost(units) else units
            val cnt = (ceil - priced).coerceAtLeast(0.0)
            if (cnt > 0) {
                total += tiers[i].unitPrice!! * cnt
                priced += cnt
            }
        }
        return total
    }

    /**
     * The nearest tier above [quantity] whose rate is cheaper than the current
     * rate — i.e. "book a bit more and save". Its minQuantity is the target.
     */
    fun nextTier(quantity: Double): PriceTier? {
        val more = rateAt(quantity) ?: return null
        return priceTiers
            .filter {
                it.minQuantity != null && it.unitPrice != null &&
                    quantity < it.minQuantity!! && it.unitPrice!! < more
            }
            .minByOrNull { it.minQuantity!! }
    }

    /** Effective per-unit rate for [quantity] — the highest tier whose minQuantity <= qty, else [basePrice]. */
    fun rateAt(quantity: Double): Double? =
        priceTiers
            .filter { it.minQuantity != null && it.unitPrice != null && it.minQuantity!! > 0 && quantity >= it.minQuantity!! }
            .maxByOrNull { it.minQuantity!! }
            ?.unitPrice ?: basePrice
}

/*
 * Holds one invoice as decoded by kotlinx.serialization, with its payments, job lines, adjustments
 * and fees, plus a typed view of its raw status string.
 */
package com.telnodex.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a payload missing any key, even id, still decodes.
 */
@Serializable
data class InvoiceView(
    val id: String = "",
    val number: Long? = null,
    val serviceName: String? = null,
    val issuedOn: String? = null,
    val status: String? = null,
    val quantity: Double? = null,
    val unitLabel: String? = null,
    val price: Double? = null,
    /** Money received so far. */
    val paidAmount: Double? = null,
    /** What this invoice has left to pay. */
    val balance: Double? = null,
    val settled: Boolean = false,
    val payments: List<PaymentLine> = emptyList(),
    val lines: List<JobLine> = emptyList(),
    val subtotal: Double? = null,
    val surcharge: Adjustment? = null,
    val discount: Adjustment? = null,
    val travelFee: Double? = null,
    val equipmentRent: Double? = null,
) {
    /**
     * Having no backing field, this is not serialized, and Status.from runs again on each read.
     */
    val state: Status get() = Status.from(status)
}

/*
 * Holds one job as a read-only model decoded with kotlinx.serialization, covering pricing,
 * scheduling, photos and series data. Every constructor field has a default, so a payload that
 * omits a key still decodes. The only derived value is state, which hands the raw status string to
 * Status.from on each read instead of storing a parsed copy.
 */
package com.telnodex.data

import kotlinx.serialization.Serializable

/**
 * The generated serializer covers only the constructor fields. The computed state property has no
 * backing field, so it is never written out and is always recomputed from status after decoding.
 */
@Serializable
data class JobView(
    val id: String = "",
    val number: Long? = null,
    val serviceName: String? = null,
    val serviceIcon: String? = null,
    val unit: String? = null,
    val unitLabel: String? = null,
    val quantity: Double? = null,
    val address: String? = null,
    val area: String? = null,
    val phone: String? = null,
    val requiredDate: String? = null,
    val requiredTime: String? = null,
    val durationMinutes: Int? = null,
    val status: String? = null,
    val price: Double? = null,
    val paidAmount: Double? = null,
    val balance: Double? = null,
    val completedDate: String? = null,
    val notes: String? = null,
    val bookedAt: String? = null,
    val cancellable: Boolean = false,
    val lines: List<JobLine> = emptyList(),
    val subtotal: Double? = null,
    val travelFee: Double? = null,
    val equipmentRent: Double? = null,
    val quoteSentAt: String? = null,
    val assessmentLabel: String? = null,
    val inspectionDate: String? = null,
    val inspectionTime: String? = null,
    val contractRequired: Boolean = false,
    val photoCount: Int = 0,
    val photosOpen: Boolean = false,
    val requirements: List<String> = emptyList(),
    val dayIndex: Int? = null,
    val seriesNumber: Long? = null,
    val endDate: String? = null,
    val surcharge: Adjustment? = null,
    val discount: Adjustment? = null,
) {
    // Status parsed from the raw status string.
    val state: Status get() = Status.from(status)
}

package com.telnodex.data

import kotlinx.serialization.Serializable

/** A rating and note for one team member, or for the whole team when [memberId] is null; [clear] empties the note. */
@Serializable
data class FeedbackOrder(
    val memberId: String? = null,
    val rating: Int? = null,
    val text: String? = null,
    val clear: Boolean = false,
)

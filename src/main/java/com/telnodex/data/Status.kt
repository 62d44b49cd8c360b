package com.telnodex.data

/**
 * Job lifecycle status. [UNKNOWN] is the fallback for a status name that
 * matches no constant.
 */
enum class Status {
    /**
     * Declaration order is the lifecycle order: reached compares ordinals, so inserting or moving
     * a constant changes which steps count as passed.
     */
    NEW, INSPECTION, QUOTED, FOLLOW_UP, PRE_CONFIRMED, CONFIRMED, DISPATCHED,
    KIT_HANDED, IN_PROGRESS, DONE, AWAITING_COLLECTION, COLLECTED, PAID,
    COMPLETED, CANCELLED, UNKNOWN;

    val agreed: Boolean get() = this == PRE_CONFIRMED || this == CONFIRMED

    val finished: Boolean
        get() = this == DONE || this == AWAITING_COLLECTION || this == COLLECTED ||
            this == PAID || this == COMPLETED

    val open: Boolean
        get() = (this == NEW || this == INSPECTION || this == QUOTED || this == FOLLOW_UP ||
            this.agreed || this == DISPATCHED || this == KIT_HANDED || this == IN_PROGRESS)

    /**
     * Whether the lifecycle has passed [step]. Cancelled is a branch, not a step,
     * and unknown has no place on the line — neither reaches anything.
     */
    fun reached(step: Status): Boolean = when (this) {
        CANCELLED, UNKNOWN -> false
        else -> ordinal >= step.ordinal
    }

    companion object {
        /**
         * Matching is exact and case-sensitive; null or any unmatched name yields UNKNOWN.
         */
        fun from(raw: String?): Status = entries.firstOrNull { it.name == raw } ?: UNKNOWN
    }
}

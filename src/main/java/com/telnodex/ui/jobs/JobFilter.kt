package com.telnodex.ui.jobs

import com.telnodex.data.Status

/**
 * The tabs of the job list, each with its label and the statuses it shows.
 */
enum class JobFilter(
    val label: String,
    /** The statuses this tab lists. */
    val statuses: List<Status>,
    /** Whether cancelled requests are fetched as well. */
    val keepsCancelled: Boolean = false,
) {
    /**
     * Also fetches cancelled requests, although CANCELLED is not among its statuses.
     */
    OPEN(
        label = "مفتوحة",
        statuses = listOf(
            Status.NEW,
            Status.INSPECTION,
            Status.QUOTED,
            Status.FOLLOW_UP,
            Status.PRE_CONFIRMED,
            Status.CONFIRMED,
            Status.DISPATCHED,
            Status.KIT_HANDED,
            Status.IN_PROGRESS,
        ),
        keepsCancelled = true,
    ),
    DONE(
        label = "منجزة",
        statuses = listOf(
            Status.DONE,
            Status.AWAITING_COLLECTION,
            Status.COLLECTED,
            Status.PAID,
            Status.COMPLETED,
        ),
    ),
    /**
     * Cancelled requests also show under OPEN, through its keepsCancelled flag.
     */
    CANCELLED(label = "ملغاة", statuses = listOf(Status.CANCELLED)),

    ALL(label = "الكل", statuses = emptyList()),
}

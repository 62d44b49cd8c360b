package com.telnodex.ui.home

import com.telnodex.data.Status

/** A stage of the jobs list: its label, the status(es) it includes, and its count. */
data class JobStage(
    val label: String,
    val statuses: List<Status>,
    val count: Int,
) {
    /**
     * The first status stands for the stage; an empty statuses list throws.
     */
    val status: Status get() = statuses.first()
}

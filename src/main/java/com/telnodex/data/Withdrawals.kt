package com.telnodex.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Runs access withdrawals one after another, each behind the ones queued before it.
 */
class Withdrawals(private val scope: CoroutineScope, private val withdraw: suspend (String) -> Unit) {

    @Volatile private var pending: Job? = null

    /**
     * Queue [token] to be withdrawn once every earlier withdrawal has settled. A failed
     * withdrawal is swallowed.
     */
    fun start(token: String) {
        // Each new job joins the one launched just before it, so withdrawals form a chain and run
        // in call order.
        val previous = pending
        pending = scope.launch {
            previous?.join()
            // A failed withdrawal still completes this job, so later queued ones go ahead.
            runCatching { withdraw(token) }
        }
    }

    /** Wait for everything queued so far, at most [waitMs]. */
    suspend fun settle(waitMs: Long = SETTLE_MS) {
        // Joining the latest job is enough, because it waits on every earlier one.
        val job = pending ?: return
        // On timeout this returns without cancelling the queued work.
        withTimeoutOrNull(waitMs) { job.join() }
    }

    private companion object {
        const val SETTLE_MS = 5_000L
    }
}

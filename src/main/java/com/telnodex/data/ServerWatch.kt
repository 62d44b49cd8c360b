package com.telnodex.data

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Tracks whether the server looks down.
 *
 * [report] turns [down] on and starts a single background poll. The poll waits
 * before each [isUp] check, backing off from [FIRST_CHECK_MS] up to
 * [MAX_CHECK_MS], and turns [down] off once a check succeeds. Further reports
 * while a poll is running are ignored.
 */
object ServerWatch {
    private val downState: MutableState<Boolean> = mutableStateOf(false)
    val down: Boolean get() = downState.value
    /** The server's own words with its last down answer (e.g. a maintenance note); blank when none. */
    var message: String by mutableStateOf("")

    private var poll: Job? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Makes the active-poll check and the launch one step, so racing reports cannot start two
     * polls.
     */
    @Synchronized
    fun report(isUp: suspend () -> Boolean) {
        if (poll?.isActive == true) return
        downState.value = true
        poll = scope.launch {
            var delayMs = FIRST_CHECK_MS
            delay(delayMs)
            while (!isUp()) {
                // Grows by half each round: 2000, 3000, 4500, 6750, then capped at 10000.
                delayMs = (delayMs * 3 / 2).coerceAtMost(MAX_CHECK_MS)
                delay(delayMs)
            }
            // If isUp throws, this is skipped and down stays true until the next report.
            downState.value = false
        }
    }

    fun isServerDown(code: Int): Boolean = code == 502 || code == 503 || code == 504

    // First wait before probing, and the cap the backoff grows to
    private const val FIRST_CHECK_MS = 2_000L
    private const val MAX_CHECK_MS = 10_000L
}

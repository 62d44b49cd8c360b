package com.telnodex.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import java.time.Instant
import java.time.OffsetDateTime

/**
 * The "we logged into your account" awareness: reads the server's record of
 * recent logins and password locks, shows them, and clears them on
 * acknowledgement.
 */
object NewLogin {

    /**
     * Everything runs on the main thread, so reading, again and epoch are never touched
     * concurrently; SupervisorJob keeps one failed call from cancelling later ones.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    // Backed by MutableState so Compose observes changes.
    var alerts: List<LoginAlert> by mutableStateOf(emptyList())
        private set
    var lockedUntil: String? by mutableStateOf(null)
        private set

    // At most one read in flight; a request made meanwhile runs once more
    // after it instead of racing it.
    private var reading: Job? = null
    private var again = false
    // Bumped by anything that makes an earlier reply stale: a read that
    // started before an acknowledgement must not write its answer back.
    private var epoch = 0

    fun check(repo: Repo) {
        scope.launch { read(repo) }
    }

    private fun read(repo: Repo) {
        // Signed out: clear also bumps epoch, so a read in flight drops its reply.
        if (!repo.session.signedIn.value) { clear(); return }
        // In flight already: remember to run once more instead of racing.
        if (reading?.isActive == true) { again = true; return }
        reading = scope.launch {
            do {
                // Cleared before each pass, so requests arriving during it cause exactly one more
                // pass.
                again = false
                val started = epoch
                // A sign-out or another sign-in changes the token, which the check below compares.
                val sent = repo.session.token()
                val result = repo.guarded { it.sessionSecurity() }
                // Drop a reply that an acknowledgement or a sign-out overtook.
                if (started == epoch && repo.session.token() == sent) {
                    when (result) {
                        is Outcome.Ok -> {
                            alerts = result.value.alerts
                            lockedUntil = result.value.passwordLockedUntil
                        }
                        is Outcome.Failure, Outcome.Unauthorized -> reset()
                        Outcome.Offline -> Unit  // no connection is not "no devices"
                    }
                }
            } while (again && repo.session.signedIn.value)
        }
    }

    /**
     * "These were me." The server marks everything up to the newest entry seen,
     * so a login that lands a moment later is not swept away with them.
     *
     * The card goes away immediately and the server catches up behind it.
     */
    fun acknowledge(repo: Repo) {
        epoch++
        val newest = alerts.firstOrNull()?.at
        alerts = emptyList()
        scope.launch { repo.guarded { it.sessionSeen(newest) } }
    }

    /**
     * Sign out. Old alerts must not survive into the next session's screen,
     * and a read still in flight must not land its answer.
     */
    fun clear() { epoch++; reset() }

    private fun reset() {
        alerts = emptyList()
        lockedUntil = null
    }
}

const val PASSWORD_CHANGE_LOCKED = "PASSWORD_CHANGE_LOCKED"

/** Parses an ISO-8601 timestamp with an offset, or a plain instant; null when blank or unparsable. */
fun parseInstant(raw: String?): java.time.Instant? {
    val text = raw?.trim().orEmpty()
    if (text.isEmpty()) return null
    // The offset form is tried first, then a plain instant; if both fail, the result is null.
    return runCatching { OffsetDateTime.parse(text).toInstant() }.getOrNull()
        ?: runCatching { Instant.parse(text) }.getOrNull()
}

/** Whether an ISO-8601 instant is still in the future. Pure. */
fun isLockedAt(until: String?, now: java.time.Instant = java.time.Instant.now()): Boolean =
    parseInstant(until)?.isAfter(now) == true

package com.telnodex.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

const val NOT_A_CUSTOMER = "NOT_A_CUSTOMER"

/** Turns a successful login whose user has a type other than "CUSTOMER" into a failure. */
fun customersOnly(outcome: Outcome<LoginResult>): Outcome<LoginResult> =
    if (outcome is Outcome.Ok && outcome.value?.user?.type != null && outcome.value.user.type != "CUSTOMER") {
        Outcome.Failure(NOT_A_CUSTOMER, null)
    } else {
        // Failures, and logins with no user or no type, pass through unchanged.
        outcome
    }


/**
 * Data access over [Api]: signs in, adopts the token into [Session], and
 * withdraws it server-side in the background on sign-out.
 */
class Repo(
    val api: Api,
    val session: Session,
    val guest: Guest,
) {
    /**
     * SupervisorJob keeps one failed withdraw from cancelling the scope, so later sign-outs can
     * still start theirs.
     */
    private val withdrawals = Withdrawals(CoroutineScope(SupervisorJob() + Dispatchers.IO)) { token -> api.withdraw(token) }

    suspend fun signIn(phone: String, password: String): Outcome<LoginResult> {
        // Let any withdraw left over from a previous sign-out finish first.
        withdrawals.settle()
        val raw = api.login(phone, password)
        val result = customersOnly(raw)
        // A login refused here still issued a token; withdraw it again.
        if (raw is Outcome.Ok && result !is Outcome.Ok) {
            // Awaited here rather than handed to the background withdrawals, and its outcome is
            // ignored. The refused result is returned either way.
            raw.value.token?.let { api.withdraw(it) }
        }
        if (result is Outcome.Ok) adopt(result)
        return result
    }

    fun signOut() {
        // Read before the session ends, because the withdraw needs the token that was active.
        val token = session.token()
        session.end()
        if (token != null) withdrawals.start(token)
    }

    suspend fun notifications() = guarded { it.notifications() }
    suspend fun unseenNotifications() = guarded { it.unseenNotifications() }
    suspend fun markNotificationsSeen() = guarded { it.markNotificationsSeen() }

    /** Areas fetched so far this process (no network); null until the first successful fetch. */
    val knownAreas: List<AreaOption>?
        get() = areaCache

    // Fetched once per process. `@Volatile` so a fetch on another thread is
    // seen by every reader.
    @Volatile private var areaCache: List<AreaOption>? = null

    /** All service areas, de-duplicated by exact id, order preserved; error passes through uncached. */
    suspend fun areas(): Outcome<List<AreaOption>> {
        // A failed fetch never fills the cache, so the next call retries the network.
        areaCache?.let { return Outcome.Ok(it) }
        val result = guarded { it.areas() }
        if (result is Outcome.Ok) {
            // Drop blank ids and keep only the first entry for each exact `id`.
            areaCache = result.value.filter { it.id.isNotBlank() }.distinctBy { it.id }
            return Outcome.Ok(areaCache!!)
        }
        return result
    }

    /**
     * Books a job. A guest's contact details, when given, are attached to
     * this request; after a successful guest booking it is counted and the
     * contact remembered, and a daily-limit failure is noted.
     */
    suspend fun book(body: BookingBody, contact: Guest.Contact?): Outcome<JobView> {
        // Read once before the call, so the outcome branch below follows the status the request
        // was sent under.
        val isGuest = api.isGuest
        val attached = if (isGuest && contact != null) {
            body.copy(phone = contact.phone.trim(), name = contact.name.trim())
        } else {
            body
        }
        val result = guarded { it.book(attached) }
        if (isGuest) when {
            // Succeeded: count this device's booking and remember the contact.
            result is Outcome.Ok -> {
                guest.noteBooking()
                if (contact != null) guest.saveContact(contact)
            }
            // Daily limit reached on the server: remember it.
            result is Outcome.Failure && result.code == DAILY_REQUESTS_LIMIT -> {
                guest.noteLimitReached()
            }
            // Any other outcome proves nothing about the device count.
            else -> {}
        }
        return result
    }

    /**
     * This device's remaining guest bookings today, counted locally; a
     * customer always gets 5.
     */
    fun bookingsLeftToday(): Int =
        if (api.isGuest) (DAILY_BOOKINGS - guest.bookingsToday()).coerceAtLeast(0) else DAILY_BOOKINGS

    /**
     * The local count corrected with the server's numbers: the min of both.
     * Falls back to the local count when the server's numbers are unavailable.
     */
    suspend fun bookingsLeftTodayChecked(): Int {
        val local = bookingsLeftToday()
        if (!api.isGuest) return local
        // Any non-Ok falls back to the local count. This call skips guarded, so Unauthorized here
        // never ends the session.
        val body = (api.guestLimit() as? Outcome.Ok)?.value ?: return local
        // Server limit 5 with 4 used leaves 1, so a local 3 becomes 1. Used above the limit clamps
        // to 0.
        return minOf(local, (body.limit - body.used).coerceAtLeast(0))
    }

    suspend fun firebaseToken(token: String): Outcome<String> = api.firebaseToken(token)

    private fun adopt(result: Outcome.Ok<LoginResult>) {
        val data = result.value
        // An Ok login without a token leaves the session untouched, yet signIn still returns Ok.
        val apiToken = data.token ?: return
        session.start(
            token = apiToken,
            name = data.user?.name,
            phone = data.user?.phone ?: data.user?.username,
        )
    }

    /** Runs a call against [api] and ends the session when it comes back unauthorized. */
    suspend fun <T> guarded(block: suspend (Api) -> Outcome<T>): Outcome<T> {
        val result = block(api)
        if (result is Outcome.Unauthorized) session.end()
        return result
    }

}

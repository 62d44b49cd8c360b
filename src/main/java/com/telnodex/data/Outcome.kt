package com.telnodex.data

/**
 * What the app should do about one request:
 *
 *   - [Ok]           → the request succeeded with a value;
 *   - [Failure]      → an ordinary error;
 *   - [Offline]      → the API could not be reached;
 *   - [Unauthorized] → the session should be dropped.
 */
sealed interface Outcome<out T> {
    /**
     * Only variant carrying a value; the others are Outcome<Nothing>, so they fit any Outcome<T>.
     */
    data class Ok<T>(val value: T) : Outcome<T>

    /** The backend answered but refused. [code] is its domain code (`INVALID_CODE`, …). */
    data class Failure(val code: String?, val message: String?) : Outcome<Nothing>

    /** The request never reached the backend. */
    data object Offline : Outcome<Nothing>

    /**
     * Unlike Failure, it carries no code or message.
     */
    data object Unauthorized : Outcome<Nothing>
}

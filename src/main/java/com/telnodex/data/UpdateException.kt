package com.telnodex.data

/**
 * Why talking to the update server failed: either the server could not be reached,
 * or it answered with something unusable.
 */
sealed class UpdateException(message: String) : Exception(message) {
    /**
     * The user-facing message is always this fixed text; the caller's original text survives only
     * in detail.
     */
    class Network(message: String?) : UpdateException("تعذّر الاتصال بخادم التحديثات.") {
        /** The underlying error text. */
        val detail: String? = message
    }

    class Failed(message: String) : UpdateException(message)
}

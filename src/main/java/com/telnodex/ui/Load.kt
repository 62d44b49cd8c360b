package com.telnodex.ui

/**
 * The shared shape of every data screen's state. A screen that holds data and is
 * fetching fresh data stays [Ready] with [Ready.refreshing] set, so the shown data
 * is kept. [Broken] always means "no data to show".
 */
sealed interface Load<out T> {
    /** Nothing to show yet: the first fetch is in flight. */
    data object Busy : Load<Nothing>

    /** The fetch failed; [offline] tells a lost connection apart from other failures. */
    data class Broken(val message: String, val offline: Boolean) : Load<Nothing>

    /** The data, with [refreshing] set while a fresh fetch runs over it. */
    data class Ready<out T>(val value: T, val refreshing: Boolean = false) : Load<T>
}

/** The value if there is one, null in any other state. */
val <T> Load<T>.valueOrNull: T?
    get() = (this as? Load.Ready)?.value

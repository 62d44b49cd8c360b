package com.telnodex.ui

import android.content.Context

/**
 * Each instance keeps its Context for as long as it is referenced, so an Activity passed in cannot
 * be collected until then.
 */
class DialFunction8(
    private val context: Context
) : (String) -> Unit {
    override fun invoke(p1: String) {
        dial(context, p1)
    }
}

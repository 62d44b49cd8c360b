/*
 * Adapts a Context into a String callback that forwards each number to dial.
 */
package com.telnodex.ui

import android.content.Context

class DialAction(
    private val context: Context
) : (String) -> Unit {
    override fun invoke(number: String) {
        dial(context, number)
    }
}

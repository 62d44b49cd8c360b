/*
 * Builds one Repo lazily on the first call, wiring Session and Guest into Api; double-checked
 * locking makes concurrent callers share it, and later contexts are ignored.
 */
package com.telnodex.data

import android.content.Context

/** Tiny service locator holding the single shared [Repo]. */
object ServiceLocator {
    @Volatile private var repo: Repo? = null

    fun repo(context: Context): Repo = repo ?: synchronized(this) {
        repo ?: run {
            // The application context keeps the long-lived Repo from holding on to a short-lived
            // Activity context.
            val appCtx = context.applicationContext
            val session = Session(appCtx)
            val guest = Guest(appCtx)
            val api = Api(session, guest)
            Repo(api, session, guest).also { repo = it }
        }
    }
}

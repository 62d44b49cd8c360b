/*
 * Handles PackageInstaller status broadcasts for the session held in AppInstaller.session and
 * passes results to AppUpdate: pending user action forwards the system confirmation intent,
 * success is ignored, and any other status is logged and reported as failed.
 */
package com.telnodex.data

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.util.Log
import androidx.core.content.IntentCompat

/**
 * Receives the install status broadcast for [AppInstaller] sessions.
 */
class InstallReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != AppInstaller.ACTION_STATUS) return
        // Defaulting to AppInstaller.session means a broadcast without a session id counts as the
        // current session rather than being dropped.
        val session = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, AppInstaller.session)
        if (session != AppInstaller.session) return // a result for another session

        when (val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // Without a confirmation intent the user cannot be prompted, so this is reported
                // as STATUS_FAILURE.
                val confirm =
                    IntentCompat.getParcelableExtra(intent, Intent.EXTRA_INTENT, Intent::class.java)
                        ?: return AppUpdate.installFailed(installFailure(PackageInstaller.STATUS_FAILURE))
                AppUpdate.awaitConfirmation(confirm)
            }
            PackageInstaller.STATUS_SUCCESS -> Unit // the new APK is installed; nothing to do here
            else -> {
                Log.w(TAG, "Install refused ($status): ${intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)}")
                AppUpdate.installFailed(installFailure(status))
            }
        }
    }
}

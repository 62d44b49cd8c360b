/*
 * Installs a downloaded APK through a PackageInstaller session and turns the installer's failure
 * codes into text for the user. Callers can check allowed and, if it is false, open
 * permissionSettings. install abandons any sessions this app still has open, creates a new
 * session, streams the file into it and commits it with a broadcast PendingIntent aimed at
 * InstallReceiver. The new session's id is stored in the volatile session field before any bytes
 * are written. installFailure maps a status code to the message shown on failure.
 */
package com.telnodex.data

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import java.io.File
import java.io.FileInputStream

/**
 * Installs an already-downloaded APK via a [PackageInstaller] session. [InstallReceiver]
 * receives the session's status broadcast.
 */
object AppInstaller {

    const val ACTION_STATUS = "com.telnodex.UPDATE_STATUS"

    /** The session id of our latest self-update. */
    @Volatile
    var session = -1
        private set

    /** Can this app start an install? Requires "install unknown apps" for this app. */
    fun allowed(context: Context): Boolean =
        context.packageManager.canRequestPackageInstalls()

    /** The settings screen that toggles "install unknown apps" for this app. */
    fun permissionSettings(context: Context): Intent =
        Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.fromParts("package", context.packageName, null)
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    fun install(context: Context, apk: File) {
        val installer = context.packageManager.packageInstaller

        // Abandon any sessions this app still has open.
        for (old in installer.mySessions) {
            // A failure to abandon an old session is ignored, so a stale session cannot block the
            // new install.
            runCatching { installer.abandonSession(old.sessionId) }
        }

        val number = installer.createSession(
            PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
                .apply {
                    setAppPackageName(context.packageName)
                    setSize(apk.length())
                }
        )
        // Set before writing and never reset on failure, so it keeps the latest id even after an
        // error.
        session = number
        try {
            installer.openSession(number).use { session ->
                session.openWrite("base.apk", 0, apk.length()).use { out ->
                    FileInputStream(apk).use { it.copyTo(out, bufferSize = 64 * 1024) }
                    // Forces the copied bytes to storage before the session is committed.
                    session.fsync(out)
                }
                // From Android 12 a PendingIntent must declare its mutability; mutable lets the
                // installer add status extras.
                val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        PendingIntent.FLAG_MUTABLE
                    } else {
                        0
                    }
                // Using the session id as the request code gives each session its own
                // PendingIntent.
                val callback = PendingIntent.getBroadcast(
                    context,
                    number,
                    Intent(context, InstallReceiver::class.java)
                        .setAction(ACTION_STATUS)
                        .setPackage(context.packageName),
                    flags
                )
                session.commit(callback.intentSender)
            }
        } catch (e: Exception) {
            // Closes the half-written session, then rethrows so the caller still sees the failure.
            runCatching { installer.abandonSession(number) }
            Log.w(TAG, "Install session failed: ${e.message}")
            throw e
        }
    }
}

internal const val TAG = "AppInstaller"

/** Arabic message for a [PackageInstaller] status code. */
fun installFailure(status: Int): String = when (status) {
    PackageInstaller.STATUS_FAILURE_ABORTED -> "أُلغي التثبيت."
    PackageInstaller.STATUS_FAILURE_STORAGE -> "لا توجد مساحة كافية على الهاتف لتثبيت التحديث."
    PackageInstaller.STATUS_FAILURE_BLOCKED -> "منع الهاتف تثبيت التحديث. راجع المكتب."
    // These three statuses share one message.
    PackageInstaller.STATUS_FAILURE_CONFLICT,
    PackageInstaller.STATUS_FAILURE_INCOMPATIBLE,
    PackageInstaller.STATUS_FAILURE_INVALID ->
        "ملف التحديث لا يناسب التطبيق المثب\u064e\u0651ت على هذا الهاتف. أخبر المكتب."
    else -> "تعذّر تثبيت التحديث على هذا الهاتف."
}

package com.telnodex.push

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import com.telnodex.MainActivity
import com.telnodex.R
import com.telnodex.data.Outcome
import com.telnodex.data.ServiceLocator
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Firebase Cloud Messaging: token registration, guest topics and notifications.
 */
object Push {

    private const val PREFS = "cleanit.push"
    private const val KEY_POSTED = "posted"
    private const val KEY_ASKED = "asked"

    private const val CHANNEL_ID = "requests"

    /** Set on the tap's intent: the request the person is opening the app about. */
    const val EXTRA_REQUEST_ID = "com.telnodex.REQUEST_ID"
    const val TARGET_DEVICE = "Device"
    private const val TAG = "Push"

    /**
     * SupervisorJob keeps one failed post from cancelling the scope for later posts.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Make sure the current token is with this device's session, for as long as one exists.
     *
     * A repeat call is cheap: the token is remembered, and the post only happens when
     * something actually needs telling.
     */
    fun sync(context: Context, force: Boolean = false) {
        val app = context.applicationContext
        // Nothing is fetched while signed out, since post would drop the token anyway.
        if (!ServiceLocator.repo(app).session.signedIn.value) return
        runCatching {
            // The force flag is passed on once the token arrives.
            FirebaseMessaging.getInstance().token.addOnSuccessListener { post(app, it, force) }
                .addOnFailureListener { Log.w(TAG, "token fetch failed", it) }
        }.onFailure { Log.w(TAG, "firebase unavailable", it) }
    }

    /** Hand [token] to the backend, unless it has already been accepted. */
    fun post(context: Context, token: String, force: Boolean = false) {
        val app = context.applicationContext
        val repo = ServiceLocator.repo(app)
        if (!repo.session.signedIn.value) return
        val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The same token already accepted is not sent again unless forced.
        if (!force && prefs.getString(KEY_POSTED, null) == token) return
        scope.launch {
            // The token is remembered only on Ok, so a failed post is retried on the next call.
            when (val outcome = repo.firebaseToken(token)) {
                is Outcome.Ok -> prefs.edit { putString(KEY_POSTED, token) }
                else -> Log.w(TAG, "token post failed: $outcome")
            }
        }
    }

    /** Join a guest's request topic once the guest has booked. */
    fun joinGuestTopic(context: Context) {
        val repo = ServiceLocator.repo(context.applicationContext)
        // Without a booking there is no guest topic to join.
        if (!repo.guest.hasBooked()) return
        runCatching {
            FirebaseMessaging.getInstance().subscribeToTopic(repo.guest.topic())
                .addOnFailureListener { Log.w(TAG, "topic join failed", it) }
        }.onFailure { Log.w(TAG, "firebase unavailable", it) }
    }

    /** Forget the accepted token. */
    fun clear(context: Context) {
        // After this, the next post sends the token even if it has not changed.
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit { remove(KEY_POSTED) }
    }

    /**
     * Whether the system permission ought to be requested now: only on API 33+, while it is
     * not granted and has not been asked for before.
     */
    fun shouldAsk(context: Context): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return false
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            return false
        }
        // Once markAsked has run, this stays false, so the prompt is shown at most once.
        return !context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_ASKED, false)
    }

    fun markAsked(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit { putBoolean(KEY_ASKED, true) }
    }

    /**
     * Show one notification. Any failure is logged and dropped rather than crashing the
     * service that delivered the push.
     */
    fun show(context: Context, id: String?, title: String?, body: String?, requestId: String?) {
        try {
            ensureChannel(context)
            val intent = Intent(context, MainActivity::class.java).apply {
                // NEW_TASK is needed to start an activity from a service context. SINGLE_TOP
                // reuses an activity already on top.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
                if (requestId != null) putExtra(EXTRA_REQUEST_ID, requestId)
            }
            // Notifications for different requests get different request codes, so
            // FLAG_UPDATE_CURRENT does not overwrite another notification's extras. With both ids
            // null the code is the hash of an empty string.
            val pending = PendingIntent.getActivity(
                context,
                (requestId ?: id ?: "").hashCode(),
                intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            val notification = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_push)
                .setContentTitle(title ?: context.getString(R.string.app_name))
                .setContentText(body)
                .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(pending)
                .build()
            // Without the permission on API 33+, nothing is posted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                return // Permission denied: stay silent.
            }
            // The id is preferred over the request here, so a repeat of the same id replaces the
            // earlier notification.
            NotificationManagerCompat.from(context).notify((id ?: requestId ?: "").hashCode(), notification)
        } catch (e: Exception) {
            Log.w(TAG, "notification not shown", e)
        }
    }

    private fun ensureChannel(context: Context) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The channel is created only once. An existing channel keeps the settings it already has.
        if (manager.getNotificationChannel(CHANNEL_ID) != null) return
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "طلباتك", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "ما يتغير في طلباتك: التأكيد، الفريق، الإنجاز، الفاتورة."
            },
        )
    }
}

package com.telnodex.push

import android.util.Log
import com.telnodex.data.NewLogin
import com.telnodex.data.ServiceLocator
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Receives FCM events: new tokens and incoming messages, which are shown as notifications.
 */
class CleanItMessagingService : FirebaseMessagingService() {

    /**
     * A new token is handed straight to post, which drops it while nobody is signed in.
     */
    override fun onNewToken(token: String) = Push.post(this, token)

    override fun onMessageReceived(message: RemoteMessage) {
        // Guest topic pushes pass even when signed out, since they belong to no account.
        val isGuestTopic = message.from?.startsWith("/topics/guest-") == true

        // Every other push is for an account, so it is dropped while nobody is signed in.
        if (!isGuestTopic && !ServiceLocator.repo(applicationContext).session.signedIn.value) return

        val data = message.data
        val title = message.notification?.title ?: data["title"]
        val body = message.notification?.body ?: data["body"]
        // The request id is kept only when the target is a CustomerRequest.
        val openedRequest = data["targetId"]?.takeIf { data["targetType"] == "CustomerRequest" }

        // A push about a device: read the new sign-in now.
        if (data["targetType"] == Push.TARGET_DEVICE) {
            // A failed read is logged, so the notification is still shown.
            runCatching { NewLogin.check(ServiceLocator.repo(applicationContext)) }
                .onFailure { Log.w("Push", "new-login read failed", it) }
        }

        Push.show(this, data["id"], title, body, openedRequest)
    }
}

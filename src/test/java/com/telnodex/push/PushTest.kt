/*
 * Drives the push messaging service the way the Firebase host would, under Robolectric and against
 * the stub backend. Each test first runs hostStart, which rebuilds Firebase for that test's new
 * Application. A test then calls onNewToken and checks that the token reached both the backend's
 * login record and the "posted" preference, or calls onMessageReceived and reads what the shadow
 * NotificationManager holds. The token test relies on call order: a token equal to the remembered
 * one is not posted again, Push.post with force = true posts it anyway, Push.clear makes the next
 * onNewToken post again, and signing out stops posting.
 */
package com.telnodex.push

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.core.os.bundleOf
import androidx.test.core.app.ActivityScenario
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.RemoteMessage
import com.google.firebase.provider.FirebaseInitProvider
import com.telnodex.Fixtures
import com.telnodex.MainActivity
import com.telnodex.data.BookingBody
import com.telnodex.data.BookingLine
import com.telnodex.data.Guest
import com.telnodex.data.NewLogin
import com.telnodex.data.Outcome
import com.telnodex.data.damascusToday
import com.telnodex.stubs.Backend
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** FCM's side handed to CleanItMessagingService as the host would: tokens, messages, taps, the guest topic. */
@RunWith(RobolectricTestRunner::class)
class PushTest {
    /**
     * An empty compose rule, because ActivityScenario starts the activity from the notification's
     * tap intent; the rule does not start it.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val context get() = Fixtures.context
    /**
     * A getter, so each read lists every notification posted so far in the current test.
     */
    private val shownNow get() = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications
    /**
     * Each call builds a new service through Robolectric's lifecycle, so onCreate has run before
     * the callback under test.
     */
    private fun service() = Robolectric.buildService(CleanItMessagingService::class.java).create().get()
    /**
     * bundleOf applies pairs in order, so a "from" pair passed in data replaces the default
     * sender; the topic-message cases are built this way.
     */
    private fun message(vararg data: Pair<String, String>) = RemoteMessage(bundleOf("from" to "1234567890", *data))
    /**
     * The token the backend holds for the first login of the customer phone. It is null once the
     * test wipes it.
     */
    private fun tokenOnServer() = Backend.logins(Backend.CUSTOMER_PHONE).first().firebaseToken
    /** Stored by the backend for this login and remembered by the app (Push's "posted"). */
    private fun posted(token: String) = tokenOnServer() == token &&
        context.getSharedPreferences("cleanit.push", Context.MODE_PRIVATE).getString("posted", null) == token
    /**
     * The notification's body text. toString on a missing text gives the string "null" and does
     * not throw.
     */
    private fun text(n: Notification) = n.extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    /** Robolectric 4.18 installs no manifest provider at start: this one does what Android does with the manifest's FirebaseInitProvider. */
    @Before fun hostStart() {
        // Each test has a new Application: drop what firebase-messaging keeps from the last one.
        FirebaseApp.clearInstancesForTest()
        // The private static field is set to null by reflection, so no topics store kept for the
        // previous Application is reused.
        Class.forName("com.google.firebase.messaging.TopicsStore").getDeclaredField("topicsStoreWeakReference").apply { isAccessible = true }.set(null, null)
        // Registers the init provider under the app's authority, so FirebaseApp is initialized
        // before any service is built.
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "com.telnodex.firebaseinitprovider")
        // Notifications are allowed by default; one test later denies the permission.
        shadowOf(context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    @Test fun aNewTokenIsPostedForTheSignedInLoginOnceUnlessForcedOrCleared() {
        val repo = Fixtures.signedIn()
        // The first token for a signed-in login is sent to the backend and remembered.
        service().onNewToken("fcm-1")
        Fixtures.eventually { posted("fcm-1") }
        // Only the server copy is wiped. The remembered "posted" value still equals fcm-1, so the
        // next onNewToken should send nothing.
        Backend.logins(Backend.CUSTOMER_PHONE).first().firebaseToken = null
        service().onNewToken("fcm-1")
        // A fixed wait gives any asynchronous post time to land, so the null check that follows
        // shows that none was made.
        Thread.sleep(500)
        assertNull(tokenOnServer())
        // force = true posts even though the token equals the remembered one.
        Push.post(context, "fcm-1", force = true)
        Fixtures.eventually { posted("fcm-1") }
        Backend.logins(Backend.CUSTOMER_PHONE).first().firebaseToken = null
        // Clearing the remembered value makes the next onNewToken with the same token post again.
        Push.clear(context)
        service().onNewToken("fcm-1")
        Fixtures.eventually { posted("fcm-1") }
        // After sign-out, fcm-2 must not be stored on any login of the customer phone.
        repo.signOut()
        service().onNewToken("fcm-2")
        Thread.sleep(500)
        assertTrue(Backend.logins(Backend.CUSTOMER_PHONE).none { it.firebaseToken == "fcm-2" })
    }

    @Test fun aMessageIsShownOnTheRequestsChannelAndItsTapOpensTheJob() {
        Fixtures.signedIn()
        val id = Backend.bookingId(1005)
        // A data-only message with a target type and id; the service builds the notification from
        // these fields itself.
        service().onMessageReceived(message("id" to "n-1", "title" to "تم تأكيد طلبك", "body" to "الفريق في الطريق إليك",
            "targetType" to "CustomerRequest", "targetId" to id))
        val shown = shownNow.single()
        assertEquals("requests", shown.channelId)
        assertEquals("تم تأكيد طلبك", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("الفريق في الطريق إليك", text(shown))
        // The content intent's saved intent carries the booking id. The same intent then launches
        // the activity, as a tap would.
        val tap = shadowOf(shown.contentIntent).savedIntent
        assertEquals(id, tap.getStringExtra(Push.EXTRA_REQUEST_ID))
        // commit writes the flag synchronously, so it is stored before the activity starts.
        context.getSharedPreferences("cleanit.ui", Context.MODE_PRIVATE).edit().putBoolean("introSeen", true).commit()
        ActivityScenario.launch<MainActivity>(tap).use { scenario ->
            rule.waitUntil(10_000) { rule.onAllNodesWithText("تفاصيل الطلب").fetchSemanticsNodes().isNotEmpty() }
            // Opened over the Jobs tab: back shows its list (tab label and title).
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            rule.waitUntil(10_000) { rule.onAllNodesWithText("طلباتي").fetchSemanticsNodes().size >= 2 }
        }
    }

    @Test fun signedOutOnlyGuestTopicMessagesAreShownAndWithoutThePermissionNone() {
        Fixtures.repo()
        // The title and body sit under gcm.notification keys, the form firebase-messaging uses for
        // notification payloads.
        val payload = arrayOf("gcm.n.e" to "1", "gcm.notification.title" to "طلبك", "gcm.notification.body" to "وصل الفريق")
        // Signed out and from a plain sender: nothing is shown.
        service().onMessageReceived(message(*payload))
        assertEquals(0, shownNow.size)
        // The same payload from a guest topic is shown.
        service().onMessageReceived(message(*payload, "from" to "/topics/guest-0123"))
        assertEquals("وصل الفريق", text(shownNow.single()))
        shadowOf(context as Application).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // This message has its own id, so with the permission denied the count staying at one
        // shows that this message added nothing.
        service().onMessageReceived(message(*payload, "from" to "/topics/guest-0123", "id" to "n-2"))
        assertEquals(1, shownNow.size)
    }

    @Test fun aDeviceMessageMakesNewLoginReadTheNewSignIn() {
        Fixtures.signedIn()
        // Empties NewLogin's alerts, so the check below sees only what this message brings.
        NewLogin.clear()
        // A second sign-in on the backend for the same phone, which the device message should lead
        // NewLogin to read.
        Backend.signInElsewhere(Backend.CUSTOMER_PHONE, Backend.CUSTOMER_PASSWORD)
        service().onMessageReceived(message("targetType" to Push.TARGET_DEVICE, "title" to "دخول جديد"))
        // The main looper is idled on each poll, so main-thread work started by the message can
        // run.
        Fixtures.eventually { shadowOf(Looper.getMainLooper()).idle(); NewLogin.alerts.isNotEmpty() }
    }

    @Test fun afterAGuestsFirstBookingTheAppJoinsItsTopic() {
        val repo = Fixtures.repo()
        // A guest's first booking, dated nine days ahead in Damascus time, made through the repo
        // before the app starts.
        val body = BookingBody(lines = listOf(BookingLine("sofa", 6.0)), requiredDate = damascusToday().plusDays(9).toString(), areaId = "malki")
        assertTrue(runBlocking { repo.book(body, Guest.Contact("سامر", "0999111222", "malki", "المالكي")) } is Outcome.Ok)
        context.getSharedPreferences("cleanit.ui", Context.MODE_PRIVATE).edit().putBoolean("introSeen", true).commit()
        // firebase-messaging's own preferences file, where pending topic operations are queued.
        val fcm = context.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE)
        ActivityScenario.launch(MainActivity::class.java).use {
            // firebase-messaging queues the subscription ("S!" + topic) until its servers take it.
            Fixtures.eventually { shadowOf(Looper.getMainLooper()).idle(); fcm.getString("topic_operation_queue", "")!!.contains("S!${repo.guest.topic()}") }
        }
    }
}

/*
 * Launches MainActivity with the intro marked seen and checks two overlays: the alert for a
 * sign-in made elsewhere, and the blocker shown while the Backend is in maintenance.
 * Backend.signInElsewhere creates the other login. The alert then shows after a launch, a sign-in
 * or a resume driven through moveToState. Answering it must move the account's seenUpTo on the
 * server to the newest login. settle turns maintenance off and clears NewLogin after each test,
 * since both outlive a single test.
 */
package com.telnodex.newlogin

import android.content.Context
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import com.telnodex.Fixtures
import com.telnodex.MainActivity
import com.telnodex.data.NewLogin
import com.telnodex.data.Outcome
import com.telnodex.data.ServerWatch
import com.telnodex.stubs.Backend
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The overlays over MainActivity: the new-login alert and the server-down blocker. */
@RunWith(RobolectricTestRunner::class)
class NewLoginTest {
    @get:Rule val rule = createEmptyComposeRule()

    @After fun settle() { Backend.maintenance = false; NewLogin.clear() }

    private fun launch(): ActivityScenario<MainActivity> {
        Fixtures.context.getSharedPreferences("cleanit.ui", Context.MODE_PRIVATE).edit().putBoolean("introSeen", true).commit()
        return ActivityScenario.launch(MainActivity::class.java)
    }

    private fun count(text: String, part: Boolean = false) = rule.onAllNodesWithText(text, substring = part).fetchSemanticsNodes().size
    /**
     * shows waits up to ten seconds for at least one node, with part allowing a substring match.
     */
    private fun shows(text: String, part: Boolean = false) = rule.waitUntil(10_000) { count(text, part) > 0 }
    private fun gone(text: String) = rule.waitUntil(10_000) { count(text) == 0 }
    /**
     * Clicks through the semantics action, so an overlay drawn over the node does not stop the
     * click.
     */
    private fun tap(text: String) = rule.onAllNodesWithText(text)[0].performSemanticsAction(SemanticsActions.OnClick)

    private val alert = "دخول جديد إلى حسابك"

    private fun resume(scenario: ActivityScenario<MainActivity>) =
        scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)

    @Test fun aSignInElsewhereRaisesTheAlertOnResumeAndOkAcknowledgesItOnTheServer() {
        Fixtures.signedIn()
        launch().use { scenario ->
            shows("حسابي")
            // No alert may show before the other sign-in exists.
            assertEquals(0, count(alert))
            // browser = true makes the other login a browser one, which the alert's details must
            // then name.
            Backend.signInElsewhere(Backend.CUSTOMER_PHONE, Backend.CUSTOMER_PASSWORD, browser = true)
            resume(scenario)
            shows(alert)
            shows("متصفح", part = true); shows("Xiaomi Redmi Note 12", part = true); shows("ما زال داخلاً"); shows("المعرّف")
            tap("موافق")
            gone(alert)
            val newest = Backend.logins(Backend.CUSTOMER_PHONE).first().at
            // Polls because the acknowledgement reaches the server asynchronously; seenUpTo must
            // equal the newest login's time.
            Fixtures.eventually { Backend.account(Backend.CUSTOMER_PHONE)!!.seenUpTo == newest }
            // Seen ones stay gone on the next resume.
            resume(scenario)
            // Idling and a 500 ms sleep give the resume's check time to run before asserting that
            // no alert came back.
            rule.waitForIdle()
            Thread.sleep(500)
            assertEquals(0, count(alert))
        }
    }

    @Test fun signedOutNoAlertShowsSignInRaisesItAndSignOutClearsIt() {
        val repo = Fixtures.repo()
        // The other sign-in happens while this device is signed out, so no alert may show until it
        // signs in.
        Backend.signInElsewhere(Backend.CUSTOMER_PHONE, Backend.CUSTOMER_PASSWORD)
        launch().use {
            shows("بياناتي")
            assertEquals(0, count(alert))
            assertTrue(runBlocking { repo.signIn(Backend.CUSTOMER_PHONE, Backend.CUSTOMER_PASSWORD) } is Outcome.Ok)
            shows(alert)
            // Signing out on the UI thread must remove the alert and empty NewLogin's alerts.
            rule.runOnUiThread { repo.signOut() }
            gone(alert)
            assertTrue(NewLogin.alerts.isEmpty())
        }
    }

    @Test fun changePasswordAcknowledgesAndOpensTheProfilesPasswordFields() {
        Fixtures.signedIn()
        Backend.signInElsewhere(Backend.CUSTOMER_PHONE, Backend.CUSTOMER_PASSWORD)
        launch().use {
            shows(alert)
            // This button both acknowledges the login and opens the profile's current and new
            // password fields.
            tap("تغيير كلمة السر")
            gone(alert)
            shows("كلمة السر الحالية")
            shows("كلمة السر الجديدة")
            val newest = Backend.logins(Backend.CUSTOMER_PHONE).first().at
            Fixtures.eventually { Backend.account(Backend.CUSTOMER_PHONE)!!.seenUpTo == newest }
        }
    }

    @Test fun maintenanceBlocksTheAppAndHidesTheAlertUntilTheServerIsBack() {
        val repo = Fixtures.signedIn()
        Backend.signInElsewhere(Backend.CUSTOMER_PHONE, Backend.CUSTOMER_PASSWORD)
        launch().use {
            shows(alert)
            Backend.maintenance = true
            // A call during maintenance returns Offline and raises the blocker over the alert.
            assertEquals(Outcome.Offline, runBlocking { repo.areas() })
            shows("الخادم غير متاح مؤقتاً")
            shows("الخادم في صيانة الآن.")
            gone(alert)
            // After three seconds the app still reports the server down while maintenance lasts.
            Thread.sleep(3_000)
            assertTrue(ServerWatch.down)
            Backend.maintenance = false
            // A longer 20 s wait covers the time the app takes to see the server answer again. The
            // alert must then return.
            rule.waitUntil(20_000) { count("الخادم غير متاح مؤقتاً") == 0 }
            shows(alert)
        }
    }
}

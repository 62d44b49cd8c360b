/*
 * Drives MainActivity under Robolectric and checks intro, tabs, back handling, intents, sign-in
 * changes, the dialer and the notification permission by the text the screens show. Each test
 * starts from Fixtures.repo(), which gives a freshly seeded stub backend with session and guest
 * state cleared. launch writes the intro flag to shared preferences before it starts the activity.
 * The helpers wait up to ten seconds for text and scroll lists to it before tapping. Back presses
 * go through the activity's dispatcher, so navigation is checked the way a user meets it.
 */
package com.telnodex

import android.Manifest
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.telnodex.data.Outcome
import com.telnodex.data.ServiceLocator
import com.telnodex.stubs.Backend
import com.telnodex.ui.Brand
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The app's start: MainActivity, Shell's tabs and detail stack, intents, sign-in changes. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    /**
     * An empty compose rule hosts no activity of its own; it attaches to whichever activity
     * ActivityScenario launches.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val context get() = Fixtures.context

    /**
     * Runs before every test and discards the Repo. Tests that need one take it from
     * ServiceLocator or from Fixtures.signedIn.
     */
    @Before fun backend() { Fixtures.repo() }

    private fun launch(intent: Intent = Intent(context, MainActivity::class.java), introSeen: Boolean = true): ActivityScenario<MainActivity> {
        // commit writes synchronously, so the flag is stored before the activity reads it during
        // launch.
        context.getSharedPreferences("cleanit.ui", Context.MODE_PRIVATE).edit().putBoolean("introSeen", introSeen).commit()
        return ActivityScenario.launch(intent)
    }

    private fun count(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().size
    /**
     * times is a minimum node count. A tab's label plus its screen's title gives 2, which is how
     * the tests tell that a tab's screen opened.
     */
    private fun shows(text: String, times: Int = 1) = rule.waitUntil(10_000) { count(text) >= times }
    private fun home() = shows(Brand.TAGLINE_EN)

    /**
     * with(Fixtures) brings the ComposeTestRule extension functions find and tap into scope.
     */
    private fun find(text: String) = with(Fixtures) { rule.find(text) }
    private fun tap(text: String) = with(Fixtures) { rule.tap(text) }
    /**
     * Sends back through the activity's OnBackPressedDispatcher, so it reaches the same handlers
     * as the system back button.
     */
    private fun back(scenario: ActivityScenario<MainActivity>) = scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    @Test fun firstRunShowsTheIntroThenHomeAndLaterRunsGoStraightHome() {
        // With introSeen false, the intro must appear first. Two taps on the next button and one
        // on the start button lead to home.
        launch(introSeen = false).use {
            shows("نظافة احترافية لبيتك وعملك")
            rule.onNodeWithText("التالي").performClick()
            rule.onNodeWithText("التالي").performClick()
            rule.onNodeWithText("ابدأ الآن").performClick()
            home()
        }
        // Launches without launch(), so the preference left by finishing the intro is kept; the
        // intro headline must not appear.
        ActivityScenario.launch(MainActivity::class.java).use {
            home()
            assertEquals(0, count("نظافة احترافية لبيتك وعملك"))
        }
    }

    @Test fun tabsOpenTheirScreensAndADetailOpensOverItsTabUntilBack() {
        launch().use { scenario ->
            home()
            // Each tab's label and, once open, its screen's title.
            for (tab in listOf("الخدمات", "طلباتي", "الفواتير", "بياناتي")) {
                rule.onNodeWithText(tab).performClick()
                // Waiting for two matches confirms both the tab's label and its opened screen's
                // title.
                shows(tab, 2)
            }
            rule.onNodeWithText("الخدمات").performClick()
            tap("تنظيف المطبخ")
            shows("تفاصيل الخدمة")
            // Back from the service detail must return to the services tab, with its label and
            // title shown again.
            back(scenario)
            shows("الخدمات", 2)
            // Back on another tab's root goes Home.
            back(scenario)
            home()
        }
    }

    @Test fun aRequestIdInTheIntentOpensThatJobAndAMalformedOneIsIgnored() {
        // Signs in before any launch, so the activity starts with a session in place.
        val repo = Fixtures.signedIn()
        val id = Backend.bookingId(1005)
        launch(Intent(context, MainActivity::class.java).putExtra("com.telnodex.REQUEST_ID", id)).use {
            shows("تفاصيل الطلب")
        }
        // drop(1) removes the id's first character, so the activity must ignore the extra and stay
        // on home.
        launch(Intent(context, MainActivity::class.java).putExtra("com.telnodex.REQUEST_ID", id.drop(1))).use {
            home()
            assertEquals(0, count("تفاصيل الطلب"))
        }
        // A tap on a notification while the app is open arrives through onNewIntent.
        val running = Robolectric.buildActivity(MainActivity::class.java).setup()
        home()
        // newIntent delivers the extra to the already created activity through onNewIntent rather
        // than through a fresh launch.
        running.newIntent(Intent().putExtra("com.telnodex.REQUEST_ID", id))
        shows("تفاصيل الطلب")
        running.close()
        // Opening jobs from intents must leave the session signed in.
        assertTrue(repo.session.signedIn.value)
    }

    @Test fun signingInOrOutEmptiesTheDetailStackAndReturnsHome() {
        // Signs in through the Repo that ServiceLocator hands out, so the running UI sees the
        // change without any UI sign-in.
        val repo = ServiceLocator.repo(context)
        launch().use {
            home()
            rule.onNodeWithText("الخدمات").performClick()
            rule.onNodeWithText("بياناتي").performClick()
            // Opening the sign-in link pushes a detail over the profile tab, so the stack is
            // non-empty when the sign-in below happens.
            tap("لديك حساب سابق في التطبيق؟")
            shows("المتابعة بدون حساب")
            assertTrue(runBlocking { repo.signIn(Backend.CUSTOMER_PHONE, Backend.CUSTOMER_PASSWORD) } is Outcome.Ok)
            home()
            rule.onNodeWithText("حسابي").performClick()
            shows("حسابي", 2)
            rule.onNodeWithText("طلباتي").performClick()
            shows("طلباتي", 2)
            repo.signOut()
            home()
            // No back button anywhere means the detail stack was emptied by signing out.
            assertEquals(0, rule.onAllNodesWithContentDescription("رجوع").fetchSemanticsNodes().size)
        }
    }

    @Test fun theOfficeNumberOpensTheDialer() {
        launch().use { scenario ->
            home()
            rule.onNodeWithText("بياناتي").performClick()
            tap(Brand.PHONE_PRIMARY)
            scenario.onActivity {
                // Robolectric records started activities instead of running them, and
                // nextStartedActivity returns the dial intent the tap produced.
                val dial = shadowOf(it.application).nextStartedActivity
                assertEquals(Intent.ACTION_DIAL, dial.action)
                assertEquals("tel:${Brand.PHONE_PRIMARY}", dial.data.toString())
            }
        }
    }

    @Test fun theNotificationPermissionIsAskedAtMostOnce() {
        val repo = ServiceLocator.repo(context)
        launch().use { scenario ->
            home()
            runBlocking { repo.signIn(Backend.CUSTOMER_PHONE, Backend.CUSTOMER_PASSWORD) }
            var first: Any? = null
            // Polls until the sign-in has made the activity request a permission, then keeps that
            // request object.
            rule.waitUntil(10_000) {
                scenario.onActivity { first = shadowOf(it).lastRequestedPermission }
                first != null
            }
            scenario.onActivity { assertTrue(shadowOf(it).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.POST_NOTIFICATIONS)) }
            repo.signOut()
            home()
            runBlocking { repo.signIn(Backend.CUSTOMER_PHONE, Backend.CUSTOMER_PASSWORD) }
            rule.onNodeWithText("حسابي").performClick()
            shows("حسابي", 2)
            // assertSame passes only if the second sign-in made no new request, so the permission
            // is asked at most once.
            scenario.onActivity { assertSame(first, shadowOf(it).lastRequestedPermission) }
        }
    }
}

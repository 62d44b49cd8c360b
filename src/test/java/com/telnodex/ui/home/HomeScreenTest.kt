/*
 * Checks the home screen against the stub backend, for a signed-in customer and for a guest.
 * Expected figures are computed from Backend.bookings with the same JobFilter status groups the
 * screen uses, then found on screen by their text. Only two callbacks are recorded: the stage
 * chip's callback stores the chosen JobStage, and the bell's callback sets a flag; the rest do
 * nothing. The list matcher selects the screen's vertical list, so lazy rows can be scrolled into
 * composition by key before they are asserted.
 */
package com.telnodex.ui.home

import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performScrollToNode
import com.telnodex.Fixtures
import com.telnodex.data.BookingBody
import com.telnodex.data.Guest
import com.telnodex.data.Outcome
import com.telnodex.data.Repo
import com.telnodex.data.Status
import com.telnodex.stubs.Backend
import com.telnodex.ui.NotificationsCopy
import com.telnodex.ui.jobs.JobFilter
import com.telnodex.ui.statusLabel
import com.telnodex.ui.theme.CleanItTheme
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    private var stage: JobStage? = null
    private var bell = false

    private fun show(repo: Repo) = rule.setContent {
        CleanItTheme {
            // Only the stage and bell callbacks record anything; every other callback ignores its
            // call.
            HomeScreen(repo, {}, {}, {}, {}, {}, {}, { stage = it }, { bell = true }, {}, {})
        }
    }

    private fun waitFor(matcher: SemanticsMatcher) = rule.waitUntil(timeoutMillis = 10_000) {
        rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()
    }

    /** The screen's own list (the services row scrolls sideways). */
    private val list = hasScrollToKeyAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)

    private fun shows(matcher: SemanticsMatcher) = rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun customerHomeShowsTheBackendsSummaryAndAStageOpensTheJobs() {
        val repo = Fixtures.signedIn()
        val mine = Backend.bookings().filter { it.account?.phone == Backend.CUSTOMER_PHONE }
        // Counts use the filters' own status sets, so moving a status between groups changes the
        // screen and the expectation together.
        val open = mine.count { Status.from(it.status) in JobFilter.OPEN.statuses }
        val done = mine.count { Status.from(it.status) in JobFilter.DONE.statuses }
        // The earliest open booking not before today. minBy throws on an empty list, so the seeded
        // data must hold at least one such booking.
        val next = mine.filter { Status.from(it.status) in JobFilter.OPEN.statuses && !it.date.isBefore(LocalDate.now()) }
            .minBy { it.date }
        show(repo)

        waitFor(hasText("أهلاً، سارة الخطيب"))
        // One node holding both the group label and its count.
        rule.onNode(hasText(JobFilter.OPEN.label) and hasText("$open")).assertExists()
        rule.onNode(hasText(JobFilter.DONE.label) and hasText("$done")).assertExists()
        rule.onNode(hasText(next.lines.first().service.name!!, substring = true)).assertExists()
        // Each of the three most recently booked jobs is scrolled to by its id, since lazy rows
        // off screen are not composed.
        for (b in mine.sortedByDescending { it.bookedAt }.take(3)) {
            rule.onNode(list).performScrollToKey(b.id)
            assertTrue(shows(hasText(b.lines.first().service.name!!)))
        }

        val label = statusLabel(Status.IN_PROGRESS)
        // Requiring Role.Button picks the stage chip over any plain text with the same status
        // label.
        val chip = hasText(label) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)
        rule.onNode(list).performScrollToNode(chip)
        rule.onNode(chip).performClick()
        // The chip hands back a stage with that label whose statuses include IN_PROGRESS.
        assertEquals(label, stage?.label)
        assertTrue(Status.IN_PROGRESS in stage!!.statuses)
    }

    @Test
    fun bellShowsTheUnseenCountAndOpensTheNotifications() {
        val repo = Fixtures.signedIn()
        // The expected count is read from the repo itself; an outcome other than Ok fails the cast
        // here.
        val unseen = (runBlocking { repo.unseenNotifications() } as Outcome.Ok).value.value
        show(repo)

        val bellNode = hasContentDescription(NotificationsCopy.BELL) and hasText("$unseen")
        waitFor(bellNode)
        rule.onNode(bellNode).performClick()
        assertTrue(bell)
    }

    @Test
    fun guestHomeShowsTheGuestsOwnBookings() {
        val repo = Fixtures.repo()
        // The booking is made through the same repo the screen is given.
        val booked = runBlocking {
            repo.book(
                BookingBody(serviceId = "sofa", quantity = 3.0, requiredDate = LocalDate.now().plusDays(6).toString(), areaId = "mazzeh", address = "شارع بغداد"),
                Guest.Contact("رامي حداد", "0933123456"),
            )
        }
        // The outcome is printed in the message if it is not Ok.
        assertTrue("$booked", booked is Outcome.Ok)
        show(repo)

        waitFor(hasText("أهلاً، رامي حداد"))
        // None of the customer's jobs, and no bell without an account.
        assertTrue(!shows(hasText("تنظيف المطبخ", substring = true)) && !shows(hasContentDescription(NotificationsCopy.BELL)))
        // One open job: the guest's single booking.
        rule.onNode(hasText(JobFilter.OPEN.label) and hasText("1")).assertExists()
        // The booking's id is the lazy list's key for its row.
        rule.onNode(list).performScrollToKey((booked as Outcome.Ok).value.id)
        assertTrue(shows(hasText("تنظيف الكنب")))
    }
}

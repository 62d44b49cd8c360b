package com.telnodex.ui.notifications

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.telnodex.Fixtures
import com.telnodex.data.Count
import com.telnodex.data.Outcome
import com.telnodex.ui.theme.CleanItTheme
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NotificationsScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun aNotificationOpensItsJobAndTheUnseenCountDropsToZero() {
        val repo = Fixtures.signedIn()
        val notes = (runBlocking { repo.notifications() } as Outcome.Ok).value
        val note = notes.first { !it.seen && it.requestId != null }
        var opened: String? = null
        rule.setContent { CleanItTheme { NotificationsScreen(repo, { opened = it }, {}) } }

        rule.waitUntil(timeoutMillis = 10_000) { rule.onAllNodesWithText(note.title!!).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText(note.title!!).performClick()
        assertEquals(note.requestId, opened)
        rule.waitUntil(timeoutMillis = 10_000) { runBlocking { repo.unseenNotifications() } == Outcome.Ok(Count(0)) }
    }
}

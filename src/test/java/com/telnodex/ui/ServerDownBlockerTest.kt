package com.telnodex.ui

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import com.telnodex.Fixtures
import com.telnodex.data.Outcome
import com.telnodex.data.ServerWatch
import com.telnodex.stubs.Backend
import com.telnodex.ui.components.ServerDownBlocker
import com.telnodex.ui.theme.CleanItTheme
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A 503 from the server raises the blocker with the server's own note; it lifts once the server answers again. */
@RunWith(RobolectricTestRunner::class)
class ServerDownBlockerTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun maintenanceShowsServerNoteUntilBackUp() {
        val repo = Fixtures.repo()
        rule.setContent { CleanItTheme { ServerDownBlocker() } }
        Backend.maintenance = true
        assertEquals(Outcome.Offline, runBlocking { repo.areas() })
        rule.waitUntil(timeoutMillis = 10_000) { shown("الخادم في صيانة الآن.") }

        Backend.maintenance = false
        rule.waitUntil(timeoutMillis = 10_000) { !ServerWatch.down }
        rule.waitUntil(timeoutMillis = 10_000) { !shown("الخادم في صيانة الآن.") }
    }
}

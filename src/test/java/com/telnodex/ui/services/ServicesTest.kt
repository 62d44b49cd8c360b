package com.telnodex.ui.services

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.telnodex.Fixtures
import com.telnodex.ui.theme.CleanItTheme
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The catalogue and a service's page, from the replacement backend's public services. */
@RunWith(RobolectricTestRunner::class)
class ServicesTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    private fun count(text: String, sub: Boolean = false) =
        rule.onAllNodesWithText(text, substring = sub).fetchSemanticsNodes().size

    private fun waitFor(text: String, sub: Boolean = false) =
        rule.waitUntil(timeoutMillis = 10_000) { count(text, sub) > 0 }

    @Test
    fun browsesFiltersByCategorySearchesAndPicks() {
        var picked: String? = null
        val repo = Fixtures.repo()
        rule.setContent { CleanItTheme { ServicesScreen(repo, { picked = it.id }) } }
        waitFor("تنظيف عميق للمنزل")
        // Chips: all six, then each category with its count.
        listOf("الكل 6", "المنازل 2", "المفروشات 2", "الواجهات 1", "إضافات 1").forEach { assertEquals(it, 1, count(it)) }

        rule.onNodeWithText("المفروشات 2").performClick()
        rule.waitUntil(timeoutMillis = 10_000) { count("تنظيف عميق للمنزل") == 0 }
        rule.onNodeWithText("تنظيف الكنب").assertIsDisplayed()
        rule.onNodeWithText("الكل 6").performClick()

        // Search by name narrows to the one match; a word nothing has shows the empty state.
        rule.onNodeWithText("ابحث عن خدمة").performTextInput("السجاد")
        rule.waitUntil(timeoutMillis = 10_000) { count("تنظيف عميق للمنزل") == 0 }
        assertEquals(0, count("تنظيف الكنب"))
        rule.onNodeWithText("غسيل السجاد").performClick()
        assertEquals("carpet", picked)
        rule.onNodeWithText("السجاد").performTextReplacement("مسبح")
        waitFor("لا توجد خدمة تطابق بحثك")
    }

    @Test
    fun opensServiceWithTiersRequirementsAndBooks() {
        var booked: String? = null
        val repo = Fixtures.repo()
        rule.setContent {
            CleanItTheme { ServiceDetailScreen(repo, "deep-clean", true, { booked = it }, {}) }
        }
        waitFor("تنظيف عميق للمنزل")
        assertEquals(1, count("Deep home cleaning"))
        assertEquals(1, count("عليك تأمين: ماء جارٍ\nكهرباء"))
        // Two tiers sit under the fold limit, so both rungs are listed.
        assertEquals(1, count("من \u2068100 م²\u2069"))
        assertEquals(1, count("\u2068" + "8,500 ل.س\u2069 لكل م²"))
        assertEquals(1, count("ننشئ الحساب", sub = true))
        rule.onNodeWithText("احجز هذه الخدمة").performClick()
        assertEquals("deep-clean", booked)
    }

    @Test
    fun unknownServiceShowsTheServersRefusalWithRetry() {
        val repo = Fixtures.repo()
        rule.setContent { CleanItTheme { ServiceDetailScreen(repo, "nope", false, {}, {}) } }
        waitFor("لم نعثر على هذه الخدمة.")
        assertEquals(1, count("إعادة المحاولة"))
    }
}

/*
 * Hosts the area field in a bare activity and checks, against the stub backend, how its picker
 * lists, filters and picks areas. field keeps the selection in remembered state inside the
 * composition and forwards each pick to the test's callback, so the field shows the selection and
 * the test sees what was chosen. Tests open the picker by tapping its prompt text. They wait for
 * the served areas to appear and assert by counting nodes with a given text, because Compose
 * updates the tree asynchronously.
 */
package com.telnodex.ui

import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.telnodex.Fixtures
import com.telnodex.data.AreaOption
import com.telnodex.ui.components.AreaField
import com.telnodex.ui.theme.CleanItTheme
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The area field as the profile and booking forms use it, against the replacement backend. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1200dp")
class AreaPickerTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    /**
     * Counts matching nodes and returns zero when there are none, so absence can be asserted
     * without a failing lookup.
     */
    private fun count(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().size

    private fun waitFor(text: String) =
        rule.waitUntil(timeoutMillis = 10_000) { count(text) > 0 }

    /**
     * The field is controlled: the new value is stored before the test callback runs, so the
     * displayed selection and picked agree.
     */
    private fun field(repo: com.telnodex.data.Repo, onPick: (AreaOption?) -> Unit) = rule.setContent {
        CleanItTheme {
            var selected by remember { mutableStateOf<AreaOption?>(null) }
            // farNote = true turns on the travel note that the far-pick test expects.
            AreaField(repo, selected, { selected = it; onPick(it) }, farNote = true)
        }
    }

    @Test
    fun listsServerAreasNarrowsBySearchAndPicksOne() {
        var picked: AreaOption? = null
        field(Fixtures.repo()) { picked = it }
        rule.onNodeWithText("اختر المنطقة").performClick()
        // The served list, with the repeated id shown once and the far area tagged.
        waitFor("كفرسوسة")
        // The message argument names the area whose count is off.
        listOf("المزة", "المالكي", "خارج دمشق", "بلا منطقة").forEach { assertEquals(it, 1, count(it)) }
        // Exactly one row carries the far tag.
        assertEquals(1, count("بعيدة"))

        // Typed with ه for ة: the folded search still finds it, and only it.
        rule.onNodeWithText("ابحث عن منطقة").performTextInput("سوسه")
        // The test waits until a non-matching area is gone, because filtering shows only after
        // recomposition.
        rule.waitUntil(timeoutMillis = 10_000) { count("المالكي") == 0 }
        assertEquals(0, count("المزة"))
        rule.onNodeWithText("كفرسوسة").performClick()

        // The search field disappearing means the picker closed after the pick.
        rule.waitUntil(timeoutMillis = 10_000) { count("ابحث عن منطقة") == 0 }
        rule.onNodeWithText("كفرسوسة").assertIsDisplayed()
        // The callback receives the area's id, not only its label.
        assertEquals("kafarsouseh", picked?.id)
    }

    @Test
    fun farPickAddsTravelNoteAndNoAreaClearsIt() {
        // picked starts non-null, so the final null check shows that the no-area row clears it.
        var picked: AreaOption? = AreaOption("x")
        field(Fixtures.repo()) { picked = it }
        rule.onNodeWithText("اختر المنطقة").performClick()
        waitFor("خارج دمشق")
        rule.onNodeWithText("خارج دمشق").performClick()
        waitFor("منطقة بعيدة — تُضاف أجرة الطريق إلى السعر.")
        assertEquals("remote", picked?.id)

        // No match leaves the "no area" row, which clears the pick and the note.
        rule.onNodeWithText("خارج دمشق").performClick()
        rule.onNodeWithText("ابحث عن منطقة").performTextInput("حمص")
        // With no match, the empty-result message shows and the no-area row is still offered.
        waitFor("لا منطقة بهذا الاسم.")
        rule.onNodeWithText("بلا منطقة").performClick()
        waitFor("اختر المنطقة")
        assertEquals(null, picked)
        assertEquals(0, count("منطقة بعيدة — تُضاف أجرة الطريق إلى السعر."))
    }
}

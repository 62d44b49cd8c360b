package com.telnodex.ui.intro

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.telnodex.ui.theme.CleanItTheme
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class IntroScreenTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()

    @Test fun threePagesThenStartAndSkipBothEndTheIntro() {
        var done = 0
        rule.setContent { CleanItTheme { IntroScreen(onDone = { done++ }) } }
        rule.onNodeWithText("نظافة احترافية لبيتك وعملك").assertExists()
        rule.onNodeWithText("تخطَّ").performClick()
        assertEquals(1, done)

        for (title in listOf("احجز خلال دقيقة، بلا حساب", "تابع طلبك خطوة بخطوة")) {
            rule.onNodeWithText("التالي").performClick()
            rule.waitUntil(10_000) { rule.onAllNodesWithText(title).fetchSemanticsNodes().isNotEmpty() }
        }
        rule.onAllNodesWithText("تخطَّ").assertCountEquals(0)
        rule.onNodeWithText("ابدأ الآن").performClick()
        assertEquals(2, done)
    }
}

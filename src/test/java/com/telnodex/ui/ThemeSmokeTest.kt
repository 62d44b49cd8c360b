/*
 * Renders one primary action inside the app theme and checks, in a single pass under Robolectric,
 * that app resources resolve, layout runs right to left and clicks arrive. The layout direction
 * and colour are read during composition into local vars, and the click count is kept in a local
 * var as well. All three are asserted after setContent, once the UI has gone idle.
 */
package com.telnodex.ui

import androidx.activity.ComponentActivity
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.unit.LayoutDirection
import com.telnodex.R
import com.telnodex.ui.components.PrimaryAction
import com.telnodex.ui.theme.CleanItTheme
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The build, the app's resources, Compose and Robolectric working together through CleanItTheme. */
@RunWith(RobolectricTestRunner::class)
class ThemeSmokeTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun themeRendersAppResourcesRightToLeft() {
        // Filled in during composition and asserted afterwards.
        var direction: LayoutDirection? = null
        var foam = Color.Unspecified
        var clicks = 0
        rule.setContent {
            CleanItTheme {
                direction = LocalLayoutDirection.current
                foam = colorResource(R.color.foam)
                PrimaryAction(stringResource(R.string.app_name)) { clicks++ }
            }
        }
        // The app_name string must resolve to this text for the button to be found.
        rule.onNodeWithText("CleanIt").assertIsDisplayed().performClick()
        // Read on the idle UI thread, so the click's increment is visible.
        rule.runOnIdle { assertEquals(1, clicks) }
        assertEquals(LayoutDirection.Rtl, direction)
        // Compared as an ARGB int, so it is checked against the resource's hex value exactly.
        assertEquals(0xFFF4F8FA.toInt(), foam.toArgb())
    }
}

/*
 * Shows the sign-in screen with a Repo from Fixtures and drives it by typing into the phone and
 * password fields and pressing the sign-in button. A success is checked on both sides: the
 * backend's login record becomes active, and the session holds the same token. Each refusal is
 * checked by the message it brings up, and the last test also checks that the session has no
 * token.
 */
package com.telnodex.ui.auth

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.telnodex.Fixtures
import com.telnodex.data.Repo
import com.telnodex.stubs.Backend
import com.telnodex.stubs.Backend.CUSTOMER_PASSWORD
import com.telnodex.stubs.Backend.CUSTOMER_PHONE
import com.telnodex.ui.theme.CleanItTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Sign-in through AuthScreen, with ServiceLocator's Repo against the replacement backend. */
@RunWith(RobolectricTestRunner::class)
class AuthScreenTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()

    /**
     * onBack defaults to a no-op; only the success test watches it.
     */
    private fun show(repo: Repo, onBack: () -> Unit = {}) = rule.setContent { CleanItTheme { AuthScreen(repo, onBack) } }

    /**
     * performTextReplacement overwrites earlier text, so type can be called again on the same
     * screen.
     */
    private fun type(phone: String, password: String) {
        rule.onNodeWithText("رقم الموبايل").performTextReplacement(phone)
        rule.onNodeWithText("كلمة السر").performTextReplacement(password)
    }

    private fun waitFor(text: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test fun aCustomerSignsIn() {
        val repo = Fixtures.repo()
        var back = false
        show(repo) { back = true }
        type(CUSTOMER_PHONE, CUSTOMER_PASSWORD)
        rule.onNodeWithText("دخول").performClick()
        // The UI is idled on each poll, so the sign-in result reaches the session's signedIn flag.
        rule.waitUntil(10_000) { rule.waitForIdle(); repo.session.signedIn.value }
        val login = Backend.logins(CUSTOMER_PHONE).first()
        assertTrue(login.active)
        // The session keeps the token the backend issued for this login.
        assertEquals(login.token, repo.session.token())
        // The continue-without-account link is scrolled into view first; tapping it must call
        // onBack.
        rule.onNodeWithText("المتابعة بدون حساب").performScrollTo().performClick()
        assertTrue(back)
    }

    @Test fun anEmptyFieldAWrongPasswordAndAStaffAccountAreRefused() {
        val repo = Fixtures.repo()
        show(repo)
        // An empty password brings up the six-character rule and keeps the button disabled.
        type(CUSTOMER_PHONE, "")
        rule.onNodeWithText("كلمة السر ستة أحرف على الأقل.").assertExists()
        rule.onNodeWithText("دخول").assertIsNotEnabled()

        type(CUSTOMER_PHONE, "not-the-pass")
        rule.onNodeWithText("دخول").performClick()
        waitFor("الرقم أو كلمة السر غير صحيحة.")

        // Correct credentials for a staff account still leave the session without a token.
        type(Backend.STAFF_PHONE, Backend.STAFF_PASSWORD)
        rule.onNodeWithText("دخول").performClick()
        waitFor("هذا التطبيق للزبائن. حساب الموظف يدخل من تطبيق الموظفين.")
        assertNull(repo.session.token())
    }
}

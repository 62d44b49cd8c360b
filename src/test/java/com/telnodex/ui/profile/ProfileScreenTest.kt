package com.telnodex.ui.profile

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.telnodex.Fixtures
import com.telnodex.Fixtures.eventually
import com.telnodex.data.NewLogin
import com.telnodex.data.Repo
import com.telnodex.stubs.Backend
import com.telnodex.stubs.Backend.CUSTOMER_PASSWORD
import com.telnodex.stubs.Backend.CUSTOMER_PHONE
import com.telnodex.ui.theme.CleanItTheme
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The signed-in customer's profile, password and sign-out, with ServiceLocator's Repo against the replacement backend. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class ProfileScreenTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()

    @After fun forgetTheLock() = NewLogin.clear()

    private fun show(repo: Repo, onOwed: () -> Unit = {}) {
        rule.setContent { CleanItTheme { ProfileScreen(repo, onOwed) } }
        waitFor("زبون رقم 501")
    }

    private fun waitFor(text: String, substring: Boolean = false) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    private fun changePassword(old: String, new: String) {
        rule.onNodeWithText("كلمة السر الحالية").performTextReplacement(old)
        rule.onNodeWithText("كلمة السر الجديدة").performTextReplacement(new)
        rule.onNodeWithText("تحديث").performClick()
    }

    @Test fun showsTheProfileSavesItsEditsAndTheOwedTileOpensTheJobs() {
        val repo = Fixtures.signedIn()
        var owed = false
        show(repo) { owed = true }
        rule.onAllNodesWithText("سارة الخطيب").assertCountEquals(2)
        rule.onNodeWithText("مستحق عليك").performClick()
        assertTrue(owed)

        rule.onNodeWithText("الاسم").performTextReplacement("سارة الخطيب الحلبي")
        rule.onNodeWithText("العنوان").performTextReplacement("المالكي، جادة 7")
        rule.onNodeWithText("رقم إضافي (اختياري)").performTextReplacement("0933000555")
        rule.onNodeWithText("المزة").performClick()
        rule.onNodeWithText("المالكي").performClick()
        rule.onNodeWithText("حفظ").performClick()
        waitFor("حُفظت بياناتك.")
        val acc = Backend.account(CUSTOMER_PHONE)!!
        assertEquals(listOf("سارة الخطيب الحلبي", "المالكي، جادة 7", "0933000555", "malki"),
            listOf(acc.name, acc.address, acc.altPhone, acc.areaId))
    }

    @Test fun signOutEndsTheSessionAndWithdrawsTheServersLogin() {
        val repo = Fixtures.signedIn()
        val token = repo.session.token()
        show(repo)
        rule.onNodeWithText("تسجيل الخروج").performClick()
        assertNull(repo.session.token())
        eventually { Backend.logins(CUSTOMER_PHONE).none { it.token == token && it.active } }
    }

    @Test fun aWrongOldPasswordIsRefusedAndTheRightOneChangesIt() {
        show(Fixtures.signedIn())
        rule.onNodeWithText("تغيير كلمة السر").performClick()
        changePassword("not-the-pass", "fresh-pass-9")
        waitFor("كلمة السر الحالية غير صحيحة.")
        assertEquals(CUSTOMER_PASSWORD, Backend.account(CUSTOMER_PHONE)!!.password)

        changePassword(CUSTOMER_PASSWORD, "fresh-pass-9")
        waitFor("تم تغيير كلمة السر، وخرج الحساب من الأجهزة الأخرى.")
        assertEquals("fresh-pass-9", Backend.account(CUSTOMER_PHONE)!!.password)
    }

    @Test fun aLoginFirstSeenUnderThreeDaysAgoIsLockedWithTheNote() {
        show(Fixtures.signedIn(device = null))
        rule.onNodeWithText("تغيير كلمة السر").performClick()
        changePassword(CUSTOMER_PASSWORD, "fresh-pass-9")
        waitFor("هذا الجهاز جديد على حسابك. تغيير كلمة السر منه متاح بعد", substring = true)
        rule.onAllNodesWithText("تحديث").fetchSemanticsNodes().let { assertTrue(it.isEmpty()) }
        assertEquals(CUSTOMER_PASSWORD, Backend.account(CUSTOMER_PHONE)!!.password)
    }
}

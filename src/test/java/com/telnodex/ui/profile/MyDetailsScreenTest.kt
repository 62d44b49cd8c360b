package com.telnodex.ui.profile

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.telnodex.Fixtures
import com.telnodex.data.BookingBody
import com.telnodex.data.BookingLine
import com.telnodex.data.Guest
import com.telnodex.data.damascusToday
import com.telnodex.ui.isolate
import com.telnodex.ui.theme.CleanItTheme
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The guest's details screen, with ServiceLocator's Repo against the replacement backend. */
@RunWith(RobolectricTestRunner::class)
class MyDetailsScreenTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()

    @Test fun aGuestSavesTheContactSeesTodaysBookingsLeftAndTheLinks() {
        val repo = Fixtures.repo()
        runBlocking {
            repo.book(BookingBody(lines = listOf(BookingLine("sofa", 6.0)), requiredDate = damascusToday().plusDays(9).toString(),
                areaId = "malki"), Guest.Contact("سامر", "0999111222", "malki", "المالكي"))
        }
        val opened = mutableListOf<String>()
        rule.setContent {
            CleanItTheme { MyDetailsScreen(repo, { opened += "sign-in" }, { opened += "staff" }, { opened += it }) }
        }
        rule.onNodeWithText("يمكنك إرسال ${isolate("4")} من ${isolate("5")} طلبات اليوم.").assertExists()

        rule.onNodeWithText("الاسم").performTextReplacement("س")
        rule.onNodeWithText("اكتب اسمك.").assertExists()
        rule.onNodeWithText("الاسم").performTextReplacement("سامر الحلبي")
        rule.onNodeWithText("رقم الموبايل").performTextReplacement("٠٩٩٩ ١١١ ٣٣٣")
        rule.onNodeWithText("حفظ").performScrollTo().performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("حُفظت بياناتك.").fetchSemanticsNodes().isNotEmpty() }
        assertEquals("سامر الحلبي" to "٠٩٩٩ ١١١ ٣٣٣", Guest(Fixtures.context).contact.value.let { it?.name to it?.phone })

        rule.onNodeWithText("لديك حساب سابق في التطبيق؟").performScrollTo().performClick()
        rule.onNodeWithText("التحقق من موظف").performScrollTo().performClick()
        rule.onNodeWithText(isolate("0900000002")).performScrollTo().performClick()
        assertEquals(listOf("sign-in", "staff", "0900000002"), opened)
    }
}

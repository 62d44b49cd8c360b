package com.telnodex.ui.staff

import android.Manifest
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeReader
import com.google.zxing.qrcode.QRCodeWriter
import com.telnodex.Fixtures
import com.telnodex.MainActivity
import com.telnodex.ui.theme.CleanItTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StaffCheckTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    private fun waitFor(text: String, substring: Boolean = false) = rule.waitUntil(timeoutMillis = 10_000) {
        rule.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun decodeLuminanceReadsAQrFrameWithRowPadding() {
        val matrix = QRCodeWriter().encode("CARD-7731", BarcodeFormat.QR_CODE, 240, 240)
        val stride = matrix.width + 32
        // A Y plane as the camera gives it: one byte a pixel, each row padded to the stride.
        val frame = ByteArray(stride * matrix.height) { i ->
            val x = i % stride
            if (x < matrix.width && matrix.get(x, i / stride)) 0 else 255.toByte()
        }
        val reader = QRCodeReader()
        assertEquals("CARD-7731", decodeLuminance(reader, frame, stride, matrix.width, matrix.height))
        // A blank frame reads as nothing, and the reused reader still reads the next code.
        assertNull(decodeLuminance(reader, ByteArray(frame.size) { -1 }, stride, matrix.width, matrix.height))
        assertEquals("CARD-7731", decodeLuminance(reader, frame, stride, matrix.width, matrix.height))
    }

    @Test
    fun signedOutValidCardShowsNameNumberAndPhoto() {
        val repo = Fixtures.repo()
        rule.setContent { CleanItTheme { Verdict(repo, "K7Q2M9XA", false, {}, {}) } }
        waitFor("موظف معتمد في كلين إت")
        rule.onNodeWithText("رامي حداد").assertIsDisplayed()
        rule.onNodeWithText("3107").assertIsDisplayed()
        // The face comes from public/staff-card/{code}/photo.
        rule.waitUntil(timeoutMillis = 10_000) {
            rule.onAllNodesWithContentDescription("صورة رامي حداد").fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test
    fun unknownCodeShowsNotFoundSignedOutAndInAndTheCallButtonDialsTheOffice() {
        val repo = Fixtures.signedIn()
        var signedIn by mutableStateOf(false)
        var dialled: String? = null
        rule.setContent { CleanItTheme { key(signedIn) { Verdict(repo, "NOPE0000", signedIn, { dialled = it }, {}) } } }
        waitFor(StaffCheckCopy.UNKNOWN_TITLE)
        rule.onNodeWithText("اتصل بالإدارة 0900000000").performClick()
        assertEquals("0900000000", dialled)
        // Signed in, the visit lookup's NOT_FOUND falls back to the public card, also NOT_FOUND.
        signedIn = true
        waitFor(StaffCheckCopy.UNKNOWN_TITLE)
    }

    @Test
    fun signedInCustomerSeesTheVisitOrAWarning() {
        val repo = Fixtures.signedIn()
        var code by mutableStateOf("K7Q2M9XA")
        rule.setContent { CleanItTheme { Verdict(repo, code, true, {}, {}) } }
        // On today's visit (booking 1004, kitchen, as lead).
        waitFor("من فريق زيارتك اليوم")
        rule.onNodeWithText("تنظيف المطبخ").assertExists()
        rule.onNodeWithText("رئيس الفريق").assertExists()
        // On staff but not on this customer's visit today: a warning and the office call.
        code = "N5T4R8LC"
        waitFor("تنبيه: ليست من فريق زيارتك")
        rule.onNodeWithText("اتصل بالإدارة 0900000000").assertIsDisplayed()
    }
}

/** The screen as the app opens it: Home's door, then the scanner, which takes its camera-failure path here. */
@RunWith(RobolectricTestRunner::class)
class StaffCheckFromHomeTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun homeDoorOpensTheScannerWhichAsksForTheCameraThenFallsBackWhenItFails() {
        Fixtures.repo()
        Fixtures.context.getSharedPreferences("cleanit.ui", Context.MODE_PRIVATE).edit().putBoolean("introSeen", true).commit()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            rule.waitUntil(timeoutMillis = 10_000) { rule.onAllNodes(hasScrollToNodeAction()).fetchSemanticsNodes().isNotEmpty() }
            rule.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText("تحقّق من بطاقة الموظف"))
            rule.onNodeWithText("تحقّق من بطاقة الموظف").performClick()
            // No permission yet: the prompt, and the camera asked for straight away.
            rule.waitUntil(timeoutMillis = 10_000) { rule.onAllNodesWithText("السماح بالكاميرا").fetchSemanticsNodes().isNotEmpty() }
            scenario.onActivity { assertTrue(Manifest.permission.CAMERA in shadowOf(it).lastRequestedPermission.requestedPermissions) }
            // Granted (picked up on resume): CameraX starts and finds no camera here.
            scenario.onActivity { shadowOf(it.application).grantPermissions(Manifest.permission.CAMERA) }
            scenario.moveToState(Lifecycle.State.STARTED)
            scenario.moveToState(Lifecycle.State.RESUMED)
            rule.waitUntil(timeoutMillis = 10_000) {
                rule.onAllNodesWithText("تعذّر تشغيل الكاميرا على هذا الهاتف", substring = true).fetchSemanticsNodes().isNotEmpty()
            }
        }
    }
}

package com.telnodex.update

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import android.provider.Settings
import androidx.compose.runtime.MutableState
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.telnodex.Fixtures
import com.telnodex.MainActivity
import com.telnodex.data.AppInstaller
import com.telnodex.data.AppUpdate
import com.telnodex.data.UpdateStage
import com.telnodex.stubs.Backend
import com.telnodex.stubs.UpdateStub
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.Job
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowPackageInstaller
import org.robolectric.shadows.ShadowToast

/** The app's self-update, from MainActivity's start, against UpdateStub. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [UpdateTest.WaitingSession::class])
class UpdateTest {
    /**
     * Robolectric's session answers a commit at once with an empty broadcast (no status, which the
     * app reads as a failure); the system installer waits for the user. This one only keeps the
     * status receiver, so the test gives the installer's answer.
     */
    @Implements(PackageInstaller.Session::class)
    class WaitingSession : ShadowPackageInstaller.ShadowSession() {
        @Implementation
        public override fun commit(statusReceiver: IntentSender) {
            check(own("outputStreamOpen").get(this) == false) { "OutputStream still open" }
            own("statusReceiver").set(this, statusReceiver)
        }
    }

    @get:Rule
    val rule = createEmptyComposeRule()

    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val updates get() = File(app.cacheDir, "updates")
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before
    fun setUp() {
        Fixtures.repo()
        UpdateStub.install()
        app.getSharedPreferences("cleanit.ui", Context.MODE_PRIVATE).edit().putBoolean("introSeen", true).commit()
        fresh()
    }

    @After
    fun tearDown() {
        UpdateStub.go.countDown()
        scenario?.close()
        // Other test classes' MainActivity then finds nothing newer and no offer left over.
        UpdateStub.version = "2.0"
        fresh()
    }

    /** AppUpdate is one object for the whole test JVM: the state of a new process. */
    private fun fresh() {
        listOf("work", "asking").forEach { (field(it).get(AppUpdate) as Job?)?.cancel() }
        listOf("latest", "postponed", "work", "asking").forEach { field(it).set(AppUpdate, null) }
        field("askedAt").setLong(AppUpdate, 0L)
        state("offer").value = null
        state("confirmation").value = null
        state("stage").value = UpdateStage.Idle
    }

    private fun field(name: String) = AppUpdate::class.java.getDeclaredField(name).apply { isAccessible = true }

    @Suppress("UNCHECKED_CAST")
    private fun state(name: String) = field("$name\$delegate").get(AppUpdate) as MutableState<Any?>

    private fun launch(canInstall: Boolean = true) {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(canInstall)
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    /** Waits for AppUpdate's [job] ("asking": the check, "work": download and install) to end. */
    private fun settled(job: String) =
        rule.waitUntil(timeoutMillis = 10_000) { rule.waitForIdle(); (field(job).get(AppUpdate) as Job?)?.isActive != true }

    /** Back to the foreground (MainActivity.onResume checks again); waits for that check to end. */
    private fun resume() {
        scenario!!.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        settled("asking")
    }

    /** The update server answers every request with HTTP 500 until [UpdateStub.install] mounts it again. */
    private fun updateServerFails() = Backend.mount("/update/") { it.sendResponseHeaders(500, -1); it.close() }

    private fun shown(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String) = rule.waitUntil(timeoutMillis = 10_000) { shown(text) }
    private fun tap(text: String) = rule.onNodeWithText(text).performClick()

    /** Activities the app asked to start since the last call. */
    private fun started() = generateSequence { shadowOf(app).nextStartedActivity }.toList()

    /** The status receiver the app committed its install session with; the system installer answers through it. */
    private fun committed(): IntentSender {
        settled("work")
        val session = app.packageManager.packageInstaller.openSession(AppInstaller.session)
        return own("statusReceiver").get(Shadow.extract(session)) as IntentSender
    }

    private fun answer(status: Int, confirm: Intent? = null) = committed().sendIntent(app, 0,
        Intent().putExtra(PackageInstaller.EXTRA_SESSION_ID, AppInstaller.session)
            .putExtra(PackageInstaller.EXTRA_STATUS, status).putExtra(Intent.EXTRA_INTENT, confirm), null, null)

    @Test
    fun newerReleaseIsOfferedLaterPostponesItOlderIsNotAndFailedCheckIsSilent() {
        launch()
        waitFor("تحديث جديد")
        assertTrue(shown("الإصدار \u20682.1\u2069 · \u20680.3\u2069 م.ب"))
        assertTrue(shown("حجز أسرع للخدمات") && shown("إصلاحات في الفواتير"))
        tap("لاحقاً")
        resume()
        assertFalse(shown("تحديث جديد"))
        // The user's own check offers the postponed version again.
        tap("بياناتي")
        waitFor("البحث عن تحديث")
        rule.onNodeWithText("البحث عن تحديث").performScrollTo().performClick()
        settled("asking")
        waitFor("\u20682.1\u2069")
        tap("لاحقاً")
        UpdateStub.version = "2.2"
        resume()
        waitFor("\u20682.2\u2069")
        updateServerFails()
        resume()
        assertTrue(shown("\u20682.2\u2069"))
        UpdateStub.install()
        UpdateStub.version = "2.0"
        resume()
        assertFalse(shown("تحديث جديد"))
    }

    @Test
    fun usersOwnCheckSaysUpToDateOrFailedWhereTheAutomaticOneIsSilent() {
        UpdateStub.version = "2.0"
        launch()
        settled("asking")
        tap("بياناتي")
        waitFor("البحث عن تحديث")
        val check = rule.onNodeWithText("البحث عن تحديث").performScrollTo()
        assertEquals(0, ShadowToast.shownToastCount())
        check.performClick()
        settled("asking")
        assertEquals("لديك أحدث إصدار من التطبيق.", ShadowToast.getTextOfLatestToast())
        updateServerFails()
        check.performClick()
        settled("asking")
        assertEquals("تعذّر البحث عن تحديث. حاول لاحقاً.", ShadowToast.getTextOfLatestToast())
        UpdateStub.install()
    }

    @Test
    fun downloadShowsProgressAndVerifiedFileIsCommittedToInstaller() {
        UpdateStub.holdAfter = 150_000
        UpdateStub.go = CountDownLatch(1)
        launch()
        waitFor("حدّث الآن")
        tap("حدّث الآن")
        waitFor("%\u2069 · \u20680.1\u2069 من \u20680.3\u2069 م.ب")
        UpdateStub.go.countDown()
        waitFor("وافق على «تحديث»")
        val sha = MessageDigest.getInstance("SHA-256").digest(UpdateStub.apk).joinToString("") { "%02x".format(it) }
        assertEquals(listOf("$sha.apk"), updates.list()!!.toList())
        committed()
    }

    @Test
    fun cutDownloadResumesFromPartFile() {
        UpdateStub.cutAfter = 100_000
        launch()
        waitFor("حدّث الآن")
        tap("حدّث الآن")
        waitFor("تعذّر الاتصال بخادم التحديثات.")
        assertEquals(100_000L, updates.listFiles()!!.single { it.name.endsWith(".part") }.length())
        tap("أعد المحاولة")
        waitFor("وافق على «تحديث»")
        assertEquals(300_000L, UpdateStub.served)
    }

    @Test
    fun fileNotMatchingTheReleaseIsDeletedAndFailureShown() {
        UpdateStub.tamper = true
        launch()
        waitFor("حدّث الآن")
        tap("حدّث الآن")
        waitFor("الملف الذي وصل غير مكتمل. أعد المحاولة.")
        assertEquals(0, updates.list()!!.size)
    }

    @Test
    fun withoutInstallPermissionPromptOpensSettingThenGoesOn() {
        launch(canInstall = false)
        waitFor("حدّث الآن")
        tap("حدّث الآن")
        waitFor("افتح الإعدادات")
        started()
        tap("افتح الإعدادات")
        val setting = started().single()
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, setting.action)
        assertEquals("package:com.telnodex", setting.dataString)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        resume()
        waitFor("وافق على «تحديث»")
    }

    @Test
    fun installerAnswerOpensConfirmationThenShowsFailure() {
        launch()
        waitFor("حدّث الآن")
        tap("حدّث الآن")
        waitFor("وافق على «تحديث»")
        started()
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        answer(PackageInstaller.STATUS_PENDING_USER_ACTION, confirm)
        rule.waitUntil(timeoutMillis = 10_000) { rule.waitForIdle(); started().any { it.action == confirm.action } }
        answer(PackageInstaller.STATUS_FAILURE_STORAGE)
        waitFor("لا توجد مساحة كافية على الهاتف لتثبيت التحديث.")
        assertTrue(shown("أعد المحاولة"))
    }

    @Test
    fun releaseWithoutApkOffersItsLinkOrElseTheOffice() {
        UpdateStub.link = "https://cleanit.example/cleanit-2.1.apk"
        launch()
        waitFor("حمّل الإصدار الجديد من الرابط")
        started()
        tap("حمّل التحديث")
        val view = started().single()
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(UpdateStub.link, view.dataString)
        UpdateStub.link = ""
        resume()
        waitFor("اطلب ملف التحديث من المكتب.")
        assertFalse(shown("حمّل التحديث"))
        assertEquals(0L, UpdateStub.served)
    }
}

private fun own(name: String) = ShadowPackageInstaller.ShadowSession::class.java.getDeclaredField(name).apply { isAccessible = true }

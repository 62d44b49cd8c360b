package com.telnodex

import android.content.Context
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import com.telnodex.data.NewLogin
import com.telnodex.data.Outcome
import com.telnodex.data.Repo
import com.telnodex.data.ServiceLocator
import com.telnodex.stubs.Backend
import kotlinx.coroutines.runBlocking

/** Shared test set-up: the replacement backend, freshly seeded, and the app's Repo as ServiceLocator builds it. */
object Fixtures {
    val context: Context get() = ApplicationProvider.getApplicationContext()

    /**
     * Starts and re-seeds [Backend], clears the session and guest state, and answers a new
     * ServiceLocator Repo. [device] is the install id (null: a new random install, which the
     * server treats as a new device for three days).
     */
    fun repo(device: String? = Backend.KNOWN_DEVICE): Repo {
        Backend.start()
        Backend.reset()
        ServiceLocator::class.java.getDeclaredField("repo").apply { isAccessible = true }.set(ServiceLocator, null)
        // A read an earlier test left on its main looper never resumes: NewLogin starts afresh.
        NewLogin::class.java.getDeclaredField("reading").apply { isAccessible = true }.set(null, null)
        NewLogin.clear()
        context.getSharedPreferences("cleanit.guest", Context.MODE_PRIVATE).edit().clear().commit()
        context.getSharedPreferences("cleanit.session", Context.MODE_PRIVATE).edit().clear()
            .apply { if (device != null) putString("installId", device) }.commit()
        return ServiceLocator.repo(context)
    }

    /** [repo], signed in as the seeded customer (or [phone]). */
    fun signedIn(phone: String = Backend.CUSTOMER_PHONE, password: String = Backend.CUSTOMER_PASSWORD,
                 device: String? = Backend.KNOWN_DEVICE): Repo = repo(device).also {
        val out = runBlocking { it.signIn(phone, password) }
        check(out is Outcome.Ok) { "sign-in failed: $out" }
    }

    /** Waits up to five seconds for [condition]. */
    fun eventually(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "condition not met in 5 s" }
            Thread.sleep(50)
        }
    }

    /** Waits for [text], scrolling the screen's lists to it (they compose only what is in view). */
    fun ComposeTestRule.find(text: String) = waitUntil(10_000) {
        val lists = onAllNodes(hasScrollToNodeAction())
        for (i in lists.fetchSemanticsNodes().indices) runCatching { lists[i].performScrollToNode(hasText(text, substring = true)) }
        onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /** Clicks [text]'s node once [find] has it (by its click action: a floating bar may cover it). */
    fun ComposeTestRule.tap(text: String) {
        find(text)
        onAllNodesWithText(text, substring = true)[0].performSemanticsAction(SemanticsActions.OnClick)
    }
}

package com.telnodex

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.mutableStateOf
import com.telnodex.data.AppUpdate
import com.telnodex.data.NewLogin
import com.telnodex.data.ServerWatch
import com.telnodex.data.ServiceLocator
import com.telnodex.push.Push
import com.telnodex.ui.Shell
import com.telnodex.ui.components.NewLoginBlocker
import com.telnodex.ui.components.ServerDownBlocker
import com.telnodex.ui.components.UpdatePrompt
import com.telnodex.ui.theme.CleanItTheme
import java.util.UUID

class MainActivity : ComponentActivity() {

    /**
     * Null means no request is pending; Shell clears it through onRequestOpened once it has
     * acted on it.
     */
    private val openRequest = mutableStateOf<String?>(null)
    /**
     * Set by NewLoginBlocker's security action and reset once Shell reports the password screen
     * opened.
     */
    private val openPassword = mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Draw behind the system bars.
        enableEdgeToEdge()
        val repo = ServiceLocator.repo(applicationContext)
        openRequest.value = requestIn(intent)
        // Touch the shared state holders so they exist before the first frame.
        ServerWatch.down
        AppUpdate.offer
        AppUpdate.stage
        AppUpdate.confirmation
        NewLogin.alerts
        NewLogin.lockedUntil
        setContent {
            CleanItTheme {
                Shell(
                    repo = repo,
                    openRequest = openRequest.value,
                    onRequestOpened = { openRequest.value = null },
                    openPassword = openPassword.value,
                    onPasswordOpened = { openPassword.value = false },
                )
                // These overlays are declared after Shell, so each is composed on top of it.
                UpdatePrompt()
                NewLoginBlocker(repo, onChangePassword = { openPassword.value = true })
                ServerDownBlocker()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Re-check for updates and new sign-ins each time the activity comes
        // to the foreground.
        val repo = ServiceLocator.repo(applicationContext)
        AppUpdate.check(this, force = true)
        NewLogin.check(repo)
    }

    // A new intent replaces the pending request if it carries a valid one.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps the activity's intent in step with this delivery, so later reads do not see the
        // launching intent.
        setIntent(intent)
        requestIn(intent)?.let { openRequest.value = it }
    }

    // Only a well-formed UUID is accepted as a request id.
    private fun requestIn(intent: Intent?): String? {
        val id = intent?.getStringExtra(Push.EXTRA_REQUEST_ID)
        // UUID.fromString also accepts shorter, non-canonical forms, so the length check keeps
        // only the 36-character form.
        if (id == null || id.length != 36) return null
        return if (runCatching { UUID.fromString(id) }.isSuccess) id else null
    }
}

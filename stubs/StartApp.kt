// Stands in for the host that starts CleanIt on a phone: starts the replacement servers
// (Backend.kt, UpdateStub.kt) on 127.0.0.1, launches MainActivity under Robolectric the way the
// launcher would, lets it settle, and writes a screenshot of the screen (Robolectric's native
// graphics) to target/cleanit-start.png. Run by the README's start command; not part of `mvn test`
// (surefire's default includes leave it out).
package com.telnodex.stubs

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import com.telnodex.MainActivity
import java.io.File
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    companion object {
        @BeforeClass @JvmStatic fun servers() {
            Backend.start()
            UpdateStub.install()
        }
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        rule.mainClock.advanceTimeBy(3_000)
        rule.waitForIdle()
        val shot = File("target/cleanit-start.png").absoluteFile
        shot.outputStream().use { rule.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("CleanIt started; screenshot: $shot")
    }
}

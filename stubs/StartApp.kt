// Stands in for the host that starts CleanIt on a phone: starts the replacement servers
// (Backend.kt, UpdateStub.kt) on 127.0.0.1 and the manifest's Firebase init provider, launches
// MainActivity under Robolectric the way the launcher would, lets it settle, and writes a
// screenshot of the screen (Robolectric's native graphics) to target/cleanit-start.png. Run by the
// README's start command; not part of `mvn test` (surefire's default includes leave it out).
package com.telnodex.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.google.firebase.provider.FirebaseInitProvider
import com.telnodex.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// A phone's screen: Robolectric's default 320x470 dp pushes the intro's text off the page.
@Config(qualifiers = "w411dp-h891dp")
class StartApp {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun start() {
        Backend.start()
        UpdateStub.install()
        // The host starts the manifest's content providers before the activity (Firebase's init).
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "com.telnodex.firebaseinitprovider")
        val app = ActivityScenario.launch(MainActivity::class.java)
        rule.mainClock.advanceTimeBy(3_000)
        rule.waitForIdle()
        val shot = File("target/cleanit-start.png").absoluteFile
        app.onActivity {
            val screen = it.window.decorView
            val image = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
            screen.draw(Canvas(image))
            shot.outputStream().use { out -> image.compress(Bitmap.CompressFormat.PNG, 100, out) }
        }
        println("CleanIt started; screenshot: $shot")
    }
}

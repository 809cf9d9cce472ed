/*
 * A run of the app without assertions and without TestStation, so the player and the metadata use
 * station.url if the JVM was given it, and the station's own address otherwise. The steps run in a
 * fixed order: bind the service, launch the activity, then each tap followed by 2 s of running,
 * then the -Dseconds wait, then the printouts and the screenshot. No rule destroys the service
 * here, so the test does it at the end.
 */
package ro.selretor.radio

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.FileOutputStream
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start (README): Robolectric stands for the phone. It binds PlaybackService and launches MainActivity
 * as Android does, taps the controls named by -Dtap (labels, comma-separated), lets the app run for
 * -Dseconds, then prints the screen's texts and the activities the app started, and saves target/screen.png.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartExample {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        val service = bindPlaybackService()
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.runApp(2_000)
        // With no -Dtap the default "" splits into one blank entry, which the filter drops, so
        // nothing is tapped. For example, -Dtap=▶,Ⅱ taps ▶ and then Ⅱ.
        System.getProperty("tap", "").split(",").filter { it.isNotBlank() }.forEach {
            println("tap: $it")
            // Matches either a label or a content description, so icons can be tapped by their
            // description; the call fails unless exactly one node matches.
            compose.onNode(hasText(it) or hasContentDescription(it)).performClick()
            compose.runApp(2_000)
        }
        // The default is 3 seconds; a value that is not a number throws NumberFormatException.
        compose.runApp(System.getProperty("seconds", "3").toLong() * 1000)
        println("screen:")
        compose.onRoot(useUnmergedTree = true).printToString().lines()
            .filter { "Text = " in it || "ContentDescription = " in it }.forEach { println("  " + it.trim(' ', '|')) }
        val app = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>())
        // Reads the queue until it is empty (null), printing every activity the app started.
        while (true) app.nextStartedActivity?.let { println("started: ${it.action} ${it.data}") } ?: break
        scenario.onActivity {
            val view = it.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            FileOutputStream("target/screen.png").use { out -> bitmap.compress(Bitmap.CompressFormat.PNG, 100, out) }
        }
        println("screenshot: target/screen.png")
        service.destroy()
    }
}

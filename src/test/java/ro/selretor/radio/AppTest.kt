/*
 * Robolectric tests of the whole app against a TestStation. Each test launches the app, drives it
 * through Compose, and checks the screen's texts, the activities the app starts, and how it reacts
 * to the station's answers. The station rule is order 0, so the server runs and station.url is set
 * before the compose rule and before any launch. waitFor and refresh go through runApp, which
 * moves the main looper and Compose's clock together.
 */
package ro.selretor.radio

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class AppTest {
    @get:Rule(order = 0) val station = TestStation()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    /**
     * Fetching the list gives false when no node matches and true when several do, where
     * onNodeWithText would fail instead; runApp uses it as its stop condition.
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun waitFor(text: String) {
        // runApp returns as soon as the text shows; if it has not shown after 10 s, assertExists
        // reports the failure.
        compose.runApp(10_000) { shows(text) }
        compose.onNodeWithText(text).assertExists()
    }

    @Test fun opensOnTheStationScreen() {
        station.launchApp()
        listOf("SAMPLE STATION", "SAMPLE FM", "Sample Station", "LIVE • Muzică 24/7", "▶", "station.example")
            .forEach { compose.onNodeWithText(it).assertExists() }
    }

    @Test fun iconsOpenTheStationPages() {
        station.launchApp()
        val app = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>())
        mapOf(
            "Facebook Sample Station" to "https://www.facebook.com/samplestation/",
            "TikTok @samplehost" to "https://www.tiktok.com/@samplehost"
        ).forEach { (icon, page) ->
            compose.onNodeWithContentDescription(icon).performClick()
            // Takes the intent from the queue of started activities, so each icon is checked only
            // against the activity that its own click started.
            val intent = app.nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(Uri.parse(page), intent.data)
        }
    }

    @Test fun playsPausesAndResumesTheStream() {
        station.launchApp()
        compose.runApp(2_000)
        compose.onNodeWithText("▶").performClick()
        waitFor("●  LIVE")
        compose.onNodeWithText("Ⅱ").performClick()
        // A pause is shown by the station label from the opening screen coming back.
        waitFor("SAMPLE FM")
        compose.onNodeWithText("▶").performClick()
        waitFor("●  LIVE")
    }

    /** Runs the app past its next 15 s metadata refresh. */
    private fun refresh() {
        val requests = station.metadataRequests.get()
        compose.mainClock.advanceTimeBy(15_000)
        // Waits for at least two more metadata requests than were counted before the clock jump;
        // for example, with 6 counted before, it waits until 8. The extra 200 ms lets the screen
        // take the answers in.
        compose.runApp(5_000) { station.metadataRequests.get() >= requests + 2 }
        compose.runApp(200)
    }

    @Test fun showsWhatIsPlayingAndKeepsItWhenAFetchFails() {
        station.nowPlaying = """{"title":"Song One","artist":"Artist One"}"""
        station.launchApp()
        waitFor("Song One")
        compose.onNodeWithText("Artist One").assertExists()
        // From now on the server sends the same body with status 500, so the refresh fetch fails.
        station.status = 500
        refresh()
        compose.onNodeWithText("Song One").assertExists()
        compose.onNodeWithText("Artist One").assertExists()
    }

    @Test fun listsTheLastThreeTracksAndHidesAnEmptyHistory() {
        // Gives ["Artist 1 - Track 1",…,"Artist 5 - Track 5"]; the checks below expect the first
        // three entries to be shown and the fourth not.
        station.history = (1..5).joinToString(",", "[", "]") { "\"Artist $it - Track $it\"" }
        station.launchApp()
        waitFor("ULTIMELE PIESE")
        (1..3).forEach { compose.onNodeWithText("Track $it").assertExists() }
        compose.onNodeWithText("Track 4").assertDoesNotExist()
        station.history = "[]"
        refresh()
        compose.onNodeWithText("ULTIMELE PIESE").assertDoesNotExist()
    }
}

/*
 * Tests RmmMetadataRepository against a TestStation. nowPlaying serves the given JSON and fetches
 * it; the cases show which field wins, how a single line splits into artist and title, which array
 * the history is read from, and that failures give null or an empty list.
 */
package ro.selretor.radio.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import ro.selretor.radio.TestStation

class RmmMetadataRepositoryTest {
    @get:Rule val station = TestStation()

    private fun nowPlaying(json: String): TrackInfo? {
        station.nowPlaying = json
        return RmmMetadataRepository.fetchNowPlaying()
    }

    @Test fun readsTheTrackPlayingNow() {
        assertEquals(TrackInfo("T", "A"), nowPlaying("""{"now_playing":"X - Y","title":"T","artist":"A"}"""))
        // The first separator of the list wins, whatever its place in the text; the artist stands before it
        assertEquals(TrackInfo("C", "A | B"), nowPlaying("""{"text":"A | B - C"}"""))
        assertEquals(TrackInfo("Y", "X"), nowPlaying("""{"title":"X – Y"}"""))
        // A text with no separator becomes the whole title, with "Aurora FM" as the artist.
        assertEquals(TrackInfo("Solo", "Aurora FM"), nowPlaying("""{"current":"Solo"}"""))
        assertEquals(TrackInfo("Top", "Art"), nowPlaying("""{"data":{"title":"Deep"},"title":"Top","meta":{"artist":"Art"}}"""))
    }

    @Test fun readsTheHistoryFromTheLongestArray() {
        // The songs array (6 entries) is longer than x (2). The number entry is skipped, and F - 6
        // is left out of the four tracks expected.
        station.history = """{"x":[1,2],"data":{"songs":["A - 1",{"title":"2","artist":"B"},3,"D - 4","E - 5","F - 6"]}}"""
        assertEquals(
            listOf(TrackInfo("1", "A"), TrackInfo("2", "B"), TrackInfo("4", "D"), TrackInfo("5", "E")),
            RmmMetadataRepository.fetchHistory()
        )
    }

    @Test fun failuresGiveNothing() {
        station.history = "[\"A - 1\"]"
        station.status = 500
        assertNull(nowPlaying("""{"title":"T","artist":"A"}"""))
        assertEquals(emptyList<TrackInfo>(), RmmMetadataRepository.fetchHistory())
        station.status = 200
        // An unclosed array, and an unclosed object below, with status 200.
        station.history = "[\"A - 1\""
        assertNull(nowPlaying("""{"title":"T""""))
        assertEquals(emptyList<TrackInfo>(), RmmMetadataRepository.fetchHistory())
    }
}

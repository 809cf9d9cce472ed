/*
 * Fetches the station's current track and recent history over HTTP and maps loosely shaped JSON to
 * TrackInfo. Both public calls read the body through get. fetchNowPlaying parses one object with
 * parseTrack, while fetchHistory gathers every nested array via collectArrays and parses entries
 * from the longest one. findString searches the whole tree for title and artist, and parseCombined
 * splits a single string as a fallback. Any failure gives null or an empty list.
 */
package ro.selretor.radio.data

import java.net.HttpURLConnection
import java.net.URL
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

object RmmMetadataRepository {
    val NOW_PLAYING_URL get() = "$stationUrl/wp-json/station/v1/now-playing"
    val HISTORY_URL get() = "$stationUrl/wp-json/station/v1/history"

    fun fetchNowPlaying(): TrackInfo? = runCatching {
        val json = JSONObject(get(NOW_PLAYING_URL))
        parseTrack(json)
    }.getOrNull()

    fun fetchHistory(): List<TrackInfo> = runCatching {
        val text = get(HISTORY_URL).trim()
        // A body starting with "[" is parsed as an array and anything else as an object, and a
        // JSONException is caught by runCatching.
        val root = if (text.startsWith("[")) JSONArray(text) else JSONObject(text)
        val arrays = mutableListOf<JSONArray>()
        collectArrays(root, arrays)
        // The longest array anywhere in the response is taken as the history list
        val array = arrays.maxByOrNull { it.length() }

        if (array == null) {
            emptyList()
        } else {
            buildList {
                // Only the first five entries are read. For example, a 12-item array gives items 0
                // to 4, and unusable or blank-title entries are dropped, so fewer than five may be
                // returned.
                for (i in 0 until min(array.length(), 5)) {
                    val item = array.opt(i)
                    val track = when (item) {
                        is JSONObject -> parseTrack(item)
                        is String -> parseCombined(item)
                        else -> null
                    }
                    if (track != null && track.title.isNotBlank()) add(track)
                }
            }
        }
    }.getOrDefault(emptyList())

    /**
     * This blocks the calling thread, so on Android it must run off the main thread. An error
     * response makes inputStream throw, and the callers absorb that.
     */
    private fun get(url: String): String {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 7000
            readTimeout = 7000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", "AuroraFM-Android/1.1")
        }
        return try {
            conn.inputStream.bufferedReader().use { it.readText() }
        } finally {
            conn.disconnect()
        }
    }

    private fun parseTrack(obj: JSONObject): TrackInfo? {
        val title = findString(obj, setOf("title", "song", "track", "name", "song_title", "track_title"))
        val artist = findString(obj, setOf("artist", "author", "performer", "song_artist", "track_artist"))

        if (!title.isNullOrBlank() && !artist.isNullOrBlank()) {
            return TrackInfo(title.trim(), artist.trim())
        }

        val combined = findString(obj, setOf("now_playing", "nowplaying", "current", "text", "songtext"))
            ?: title?.takeIf { it.isNotBlank() }

        return combined?.let(::parseCombined)
    }

    private fun parseCombined(value: String): TrackInfo {
        val clean = value.trim()
        val separators = listOf(" - ", " – ", " — ", " | ")
        // Separators are tried in list order, and the first one found after position 0 wins. For
        // example, "Band - Song | Live" gives artist "Band" and title "Song | Live".
        for (sep in separators) {
            val idx = clean.indexOf(sep)
            if (idx > 0) {
                return TrackInfo(
                    title = clean.substring(idx + sep.length).trim(),
                    artist = clean.substring(0, idx).trim()
                )
            }
        }
        // With no separator, the whole text becomes the title and a fixed fallback artist is used.
        return TrackInfo(clean, "Aurora FM")
    }

    private fun findString(any: Any?, keys: Set<String>): String? {
        when (any) {
            is JSONObject -> {
                val iterator = any.keys()
                while (iterator.hasNext()) {
                    val key = iterator.next()
                    val value = any.opt(key)
                    // Keys are matched case-insensitively against the lowercase set. Strings at
                    // this level are checked before nested values are searched, so a shallow match
                    // beats a deeper one.
                    if (key.lowercase() in keys && value is String && value.isNotBlank()) return value
                }
                val nestedIterator = any.keys()
                while (nestedIterator.hasNext()) {
                    findString(any.opt(nestedIterator.next()), keys)?.let { return it }
                }
            }
            is JSONArray -> for (i in 0 until any.length()) {
                findString(any.opt(i), keys)?.let { return it }
            }
        }
        return null
    }

    private fun collectArrays(any: Any?, out: MutableList<JSONArray>) {
        when (any) {
            is JSONArray -> {
                // Each array is added before its children, so nested arrays also compete in
                // fetchHistory's maxByOrNull.
                out.add(any)
                for (i in 0 until any.length()) collectArrays(any.opt(i), out)
            }
            is JSONObject -> {
                val iterator = any.keys()
                while (iterator.hasNext()) collectArrays(any.opt(iterator.next()), out)
            }
        }
    }
}

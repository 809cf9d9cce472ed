/*
 * Holds a track's title and artist, with fixed labels shown for blank values.
 */
package ro.selretor.radio.data

data class TrackInfo(
    val title: String,
    val artist: String
) {
    val displayTitle: String get() = title.ifBlank { "Aurora FM" }
    val displayArtist: String get() = artist.ifBlank { "LIVE • Muzică 24/7" }
}

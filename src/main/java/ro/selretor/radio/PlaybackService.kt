/*
 * A media session service that owns one ExoPlayer: onCreate gives the player the live stream and
 * wraps it in a session, onGetSession hands that session to every controller, and onDestroy
 * releases the player first, then the session.
 */
package ro.selretor.radio

import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import ro.selretor.radio.data.stationUrl

/** Plays the station's live stream; MainActivity's MediaController drives it. */
class PlaybackService : MediaSessionService() {
    private var session: MediaSession? = null

    override fun onCreate() {
        super.onCreate()
        val player = ExoPlayer.Builder(this).build()
        // stationUrl is read only here, so station.url must already be set when the service is
        // created.
        player.setMediaItem(MediaItem.fromUri("$stationUrl/stream"))
        session = MediaSession.Builder(this, player).build()
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo) = session

    override fun onDestroy() {
        session?.run {
            player.release()
            release()
        }
        session = null
        super.onDestroy()
    }
}

/*
 * Connects a media controller to this app's playback service and gives a Compose screen a function
 * that returns that controller once it is ready. The screen keeps three pieces of state: whether
 * audio is playing, the current track and the recent tracks. Two effects refresh this state in
 * endless loops. One reads the controller's playing flag every half second. The other fetches
 * track metadata from the repository on the IO dispatcher every 15 seconds. The play button drives
 * the controller directly, while labels and colors follow the polled flag, so the display can
 * trail a tap by up to half a second.
 */
package ro.selretor.radio

import android.content.ComponentName
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import ro.selretor.radio.data.RmmMetadataRepository
import ro.selretor.radio.data.TrackInfo

class MainActivity : ComponentActivity() {
    /**
     * Assigned in onCreate before setContent reads it and released in onDestroy; because it is
     * lateinit, any read before onCreate would throw.
     */
    private lateinit var controllerFuture: ListenableFuture<MediaController>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The token names PlaybackService in this package, so the controller binds to that
        // service's session; buildAsync returns at once and the connection finishes later on the
        // future.
        val token = SessionToken(this, ComponentName(this, PlaybackService::class.java))
        controllerFuture = MediaController.Builder(this, token).buildAsync()
        // RmmApp gets the controller once it is connected, and null before that or if it failed.
        setContent { RmmApp { if (controllerFuture.isDone) runCatching { controllerFuture.get() }.getOrNull() else null } }
    }

    override fun onDestroy() {
        // Releases the connected controller, or cancels the connection if it is still pending, so
        // the activity stops holding the service's session.
        MediaController.releaseFuture(controllerFuture)
        super.onDestroy()
    }
}

@Composable
fun RmmApp(controllerProvider: () -> MediaController?) {
    var playing by remember { mutableStateOf(false) }
    // This placeholder is shown until the first successful now-playing fetch replaces it.
    var now by remember { mutableStateOf(TrackInfo("Sample Station", "LIVE • Muzică 24/7")) }
    var history by remember { mutableStateOf(emptyList<TrackInfo>()) }
    val bg = Brush.verticalGradient(listOf(Color(0xFF07162B), Color(0xFF0D2E55), Color(0xFF07162B)))
    val uriHandler = LocalUriHandler.current

    // Poll the controller's playback state
    LaunchedEffect(Unit) {
        while (true) {
            // A missing controller counts as not playing, so the idle label and the play icon show
            // until the connection completes.
            playing = controllerProvider()?.isPlaying == true
            // At 500 ms, the play state on screen lags the real player by at most about half a
            // second plus recomposition time.
            delay(500)
        }
    }

    // Refresh now-playing and history metadata periodically
    LaunchedEffect(Unit) {
        while (true) {
            // Both fetches run on the IO dispatcher so that their blocking network work does not
            // stall the main thread.
            withContext(Dispatchers.IO) {
                // A null result keeps the previous track on screen. History is replaced by
                // whatever fetchHistory returns, and an empty list hides the recent-tracks
                // section.
                RmmMetadataRepository.fetchNowPlaying()?.let { now = it }
                history = RmmMetadataRepository.fetchHistory()
            }
            // The delay starts only after both fetches finish, so each cycle takes 15 seconds plus
            // the time the fetches took.
            delay(15_000)
        }
    }

    Box(
        modifier = Modifier.fillMaxSize().background(bg).padding(horizontal = 24.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(Modifier.height(20.dp))

            Image(
                painter = painterResource(R.drawable.rmm_logo),
                contentDescription = "Sample Station",
                modifier = Modifier.width(300.dp).height(130.dp)
            )
            Spacer(Modifier.height(10.dp))
            Text("SAMPLE STATION", color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
            Text("Din 2006 • Destinația muzicii tale", color = Color(0xFF9DB9D7), fontSize = 14.sp)

            Spacer(Modifier.height(34.dp))

            Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(28.dp), color = Color.White.copy(alpha = 0.07f)) {
                Column(Modifier.padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    // Label and color come from the polled flag, not from the controller, so they
                    // change on the next poll after a tap.
                    Text(if (playing) "●  LIVE" else "SAMPLE FM", color = if (playing) Color(0xFF52F0A0) else Color(0xFF80BFFF), fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(14.dp))

                    Text(
                        now.displayTitle,
                        color = Color.White,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.Center,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                    Text(
                        now.displayArtist,
                        color = Color(0xFFB8CBE0),
                        fontSize = 14.sp,
                        textAlign = TextAlign.Center,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )

                    Spacer(Modifier.height(24.dp))
                    // The whole handler does nothing while the controller is null, so taps before
                    // the connection completes are dropped.
                    Button(
                        onClick = {
                            controllerProvider()?.let {
                                // isPlaying is read live from the controller, not from the polled
                                // flag, so a tap acts on the player's actual state even when the
                                // display has not caught up.
                                if (it.isPlaying) it.pause() else {
                                    // In STATE_IDLE, for example after a stop or a playback error,
                                    // play alone sets playWhenReady but does not start audio.
                                    // Calling prepare first reloads the media.
                                    if (it.playbackState == Player.STATE_IDLE) it.prepare()
                                    it.play()
                                }
                            }
                        },
                        modifier = Modifier.size(88.dp),
                        shape = CircleShape,
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF2E8BFF))
                    ) { Text(if (playing) "Ⅱ" else "▶", color = Color.White, fontSize = 29.sp) }
                }
            }

            Spacer(Modifier.height(18.dp))
            Text("MUZICĂ 24/7 • FĂRĂ PAUZE", color = Color(0xFF7FA7D2), fontSize = 12.sp, fontWeight = FontWeight.Bold)

            // Stays hidden until a fetch returns at least one track, and hides again whenever a
            // later fetch returns an empty list.
            if (history.isNotEmpty()) {
                Spacer(Modifier.height(22.dp))
                Text("ULTIMELE PIESE", modifier = Modifier.fillMaxWidth(), color = Color(0xFF80BFFF), fontSize = 12.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(8.dp))
                // Only the first three entries are shown, in the order the repository returned
                // them. A list of five shows items 0 to 2.
                history.take(3).forEach {
                    Surface(Modifier.fillMaxWidth().padding(vertical = 3.dp), shape = RoundedCornerShape(14.dp), color = Color.White.copy(alpha = 0.045f)) {
                        Column(Modifier.padding(horizontal = 14.dp, vertical = 9.dp)) {
                            Text(it.displayTitle, color = Color.White, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            Text(it.displayArtist, color = Color(0xFF91AECB), fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                    }
                }
            }

            Spacer(Modifier.height(4.dp))
            // Each icon opens its profile page through the composition's URI handler, which hands
            // the link to whatever app on the device accepts it.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                Image(
                    painter = painterResource(R.drawable.facebook_icon),
                    contentDescription = "Facebook Sample Station",
                    modifier = Modifier.size(78.dp).clickable { uriHandler.openUri("https://www.facebook.com/samplestation/") }
                )
                Spacer(Modifier.width(38.dp))
                Image(
                    painter = painterResource(R.drawable.tiktok_icon),
                    contentDescription = "TikTok @samplehost",
                    modifier = Modifier.size(78.dp).clickable { uriHandler.openUri("https://www.tiktok.com/@samplehost") }
                )
            }

            Spacer(Modifier.height(12.dp))
            Text("station.example", color = Color(0xFF4E7093), fontSize = 13.sp)
            Spacer(Modifier.height(10.dp))
        }
    }
}

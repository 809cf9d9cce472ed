package ro.selretor.radio

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** A station on 127.0.0.1 for the tests, with station.url pointed at it: serves the JSON it is given and an endless WAV stream. */
class TestStation : ExternalResource() {
    @Volatile var nowPlaying = "{}"
    @Volatile var history = "[]"
    @Volatile var status = 200
    val metadataRequests = AtomicInteger()
    /**
     * Port 0 lets the system choose a free port; before() reads the real one back from
     * server.address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private var service: ServiceController<PlaybackService>? = null
    private var scenario: ActivityScenario<MainActivity>? = null

    override fun before() {
        // One context answers every path: /stream gets the endless WAV, a path ending in /history
        // gets history, and any other path gets nowPlaying.
        server.createContext("/") { exchange ->
            runCatching {
                if (exchange.requestURI.path == "/stream") {
                    // With HttpServer, a length of 0 sends a chunked body of any length.
                    exchange.sendResponseHeaders(200, 0)
                    exchange.responseBody.write(wavHeader())
                    while (true) {
                        // 4410 bytes is 2205 16-bit samples, or 50 ms of 44.1 kHz mono audio,
                        // written about every millisecond.
                        exchange.responseBody.write(ByteArray(4410))
                        Thread.sleep(1)
                    }
                }
                // Stream requests never reach this line, so the counter counts only metadata
                // requests; AppTest's refresh waits on it.
                metadataRequests.incrementAndGet()
                val body = (if (exchange.requestURI.path.endsWith("/history")) history else nowPlaying).toByteArray()
                // The status applies to both metadata paths, and the body is sent even with an
                // error status.
                exchange.sendResponseHeaders(status, body.size.toLong())
                exchange.responseBody.write(body)
            }
            exchange.close()
        }
        // A pool thread per request, so the endless stream does not block the metadata requests.
        server.executor = Executors.newCachedThreadPool()
        server.start()
        System.setProperty("station.url", "http://127.0.0.1:${server.address.port}")
    }

    /** Binds the playback service and launches MainActivity, as Android does when the user opens the app. */
    fun launchApp() {
        service = bindPlaybackService()
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    override fun after() {
        scenario?.close()
        // Undone in the reverse order of launchApp.
        service?.destroy()
        server.stop(0)
    }

    /** A 44.1 kHz 16-bit mono PCM WAV header for data of unknown length. */
    private fun wavHeader() = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        .put("RIFF".toByteArray()).putInt(-1).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
        .putInt(44100).putInt(88200).putShort(2).putShort(16).put("data".toByteArray()).putInt(-1).array()
}

/** Binds PlaybackService as Android would for MainActivity's MediaController; Robolectric binds none by itself. */
fun bindPlaybackService(): ServiceController<PlaybackService> {
    val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    val component = ComponentName(app, PlaybackService::class.java)
    // create() runs onCreate, so the player takes the station.url set at this moment.
    val service = Robolectric.buildService(PlaybackService::class.java).create()
    val binder = service.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(component))
    // A later bindService to this component gets this binder, the same one onBind returned for the
    // MediaSessionService action.
    shadowOf(app).setComponentNameAndServiceForBindService(component, binder)
    return service
}

/** Runs the app for about [millis] or until [done]: the main looper, whose clock ExoPlayer's thread waits on, and Compose's clock. */
fun ComposeTestRule.runApp(millis: Long, done: () -> Boolean = { false }) {
    // The bound is wall-clock time. Each pass moves the main looper and Compose's clock by 20 ms
    // each and sleeps 20 ms, so 2_000 gives at most about 100 passes. A done that is already true
    // returns before the first pass.
    val end = System.currentTimeMillis() + millis
    while (!done() && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        mainClock.advanceTimeBy(20)
        Thread.sleep(20)
    }
}

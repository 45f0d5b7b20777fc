/*
 * Shows a radio player screen that plays a station stream through a Media3 MediaController
 * connected to PlaybackService, and polls the station for track titles. MainActivity builds the
 * controller asynchronously in onStart, releases it in onStop, and passes the current controller
 * (or null) to MDRPlayer as Compose state, so the screen recomposes when the connection arrives or
 * goes away. MDRPlayer mirrors the player's playing flag through a listener, starts or stops the
 * stream from one button, and refreshes the now-playing title and recent list every ten seconds
 * through fetchMDRInfo. sendAndroidEvent posts small JSON usage events and ignores any failure.
 */
package com.mirobex.app

import android.content.ComponentName
import android.os.Bundle
import android.text.Html
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

private val MDRBlue = Color(0xFF007AA5)

private val MDRGold = Color(0xFF9C7C38)

// Java system properties, settings of the app's host; unset on a device, where the defaults stand.
private val STATION_URL
    get() = System.getProperty("mdr.station.url", "http://quincy.torontocast.com:2700")

/**
 * Being a getter, this is rebuilt from STATION_URL on each access, so a changed property applies
 * on the next PLAY press.
 */
private val STREAM_URL
    get() = "$STATION_URL/stream.m3u"

private val APP_EVENT_URL
    get() = System.getProperty("mdr.event.url", "https://radio-events.example/api/android-event")

/**
 * Sent as the "version" field of every usage event.
 */
private const val APP_VERSION = "1.3-beta"

class MainActivity : ComponentActivity() {
    /**
     * Kept so that onStop can release it and the listener in onStart can tell whether its future
     * is still the current one.
     */
    private var controllerFuture: ListenableFuture<MediaController>? = null

    // Null until the controller has connected to PlaybackService's session.
    private var controller by mutableStateOf<MediaController?>(null)

    /**
     * Content is set once; because controller is snapshot state, assigning it later recomposes
     * MDRPlayer with the new value.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { MDRPlayer(controller) }
    }

    /**
     * Each start builds a fresh connection, since onStop drops the previous one.
     */
    override fun onStart() {
        super.onStart()
        val token = SessionToken(this, ComponentName(this, PlaybackService::class.java))
        val future = MediaController.Builder(this, token).buildAsync()
        controllerFuture = future
        // A future that onStop released meanwhile no longer belongs to this screen.
        future.addListener(
            { if (controllerFuture === future) controller = future.get() },
            ContextCompat.getMainExecutor(this)
        )
    }

    /**
     * releaseFuture cancels a pending connection or releases a connected controller; clearing
     * controller disables the button until the next onStart connects again.
     */
    override fun onStop() {
        controllerFuture?.let { MediaController.releaseFuture(it) }
        controllerFuture = null
        controller = null
        super.onStop()
    }
}

/**
 * A null controller shows the screen with the button disabled; polling for titles runs regardless.
 */
@Composable
fun MDRPlayer(controller: MediaController?) {
    val scope = rememberCoroutineScope()

    // Keyed on controller so a new controller restarts this state from its own playing flag; null
    // gives false.
    var isPlaying by remember(controller) {
        mutableStateOf(controller?.isPlaying == true)
    }

    var nowPlaying by remember { mutableStateOf("Loading...") }
    var recentSongs by remember { mutableStateOf<List<String>>(emptyList()) }

    // Keyed on controller, so when the controller changes, the listener is removed from the old
    // one before being added to the new one.
    DisposableEffect(controller) {
        val c = controller
        if (c == null) {
            // The null branch still has to return a dispose result, so it returns an empty one.
            onDispose { }
        } else {
            // Resynchronises in case playback changed between the remember above and this effect.
            isPlaying = c.isPlaying

            val listener = object : Player.Listener {
                // Reading player.isPlaying after any batch of events covers every change without
                // checking which event flags are set.
                override fun onEvents(player: Player, events: Player.Events) {
                    isPlaying = player.isPlaying
                }
            }

            c.addListener(listener)

            onDispose {
                c.removeListener(listener)
            }
        }
    }

    // Keyed on Unit, so it runs once while MDRPlayer stays composed and is not restarted by
    // controller changes; leaving the composition cancels the loop.
    LaunchedEffect(Unit) {
        sendAndroidEvent("open")

        // The wait starts after each fetch ends, so the period is the fetch time plus ten seconds;
        // one fetch makes two requests, each with 5 s connect and 5 s read timeouts.
        while (true) {
            val result = fetchMDRInfo()
            nowPlaying = result.nowPlaying
            recentSongs = result.recentSongs
            delay(10_000)
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF10161A))
    ) {
        // The width-to-height ratio of 1.92 makes the banner 187.5 dp tall on a 360 dp wide
        // screen, leaving a gap above the column that starts at 225 dp.
        Image(
            painter = painterResource(id = R.drawable.mdrive),
            contentDescription = "Valley Road FM",
            modifier = Modifier
                .align(Alignment.TopCenter)
                .fillMaxWidth()
                .aspectRatio(1.92f),
            contentScale = ContentScale.Fit
        )

        Column(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .fillMaxWidth()
                .padding(start = 24.dp, top = 225.dp, end = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = "Now Playing",
                color = MDRGold,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold
            )

            Spacer(modifier = Modifier.height(4.dp))

            Text(
                text = nowPlaying,
                color = MDRGold,
                fontSize = 21.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )

            Spacer(modifier = Modifier.height(18.dp))

            // The button toggles on the controller's live isPlaying value, while its label follows
            // the isPlaying state updated by the listener.
            Button(
                onClick = {
                    val c = controller
                    if (c != null) {
                        // Stopping and clearing leaves the player idle with no item, so the next
                        // PLAY loads the stream again from scratch.
                        if (c.isPlaying) {
                            c.stop()
                            c.clearMediaItems()
                        } else {
                            // Clearing first means that a stopped or failed earlier item is never
                            // resumed; the playlist URL is loaded anew each time.
                            c.stop()
                            c.clearMediaItems()
                            c.setMediaItem(MediaItem.fromUri(STREAM_URL))
                            c.prepare()
                            c.play()

                            // Only a start is reported; the coroutine belongs to the composition
                            // scope, so it is cancelled if the screen leaves.
                            scope.launch {
                                sendAndroidEvent("play")
                            }
                        }
                    }
                },
                modifier = Modifier
                    .width(150.dp)
                    .height(48.dp),
                enabled = controller != null,
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color.Black,
                    contentColor = MDRGold,
                    disabledContainerColor = Color.Black,
                    disabledContentColor = MDRGold.copy(alpha = 0.5f)
                )
            ) {
                Text(
                    text = if (isPlaying) "STOP" else "PLAY",
                    color = if (controller == null) {
                        MDRGold.copy(alpha = 0.5f)
                    } else {
                        MDRGold
                    },
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }

        // The whole section is hidden when no rows survive filtering or the page fetch failed.
        if (recentSongs.isNotEmpty()) {
            Column(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .padding(start = 24.dp, end = 24.dp, bottom = 26.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = "Recently Played",
                    color = Color.White,
                    fontSize = 19.sp,
                    fontWeight = FontWeight.Bold
                )

                Spacer(modifier = Modifier.height(6.dp))

                recentSongs.forEach { song ->
                    Text(
                        text = song,
                        color = Color.White,
                        fontSize = 16.sp,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.padding(vertical = 2.dp)
                    )
                }
            }
        }
    }
}

/**
 * Runs on the IO dispatcher so the network calls never block the caller's thread; any exception
 * ends the report silently.
 */
suspend fun sendAndroidEvent(eventType: String) {
    withContext(Dispatchers.IO) {
        try {
            val url = URL(APP_EVENT_URL)
            val connection = url.openConnection() as HttpURLConnection

            connection.requestMethod = "POST"
            connection.connectTimeout = 5000
            connection.readTimeout = 5000
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")

            val json = JSONObject()
                .put("event", eventType)
                .put("version", APP_VERSION)
                .toString()

            // use closes the request stream after the body is written.
            connection.outputStream.use { output ->
                output.write(json.toByteArray(Charsets.UTF_8))
            }

            // Opening the input stream makes the request complete and its response arrive;
            // HttpURLConnection throws here for error statuses, which the catch absorbs.
            connection.inputStream.close()
            connection.disconnect()
        } catch (_: Exception) {
            // Keep player running; failed event reports are ignored.
        }
    }
}

/**
 * Each part has its own try, so a failed stats call still lets the recent list load, and the
 * reverse.
 */
suspend fun fetchMDRInfo(): MDRInfo {
    return withContext(Dispatchers.IO) {
        // Defaults returned when a request or parse fails.
        var nowPlaying = "Valley Road FM"
        var recentSongs = emptyList<String>()

        try {
            val url = URL("$STATION_URL/stats?sid=1&json=1")
            val connection = url.openConnection() as HttpURLConnection
            connection.connectTimeout = 5000
            connection.readTimeout = 5000

            val text = connection.inputStream
                .bufferedReader()
                .use { it.readText() }

            val json = JSONObject(text)
            val topTitle = json.optString("songtitle")
            val streams = json.optJSONArray("streams")
            // optJSONObject(0) is null for an empty or missing array, and optString gives "" for a
            // missing key, so both cases end as "".
            val streamTitle = streams
                ?.optJSONObject(0)
                ?.optString("songtitle")
                ?: ""

            // The first stream's title wins over the top-level one; for example, streams[0] "A"
            // and top "B" give "A", and "" and "B" give "B".
            nowPlaying = when {
                streamTitle.isNotBlank() -> streamTitle
                topTitle.isNotBlank() -> topTitle
                else -> "Valley Road FM"
            }
        } catch (_: Exception) {
            // Fall back to the default title.
        }

        try {
            val url = URL("$STATION_URL/played.html?sid=1")
            val connection = url.openConnection() as HttpURLConnection
            connection.connectTimeout = 5000
            connection.readTimeout = 5000

            val html = connection.inputStream
                .bufferedReader()
                .use { it.readText() }

            // Captures the second cell of each table row. For example, a row with cells "10:01"
            // and "A &amp; B" yields "A &amp; B", which fromHtml decodes to "A & B".
            val rowRegex = Regex(
                "<tr[^>]*>.*?<td[^>]*>(.*?)</td>.*?<td[^>]*>(.*?)</td>.*?</tr>",
                setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)
            )

            // Each row's decoded second cell is kept unless blank or a header or banner row. For
            // example, rows "X", "Song Title", "x" and "Y" with nowPlaying "Y" yield "X" and "x",
            // because the now-playing check ignores case but distinct does not. At most five
            // titles are kept.
            recentSongs = rowRegex
                .findAll(html)
                .map { match ->
                    Html.fromHtml(
                        match.groupValues[2],
                        Html.FROM_HTML_MODE_LEGACY
                    ).toString().trim()
                }
                .filter { song ->
                    song.isNotBlank() &&
                        !song.equals("Song Title", ignoreCase = true) &&
                        !song.equals("Played @", ignoreCase = true) &&
                        !song.startsWith("SHOUTcast Server", ignoreCase = true) &&
                        !song.contains("Current Song", ignoreCase = true)
                }
                .filter { !it.equals(nowPlaying, ignoreCase = true) }
                .distinct()
                .take(5)
                .toList()
        } catch (_: Exception) {
            // Hides the recent section instead of showing a stale list.
            recentSongs = emptyList()
        }

        // The title always has a value, the fallback text at least, so the now-playing line is
        // never empty.
        MDRInfo(
            nowPlaying = nowPlaying,
            recentSongs = recentSongs
        )
    }
}

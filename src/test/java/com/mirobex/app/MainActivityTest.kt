/*
 * Drives MainActivity under Robolectric through withApp, with TestStation's server process serving
 * songs and recording the events the app posts, and checks fetchMDRInfo against a small HttpServer
 * that fetchFrom builds per call. Each test points the app at a station with TestStation.use,
 * because the address lives in system properties that stay set from one test to the next. Before
 * an action whose event is awaited, TestStation.printed is cleared, so a line with the same text
 * from an earlier test cannot satisfy awaitPrinted. Screen changes are awaited with waitFor, which
 * also moves Robolectric's main looper.
 */
package com.mirobex.app

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.media3.common.Player
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun openShowsTheScreenLoadingAndPlayOnceConnected() {
        // A socket that answers nothing keeps the first fetch, and the launch report, waiting.
        ServerSocket(0).use { silent ->
            TestStation.use("http://127.0.0.1:${silent.localPort}")
            withApp {
                compose.onNodeWithText("Now Playing").assertExists()
                compose.onNodeWithText("Loading...").assertExists()
                // Asserts that PLAY can be pressed while the first fetch still hangs.
                compose.onNodeWithText("PLAY").assertIsEnabled()

                // Ends both requests here, not in the next test; a station that fails shows its name.
                silent.close()
                waitFor { compose.shows("Valley Road FM") }
            }
        }
    }

    @Test
    fun playOpensTheStreamAndStopClearsIt() {
        TestStation.use()
        withApp { service ->
            TestStation.printed.clear()
            compose.onNodeWithText("PLAY").performClick()
            waitFor { compose.shows("STOP") }
            // The service's only session is the one PlaybackService.onCreate built, so its player
            // is the one the activity's controller drove.
            val player = service.sessions.single().player
            // The URI is turned into text even when there is no item, so a missing item fails as
            // the text null rather than as an exception.
            assertEquals("${TestStation.url}/stream.m3u", player.currentMediaItem?.localConfiguration?.uri.toString())
            assertEquals(Player.STATE_READY, player.playbackState)
            TestStation.awaitPrinted("""{"event":"play","version":"1.3-beta"}""")

            // The clock stands still from here, so the player stays as the label shows it.
            compose.onNodeWithText("STOP").performClick()
            waitFor { compose.shows("PLAY") }
            assertFalse(player.isPlaying)
            // No items left shows that STOP empties the playlist rather than only pausing it.
            assertEquals(0, player.mediaItemCount)
        }
    }

    @Test
    fun screenReportsTheLaunchAndShowsTheStationsSongAndHistory() {
        TestStation.use()
        // The second play moves First into the history, and the title A & B checks that it is
        // URL-encoded on the way in and comes back whole.
        TestStation.play("First")
        TestStation.play("A & B")
        TestStation.printed.clear()
        withApp {
            waitFor { compose.shows("A & B") }
            compose.onNodeWithText("Recently Played").assertExists()
            compose.onNodeWithText("First").assertExists()
            TestStation.awaitPrinted("""{"event":"open","version":"1.3-beta"}""")

            TestStation.play("Second")
            // Moves the screen's clock ten seconds, so this test relies on the next refresh coming
            // due within that time.
            compose.mainClock.advanceTimeBy(10_000)
            waitFor { compose.shows("Second") }
            // A & B is now in the history, which the station serves escaped as &amp;, so this also
            // checks the decoding.
            compose.onNodeWithText("A & B").assertExists()
        }
    }

    @Test
    fun nowPlayingIsTheFirstStreamsTitleElseTheTopLevelOneElseTheStationName() {
        // The history page is left empty, so only the stats JSON decides the title.
        fun nowPlaying(stats: String) = fetchFrom(stats, "").nowPlaying
        // The first stream's title wins over the top-level one.
        assertEquals("Stream", nowPlaying("""{"songtitle":"Top","streams":[{"songtitle":"Stream"}]}"""))
        // A blank stream title, here one space, falls back to the top-level title.
        assertEquals("Top", nowPlaying("""{"songtitle":"Top","streams":[{"songtitle":" "}]}"""))
        // With no usable title at all, the station name is expected.
        assertEquals("Valley Road FM", nowPlaying("""{"songtitle":""}"""))

        // With no station, the name stands and Recently Played is empty, so hidden.
        TestStation.use("http://127.0.0.1:" + ServerSocket(0).use { it.localPort })
        assertEquals(MDRInfo("Valley Road FM", emptyList()), runBlocking { fetchMDRInfo() })
    }

    @Test
    fun recentlyPlayedIsDecodedFilteredUniqueAndAtMostFive() {
        // Trace of the expected list: the header row Song Title, the row Now (the current title is
        // now, so that match ignores case) and the bold Current Song row are dropped, A &amp; B is
        // decoded and its repeat dropped, then C, D, E and F fill the five places and G is cut.
        val titles = listOf("Song Title", "Now", "<b>Current Song</b>", "A &amp; B", "A &amp; B", "C", "D", "E", "F", "G")
        val rows = titles.joinToString("") { "<tr><td>10:00</td><td>$it</td></tr>" }
        val recent = fetchFrom("""{"songtitle":"now"}""", "<table>$rows</table>").recentSongs
        assertEquals(listOf("A & B", "C", "D", "E", "F"), recent)
    }

    /** Runs fetchMDRInfo against a station that answers /stats with [stats] and the rest with [played]. */
    private fun fetchFrom(stats: String, played: String): MDRInfo {
        // Port 0 lets the system pick a free port, which is read back from server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val body = (if (exchange.requestURI.path == "/stats") stats else played).toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            TestStation.use("http://127.0.0.1:${server.address.port}")
            return runBlocking { fetchMDRInfo() }
        } finally {
            // Stopping with no delay in finally frees the server even when fetchMDRInfo throws.
            server.stop(0)
        }
    }
}

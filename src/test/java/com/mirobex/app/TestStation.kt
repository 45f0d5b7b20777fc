/*
 * Starts the station server as a separate Java process once per test JVM, on a port picked here,
 * and gathers every line it prints into a queue that the tests read. use writes the
 * mdr.station.url and mdr.event.url system properties, which are set before the app is launched or
 * fetchMDRInfo is called. withApp builds and binds PlaybackService by hand and then launches
 * MainActivity. waitFor advances Robolectric's main looper until a screen condition stays true.
 */
package com.mirobex.app

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.net.ServerSocket
import java.net.URL
import java.net.URLEncoder
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import kotlin.concurrent.thread
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** stubs/StationServer.java, run once for all tests. */
object TestStation {
    /**
     * The socket is closed at once, so only its port number is kept, and the child process binds
     * that port itself.
     */
    private val port = ServerSocket(0).use { it.localPort }
    val url = "http://127.0.0.1:$port"

    /** What it prints: the events the app posted. */
    val printed = startStandIn(port)

    /** Points the app's settings, the station and its event endpoint, at [station]. */
    fun use(station: String = url) {
        System.setProperty("mdr.station.url", station)
        System.setProperty("mdr.event.url", "$station/api/android-event")
    }

    /**
     * URLEncoder keeps the title inside one query value: A & B is sent as A+%26+B, and the server
     * decodes it back.
     */
    fun play(title: String) = URL("$url/admin.cgi?mode=updinfo&song=" + URLEncoder.encode(title, "UTF-8")).readText()

    fun awaitPrinted(line: String) {
        while (checkNotNull(printed.poll(10, SECONDS)) { "not printed: $line" } != line);
    }
}

// Outside TestStation, whose initialisation the reader thread would otherwise wait for.
private fun startStandIn(port: Int): LinkedBlockingQueue<String> {
    // The java launcher runs a single .java source file directly; the path is taken relative to
    // the working directory.
    val java = System.getProperty("java.home") + "/bin/java"
    val process = ProcessBuilder(java, "stubs/StationServer.java", "$port").redirectErrorStream(true).start()
    Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
    val lines = LinkedBlockingQueue<String>()
    // A daemon thread, so reading the process output never keeps the test JVM alive; stderr
    // arrives in the same queue because the streams are merged.
    thread(isDaemon = true) { process.inputStream.bufferedReader().forEachLine(lines::add) }
    // The server prints its listening line only after it has started, so this waits up to a minute
    // for it and consumes it; any other first line fails the check.
    check(lines.poll(60, SECONDS)?.startsWith("listening") == true)
    return lines
}

/** Does Android's part of binding PlaybackService, which Robolectric leaves out, and opens the app. */
fun withApp(use: (PlaybackService) -> Unit) {
    val app = ApplicationProvider.getApplicationContext<Application>()
    // create runs onCreate, so the session and its player exist before the activity starts.
    val service = Robolectric.buildService(PlaybackService::class.java).create()
    // The binder a controller would get from the service is the one that binding with the session
    // service action returns.
    val binder = service.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE))
    shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, PlaybackService::class.java), binder)
    try {
        // The activity scenario is closed before the service is destroyed, so the controller goes
        // before the player is released.
        ActivityScenario.launch(MainActivity::class.java).use { use(service.get()) }
    } finally {
        service.destroy()
    }
}

/**
 * True when at least one node carries the text.
 */
fun ComposeTestRule.shows(text: String) = onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

/**
 * Moves Robolectric's clock, on which the player runs, until [done] holds still once the player
 * thread's last steps are shown: Robolectric plays audio out at once, so READY can flip back to
 * BUFFERING for a step.
 */
fun waitFor(done: () -> Boolean) {
    // A thirty-second wall-clock limit, apart from the looper time this loop moves.
    val end = System.currentTimeMillis() + 30_000
    while (true) {
        if (done()) {
            Thread.sleep(500)
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
        }
        check(System.currentTimeMillis() < end) { "timed out" }
        // Each round moves the looper 50 ms and runs what falls due, then gives the player thread
        // 10 ms of real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(10)
    }
}

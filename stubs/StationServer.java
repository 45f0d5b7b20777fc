// Stand-in for the internet radio station and the app's event endpoint, which can't be had here.
// Run: java stubs/StationServer.java PORT
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.Executors;

public class StationServer {
    private static final int RATE = 8000;
    private static volatile String song = "";
    private static LocalTime songStart;
    private static final Deque<String[]> played = new ArrayDeque<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        // Sets the current song, as a station's source does; the one before goes into the history.
        server.createContext("/admin.cgi", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            synchronized (played) {
                if (!song.isEmpty()) {
                    played.addFirst(new String[] {songStart.toString(), song});
                }
                // Only the song parameter is read, whatever the mode, and no password is checked,
                // so any request here replaces the song, unlike a real station's admin page, which
                // asks for a password before changing it.
                song = URLDecoder.decode(query.replaceAll(".*song=([^&]*).*", "$1"), StandardCharsets.UTF_8);
                songStart = LocalTime.now().truncatedTo(ChronoUnit.SECONDS);
            }
            reply(exchange, "text/plain", "OK");
        });
        server.createContext("/stats", exchange -> {
            String title = song.replace("\\", "\\\\").replace("\"", "\\\"");
            reply(exchange, "application/json", "{\"songtitle\":\"" + title + "\"}");
        });
        server.createContext("/played.html", exchange -> {
            StringBuilder html = new StringBuilder("<table><tr><td>Played @</td><td>Song Title</td></tr>");
            synchronized (played) {
                for (String[] row : played) {
                    String title = row[1].replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
                    html.append("<tr><td>" + row[0] + "</td><td>" + title + "</td></tr>");
                }
            }
            reply(exchange, "text/html", html + "</table>");
        });
        server.createContext("/stream.m3u", StationServer::stream);
        server.createContext("/api/android-event", exchange -> {
            System.out.println(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        System.out.println("listening on " + args[0]);
    }

    /** A PCM WAV header whose sizes say "endless", then a 440 Hz tone while the listener reads. */
    private static void stream(HttpExchange exchange) throws IOException {
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes()).putInt(-1).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
            .putShort((short) 1).putInt(RATE).putInt(RATE * 2).putShort((short) 2).putShort((short) 16)
            .put("data".getBytes()).putInt(-1);
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.sendResponseHeaders(200, 0);
        ByteBuffer chunk = ByteBuffer.allocate(RATE / 10 * 2).order(ByteOrder.LITTLE_ENDIAN);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(header.array());
            for (long n = 0; ; chunk.clear()) {
                while (chunk.hasRemaining()) {
                    chunk.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * n++ / RATE)));
                }
                out.write(chunk.array());
            }
        } catch (IOException listenerLeft) {
            // The stream ends with its listener.
        }
    }

    private static void reply(HttpExchange exchange, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

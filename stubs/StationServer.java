// Stand-in for the station's servers on 127.0.0.1: plays a playlist ("Artist - Title" a line) by the clock and serves
// the live stream (PCM WAV, a tone of its own pitch per track) and the now-playing and history JSON.
// java stubs/StationServer.java PLAYLIST PORT [SECONDS_PER_TRACK]
import com.sun.net.httpserver.*;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.*;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.Executors;

public class StationServer {
    static final int RATE = 22050;
    static final long START = System.currentTimeMillis();
    static List<String> tracks;
    static long seconds;

    public static void main(String[] args) throws Exception {
        tracks = Files.readAllLines(Path.of(args[0])).stream().filter(line -> !line.isBlank()).toList();
        seconds = args.length > 2 ? Long.parseLong(args[2]) : 180;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", StationServer::handle);
        server.start();
        System.out.println("Station stand-in on http://127.0.0.1:" + args[1]);
    }

    /** How many tracks have ended before the time `at`: the one playing is that number, modulo the playlist. */
    static int playing(long at) {
        return (int) ((at - START) / 1000 / seconds);
    }

    static String track(int number) {
        String line = tracks.get(Math.floorMod(number, tracks.size())).trim().replace("\\", "\\\\").replace("\"", "\\\"");
        int dash = line.indexOf(" - ");
        String artist = dash < 0 ? "" : line.substring(0, dash), title = line.substring(dash < 0 ? 0 : dash + 3);
        return "{\"title\":\"" + title + "\",\"artist\":\"" + artist + "\"}";
    }

    static void handle(HttpExchange exchange) {
        String path = exchange.getRequestURI().getPath();
        System.out.println(exchange.getRequestMethod() + " " + path);
        int now = playing(System.currentTimeMillis());
        try (exchange) {
            if (path.equals("/stream")) {
                stream(exchange);
            } else if (path.equals("/wp-json/station/v1/now-playing")) {
                json(exchange, track(now));
            } else if (path.equals("/wp-json/station/v1/history")) {
                // The tracks before the one playing in the looping playlist, newest first
                StringJoiner list = new StringJoiner(",", "[", "]");
                for (int i = 1; i < tracks.size(); i++) list.add(track(now - i));
                json(exchange, list.toString());
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        } catch (Exception e) {
            System.out.println(path + " ended: " + e);
        }
    }

    static void json(HttpExchange exchange, String body) throws Exception {
        byte[] bytes = body.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    /**
     * An endless 16-bit mono WAV, each 100 ms piece a tone of the track that the clock plays as it is written, a piece a
     * millisecond: a phone's player reads no further than its buffer holds, while Robolectric's AudioTrack takes audio
     * far faster than real time and would keep buffering at a real-time pace.
     */
    static void stream(HttpExchange exchange) throws Exception {
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.sendResponseHeaders(200, 0);
        OutputStream out = exchange.getResponseBody();
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes()).putInt(-1).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(RATE).putInt(RATE * 2).putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(-1);
        out.write(header.array());
        for (long sample = 0; ; ) {
            double hertz = 220 * Math.pow(2, Math.floorMod(playing(System.currentTimeMillis()), tracks.size()) / 12.0);
            ByteBuffer piece = ByteBuffer.allocate(RATE / 5).order(ByteOrder.LITTLE_ENDIAN);
            for (int i = 0; i < RATE / 10; i++, sample++) piece.putShort((short) (8000 * Math.sin(2 * Math.PI * hertz * sample / RATE)));
            out.write(piece.array());
            Thread.sleep(1);
        }
    }
}

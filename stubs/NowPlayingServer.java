// Stand-in for the radio's now-playing API, which can't be had here. It answers
// GET /api/nowplaying/<station> with {"now_playing":{"playlist":…,"song":{"artist":…,"title":…}}}
// for the entry of the schedule file that is on air now, counting from the server's start and
// cycling; other paths get 404. Each line of the file: playlist;artist;title;length in seconds.
// Run: java stubs/NowPlayingServer.java PORT FILE

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class NowPlayingServer {

    public static void main(String[] args) throws IOException {
        final List<String[]> schedule = new ArrayList<>();
        long total = 0;
        for (String line : Files.readAllLines(Paths.get(args[1]), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty()) {
                String[] entry = line.split(";");
                schedule.add(entry);
                total += Long.parseLong(entry[3].trim());
            }
        }
        final long length = total;
        final long started = System.currentTimeMillis();

        HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                int status = 404;
                String body = "{}";
                // Any station name after /api/nowplaying/ gets the same schedule here, unlike the
                // real API, which answers for the station named. The body also carries only
                // playlist, artist and title, where the real answer has many more fields.
                if (exchange.getRequestURI().getPath().matches("/api/nowplaying/[^/]+")) {
                    long second = (System.currentTimeMillis() - started) / 1000 % length;
                    String[] entry = schedule.get(0);
                    for (String[] e : schedule) {
                        entry = e;
                        second -= Long.parseLong(e[3].trim());
                        if (second < 0) {
                            break;
                        }
                    }
                    status = 200;
                    body = "{\"now_playing\":{\"playlist\":" + quote(entry[0]) + ",\"song\":{\"artist\":"
                            + quote(entry[1]) + ",\"title\":" + quote(entry[2]) + "}}}";
                }
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(status, bytes.length);
                exchange.getResponseBody().write(bytes);
                exchange.close();
            }
        });
        server.start();
        System.out.println("Now playing on http://localhost:" + args[0] + "/api/nowplaying/1");
    }

    private static String quote(String text) {
        return "\"" + text.trim().replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}

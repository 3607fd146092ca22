/*
 * Stand-in for the game's server at gamehost.example (device records and licences, content files,
 * error reports), on the JDK's HTTP server at 127.0.0.1 port 80. It keeps its records in memory.
 * It stands in for a licence server too, so it never grants a licence.
 */
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class GameServer {
    /** The device records, the id of each being its place in the list plus one. */
    public final List<Map<String, String>> users = new CopyOnWriteArrayList<>();
    public final List<Map<String, String>> errors = new CopyOnWriteArrayList<>();
    /** What it answers to a recorded error report. */
    public volatile String reportAnswer = "1";
    /** Every request, as its path and query. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final File content;
    private final HttpServer server;

    /** Serves the files under content (font, images, music, sound). */
    public GameServer(File content) throws IOException {
        this.content = content;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        requests.add(exchange.getRequestURI().toString());
        if (path.startsWith("/add_user")) {
            query.put("lastactivedate", LocalDate.now().toString());
            users.add(query);
            answer(exchange, users.size() + "|0|" + query.get("fv"));
        } else if (path.startsWith("/get_user")) {
            int id = Integer.parseInt(query.get("id"));
            if (id < 1 || id > users.size()) {
                answer(exchange, "-1|0|-1|-1|not found|-|-1|0");
                return;
            }
            Map<String, String> user = users.get(id - 1);
            answer(exchange, id + "|" + user.get("fv") + "|0|0|found|" + user.get("lastactivedate") + "|" + id + "|0");
            user.put("lastactivedate", LocalDate.now().toString());
        } else if (path.startsWith("/send_error")) {
            if (query.containsKey("wa")) {
                errors.add(query);
            }
            answer(exchange, query.containsKey("wa") ? reportAnswer : "0");
        } else if (path.startsWith("/downloads/") && path.contains("/data/")) {
            File file = new File(content, path.substring(path.indexOf("/data/") + "/data/".length()));
            if (file.isFile()) {
                send(exchange, Files.readAllBytes(file.toPath()));
            } else {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            }
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        }
    }

    private static Map<String, String> parse(String rawQuery) throws UnsupportedEncodingException {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] nameValue = pair.split("=", 2);
                query.put(nameValue[0], nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
            }
        }
        return query;
    }

    private static void answer(HttpExchange exchange, String text) throws IOException {
        send(exchange, text.getBytes("UTF-8"));
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

/*
 * Stand-in for the ixnelia.com server's notification feed, which can't be had here. Listens on
 * loopback on the port it is given: java stubs/SiteStub.java PORT
 *
 * POST /items with form fields token, channel, title, text and path adds an item for that token;
 * the stand-in numbers it and answers the id. GET /api/notifications?after=N with
 * "Authorization: Bearer TOKEN" answers that token's items with an id above N, one a line:
 * id, channel, title, text and path separated by tabs. A token that holds no items gets 401.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class SiteStub {

    private static final Map<String, List<String[]>> ITEMS = new HashMap<>();
    private static long lastId;

    public static void main(final String[] args) throws IOException {
        final HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/items", SiteStub::add);
        server.createContext("/api/notifications", SiteStub::poll);
        server.start();
        System.out.println("SiteStub listening on http://127.0.0.1:" + args[0] + "/");
    }

    private static synchronized void add(final HttpExchange ex) throws IOException {
        final Map<String, String> form = new HashMap<>();
        for (final String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            final int eq = pair.indexOf('=');
            if (eq < 0) continue;
            // Tabs and line breaks would split the poll's lines, so they become spaces.
            form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8).replaceAll("[\t\r\n]", " "));
        }
        final String token = form.get("token");
        if (!"POST".equals(ex.getRequestMethod()) || token == null || token.isEmpty()) {
            answer(ex, 400, "token needed\n");
            return;
        }
        final long id = ++lastId;
        ITEMS.computeIfAbsent(token, t -> new ArrayList<>()).add(new String[]{
                Long.toString(id), form.getOrDefault("channel", "updates"), form.getOrDefault("title", ""),
                form.getOrDefault("text", ""), form.getOrDefault("path", "")});
        answer(ex, 200, id + "\n");
    }

    private static synchronized void poll(final HttpExchange ex) throws IOException {
        final String auth = ex.getRequestHeaders().getFirst("Authorization");
        final List<String[]> items = auth == null || !auth.startsWith("Bearer ")
                ? null : ITEMS.get(auth.substring("Bearer ".length()));
        if (items == null) {
            answer(ex, 401, "unknown token\n");
            return;
        }
        final String query = ex.getRequestURI().getQuery();
        final long after = query != null && query.startsWith("after=") ? Long.parseLong(query.substring(6)) : 0L;
        final StringBuilder out = new StringBuilder();
        for (final String[] item : items) {
            if (Long.parseLong(item[0]) > after) out.append(String.join("\t", item)).append('\n');
        }
        answer(ex, 200, out.toString());
    }

    private static void answer(final HttpExchange ex, final int status, final String body) throws IOException {
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}

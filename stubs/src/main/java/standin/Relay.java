/*
 * Stand-in relay service (not the real one): HTTP on 127.0.0.1 that accepts one token (and those
 * it gives for connect codes), streams the events pushed to it, answers the plug-in's POSTs and
 * prints each request on one line. Lines typed on stdin are pushed as JSON events.
 */
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

public final class Relay {

    /** Every request, as printed: method, path and body. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final HttpServer http;
    private final int heartbeatSeconds;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    /** Pushed events; an event's seq is its index + 1. */
    private final List<JsonObject> events = new ArrayList<>();
    private final Map<String, Stream> streams = new HashMap<>();
    private int shots;

    private static final class Stream {
        boolean replaced;
        boolean dropped;
    }

    public Relay(int port, String token, int heartbeatSeconds) throws IOException {
        this.heartbeatSeconds = heartbeatSeconds;
        tokens.add(token);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "relay");
            thread.setDaemon(true);
            return thread;
        }));
        http.createContext("/", this::handle);
        http.start();
    }

    public static void main(String[] args) throws IOException {
        Relay relay = new Relay(Integer.parseInt(args[0]), args[1], 20);
        System.out.println("Relay on http://127.0.0.1:" + relay.port() + " with token " + args[1]
                + "; type JSON events to push them.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (!line.isBlank()) relay.push(JsonParser.parseString(line).getAsJsonObject());
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public synchronized void push(JsonObject event) {
        JsonObject numbered = event.deepCopy();
        numbered.addProperty("seq", events.size() + 1);
        events.add(numbered);
        notifyAll();
    }

    /** Ends every open stream, as a dropped connection does. */
    public synchronized void dropStreams() {
        streams.values().forEach(stream -> stream.dropped = true);
        notifyAll();
    }

    public void close() {
        dropStreams();
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String line = exchange.getRequestMethod() + " " + path + (body.isEmpty() ? "" : " " + body);
        requests.add(line);
        System.out.println(line);
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String token = authorization == null ? "" : authorization.replaceFirst("^Bearer ", "");
        JsonObject answer = new JsonObject();
        if (path.equals("/api/v1/connect")) {
            String fresh = UUID.randomUUID().toString();
            tokens.add(fresh);
            answer.addProperty("token", fresh);
        } else if (!tokens.contains(token)) {
            answer(exchange, 401, answer);
            return;
        } else if (path.equals("/api/v1/stream")) {
            stream(exchange, token);
            return;
        } else if (path.equals("/api/v1/shots")) {
            synchronized (this) {
                answer.addProperty("id", "shot-" + ++shots);
            }
        } else if (!path.startsWith("/api/v1/")) {
            answer(exchange, 404, answer);
            return;
        }
        answer(exchange, 200, answer);
    }

    private static void answer(HttpExchange exchange, int code, JsonObject answer) throws IOException {
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A hello, then every event after Last-Event-ID, a heartbeat when quiet, "replaced" when taken over. */
    private void stream(HttpExchange exchange, String token) throws IOException {
        String lastEventId = exchange.getRequestHeaders().getFirst("Last-Event-ID");
        Stream mine = new Stream();
        long sent;
        synchronized (this) {
            sent = lastEventId != null ? Long.parseLong(lastEventId) : events.size();
            Stream before = streams.put(token, mine);
            if (before != null) before.replaced = true;
            notifyAll();
        }
        exchange.getResponseHeaders().add("Content-Type", "text/event-stream");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            JsonObject hello = event("hello", sent);
            hello.addProperty("protocol", 1);
            hello.addProperty("heartbeatSeconds", heartbeatSeconds);
            send(out, hello);
            long beatAt = System.currentTimeMillis() + heartbeatSeconds * 1000L;
            while (true) {
                JsonObject next;
                synchronized (this) {
                    for (long left = beatAt - System.currentTimeMillis(); !mine.replaced && !mine.dropped
                            && events.size() <= sent && left > 0; left = beatAt - System.currentTimeMillis()) {
                        wait(left);
                    }
                    if (mine.dropped) return;
                    next = mine.replaced ? event("replaced", sent) : events.size() > sent ? events.get((int) sent) : null;
                }
                if (next == null) {
                    send(out, event("heartbeat", sent));
                    beatAt = System.currentTimeMillis() + heartbeatSeconds * 1000L;
                    continue;
                }
                send(out, next);
                if (mine.replaced) return;
                sent++;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            synchronized (this) {
                streams.remove(token, mine);
            }
        }
    }

    private static JsonObject event(String type, long seq) {
        JsonObject event = new JsonObject();
        event.addProperty("type", type);
        event.addProperty("seq", seq);
        return event;
    }

    private static void send(OutputStream out, JsonObject event) throws IOException {
        out.write(("data: " + event + "\n\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }
}

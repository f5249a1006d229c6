/* Test doubles: a platform that runs next-tick work at once, and an HTTP server with set answers. */
package eu.mc.sync;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.sun.net.httpserver.HttpServer;

import eu.mc.sync.platform.PlatformAdapter;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public final class Fake {

    public static PlatformAdapter platform(String apiUrl) {
        // The proxy answers every PlatformAdapter method: four names get fixed answers and all
        // others return null. It only serves methods whose return type is void or an object, since
        // null cannot unbox to a primitive.
        return (PlatformAdapter) Proxy.newProxyInstance(Fake.class.getClassLoader(), new Class<?>[] {PlatformAdapter.class},
                (proxy, method, args) -> switch (method.getName()) {
                    case "getApiUrl" -> apiUrl;
                    case "getApiToken" -> "token";
                    case "playerContext" -> Map.of();
                    // The task runs on the calling thread before true is returned, so work the
                    // code under test schedules is already done when the call returns.
                    case "runNextTick" -> {
                        ((Runnable) args[0]).run();
                        yield true;
                    }
                    default -> null;
                });
    }

    /** Reads stream events as the plug-in's Gson does. */
    public static Gson gson() {
        return new GsonBuilder().registerTypeAdapter(LocalDateTime.class,
                (JsonDeserializer<LocalDateTime>) (json, type, context) -> LocalDateTime.parse(json.getAsString())).create();
    }

    /** Each answer is "status|Retry-After|body"; the last one repeats. */
    public static HttpServer server(String... answers) throws IOException {
        // Port 0 lets the system choose a free port, which url reads back from getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        AtomicInteger next = new AtomicInteger();
        server.createContext("/", exchange -> {
            // The index stops at the last answer. With answers "500||" and "200||ok", the first
            // request gets 500 and every later one gets 200. The limit of 3 keeps any '|' inside
            // the body.
            String[] answer = answers[Math.min(next.getAndIncrement(), answers.length - 1)].split("\\|", 3);
            byte[] body = answer[2].getBytes(StandardCharsets.UTF_8);
            if (!answer[1].isEmpty()) exchange.getResponseHeaders().add("Retry-After", answer[1]);
            // An empty body sends -1 as the length, which HttpServer takes as no body. Otherwise
            // the exact byte count is sent, and the write after it has that many bytes.
            exchange.sendResponseHeaders(Integer.parseInt(answer[0]), body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    public static String url(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }
}

/*
 * The relay's HTTP API: each call is a JSON POST under api.url with the token. A 2xx answer
 * records success, 401/403 marks the token refused; a failed call gives false or null.
 */
package eu.mc.sync.rest;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import eu.mc.sync.logic.model.rest.InteractionTO;
import eu.mc.sync.logic.services.files.EventShotRequest;
import eu.mc.sync.platform.CommandOutcome;
import eu.mc.sync.platform.PlatformAdapter;
import eu.mc.sync.rest.service.ApiErrorState;
import eu.mc.sync.rest.service.ApiOutage;
import eu.mc.sync.rest.service.HttpConnectionService;
import eu.mc.sync.rest.service.HttpResponseReader;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * Every public call goes through post, which appends a fixed path to platform.getApiUrl(), writes
 * the body as Gson JSON, and returns the answer as a JsonObject or null. Public methods turn that
 * into a boolean for non-null, or pull one string field through text. Success and refused tokens
 * are recorded in ApiErrorState. I/O, URI and runtime failures are logged at debug level and give
 * null, so they do not escape post.
 */
public class DiscordApi {

    private final PlatformAdapter platform;
    private final ApiErrorState errorState;
    private final Gson gson;
    private final HttpConnectionService connections;
    private final HttpResponseReader responseReader;

    public DiscordApi(PlatformAdapter platform, ApiErrorState errorState, Gson gson,
                      HttpConnectionService connections, HttpResponseReader responseReader) {
        this.platform = platform;
        this.errorState = errorState;
        this.gson = gson;
        this.connections = connections;
        this.responseReader = responseReader;
    }

    public boolean sendInteractions(List<InteractionTO> interactions) {
        // True on any 2xx, even when the answer is not a JSON object.
        return post("/api/v1/interactions", interactions) != null;
    }

    /** @return the id of the ordered image, or null */
    public String eventShot(EventShotRequest request) {
        // Null when the call failed or the answer has no primitive "id".
        return text(post("/api/v1/shots", request), "id");
    }

    public boolean commandResult(String commandId, CommandOutcome outcome) {
        // The output is never null, because CommandOutcome turns null into an empty string; Map.of
        // would reject a null value.
        return post("/api/v1/commands/" + commandId + "/result",
                Map.of("success", outcome.isSuccess(), "output", outcome.getOutput())) != null;
    }

    public boolean fileResponse(String requestId, String text) {
        return post("/api/v1/files/" + requestId, Map.of("text", text)) != null;
    }

    /** @return the API token the relay gives for a connect code, or null */
    public String connect(String code) {
        return text(post("/api/v1/connect", Map.of("code", code)), "token");
    }

    private static String text(JsonObject answer, String field) {
        // A missing field, a JSON null, an object or an array all give null; a number such as 42
        // comes back as "42".
        JsonElement value = answer == null ? null : answer.get(field);
        return value == null || !value.isJsonPrimitive() ? null : value.getAsString();
    }

    /** @return the answer's JSON object (empty when it is none), or null when the call failed */
    private JsonObject post(String path, Object body) {
        HttpURLConnection connection = null;
        try {
            // A malformed URL ends in one of the catches below and gives null.
            connection = connections.createPostConnection(new URI(platform.getApiUrl() + path).toURL());
            // Closing the stream finishes the body before getResponseCode sends the request and
            // reads the answer.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(gson.toJson(body).getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            // Integer division takes the class, so any code from 200 to 299, 204 for example,
            // gives 2.
            if (code / 100 == 2) {
                errorState.recordSuccess();
                // An empty body parses to JSON null and becomes an empty object, so a bodyless 2xx
                // still counts as success; a malformed body throws into the runtime catch after
                // success was already recorded.
                JsonElement answer = JsonParser.parseString(responseReader.read(connection));
                return answer.isJsonObject() ? answer.getAsJsonObject() : new JsonObject();
            }
            // Other error codes leave errorState untouched; the error body is read and added to
            // the debug log.
            if (code == 401 || code == 403) errorState.markAuthenticationFailed();
            platform.logDebug("The relay answered " + path + " with HTTP " + code + " "
                    + responseReader.drainError(connection));
        } catch (IOException e) {
            platform.logDebug("Could not reach the relay at " + path + ": " + ApiOutage.describe(e));
        } catch (RuntimeException | java.net.URISyntaxException e) {
            platform.logDebug("Could not call the relay at " + path + ": " + e);
        } finally {
            // Runs on every path once a connection exists, including after failures.
            if (connection != null) connection.disconnect();
        }
        return null;
    }
}

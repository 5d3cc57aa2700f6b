package net.taldania.integration;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

/**
 * Talks to the panel's server API, {@code <panel>/api/server/v1/}, with this server's token.
 */
public final class PanelClient {

    /** The panel answered with a status outside 2xx. */
    public static final class HttpFailure extends IOException {
        public final int status;

        HttpFailure(int status, String path) {
            super("HTTP " + status + " from " + path);
            this.status = status;
        }
    }

    private final Settings settings;
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    public PanelClient(Settings settings) {
        this.settings = settings;
    }

    public Settings settings() {
        return settings;
    }

    /** The client that every request goes out on; the live map's WebSocket is opened with it too. */
    public HttpClient http() {
        return http;
    }

    public JsonObject get(String path) throws IOException, InterruptedException {
        return JsonParser.parseString(send(path, HttpRequest.newBuilder().GET())).getAsJsonObject();
    }

    public void post(String path, JsonObject body) throws IOException, InterruptedException {
        send(path, HttpRequest.newBuilder().header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())));
    }

    public void postBytes(String path, byte[] body) throws IOException, InterruptedException {
        send(path, HttpRequest.newBuilder().header("Content-Type", "application/octet-stream")
                .POST(HttpRequest.BodyPublishers.ofByteArray(body)));
    }

    private String send(String path, HttpRequest.Builder request) throws IOException, InterruptedException {
        URI panel = settings.panel();
        // The same base that LiveMapSync builds for the WebSocket: a panel under a sub-path keeps it.
        String base = panel.getRawPath() == null ? "" : panel.getRawPath();
        URI uri = URI.create(panel.getScheme() + "://" + panel.getRawAuthority() + base + "/api/server/v1/" + path);
        HttpResponse<String> response = http.send(
                request.uri(uri).header("Authorization", "Bearer " + settings.token()).build(),
                HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() / 100 != 2) {
            throw new HttpFailure(response.statusCode(), path);
        }
        return response.body();
    }
}

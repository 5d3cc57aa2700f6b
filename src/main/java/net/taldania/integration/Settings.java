package net.taldania.integration;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Where the panel is and this server's token for it, read from the mod's config file,
 * {@code {"panel": "http://127.0.0.1:8765", "token": "..."}}.
 */
public record Settings(URI panel, String token) {

    public static Settings load(Path file) throws IOException {
        JsonObject config = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        return new Settings(URI.create(config.get("panel").getAsString()), config.get("token").getAsString());
    }
}

/*
 * Stand-in for the TALDANIA panel, a web panel that cannot be had here. It serves the live map's
 * part of the panel's server API, HTTP and WebSocket on one port of 127.0.0.1, keeps what the
 * mod sends, answers the manifest from it, and prints a line for each thing that it receives.
 *
 *     PanelStandIn <port> <token>
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.javalin.Javalin;
import io.javalin.http.Context;
import io.javalin.http.ForbiddenResponse;
import io.javalin.http.Handler;
import io.javalin.http.UnauthorizedResponse;
import io.javalin.websocket.WsContext;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public final class PanelStandIn implements AutoCloseable {

    /** One chunk as the mod sent it. */
    public record Chunk(String dim, int x, int z, int timestamp, int compression, byte[] body) {}

    private record Region(String dim, int x, int z) {}

    private static final String API = "/api/server/v1/livemap/";

    private final Javalin app;
    /** The timestamps of the chunks received, 1024 slots a region. */
    private final Map<Region, int[]> timestamps = new ConcurrentHashMap<>();
    private final List<Chunk> chunks = new CopyOnWriteArrayList<>();
    private final Set<WsContext> sockets = ConcurrentHashMap.newKeySet();
    private final AtomicInteger refused = new AtomicInteger();
    private volatile boolean enabled = true;
    private volatile byte[] level;
    private volatile JsonArray players;
    private volatile String playersVia;

    public PanelStandIn(int port, String token) {
        Handler auth = ctx -> {
            if (!("Bearer " + token).equals(ctx.header("Authorization"))) {
                throw new UnauthorizedResponse();
            }
        };
        app = Javalin.create().before(auth).wsBeforeUpgrade(auth)
                .get(API + "config", ctx -> {
                    JsonObject config = new JsonObject();
                    config.addProperty("enabled", enabled);
                    config.addProperty("chunk_interval_secs", 5);
                    json(ctx, config);
                })
                .get(API + "manifest", this::manifest)
                .post(API + "chunks", this::chunks)
                .post(API + "level", ctx -> {
                    upload(ctx);
                    level = ctx.bodyAsBytes();
                    System.out.println("level.dat: " + level.length + " bytes");
                })
                .post(API + "players", ctx -> {
                    upload(ctx);
                    players(ctx.body(), "POST");
                })
                .ws(API + "ws", ws -> {
                    ws.onConnect(sockets::add);
                    ws.onClose(sockets::remove);
                    ws.onMessage(ctx -> players(ctx.message(), "WebSocket"));
                })
                .start("127.0.0.1", port);
    }

    public static void main(String[] args) {
        PanelStandIn panel = new PanelStandIn(Integer.parseInt(args[0]), args[1]);
        System.out.println("Panel stand-in on http://127.0.0.1:" + panel.port());
    }

    public int port() {
        return app.port();
    }

    /** Switches the live map on or off; switching it off tells the open sockets. */
    public void setEnabled(boolean on) {
        enabled = on;
        if (!on) {
            sockets.forEach(ws -> ws.send("{\"type\":\"disabled\"}"));
        }
    }

    public List<Chunk> chunks() {
        return chunks;
    }

    public byte[] level() {
        return level;
    }

    public JsonArray players() {
        return players;
    }

    /** "POST" or "WebSocket": how the latest players came. */
    public String playersVia() {
        return playersVia;
    }

    /** How many uploads were answered 403 because the live map was off. */
    public int refused() {
        return refused.get();
    }

    @Override
    public void close() {
        app.stop();
    }

    private void upload(Context ctx) {
        if (!enabled) {
            refused.incrementAndGet();
            throw new ForbiddenResponse();
        }
    }

    private void manifest(Context ctx) {
        JsonArray regions = new JsonArray();
        timestamps.forEach((region, slots) -> {
            if (region.dim().equals(ctx.queryParam("dim"))) {
                ByteBuffer raw = ByteBuffer.allocate(4096);
                raw.asIntBuffer().put(slots);
                JsonObject entry = new JsonObject();
                entry.addProperty("x", region.x());
                entry.addProperty("z", region.z());
                entry.addProperty("timestamps", Base64.getEncoder().encodeToString(raw.array()));
                regions.add(entry);
            }
        });
        JsonObject manifest = new JsonObject();
        manifest.add("regions", regions);
        json(ctx, manifest);
    }

    /** Records of int chunkX, int chunkZ, int timestamp, byte compression, int length, length bytes. */
    private void chunks(Context ctx) {
        upload(ctx);
        String dim = ctx.queryParam("dim");
        ByteBuffer in = ByteBuffer.wrap(ctx.bodyAsBytes());
        List<String> at = new ArrayList<>();
        while (in.hasRemaining()) {
            int x = in.getInt();
            int z = in.getInt();
            int timestamp = in.getInt();
            int compression = in.get() & 0xFF;
            byte[] body = new byte[in.getInt()];
            in.get(body);
            chunks.add(new Chunk(dim, x, z, timestamp, compression, body));
            timestamps.computeIfAbsent(new Region(dim, Math.floorDiv(x, 32), Math.floorDiv(z, 32)),
                    r -> new int[1024])[Math.floorMod(x, 32) + 32 * Math.floorMod(z, 32)] = timestamp;
            at.add(x + "," + z);
        }
        System.out.println("chunks " + dim + ": " + at.size() + " at " + String.join(" ", at));
    }

    private void players(String message, String via) {
        JsonObject body = JsonParser.parseString(message).getAsJsonObject();
        players = body.getAsJsonArray("players");
        playersVia = via;
        List<String> seen = new ArrayList<>();
        for (JsonElement el : players) {
            JsonObject p = el.getAsJsonObject();
            seen.add(String.format("%s %s (%.1f, %.1f, %.1f)", p.get("name").getAsString(),
                    p.get("dimension").getAsString(), p.get("x").getAsDouble(), p.get("y").getAsDouble(),
                    p.get("z").getAsDouble()));
        }
        System.out.println("players by " + via + ": " + (seen.isEmpty() ? "none" : String.join(", ", seen)));
    }

    private static void json(Context ctx, JsonObject body) {
        ctx.contentType("application/json").result(body.toString());
    }
}

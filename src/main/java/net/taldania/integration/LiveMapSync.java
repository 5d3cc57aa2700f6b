package net.taldania.integration;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/**
 * The TALDANIA live map's server half: streams the current world to the
 * panel, only while the map is enabled panel-side.
 *
 * Everything runs on one daemon thread, so slow disks and slow uplinks never
 * touch the caller's thread. Chunks are read straight out of .mca region files
 * (4 KiB sectors; 1024 offset entries whose top 3 bytes locate the chunk and
 * whose low byte gives its sector span, followed by 1024 timestamps), sent to
 * the panel as their compressed bytes, and skipped when the panel's per-chunk
 * timestamps already cover them. Chunks with external or unknown compression
 * are passed over.
 *
 * Player positions go over a WebSocket when one is open, otherwise by POST.
 */
public final class LiveMapSync implements AutoCloseable {

    /** One player as the panel wants it. */
    public record Player(String uuid, String name, String dimension,
                         double x, double y, double z, float yaw, float pitch) {}

    /** Vanilla's three dimensions. */
    private static final String[] DIMS = {"overworld", "the_nether", "the_end"};

    private static final int SECTOR = 4096;
    /** Bytes of chunk records per POST, so one pass can be any size without
     *  holding it all in memory. */
    private static final int BATCH_BYTES = 6 * 1024 * 1024;
    /** Stop scanning after roughly this much data, so one sync can never
     *  swamp the uplink; the next tick continues cheaply because chunks
     *  already acknowledged are skipped by their timestamp. */
    private static final int SCAN_BUDGET_BYTES = 48 * 1024 * 1024;

    private final PanelClient client;
    private final Path root;
    private final Consumer<String> log;
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "taldania-livemap");
        t.setDaemon(true);
        return t;
    });

    /** Panel-known timestamps, keyed "dim:rx:rz" then slot 0..1023. */
    private final Map<String, int[]> known = new HashMap<>();
    private final Set<String> manifestLoaded = new HashSet<>();

    private final AtomicBoolean scanQueued = new AtomicBoolean();
    /**
     * Volatile because the WebSocket listener threads write it while the worker reads it.
     */
    private volatile boolean panelEnabled;
    private volatile boolean closed;

    private volatile List<Player> players = List.of();
    private volatile boolean playersChanged;
    private volatile WebSocket socket;
    private volatile long socketRetryAt;

    /**
     * These fields are touched only on the worker thread, so they need no synchronization.
     */
    private long nextScan;
    private long configCheckAt;
    private long levelModified = -1;
    private long lastPlayersSent;
    private long chunkIntervalSecs = 20;
    private boolean warnedMissing;

    public LiveMapSync(PanelClient client, Path root, Consumer<String> log) {
        this.client = client;
        this.root = root;
        this.log = log;
    }

    public void start() {
        // Player positions tick fast and cheap; chunks tick slow and costly.
        worker.scheduleWithFixedDelay(this::scanSafely, 10, 5, TimeUnit.SECONDS);
        worker.scheduleWithFixedDelay(this::sendPlayersSafely, 5, 1, TimeUnit.SECONDS);
    }

    /** Replaces the previous set of player positions. */
    public void offerPlayers(List<Player> next) {
        // Compared by value so identical snapshots do not trigger a send; the copy keeps later
        // changes to the caller's list out.
        if (!next.equals(players)) {
            players = List.copyOf(next);
            playersChanged = true;
        }
    }

    /** Asks for a prompt re-scan without waiting out the chunk interval.
     *  At most one is queued. */
    public void requestScan() {
        // The flag is cleared before the scan runs, so a request made during a scan queues
        // another. After shutdown schedule() rejects, and the flag is reset.
        if (!closed && scanQueued.compareAndSet(false, true)) {
            try {
                worker.schedule(() -> {
                    scanQueued.set(false);
                    // Zero bypasses the chunk-interval wait in scanSafely.
                    nextScan = 0;
                    scanSafely();
                }, 3, TimeUnit.SECONDS);
            } catch (RejectedExecutionException ignored) {
                scanQueued.set(false);
            }
        }
    }

    @Override
    public void close() {
        closed = true;
        // Read once into a local: listener threads may set socket to null at any time.
        WebSocket ws = socket;
        if (ws != null) {
            ws.abort();
        }
        // shutdownNow interrupts the worker; the InterruptedException handlers restore the
        // interrupt flag and schedule nothing further.
        worker.shutdownNow();
    }

    // ------------------------------------------------------------ chunks

    private void scanSafely() {
        if (closed || System.nanoTime() < nextScan) {
            return;
        }
        try {
            if (!refreshEnabled()) {
                return; // panel says disabled: do nothing, check again later
            }
            long uploaded = scan();
            // A full budget means more is waiting: come back soon.
            nextScan = System.nanoTime()
                    + TimeUnit.SECONDS.toNanos(uploaded >= SCAN_BUDGET_BYTES ? 1 : chunkIntervalSecs);
        } catch (PanelClient.HttpFailure e) {
            // 403 means the feature is off; refreshEnabled asks the panel again once its 60 s
            // check window has passed.
            if (e.status == 403) {
                panelEnabled = false; // feature switched off: stop traffic until re-checked
            } else {
                log.accept("TALDANIA live map: the panel refused an upload (" + e.getMessage() + ")");
            }
            nextScan = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            log.accept("TALDANIA live map sync failed: " + e.getClass().getSimpleName()
                    + ": " + e.getMessage());
            nextScan = System.nanoTime() + TimeUnit.SECONDS.toNanos(60);
        }
    }

    private boolean refreshEnabled() throws IOException, InterruptedException {
        if (panelEnabled) {
            return true; // once on, stays on until something switches it off
        }
        long now = System.nanoTime();
        if (now < configCheckAt) {
            return false;
        }
        // While disabled, the config is fetched at most once every 60 s.
        configCheckAt = now + TimeUnit.SECONDS.toNanos(60);
        try {
            JsonObject config = client.get("livemap/config");
            panelEnabled = config.has("enabled") && config.get("enabled").getAsBoolean();
            if (config.has("chunk_interval_secs")) {
                // The interval has a 5 s floor whatever the panel sends.
                chunkIntervalSecs = Math.max(5, config.get("chunk_interval_secs").getAsLong());
            }
            if (panelEnabled) {
                log.accept("TALDANIA live map is on: sending this world to the panel.");
            }
        } catch (PanelClient.HttpFailure e) {
            panelEnabled = false; // panel refused: treat as off
        }
        return panelEnabled;
    }

    private long scan() throws IOException, InterruptedException {
        if (!Files.isDirectory(root)) {
            if (!warnedMissing) {
                warnedMissing = true;
                log.accept("TALDANIA live map: world folder " + root + " not found");
            }
            return 0;
        }
        uploadLevelIfChanged();
        long total = 0;
        for (String dim : DIMS) {
            Path dir = regionDir(dim);
            if (dir == null) {
                continue;
            }
            loadManifest(dim);
            Batch batch = new Batch(dim);
            List<Path> files = new ArrayList<>();
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir, "r.*.*.mca")) {
                stream.forEach(files::add);
            }
            // A stable order means a pass cut short by the budget reaches the same files first
            // next time, where acknowledged chunks cost only a header read.
            files.sort(Comparator.comparing(Path::toString));
            for (Path file : files) {
                // The unflushed batch counts toward the budget, so the cap covers bytes read as
                // well as bytes posted.
                if (closed || total + batch.size >= SCAN_BUDGET_BYTES) {
                    break; // rest continues next tick (marks are only recorded on flush)
                }
                total += readRegion(dim, file, batch);
            }
            // Each batch posts under one dim, so whatever is left is sent before moving to the
            // next dimension.
            total += batch.flush();
            if (total >= SCAN_BUDGET_BYTES) {
                break; // rest continues next tick
            }
        }
        return total;
    }

    /** First existing candidate wins; covers the vanilla layout (overworld
     *  under the world root, nether/end as DIM-1/DIM1 inside it),
     *  name-suffixed sibling world folders (`_nether`/`_the_end` suffixes),
     *  and the dimensions/ layout. A dimension with none of these is
     *  skipped. */
    private Path regionDir(String dim) {
        // getFileName() is null for a root path such as "/", so "world" is used as the base for
        // sibling names.
        String name = root.getFileName() == null ? "world" : root.getFileName().toString();
        Path parent = root.toAbsolutePath().getParent();
        // Arrays.asList because sibling() may be null
        List<Path> candidates = switch (dim) {
            case "the_nether" -> Arrays.asList(
                    root.resolve("DIM-1/region"),
                    sibling(parent, name + "_nether", "DIM-1/region"),
                    root.resolve("dimensions/minecraft/the_nether/region"));
            case "the_end" -> Arrays.asList(
                    root.resolve("DIM1/region"),
                    sibling(parent, name + "_the_end", "DIM1/region"),
                    root.resolve("dimensions/minecraft/the_end/region"));
            default -> List.of(
                    root.resolve("region"),
                    root.resolve("dimensions/minecraft/overworld/region"));
        };
        for (Path p : candidates) {
            if (p != null && Files.isDirectory(p)) {
                return p;
            }
        }
        return null;
    }

    private static Path sibling(Path parent, String name, String rel) {
        return parent == null ? null : parent.resolve(name).resolve(rel);
    }

    private void loadManifest(String dim) throws IOException, InterruptedException {
        // Loaded once per dimension per instance; if the GET throws, the dimension is not marked
        // and the manifest is fetched again on the next scan.
        if (manifestLoaded.contains(dim)) {
            return;
        }
        JsonObject manifest = client.get("livemap/manifest?dim=" + dim);
        for (JsonElement el : manifest.getAsJsonArray("regions")) {
            JsonObject region = el.getAsJsonObject();
            byte[] raw = Base64.getDecoder().decode(region.get("timestamps").getAsString());
            int[] ts = new int[1024];
            // Panel timestamps are read as big-endian ints; a short array leaves the remaining
            // slots 0 (resent), and anything past 1024 entries is ignored.
            ByteBuffer.wrap(raw).asIntBuffer().get(ts, 0, Math.min(1024, raw.length / 4));
            known.put(key(dim, region.get("x").getAsInt(), region.get("z").getAsInt()), ts);
        }
        manifestLoaded.add(dim);
    }

    private static String key(String dim, int rx, int rz) {
        return dim + ":" + rx + ":" + rz;
    }

    /** Returns the bytes of batches flushed while reading this region file. */
    private long readRegion(String dim, Path file, Batch batch) throws IOException, InterruptedException {
        // "r.-1.2.mca" splits to r, -1, 2, mca. The glob also admits names like r.a.b.mca, which
        // fail here.
        String[] parts = file.getFileName().toString().split("\\.");
        int rx, rz;
        try {
            rx = Integer.parseInt(parts[1]);
            rz = Integer.parseInt(parts[2]);
        } catch (RuntimeException e) {
            return 0; // not a region file
        }
        long flushed = 0;
        // The fallback array is not stored in known; only flush() adds entries.
        int[] have = known.getOrDefault(key(dim, rx, rz), new int[1024]);
        try (FileChannel ch = FileChannel.open(file, StandardOpenOption.READ)) {
            long size = ch.size();
            // A file under two sectors lacks a full location and timestamp header.
            if (size < SECTOR * 2L) {
                return 0;
            }
            ByteBuffer header = ByteBuffer.allocate(SECTOR * 2);
            // Positional reads may return fewer bytes than asked; loop until the buffer is full or
            // the end of file (-1) is reached.
            while (header.hasRemaining() && ch.read(header, header.position()) >= 0) {
                // fill the 8 KiB header
            }
            if (header.hasRemaining()) {
                return 0;
            }
            for (int i = 0; i < 1024; i++) {
                int loc = header.getInt(i * 4);
                int ts = header.getInt(SECTOR + i * 4);
                int count = loc & 0xFF;
                // The top 3 bytes give the start in sectors and the low byte the span; loc
                // 0x00000502 means sectors 5 and 6, bytes 20480 to 28671.
                long offset = (loc >>> 8) & 0xFFFFFF;
                // Timestamps are compared unsigned, and a slot the panel has never seen holds 0,
                // so any nonzero timestamp is sent. An offset below 2 would point into the header,
                // and the bound is computed in long so a large offset cannot overflow.
                if (count == 0 || Integer.toUnsignedLong(ts) <= Integer.toUnsignedLong(have[i])
                        || offset < 2 || (offset + count) * SECTOR > size) {
                    continue; // absent, already on the panel, or out of bounds
                }
                ByteBuffer prefix = ByteBuffer.allocate(5);
                while (prefix.hasRemaining() && ch.read(prefix, offset * SECTOR + prefix.position()) >= 0) {
                    // 4-byte length (compression byte included) + compression id
                }
                if (prefix.hasRemaining()) {
                    continue;
                }
                int length = prefix.getInt(0);
                int compression = prefix.get(4) & 0xFF;
                // The stored length counts the compression byte, so the body is length - 1 bytes
                // and must fit in the allotted sectors after the 5-byte prefix; with count 2 the
                // body may be at most 8187 bytes. Bit 0x80 marks an external .mcc file, and only
                // ids 1 to 4 are accepted.
                if (length < 2 || length - 1 > count * SECTOR - 5 || (compression & 0x80) != 0
                        || compression == 0 || compression > 4) {
                    continue; // corrupt or externally-compressed chunk: skip it
                }
                ByteBuffer data = ByteBuffer.allocate(length - 1);
                while (data.hasRemaining() && ch.read(data, offset * SECTOR + 5 + data.position()) >= 0) {
                    // the compressed chunk body
                }
                if (data.hasRemaining()) {
                    continue;
                }
                // Slot i holds local x = i & 31 and z = i >> 5; in region rx = -1, slot 33 gives
                // chunkX = -32 + 1 = -31 and chunkZ = rz * 32 + 1.
                batch.add(rx, rz, i, rx * 32 + (i & 31), rz * 32 + (i >> 5),
                        ts, compression, data.array());
                // A batch can exceed BATCH_BYTES by up to one chunk record before it is flushed.
                if (batch.size >= BATCH_BYTES) {
                    flushed += batch.flush();
                }
            }
        }
        return flushed;
    }

    /** Accumulates chunk records for one POST; marks acknowledged only after
     *  the panel confirms the whole batch. */
    private final class Batch {
        final String dim;
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final List<int[]> marks = new ArrayList<>(); // rx, rz, slot, ts
        int size;

        Batch(String dim) {
            this.dim = dim;
        }

        void add(int rx, int rz, int slot, int chunkX, int chunkZ, int ts, int compression, byte[] data) {
            // Each record has a 17-byte head (x, z, timestamp, compression byte, body length), all
            // big-endian, followed by the body.
            ByteBuffer rec = ByteBuffer.allocate(17 + data.length);
            rec.putInt(chunkX).putInt(chunkZ).putInt(ts)
                    .put((byte) compression).putInt(data.length).put(data);
            out.write(rec.array(), 0, rec.capacity());
            marks.add(new int[] {rx, rz, slot, ts});
            size += rec.capacity();
        }

        long flush() throws IOException, InterruptedException {
            if (marks.isEmpty()) {
                return 0;
            }
            long sent = size;
            try {
                client.postBytes("livemap/chunks?dim=" + dim, out.toByteArray());
                // Marks are recorded only once the POST returns; if it throws, the finally block
                // still empties the batch while known stays unchanged, so those chunks are read
                // and sent again on a later scan.
                for (int[] m : marks) {
                    known.computeIfAbsent(key(dim, m[0], m[1]), k -> new int[1024])[m[2]] = m[3];
                }
            } finally {
                out.reset();
                marks.clear();
                size = 0;
            }
            return sent;
        }
    }

    private void uploadLevelIfChanged() throws IOException, InterruptedException {
        Path level = root.resolve("level.dat");
        if (!Files.isRegularFile(level)) {
            return;
        }
        long modified = Files.getLastModifiedTime(level).toMillis();
        if (modified == levelModified) {
            return;
        }
        byte[] bytes = Files.readAllBytes(level);
        if (bytes.length > 2 * 1024 * 1024) {
            return; // too large: don't send
        }
        client.postBytes("livemap/level", bytes);
        // The mark is recorded only after a successful POST, so a failed upload is tried again on
        // the next scan.
        levelModified = modified;
    }

    // ----------------------------------------------------------- players

    private void sendPlayersSafely() {
        if (closed || !panelEnabled) {
            return;
        }
        long now = System.nanoTime();
        boolean heartbeat = now - lastPlayersSent > TimeUnit.SECONDS.toNanos(10);
        if (!playersChanged && !heartbeat) {
            return;
        }
        // The flag is cleared before players is read, so an update arriving during this send is
        // still sent on the next tick. A failed send is not retried until the next change or
        // heartbeat.
        playersChanged = false;
        lastPlayersSent = now;
        JsonArray list = new JsonArray();
        for (Player p : players) {
            JsonObject o = new JsonObject();
            o.addProperty("uuid", p.uuid());
            o.addProperty("name", p.name());
            o.addProperty("dimension", p.dimension());
            o.addProperty("x", p.x());
            o.addProperty("y", p.y());
            o.addProperty("z", p.z());
            o.addProperty("yaw", p.yaw());
            o.addProperty("pitch", p.pitch());
            list.add(o);
        }
        JsonObject body = new JsonObject();
        body.addProperty("type", "players");
        body.add("players", list);
        try {
            WebSocket ws = socket;
            if (ws != null && !ws.isOutputClosed()) {
                // Waiting at most 5 s keeps sends from piling up; a timeout lands in the catch
                // below and drops the socket.
                ws.sendText(body.toString(), true).get(5, TimeUnit.SECONDS);
            } else {
                // The connect is asynchronous, so this tick's positions still go by POST.
                connectSocket(); // lazy: first send after enable opens the socket
                client.post("livemap/players", body);
            }
        } catch (PanelClient.HttpFailure e) {
            if (e.status == 403) {
                panelEnabled = false;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            // Aborted as well as dropped, so a socket that failed while still open does not stay
            // open beside the next one.
            WebSocket dropped = socket;
            socket = null; // dropped: fall back to POST until the next connect window
            if (dropped != null) {
                dropped.abort();
            }
        }
    }

    private void connectSocket() {
        long now = System.nanoTime();
        if (now < socketRetryAt) {
            return;
        }
        // The window is set before trying, so failed connects happen at most once every 30 s.
        socketRetryAt = now + TimeUnit.SECONDS.toNanos(30);
        try {
            Settings settings = client.settings();
            URI panel = settings.panel();
            // Only https maps to wss; any other scheme connects with plain ws.
            String scheme = "https".equals(panel.getScheme()) ? "wss" : "ws";
            String path = panel.getRawPath() == null ? "" : panel.getRawPath();
            URI uri = URI.create(scheme + "://" + panel.getRawAuthority()
                    + path + "/api/server/v1/livemap/ws");
            client.http().newWebSocketBuilder()
                    .header("Authorization", "Bearer " + settings.token())
                    .connectTimeout(Duration.ofSeconds(5))
                    .buildAsync(uri, new WebSocket.Listener() {
                        @Override
                        public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
                            if (data.toString().contains("\"disabled\"")) {
                                panelEnabled = false;
                            }
                            // Without requesting another message the listener would receive no
                            // further text.
                            ws.request(1);
                            return null;
                        }

                        @Override
                        public CompletionStage<?> onClose(WebSocket ws, int code, String reason) {
                            // A late close from an older socket must not clear a newer one.
                            if (socket == ws) {
                                socket = null;
                            }
                            return null;
                        }

                        @Override
                        public void onError(WebSocket ws, Throwable error) {
                            if (socket == ws) {
                                socket = null;
                            }
                        }
                    })
                    .thenAccept(ws -> {
                        // A connect that finishes after close() is aborted here, since close()
                        // could not see it.
                        if (closed) {
                            ws.abort();
                        } else {
                            socket = ws;
                        }
                    });
        } catch (RuntimeException e) {
            // settings/URL problem: HTTP POSTs still work, just no live stream
        }
    }
}

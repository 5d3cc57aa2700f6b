/*
 * Runs LiveMapSync and PanelClient against a local panel on a free port and checks what arrives
 * there: region chunks with their timestamps and compression, level.dat, and the player list,
 * first by POST and then over the WebSocket. It also covers the panel switching the map off,
 * either up front through its config or mid-run through a 403, and the failure that a wrong token
 * gets. Each test gets a fresh panel from the field initialisers, since JUnit makes a new instance
 * per test, and stopPanel closes it. writeRegion and await are public so that TaldaniaForgeTest
 * can use them.
 */
package net.taldania.integration;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.PanelStandIn;

public class LiveMapSyncTest {

    @TempDir
    Path world;

    /**
     * Port 0 lets the panel take any free port; the client reads it back through port() and sends
     * the token the panel expects.
     */
    private final PanelStandIn panel = new PanelStandIn(0, "secret");
    private final PanelClient client = new PanelClient(
            new Settings(URI.create("http://127.0.0.1:" + panel.port()), "secret"));

    @AfterEach
    void stopPanel() {
        panel.close();
    }

    @Test
    void sendsTheWorldThenOnlyWhatChanged() throws Exception {
        Files.write(world.resolve("level.dat"), "level one".getBytes(UTF_8));
        // Slots 1 to 3 are passed over: external (0x82), unknown compression, past the file's end.
        writeRegion(world.resolve("region/r.-1.0.mca"),
                new int[] {0, 100, 2}, new int[] {1, 100, 0x82}, new int[] {2, 100, 9},
                new int[] {3, 100, 2, 50}, new int[] {33, 101, 2});
        writeRegion(world.resolve("DIM-1/region/r.1.-1.mca"), new int[] {1023, 200, 1});
        // A chunk's coordinates are its region times 32 plus its slot's column and row: slot 33 of
        // r.-1.0 gives x = -32 + 33 mod 32 = -31 and z = 0 + 33 / 32 = 1, and slot 1023 of r.1.-1
        // gives 32 + 31 = 63 and -32 + 31 = -1, with DIM-1 reported as the_nether.
        List<String> first = List.of("overworld -32 0 100 2 chunk 0", "overworld -31 1 101 2 chunk 33",
                "the_nether 63 -1 200 1 chunk 1023");
        try (LiveMapSync sync = new LiveMapSync(client, world, s -> {})) {
            sync.start();
            sync.requestScan();
            // The wait is for at least three chunks, and comparing the exact list afterwards shows
            // that none of the passed-over slots was sent and that the overworld's chunks came
            // first, in slot order.
            await(() -> panel.chunks().size() >= 3);
            assertEquals(first, received());
            assertEquals("level one", new String(panel.level(), UTF_8));

            // Only the timestamp changes, from 200 to 201, so the fourth chunk received must be
            // this one carrying 201.
            writeRegion(world.resolve("DIM-1/region/r.1.-1.mca"), new int[] {1023, 201, 1});
            sync.requestScan();
            await(() -> panel.chunks().size() > 3);
            assertEquals("the_nether 63 -1 201 1 chunk 1023", received().get(3));
        }
        // A new sync learns from the panel's manifest what it has, and sends only level.dat again.
        int sent = panel.chunks().size();
        Files.write(world.resolve("level.dat"), "level two".getBytes(UTF_8));
        try (LiveMapSync sync = new LiveMapSync(client, world, s -> {})) {
            sync.start();
            sync.requestScan();
            await(() -> "level two".equals(new String(panel.level(), UTF_8)));
            // The wait ends when level.dat arrives; the extra second lets any chunk upload that
            // would follow it land before the count is compared.
            Thread.sleep(1000);
            assertEquals(sent, panel.chunks().size());
        }
    }

    @Test
    void sendsPlayersByPostThenOverTheWebSocket() throws Exception {
        try (LiveMapSync sync = new LiveMapSync(client, world, s -> {})) {
            // Offered before start, so the first send already has a player to carry.
            sync.offerPlayers(List.of(new LiveMapSync.Player("u-1", "Alex", "the_nether", 1.5, 64, -2.5, 90, 10)));
            sync.start();
            sync.requestScan();
            await(() -> panel.players() != null);
            assertEquals("POST", panel.playersVia());
            // The expected JSON holds the Player fields in constructor order and writes every
            // number as a double, so 64 becomes 64.0.
            assertEquals("[{\"uuid\":\"u-1\",\"name\":\"Alex\",\"dimension\":\"the_nether\",\"x\":1.5,\"y\":64.0,"
                    + "\"z\":-2.5,\"yaw\":90.0,\"pitch\":10.0}]", panel.players().toString());

            // Only x changes, from 1.5 to 3; waiting for "WebSocket" shows that updates move off
            // POST once the socket is open, and the value read back proves that the new list
            // arrived.
            sync.offerPlayers(List.of(new LiveMapSync.Player("u-1", "Alex", "the_nether", 3, 64, -2.5, 90, 10)));
            await(() -> "WebSocket".equals(panel.playersVia()));
            assertEquals(3.0, panel.players().get(0).getAsJsonObject().get("x").getAsDouble());
        }
    }

    @Test
    void sendsNothingWhileThePanelHasTheMapOff() throws Exception {
        Files.write(world.resolve("level.dat"), "level".getBytes(UTF_8));
        panel.setEnabled(false);
        try (LiveMapSync sync = new LiveMapSync(client, world, s -> {})) {
            sync.start();
            sync.requestScan();
            // The scan asks at 3 s, and the players go every second from 5 s.
            Thread.sleep(6500);
        }
        // Nothing was stored and no upload was refused, so with the map off in the config the sync
        // never tried an upload.
        assertNull(panel.level());
        assertNull(panel.players());
        assertEquals(0, panel.refused());
    }

    @Test
    void stopsUploadingOnA403() throws Exception {
        Files.write(world.resolve("level.dat"), "level".getBytes(UTF_8));
        writeRegion(world.resolve("region/r.0.0.mca"), new int[] {0, 100, 2});
        try (LiveMapSync sync = new LiveMapSync(client, world, s -> {})) {
            sync.start();
            sync.requestScan();
            await(() -> panel.chunks().size() == 1);
            // Off before any socket is open, so only the 403 tells the sync: the players' first
            // send at 5 s is refused, and the scan at 6 s must then send nothing.
            panel.setEnabled(false);
            writeRegion(world.resolve("region/r.0.0.mca"), new int[] {0, 101, 2});
            sync.requestScan();
            Thread.sleep(4000);
        }
        // Still one chunk and exactly one refusal: after the players' send was refused, the
        // changed chunk was never tried.
        assertEquals(1, panel.chunks().size());
        assertEquals(1, panel.refused());
    }

    @Test
    void failsWithTheStatusAndPathThatThePanelRefused() {
        // The same panel address with the wrong token, so the panel rejects the request with 401
        // before any route runs.
        PanelClient stranger = new PanelClient(new Settings(client.settings().panel(), "wrong"));
        PanelClient.HttpFailure e = assertThrows(PanelClient.HttpFailure.class, () -> stranger.get("livemap/config"));
        assertEquals(401, e.status);
        // The message names the status and the path as the caller passed it, livemap/config, not
        // the full URL.
        assertTrue(e.getMessage().contains("401") && e.getMessage().contains("livemap/config"), e.getMessage());
    }

    private List<String> received() {
        // Each chunk is written as dim, x, z, timestamp, compression and body text, the form that
        // the expected lists use.
        return panel.chunks().stream().map(c -> c.dim() + " " + c.x() + " " + c.z() + " " + c.timestamp() + " "
                + c.compression() + " " + new String(c.body(), UTF_8)).toList();
    }

    /**
     * Writes a region file with one sector a chunk, each {slot, timestamp, compression} and the
     * body "chunk <slot>"; a fourth number makes the header point at that sector instead.
     */
    public static void writeRegion(Path file, int[]... chunks) throws IOException {
        // Two header sectors, a 4096-byte location table and a 4096-byte timestamp table, then one
        // sector per chunk in argument order; ByteBuffer's default big-endian order is the order
        // region files use.
        ByteBuffer out = ByteBuffer.allocate(4096 * (2 + chunks.length));
        for (int i = 0; i < chunks.length; i++) {
            int[] c = chunks[i];
            byte[] body = ("chunk " + c[0]).getBytes(UTF_8);
            int sector = 2 + i;
            // Slot s's location entry sits at byte 4s as sector << 8 | 1, one sector long, and its
            // timestamp at byte 4096 + 4s: for {33, 101, 2} passed fifth, i = 4 and the sector is
            // 6, so byte 132 holds 1537 and byte 4228 holds 101. A fourth number replaces the
            // sector only in the header; the data still goes to sector 2 + i.
            out.putInt(c[0] * 4, (c.length > 3 ? c[3] : sector) << 8 | 1).putInt(4096 + c[0] * 4, c[1]);
            // The data is a 4-byte length, counting the compression byte plus the body, then that
            // byte, then the body: "chunk 33" is 8 bytes, so its length is 9.
            out.putInt(sector * 4096, body.length + 1).put(sector * 4096 + 4, (byte) c[2]).put(sector * 4096 + 5, body);
        }
        Files.createDirectories(file.getParent());
        Files.write(file, out.array());
    }

    /** Waits up to 15 s for the condition. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each 50 ms sleep, so a condition that is already true
        // returns at once; the deadline uses nanoTime, and only a check made after 15 s fails with
        // "timed out".
        for (long end = System.nanoTime() + 15_000_000_000L; !condition.getAsBoolean(); Thread.sleep(50)) {
            assertTrue(System.nanoTime() < end, "timed out");
        }
    }
}

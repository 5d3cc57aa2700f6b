/*
 * Drives TaldaniaForge the way a server would, by posting its events on the shared Forge event
 * bus, and checks what the mod does in response: the Mixin audit call, the chunks and players the
 * panel receives, and the log line when no config exists. Constructing the mod is enough for
 * posted events to reach it, so every test unregisters the instance it built, or its events would
 * also reach later tests. The live-map test reuses LiveMapSyncTest's region writer and polling
 * wait, and a local panel on a free port that expects the token the written config carries.
 */
package net.taldania.forge;

import static net.minecraftforge.common.MinecraftForge.EVENT_BUS;
import static net.taldania.integration.LiveMapSyncTest.await;
import static net.taldania.integration.LiveMapSyncTest.writeRegion;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

import stubs.PanelStandIn;

class TaldaniaForgeTest {

    @TempDir
    Path dir;

    @Test
    void auditsTheMixinEnvironmentOnlyWhenAsked() {
        MixinBootstrap.init();
        MixinEnvironment environment = MixinEnvironment.getCurrentEnvironment();
        // The stand-in host sets up no transformer: this one records what the audit is asked for.
        List<Object> audited = new ArrayList<>();
        // Every call on this proxy is recorded as its method name and first argument and answers
        // null, so the expected single entry "audit <environment>" means the mod called audit
        // once, with the current environment, and nothing else on the transformer.
        environment.setActiveTransformer((IMixinTransformer) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {IMixinTransformer.class}, (proxy, method, args) -> {
                    audited.add(method.getName() + " " + args[0]);
                    return null;
                }));
        try {
            // With the property absent, constructing the mod must call nothing on the transformer;
            // unregistering straight away keeps that instance off the bus for the other tests.
            System.clearProperty("taldania.verifyMixins");
            EVENT_BUS.unregister(new TaldaniaForge());
            assertEquals(List.of(), audited);
            // The value is in capitals, so the test expects the mod's check of the property to
            // ignore case.
            System.setProperty("taldania.verifyMixins", "TRUE");
            EVENT_BUS.unregister(new TaldaniaForge());
            assertEquals(List.of("audit " + environment), audited);
        } finally {
            // Cleared in finally so that a failed assertion cannot leave the audit switched on for
            // other tests in the same JVM.
            System.clearProperty("taldania.verifyMixins");
        }
    }

    @Test
    void runsTheLiveMapFromServerStartedToServerStopping() throws Exception {
        // The server folder is the temporary directory, so the config is read from
        // dir/config/taldania.json and the world from dir/world.
        MinecraftServer server = new MinecraftServer(dir.toFile());
        // Alex is in the nether, and the mod is expected to report the dimension as the location's
        // path alone, the_nether, without the minecraft namespace.
        server.getPlayerList().getPlayers().add(new ServerPlayer("Alex",
                new Level(new ResourceKey<>(new ResourceLocation("minecraft", "the_nether")))));
        // One chunk, slot 0 of region 0,0 with timestamp 100 and compression 2, so the panel
        // should end up with exactly one chunk.
        writeRegion(dir.resolve("world/region/r.0.0.mca"), new int[] {0, 100, 2});
        TaldaniaForge mod = new TaldaniaForge();
        try (PanelStandIn panel = new PanelStandIn(0, "secret")) {
            Files.createDirectories(dir.resolve("config"));
            Files.writeString(dir.resolve("config/taldania.json"),
                    "{\"panel\": \"http://127.0.0.1:" + panel.port() + "\", \"token\": \"secret\"}");
            // The started event sets the live map up from the config, and the save asks for a
            // scan.
            EVENT_BUS.post(new ServerStartedEvent(server));
            EVENT_BUS.post(new LevelEvent.Save());
            // Player positions reach the panel from what the ticks offer, so the wait keeps
            // posting ticks every 50 ms until the panel holds a player list, for at most 15 s.
            await(() -> {
                EVENT_BUS.post(new TickEvent.ServerTickEvent(server));
                return panel.players() != null;
            });
            assertEquals(1, panel.chunks().size());
            assertEquals("Alex the_nether", panel.players().get(0).getAsJsonObject().get("name").getAsString()
                    + " " + panel.players().get(0).getAsJsonObject().get("dimension").getAsString());

            // Stopped, the mod neither rescans on a save nor sends on its own schedule (10 s).
            EVENT_BUS.post(new ServerStoppingEvent());
            // The same chunk with timestamp 101: a running mod would send it again, so an
            // unchanged count of one after six seconds shows that it stopped.
            writeRegion(dir.resolve("world/region/r.0.0.mca"), new int[] {0, 101, 2});
            EVENT_BUS.post(new LevelEvent.Save());
            Thread.sleep(6000);
            assertEquals(1, panel.chunks().size());
        } finally {
            EVENT_BUS.unregister(mod);
        }
    }

    @Test
    void logsThatTheLiveMapIsOffWithoutAConfig() {
        List<String> logged = new ArrayList<>();
        // Collects the message of every record sent to the "taldania" logger while the handler is
        // attached.
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                logged.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        Logger.getLogger("taldania").addHandler(handler);
        TaldaniaForge mod = new TaldaniaForge();
        try {
            MinecraftServer server = new MinecraftServer(dir.toFile());
            // Every event is posted without a config; the bus turns a handler's exception into an
            // IllegalStateException, so getting past these lines shows that none of them throws.
            EVENT_BUS.post(new ServerStartedEvent(server));
            EVENT_BUS.post(new TickEvent.ServerTickEvent(server));
            EVENT_BUS.post(new LevelEvent.Save());
            EVENT_BUS.post(new ServerStoppingEvent());
        } finally {
            EVENT_BUS.unregister(mod);
            Logger.getLogger("taldania").removeHandler(handler);
        }
        // Exactly one line: the missing config is reported once, and the later tick, save and stop
        // add nothing.
        assertEquals(1, logged.size());
        assertTrue(logged.get(0).startsWith("TALDANIA live map is off: cannot read ")
                && logged.get(0).contains("taldania.json"), logged.get(0));
    }
}

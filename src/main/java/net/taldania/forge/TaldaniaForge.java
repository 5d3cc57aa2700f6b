/*
 * Ties a live-map sync to the server lifecycle. On start it loads config/taldania.json and, if
 * that works, builds and starts a LiveMapSync that talks through a PanelClient. On each tick it
 * hands over a snapshot of online players, and on each level save it asks for a rescan. On
 * stopping it closes the sync. The liveMap field is the only shared state, and the null checks
 * turn the other handlers into no-ops when startup failed.
 */
package net.taldania.forge;

import java.io.IOException;
import java.nio.file.Path;
import java.util.logging.Logger;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.taldania.integration.LiveMapSync;
import net.taldania.integration.PanelClient;
import net.taldania.integration.Settings;

/**
 * Forge entrypoint for the {@code taldania} mod.
 */
@Mod("taldania")
public final class TaldaniaForge {

    /**
     * Its info method is passed to LiveMapSync as that object's log sink.
     */
    private static final Logger LOG = Logger.getLogger("taldania");

    /** From server started to server stopping; null while there is no live map. */
    private LiveMapSync liveMap;

    public TaldaniaForge() {
        // Setting -Dscopenet.verifyMixins=true makes the mixin environment audit all mixins
        if (Boolean.getBoolean("taldania.verifyMixins")) {
            org.spongepowered.asm.mixin.MixinEnvironment.getCurrentEnvironment().audit();
        }
        // Registering the instance rather than the class lets the non-static @SubscribeEvent
        // methods receive events.
        MinecraftForge.EVENT_BUS.register(this);
    }

    @SubscribeEvent
    public void onServerStarted(ServerStartedEvent event) {
        MinecraftServer server = event.getServer();
        // A server run from /srv/mc reads /srv/mc/config/taldania.json.
        Path config = server.getServerDirectory().toPath().resolve("config/taldania.json");
        Settings settings;
        try {
            settings = Settings.load(config);
        } catch (IOException | RuntimeException e) {
            LOG.warning("TALDANIA live map is off: cannot read " + config + " (" + e + ")");
            return;
        }
        // The root resource's path ends in "."; LiveMapSync names sibling worlds after the last part.
        liveMap = new LiveMapSync(new PanelClient(settings),
                server.getWorldPath(LevelResource.ROOT).normalize(), LOG::info);
        liveMap.start();
    }

    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        if (liveMap != null) {
            // A new list is built every tick. The dimension keeps only its path, so
            // minecraft:the_nether becomes the_nether.
            liveMap.offerPlayers(event.getServer().getPlayerList().getPlayers().stream()
                    .map(p -> new LiveMapSync.Player(p.getStringUUID(), p.getScoreboardName(),
                            p.level().dimension().location().getPath(), p.getX(), p.getY(), p.getZ(),
                            p.getYRot(), p.getXRot()))
                    .toList());
        }
    }

    /** The saved chunks are on disk now. */
    @SubscribeEvent
    public void onLevelSave(LevelEvent.Save event) {
        if (liveMap != null) {
            liveMap.requestScan();
        }
    }

    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event) {
        if (liveMap != null) {
            liveMap.close();
            // Clearing the field stops later tick or save events from reaching a closed sync, and
            // the next server start builds a fresh one.
            liveMap = null;
        }
    }
}

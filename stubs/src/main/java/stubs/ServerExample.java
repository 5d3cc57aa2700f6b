/*
 * An example that plays Forge and the Minecraft server, which cannot be had here: it boots Mixin,
 * constructs the mod and posts a server's events to it over a server folder of your own, whose
 * world is in world/ and whose mod config is config/taldania.json.
 *
 *     ServerExample <server folder> <seconds> [name | name:dimension]...
 *
 * It posts server started; ticks 20 times a second for the seconds given with the players named,
 * each walking a circle around spawn; posts a world save every 10 seconds; and posts server
 * stopping at the end.
 */
package stubs;

import java.io.File;
import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.taldania.forge.TaldaniaForge;
import org.spongepowered.asm.launch.MixinBootstrap;

public final class ServerExample {

    public static void main(String[] args) throws InterruptedException {
        MixinBootstrap.init();
        new TaldaniaForge();
        MinecraftServer server = new MinecraftServer(new File(args[0]));
        List<ServerPlayer> players = server.getPlayerList().getPlayers();
        for (int i = 2; i < args.length; i++) {
            String[] player = args[i].split(":");
            String dimension = player.length > 1 ? player[1] : "overworld";
            players.add(new ServerPlayer(player[0], new Level(new ResourceKey<>(new ResourceLocation("minecraft", dimension)))));
        }
        MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(server));
        for (int tick = 1; tick <= Integer.parseInt(args[1]) * 20; tick++) {
            Thread.sleep(50);
            for (int i = 0; i < players.size(); i++) {
                // A circle of 16 blocks, a little further each tick, facing the way it walks.
                double angle = tick * 0.01 + i;
                players.get(i).setPos(16 * Math.cos(angle), 64, 16 * Math.sin(angle));
                players.get(i).setYRot((float) Math.toDegrees(angle));
            }
            MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(server));
            if (tick % 200 == 0) {
                MinecraftForge.EVENT_BUS.post(new LevelEvent.Save());
            }
        }
        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent());
    }
}

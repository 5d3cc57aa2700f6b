/*
 * Stand-in for Minecraft 1.20.1's MinecraftServer, which is not served here: a server folder with
 * its world in world/, and the players online.
 */
package net.minecraft.server;

import java.io.File;
import java.nio.file.Path;

import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.storage.LevelResource;

public class MinecraftServer {

    private final File serverDirectory;
    private final PlayerList playerList = new PlayerList();

    public MinecraftServer(File serverDirectory) {
        this.serverDirectory = serverDirectory;
    }

    public File getServerDirectory() {
        return serverDirectory;
    }

    public Path getWorldPath(LevelResource resource) {
        return serverDirectory.toPath().resolve("world").resolve(resource.id());
    }

    public PlayerList getPlayerList() {
        return playerList;
    }
}

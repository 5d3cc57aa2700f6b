/*
 * Stand-in for Forge 1.20.1's TickEvent, which is not served here: only the server's tick.
 */
package net.minecraftforge.event;

import net.minecraft.server.MinecraftServer;

public class TickEvent {

    public static class ServerTickEvent extends TickEvent {

        private final MinecraftServer server;

        public ServerTickEvent(MinecraftServer server) {
            this.server = server;
        }

        public MinecraftServer getServer() {
            return server;
        }
    }
}

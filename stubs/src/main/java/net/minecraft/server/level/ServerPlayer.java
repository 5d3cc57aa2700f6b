/*
 * Stand-in for Minecraft 1.20.1's ServerPlayer, which is not served here: an offline player's
 * name and uuid, the level it is in, and where it stands and looks.
 */
package net.minecraft.server.level;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.world.level.Level;

public class ServerPlayer {

    private final String name;
    private final Level level;
    private double x;
    private double y = 64;
    private double z;
    private float yRot;

    public ServerPlayer(String name, Level level) {
        this.name = name;
        this.level = level;
    }

    public String getStringUUID() {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString();
    }

    public String getScoreboardName() {
        return name;
    }

    public Level level() {
        return level;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public float getYRot() {
        return yRot;
    }

    /** Looks straight ahead. */
    public float getXRot() {
        return 0;
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }
}

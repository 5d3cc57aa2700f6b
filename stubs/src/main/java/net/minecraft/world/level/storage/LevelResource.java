/*
 * Stand-in for Minecraft 1.20.1's LevelResource, which is not served here: a path in the world
 * folder.
 */
package net.minecraft.world.level.storage;

public record LevelResource(String id) {

    public static final LevelResource ROOT = new LevelResource(".");
}

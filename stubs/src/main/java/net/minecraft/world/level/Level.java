/*
 * Stand-in for Minecraft 1.20.1's Level, which is not served here: only which dimension it is.
 */
package net.minecraft.world.level;

import net.minecraft.resources.ResourceKey;

public record Level(ResourceKey<Level> dimension) {
}

/*
 * Stand-in for Minecraft 1.20.1's ResourceKey, which is not served here: a key by its location.
 */
package net.minecraft.resources;

public record ResourceKey<T>(ResourceLocation location) {
}

/*
 * Stand-in for Minecraft 1.20.1's ResourceLocation, which is not served here: namespace and path.
 */
package net.minecraft.resources;

public record ResourceLocation(String namespace, String path) {

    public String getPath() {
        return path;
    }
}

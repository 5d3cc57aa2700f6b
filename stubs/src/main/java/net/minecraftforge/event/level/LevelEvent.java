/*
 * Stand-in for Forge 1.20.1's LevelEvent, which is not served here: only the world's save.
 */
package net.minecraftforge.event.level;

public class LevelEvent {

    /** The world's chunks were written to disk. */
    public static class Save extends LevelEvent {
    }
}

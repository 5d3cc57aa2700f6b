/*
 * Stand-in for Forge 1.20.1's MinecraftForge, which is not served here: the game's event bus.
 */
package net.minecraftforge.common;

import net.minecraftforge.eventbus.EventBus;

public final class MinecraftForge {

    public static final EventBus EVENT_BUS = new EventBus();

    private MinecraftForge() {
    }
}

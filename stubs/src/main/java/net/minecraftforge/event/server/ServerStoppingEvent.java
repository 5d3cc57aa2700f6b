/*
 * Stand-in for Forge 1.20.1's ServerStoppingEvent, which is not served here: the server stops.
 */
package net.minecraftforge.event.server;

public class ServerStoppingEvent {
}

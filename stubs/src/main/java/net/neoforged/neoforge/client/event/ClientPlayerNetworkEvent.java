// Stand-in for NeoForge's client connection events (written from the mod's calls).
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class ClientPlayerNetworkEvent extends Event {
    /** Posted when the client leaves its world (disconnects or quits). */
    public static class LoggingOut extends ClientPlayerNetworkEvent {
    }
}

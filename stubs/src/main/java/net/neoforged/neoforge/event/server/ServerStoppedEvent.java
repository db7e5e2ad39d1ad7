// Stand-in for NeoForge's event posted after the server has stopped (written from the mod's calls).
package net.neoforged.neoforge.event.server;

import net.neoforged.bus.api.Event;

public class ServerStoppedEvent extends Event {
}

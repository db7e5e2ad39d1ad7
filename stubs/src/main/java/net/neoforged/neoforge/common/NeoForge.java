// Stand-in for NeoForge's game event bus; mod-bus events are refused on it, as in the real loader.
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.IModBusEvent;

public final class NeoForge {
    public static final IEventBus EVENT_BUS = BusBuilder.builder()
        .classChecker(type -> {
            if (IModBusEvent.class.isAssignableFrom(type)) {
                throw new IllegalArgumentException(type + " is a mod bus event and cannot be used on the game bus");
            }
        })
        .build();

    private NeoForge() {
    }
}

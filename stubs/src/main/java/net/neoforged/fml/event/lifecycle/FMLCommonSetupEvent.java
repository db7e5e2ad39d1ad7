// Stand-in for FML's common setup event, posted after registration.
package net.neoforged.fml.event.lifecycle;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class FMLCommonSetupEvent extends Event implements IModBusEvent {
    /** The stand-in posts setup on the main thread, so queued work runs at once. */
    public void enqueueWork(Runnable work) {
        work.run();
    }
}

// Stand-in for the game's supplier that may fail with an I/O error (opens resource streams).
package net.minecraft.server.packs.resources;

import java.io.IOException;

@FunctionalInterface
public interface IoSupplier<T> {
    T get() throws IOException;
}

// Stand-in for the game's resource: one file found by a resource manager, opened on demand.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;

public class Resource {
    private final String sourcePackId;
    private final IoSupplier<InputStream> streamSupplier;

    public Resource(String sourcePackId, IoSupplier<InputStream> streamSupplier) {
        this.sourcePackId = sourcePackId;
        this.streamSupplier = streamSupplier;
    }

    // Each call opens a new stream; the caller closes it.
    public InputStream open() throws IOException {
        return streamSupplier.get();
    }

    public String sourcePackId() {
        return sourcePackId;
    }
}

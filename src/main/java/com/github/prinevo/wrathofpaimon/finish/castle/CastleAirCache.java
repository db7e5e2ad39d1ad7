/*
 * Loads each castle tile's air-mask bytes from the server resources the first time they are needed
 * and keeps them in a static map keyed by tile name. Stopping the server empties the map, so the
 * next server that starts reads the masks again from its own resources.
 */
package com.github.prinevo.wrathofpaimon.finish.castle;

import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.Resource;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

@EventBusSubscriber(modid = "wrathofpaimon")
public final class CastleAirCache {
    /**
     * Shared across threads; the key is the tile name, so two tiles with the same name would share
     * one mask.
     */
    private static final ConcurrentHashMap<String, byte[]> MASKS = new ConcurrentHashMap<>();

    private CastleAirCache() {
    }

    public static byte[] get(ServerLevel level, CastleLayout.Tile tile) {
        // computeIfAbsent runs the loader once per name. If the loader throws, no entry is stored
        // and the next call tries again.
        return MASKS.computeIfAbsent(tile.name(), ignored -> {
            final Optional<Resource> resource = level.getServer().getResourceManager().getResource(tile.mask());
            if (resource.isEmpty()) {
                throw new IllegalStateException("Missing castle air mask: " + tile.mask());
            }
            try (InputStream input = resource.get().open()) {
                // Reading one byte more than expected lets a file that is too long be caught as
                // well as one that is too short. A 130×120×110 tile expects 214,500 bytes, so up
                // to 214,501 are read.
                final byte[] bytes = input.readNBytes(tile.maskBytes() + 1);
                if (bytes.length != tile.maskBytes()) {
                    throw new IllegalStateException("Invalid castle air mask: " + tile.mask());
                }
                return bytes;
            } catch (final IOException error) {
                throw new IllegalStateException("Cannot read castle air mask: " + tile.mask(), error);
            }
        });
    }

    @SubscribeEvent
    public static void stop(final ServerStoppedEvent event) {
        // Drops every cached mask when the server stops.
        MASKS.clear();
    }
}

/*
 * Registers the /paimon_books command, limited to permission level 2, with list, show and remove
 * subcommands. All three read the server-wide BookZoneSavedData. show and remove act on the
 * registered zone in the caller's dimension whose origin-block centre is closest to the caller,
 * within 256 blocks for show and 32 for remove. show outlines the zone bounds with particles and
 * reports the time to the next wave; remove deletes only the registration.
 */
package com.github.prinevo.wrathofpaimon.paimon.spy.book;

import java.util.Comparator;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

@EventBusSubscriber(
        modid = "wrathofpaimon",
        bus = EventBusSubscriber.Bus.GAME
)
public final class BookZoneCommands {

    private BookZoneCommands() {}

    @SubscribeEvent
    public static void register(final RegisterCommandsEvent event) {
        event.getDispatcher().register(
                Commands.literal("paimon_books")
                        .requires(source -> source.hasPermission(2))
                        .then(Commands.literal("list")
                                .executes(ctx -> list(ctx.getSource())))
                        .then(Commands.literal("show")
                                .executes(ctx -> show(ctx.getSource())))
                        .then(Commands.literal("remove")
                                .executes(ctx -> remove(ctx.getSource())))
        );
    }

    /**
     * Compares squared distances, so range is squared once. Zones in other dimensions are filtered
     * out first. Returns null when no zone lies within range.
     */
    private static BookZoneSavedData.Key nearest(
            final CommandSourceStack source,
            final double range
    ) {
        final double max = range * range;
        return BookZoneSavedData.get(source.getServer()).zones().keySet().stream()
                .filter(key -> key.dimension().equals(source.getLevel().dimension().location()))
                .filter(key -> Vec3.atCenterOf(key.origin()).distanceToSqr(source.getPosition()) <= max)
                .min(Comparator.comparingDouble(key ->
                        Vec3.atCenterOf(key.origin()).distanceToSqr(source.getPosition())))
                .orElse(null);
    }

    private static int list(final CommandSourceStack source) {
        final BookZoneSavedData data =
                BookZoneSavedData.get(source.getServer());

        // Counts zones in the caller's dimension. This count is also the command's result, while
        // the message shows the total as well.
        final long here = data.zones().keySet().stream()
                .filter(key -> key.dimension().equals(
                        source.getLevel().dimension().location()))
                .count();

        source.sendSuccess(() -> Component.literal(
                        "Book zones: " + data.zones().size()
                                + " total | " + here + " in this dimension."),
                false
        );

        return (int) here;
    }

    private static int remove(final CommandSourceStack source) {
        final BookZoneSavedData data =
                BookZoneSavedData.get(source.getServer());

        final BookZoneSavedData.Key key = nearest(source, 32.0D);
        if (key == null) {
            source.sendFailure(Component.literal(
                    "No registered book zone within 32 blocks."));
            return 0;
        }

        // The key came from the live map, so the removal always succeeds. Books that have already
        // spawned are not affected.
        data.remove(key);

        // Here the flag is true, so the success message is also broadcast to other operators; list
        // and show pass false.
        source.sendSuccess(() -> Component.literal(
                        "Removed book zone at "
                                + key.origin().toShortString()
                                + ". Existing books remain."),
                true
        );

        return 1;
    }

    private static int show(final CommandSourceStack source) {
        final BookZoneSavedData data =
                BookZoneSavedData.get(source.getServer());

        final BookZoneSavedData.Key key = nearest(source, 256.0D);
        if (key == null) {
            source.sendFailure(Component.literal(
                    "No registered book zone within 256 blocks."));
            return 0;
        }

        final BookSpawnCycle cycle =
                data.zones().get(key);

        // Guards against the entry disappearing between the nearest lookup and this read.
        if (cycle == null) {
            source.sendFailure(Component.literal(
                    "That book zone no longer exists."));
            return 0;
        }

        drawBox(source, BookZoneSavedData.bounds(key.origin()));

        // The "4 x 4 x 15" in the text matches bounds: origin x and z -1.5 to +2.5, and 15 blocks
        // up.
        source.sendSuccess(() -> Component.literal(
                        "Book zone: " + key.origin().toShortString()
                                + " | 4 x 4 x 15 | next wave "
                                + cycle.delay() + " ticks"),
                false
        );

        return 1;
    }

    /**
     * Traces all 12 edges of the box at half-block spacing. The 0.001 tolerance keeps the far
     * corner despite floating-point drift. A 4-block edge gets 9 points and the 15-block height
     * 31, so one show sends 4 x 9 + 4 x 9 + 4 x 31 = 196 particles.
     */
    private static void drawBox(
            final CommandSourceStack source,
            final AABB box
    ) {
        final double step = 0.5D;

        for (double x = box.minX; x <= box.maxX + 0.001D; x += step) {
            edge(source, x, box.minY, box.minZ);
            edge(source, x, box.minY, box.maxZ);
            edge(source, x, box.maxY, box.minZ);
            edge(source, x, box.maxY, box.maxZ);
        }

        for (double z = box.minZ; z <= box.maxZ + 0.001D; z += step) {
            edge(source, box.minX, box.minY, z);
            edge(source, box.maxX, box.minY, z);
            edge(source, box.minX, box.maxY, z);
            edge(source, box.maxX, box.maxY, z);
        }

        for (double y = box.minY; y <= box.maxY + 0.001D; y += step) {
            edge(source, box.minX, y, box.minZ);
            edge(source, box.minX, y, box.maxZ);
            edge(source, box.maxX, y, box.minZ);
            edge(source, box.maxX, y, box.maxZ);
        }
    }

    private static void edge(
            final CommandSourceStack source,
            final double x,
            final double y,
            final double z
    ) {
        // One particle with zero spread and speed, so it stays exactly on the edge point.
        source.getLevel().sendParticles(
                ParticleTypes.END_ROD,
                x,
                y,
                z,
                1,
                0.0D,
                0.0D,
                0.0D,
                0.0D
        );
    }
}

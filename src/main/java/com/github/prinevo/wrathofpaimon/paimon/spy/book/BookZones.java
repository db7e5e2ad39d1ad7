/*
 * Each server tick, runs over a snapshot of the saved book zones and advances the spawn cycle of
 * each zone whose level is loaded and not peaceful, whose area is loaded and entity-ticking, and
 * which has a live player nearby. When a zone's cycle says a spawn is due, the code tries to place
 * up to two cursed books at random free spots inside the zone's bounds. Cycle state lives in
 * BookZoneSavedData and is marked dirty after changes so that it is saved. Each zone runs inside
 * its own try block, so one failing zone only delays itself.
 */
package com.github.prinevo.wrathofpaimon.paimon.spy.book;

import com.github.prinevo.wrathofpaimon.paimon.spy.SpyContent;
import com.mojang.logging.LogUtils;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;

/** Server tick loop for book spawn zones. */
@EventBusSubscriber(modid = "wrathofpaimon")
public final class BookZones {
    private static final Logger LOGGER = LogUtils.getLogger();

    private BookZones() {}

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        BookZoneSavedData data = BookZoneSavedData.get(server);
        // The loop reads data.snapshot(), while tickZone may call data.remove for the current key
        // during the same pass.
        for (Map.Entry<BookZoneSavedData.Key, BookSpawnCycle> entry : data.snapshot()) {
            BookZoneSavedData.Key key = entry.getKey();
            BookSpawnCycle cycle = entry.getValue();
            try {
                // When the dimension is not loaded, getLevel gives null, and tickZone returns at
                // once for a null level.
                ServerLevel level = server.getLevel(ResourceKey.create(Registries.DIMENSION, key.dimension()));
                tickZone(level, key, cycle, data, server.getTickCount());
            } catch (RuntimeException exception) {
                // A zone that throws is pushed back 200 ticks and saved, so the error is logged
                // and the remaining zones still run this tick.
                cycle.retry(200);
                data.setDirty();
                LOGGER.error("Book zone {} at {} failed; delayed instead of crashing the server.",
                        key.dimension(), key.origin(), exception);
            }
        }
    }

    private static void tickZone(ServerLevel level, BookZoneSavedData.Key key, BookSpawnCycle cycle,
            BookZoneSavedData data, int serverTick) {
        // A missing or peaceful level returns before cycle.tick is called, so the zone's countdown
        // pauses rather than runs.
        if (level == null || level.getDifficulty() == Difficulty.PEACEFUL) {
            return;
        }
        BlockPos origin = key.origin();
        // Only a loaded, entity-ticking origin lets the cycle advance.
        if (!level.hasChunkAt(origin) || !level.isPositionEntityTicking(origin)) return;
        // Zones more than 32 blocks outside the build height are dropped from saved data for good;
        // with a minimum build height of -64, an origin at y -97 is removed.
        if (origin.getY() < level.getMinBuildHeight() - 32 || origin.getY() > level.getMaxBuildHeight() + 32) {
            data.remove(key);
            return;
        }
        // Needs a living player within 16 blocks of the centre of the origin block.
        if (!level.hasNearbyAlivePlayer(origin.getX() + 0.5, origin.getY() + 0.5, origin.getZ() + 0.5, 16.0D)) return;
        AABB bounds = BookZoneSavedData.bounds(origin);
        // The chunk check covers the zone bounds plus one block on each horizontal side; the
        // vertical extent is not widened.
        BlockPos securedMin = BlockPos.containing(bounds.minX - 1, bounds.minY, bounds.minZ - 1);
        BlockPos securedMax = BlockPos.containing(bounds.maxX + 1, bounds.maxY, bounds.maxZ + 1);
        if (!level.hasChunksAt(securedMin, securedMax)) return;
        // While the cycle is not ready, its advanced state is marked dirty only on every 20th
        // server tick, not on every tick.
        if (!cycle.tick(true)) {
            if (serverTick % 20 == 0) data.setDirty();
            return;
        }
        // Counts living books in the bounds grown by 4 blocks; at 6 or more, the zone waits 100
        // ticks without spawning.
        int alive = level.getEntitiesOfClass(CursedBookEntity.class, bounds.inflate(4), p -> p.isAlive()).size();
        if (alive >= 6) {
            cycle.retry(100);
            data.setDirty();
            return;
        }
        int spawned = 0;
        // Makes at most 8 placement attempts and stops after 2 successes or once the count reaches
        // 6; with 5 alive, one spawn raises alive to 6 and ends the loop.
        for (int i = 0; i < 8 && spawned < 2 && alive < 6; i++) {
            CursedBookEntity book = SpyContent.book().create(level);
            // If create gives null, the attempts end and spawned stays 0, so the retry branch
            // below runs.
            if (book == null) break;
            double layer = book.getBbWidth() * 0.5D, height = book.getBbHeight();
            // The ranges take off the book's half-width on each side, and its height vertically,
            // so its box stays inside the bounds. The 0.01 floor keeps a range positive when the
            // zone is smaller than the book. For example, bounds 5 wide and a 0.6-wide book give
            // layer 0.3, rangeX 4.4 and x in [minX+0.3, minX+4.7).
            double rangeX = Math.max(0.01D, bounds.maxX - bounds.minX - layer * 2);
            double rangeZ = Math.max(0.01D, bounds.maxZ - bounds.minZ - layer * 2);
            double rangeY = Math.max(0.01D, bounds.maxY - bounds.minY - height);
            double x = bounds.minX + layer + level.random.nextDouble() * rangeX;
            double y = bounds.minY + level.random.nextDouble() * rangeY;
            double z = bounds.minZ + layer + level.random.nextDouble() * rangeZ;
            book.moveTo(x, y, z, level.random.nextFloat() * 360F, 0F);
            // A candidate that fails any height, border, collision, liquid or spawn-position check
            // is dropped, and the loop tries a new one.
            if (y < level.getMinBuildHeight() || y + height > level.getMaxBuildHeight()
                    || !level.getWorldBorder().isWithinBounds(book.getBoundingBox())
                    || !level.noCollision(book)
                    || level.containsAnyLiquid(book.getBoundingBox())
                    || !EventHooks.checkSpawnPosition(book, level, MobSpawnType.SPAWNER)) continue;
            // Finalization runs before the entity is added; a cancelled spawn or a refused add is
            // not counted.
            EventHooks.finalizeMobSpawn(book, level, level.getCurrentDifficultyAt(book.blockPosition()), MobSpawnType.SPAWNER, null);
            if (!book.isSpawnCancelled() && level.addFreshEntity(book)) {
                spawned++;
                alive++;
            }
        }
        // After a success, the cycle restarts with a random value from 0 to 599; with no success,
        // it retries in 40 to 80 ticks.
        if (spawned > 0) cycle.reset(level.random.nextInt(600));
        else cycle.retry(40 + level.random.nextInt(41));
        data.setDirty();
    }
}

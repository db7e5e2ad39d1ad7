/*
 * Keeps the client's table of live boss effect casts, fed by PaimonFxS2C packets and keyed by boss
 * UUID plus effect id. accept first drops packets for another dimension. It then either removes
 * all of a boss's state (operation 2), removes one cast (operation 1), or validates and adds or
 * updates a cast and passes it to the ghost-model client, registering the entropy renderer lazily.
 * snapshot prunes casts that expired or outlived their duration and returns an immutable copy.
 * clear wipes this table together with the ceremony, renderer, shader and ghost-model state.
 */
package com.github.prinevo.wrathofpaimon.paimon.client.fx;

import com.github.prinevo.wrathofpaimon.paimon.client.PaimonClientEvents;
import com.github.prinevo.wrathofpaimon.paimon.client.fx.entropy.PaimonCeremonyClient;
import com.github.prinevo.wrathofpaimon.paimon.client.fx.entropy.PaimonEntropyDriver;
import com.github.prinevo.wrathofpaimon.paimon.client.fx.entropy.PaimonEntropyRenderer;
import com.github.prinevo.wrathofpaimon.paimon.network.PaimonFxS2C;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

public final class PaimonVfxClient {
    private static final double MAX_DISTANCE_SQR = 280.0D * 280.0D;
    /**
     * One cast per boss and effect id; a repeated packet for the same pair updates the cast
     * instead of adding a second one.
     */
    private record Key(UUID owner, int serial) {}
    /**
     * Insertion order is kept, so snapshot lists casts oldest first.
     */
    private static final Map<Key, PaimonFxCast> CASTS = new LinkedHashMap<>();
    /**
     * Valid move indices are 0 through 11.
     */
    private static final int MOVE_COUNT = 12;

    private PaimonVfxClient() {
    }

    public static void accept(PaimonFxS2C packet) {
        PaimonClientEvents.ensureWorld();
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || !mc.level.dimension().location().equals(packet.dimension())) return;
        // Stops everything for the boss, including its shader and ghost model, and returns before
        // prepareWorld runs.
        if (packet.operation() == 2) {
            CASTS.keySet().removeIf(key -> key.owner.equals(packet.bossUuid()));
            PaimonUltimateShaderClient.stopOwner(packet.bossUuid());
            PaimonGhostModelClient.clearOwner(packet.bossUuid());
            return;
        }
        PaimonEntropyRenderer.prepareWorld(mc.level);
        Key key = new Key(packet.bossUuid(), packet.effectId());
        if (packet.operation() == 1) {
            CASTS.remove(key);
            return;
        }
        // Any other operation is an add or update, accepted only when every field is in range:
        // move 0–11, cue 0–5, duration 1–2200 ticks, age not past duration, finite endpoints, and
        // radius 0–96. Otherwise the packet is silently ignored.
        if (packet.move() < 0 || packet.move() >= MOVE_COUNT
                || packet.cue() < 0 || packet.cue() > 5
                || packet.duration() < 1 || packet.duration() > 2200
                || packet.age() < 0 || packet.age() > packet.duration()
                || !finite(packet.from()) || !finite(packet.to())
                || !Float.isFinite(packet.radius()) || packet.radius() < 0F || packet.radius() > 96F) return;
        PaimonFxCast existing = CASTS.get(key);
        if (existing != null) existing.update(packet);
        else {
            CASTS.put(key, new PaimonFxCast(packet));
            // Shakes only for a new cue-2 cast seen within its first 4 ticks, so late arrivals and
            // updates don't shake. Strength grows with radius: radius 10 gives 0.10 + 0.28 = 0.38,
            // and radius 22 or more hits the 0.7 cap.
            if (packet.cue() == 2 && packet.age() < 4) PaimonCameraShakeClient.impact(packet.from(), Math.min(0.7F, 0.10F + packet.radius() * 0.028F));
        }
        // Reads back the stored cast, so the ghost model sees the updated or new instance alike.
        PaimonGhostModelClient.observe(CASTS.get(key));
        PaimonEntropyRenderer.ensureRegistered();
    }

    private static boolean finite(Vec3 point) {
        return Double.isFinite(point.x) && Double.isFinite(point.y) && Double.isFinite(point.z);
    }

    public static void render(RenderLevelStageEvent event) {
        PaimonEntropyDriver.render(event);
    }

    public static void prune() {
        // Drops casts flagged expired or whose age has reached the packet duration.
        CASTS.values().removeIf(c -> c.expired() || c.age() >= c.packet().duration());
    }

    public static boolean hasCasts() {
        return !CASTS.isEmpty();
    }

    public static List<PaimonFxCast> snapshot() {
        prune();
        return List.copyOf(CASTS.values());
    }

    public static void clear() {
        CASTS.clear();
        PaimonCeremonyClient.clear();
        PaimonEntropyRenderer.release();
        PaimonUltimateShaderClient.clear();
        PaimonGhostModelClient.clear();
    }

}

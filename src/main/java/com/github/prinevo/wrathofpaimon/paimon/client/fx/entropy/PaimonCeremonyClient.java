/*
 * Tracks the death (mode 2) and revival (mode 1) cutscenes and live fights (mode 0) of each
 * rendered PaimonEntity, producing Scene records. tick runs once per game time value. It ages the
 * afterglow tails, rebuilds each boss's scene from entity state, hands old and new scenes to the
 * afterglow, shakes the camera on cutscene beats, and ages or drops bosses no longer seen. scenes
 * merges tracked and afterglow scenes, adding the render partial tick to age and clock. A non-null
 * testScenes replaces all of this for active and scenes.
 */
package com.github.prinevo.wrathofpaimon.paimon.client.fx.entropy;

import com.github.prinevo.wrathofpaimon.paimon.client.fx.PaimonCameraShakeClient;
import com.github.prinevo.wrathofpaimon.paimon.client.fx.PaimonFxCast;
import com.github.prinevo.wrathofpaimon.paimon.combat.EncounterState;
import com.github.prinevo.wrathofpaimon.paimon.entity.PaimonEntity;
import com.github.prinevo.wrathofpaimon.paimon.network.PaimonFxS2C;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public final class PaimonCeremonyClient {
    public record Scene(UUID id, Vec3 center, Vec3 arena, int mode, double age, float yaw, boolean phaseTwo, boolean fighting, double clock) {
        /**
         * Wraps the scene as a fallen_caldera cast from the center to 20 blocks above it. Its age
         * is the scene age minus start, clamped to 0..duration; for example, age 130 with start
         * 100 and duration 60 gives 30.
         */
        public PaimonFxCast cast(int start, int duration, float radius) {
            return new PaimonFxCast(new PaimonFxS2C(ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "fallen_caldera"), 0, id, 0, 0, 4, 2, center, center.add(0,20,0), radius, (int) Math.max(0, Math.min(duration, age-start)), duration, 9900));
        }
    }

    private static final class Tracked {
        Scene scene;
        /**
         * Last visualSceneTicks value read from the boss.
         */
        int observed;
        /**
         * Consecutive ticks in which the boss was not among the rendered entities.
         */
        int missing;
        Tracked(Scene s, int age) { scene = s; observed = age; }
    }

    private static ClientLevel world;
    /**
     * Ensures tick advances state only once per game time value, even if called more often.
     */
    private static long lastTick = Long.MIN_VALUE;
    private static final Map<UUID, Tracked> active = new LinkedHashMap<>();
    private static final PaimonAwakeningAfterglow afterglow = new PaimonAwakeningAfterglow();
    public static List<Scene> testScenes;

    private PaimonCeremonyClient() {}
    public static boolean active() { return testScenes == null ? !active.isEmpty() || afterglow.active() : !testScenes.isEmpty(); }
    public static List<Scene> scenes() {
        if (testScenes != null) return List.copyOf(testScenes);
        Minecraft mc = Minecraft.getInstance();
        float partial = mc.getTimer().getGameTimeDeltaPartialTick(false);
        ArrayList<Scene> out = new ArrayList<>();
        ArrayList<Scene> all = new ArrayList<>();
        for (Tracked t : active.values()) all.add(t.scene);
        all.addAll(afterglow.snapshot());
        for (Scene s : all) {
            out.add(new Scene(s.id, s.center, s.arena, s.mode, s.age + partial, s.yaw, s.phaseTwo, s.fighting, s.clock + partial));
        }
        return out;
    }

    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        // A world change drops all tracked state before the new world is used.
        if (mc.level != world) { clear(); world = mc.level; }
        if (world == null) return;
        long now = world.getGameTime();
        if (now == lastTick) return;
        lastTick = now;
        afterglow.tick();
        Set<UUID> seen = new HashSet<>();
        for (Entity entity : world.entitiesForRendering()) {
            if (!(entity instanceof PaimonEntity boss)) continue;
            int mode = boss.deathCutscene() ? 2 : boss.state() == EncounterState.REVIVING ? 1 : 0;
            boolean fighting = boss.isAlive() && boss.state().fighting() && !boss.deathCutscene();
            // A boss in neither a cutscene nor a fight loses its afterglow tail and is not marked
            // seen, so it counts as missing below.
            if (mode == 0 && !fighting) { afterglow.cancel(boss.getUUID()); continue; }
            UUID id = boss.getUUID(); seen.add(id);
            int observed = boss.visualSceneTicks();
            Tracked old = active.get(id);
            // Age counts locally while mode and visualSceneTicks stay unchanged, and resyncs to
            // visualSceneTicks when either changes. For example, observed values 50, 50, 50, 53
            // give ages 50, 51, 52, 53.
            double age = old != null && old.scene.mode == mode && observed == old.observed ? old.scene.age + 1 : observed;
            Scene scene = new Scene(id, boss.position(), boss.arenaCenter(), mode, age, boss.getYRot(), boss.secondPhase(), fighting, now);
            // Runs before the tracked entry is overwritten, so the afterglow sees the previous
            // scene.
            afterglow.handoff(old == null ? null : old.scene, scene);
            if (old == null) active.put(id, new Tracked(scene, observed));
            else { old.scene = scene; old.observed = observed; old.missing = 0; }
            // Camera shake on fixed beats of the death or revival cutscene
            if (mode != 0 && old != null) {
                // Only bosses already tracked shake, so a first sighting mid-cutscene never does.
                int[] beats = mode == 2 ? new int[]{48,102,154,230} : new int[]{52,142,252,366,468,548,580};
                // A beat fires only when the truncated age equals it exactly, so a resync that
                // jumps past a beat skips it. The death beat 230 shakes at 0.9, revival beat 580
                // at 0.78, and all others at 0.38.
                for (int beat : beats) if ((int) age == beat) PaimonCameraShakeClient.impact(scene.center, mode == 2 && beat == 230 ? 0.9F : mode == 1 && beat == 580 ? 0.78F : 0.38F);
            }
        }
        // Unseen bosses count another missed tick; death scenes keep aging and are marked not
        // fighting.
        for (Map.Entry<UUID, Tracked> entry : active.entrySet()) if (!seen.contains(entry.getKey())) {
            Tracked t = entry.getValue(); t.missing++;
            Scene s = t.scene;
            if (s.mode == 2) t.scene = new Scene(s.id, s.center, s.arena, 2, s.age + 1, s.yaw, s.phaseTwo, false, now);
        }
        // Death scenes last until age passes 340 or 100 missed ticks; all other scenes are dropped
        // after 3 missed ticks.
        active.entrySet().removeIf(e -> e.getValue().scene.mode == 2 ? e.getValue().scene.age > 340 || e.getValue().missing > 100 : e.getValue().missing > 2);
    }

    /**
     * Resetting lastTick lets the next tick run even at the same game time.
     */
    public static void clear() { active.clear(); afterglow.clear(); lastTick = Long.MIN_VALUE; }
}

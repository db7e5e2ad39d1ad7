/*
 * Draws a client-side ghost of a living entity that is squashed and then drawn toward a receiver
 * point, started by packets handed to add. add replaces any running effect for the same victim id,
 * hides the real entity and keeps at most 16 effects. The tick handler caches recently seen living
 * entities, resolves victims that were not yet loaded, re-hides originals and expires finished
 * effects. The render handler computes each effect's progress and calls renderGhost, which briefly
 * rewrites the victim's visibility, name tag, damage timers and rotations, draws it through an
 * alpha-tinting buffer, then restores them. ACTIVE and LAST_SEEN are static state shared by all
 * three paths.
 */
package com.github.prinevo.wrathofpaimon.paimon.familiar.client;

import com.github.prinevo.wrathofpaimon.paimon.familiar.FamiliarNetwork;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.model.pipeline.VertexConsumerWrapper;

/** Client-side soul extraction effect: a ghost of the victim is squashed and pulled toward a receiver. */
@EventBusSubscriber(modid = "wrathofpaimon", value = Dist.CLIENT)
public final class SoulExtractionClient {
    /**
     * Effects in insertion order; index 0 is the oldest and is the one add evicts when the list
     * exceeds 16.
     */
    private static final List<Extraction> ACTIVE = new ArrayList<>();
    /**
     * Maps an entity id to the last living entity seen with that id and the game time it was seen,
     * so a victim the level no longer returns can still be drawn for up to CACHE_TICKS.
     */
    private static final Map<Integer, CachedLiving> LAST_SEEN = new HashMap<>();
    /**
     * Effect length in game ticks: render draws while age is at most 48, and clientTick removes
     * the effect once age exceeds 50.
     */
    private static final int DURATION = 48;
    private static final int CACHE_TICKS = 100; // 5 seconds

    private SoulExtractionClient() {}

    private record CachedLiving(LivingEntity entity, long at) {}

    /**
     * One running effect: the packet, its start game time, and a victim whose original
     * invisibility and yaws are recorded once when it is first resolved.
     */
    private static final class Extraction {
        private final FamiliarNetwork.SoulFx data;
        private final long start;
        private LivingEntity victim;
        private boolean originalInvisible;
        private boolean capturedVisibility;
        private float frozenYaw;
        private float frozenBodyYaw;
        private float frozenHeadYaw;
        /**
         * The victim may be null if the id cannot be resolved yet; clientTick retries capture
         * every tick until it succeeds.
         */
        private Extraction(FamiliarNetwork.SoulFx data, long start, LivingEntity victim) { this.data = data; this.start = start; capture(victim); }
        private void capture(LivingEntity entity) {
            // Capture happens at most once, so the frozen yaws and the original visibility always
            // reflect the first sighting.
            if (entity == null || victim != null) return;
            victim = entity;
            originalInvisible = entity.isInvisible();
            capturedVisibility = true;
            frozenYaw = entity.getYRot();
            frozenBodyYaw = entity.yBodyRot;
            frozenHeadYaw = entity.yHeadRot;
        }
        private void hideOriginal() {
            // Entities that were already invisible are never touched here, and render skips them
            // as well.
            if (victim != null && capturedVisibility && !originalInvisible) victim.setInvisible(true);
        }
        private void restoreOriginal() {
            // A removed entity is left alone; otherwise the recorded flag is put back.
            if (victim != null && capturedVisibility && !victim.isRemoved()) victim.setInvisible(originalInvisible);
        }
    }

    public static void add(FamiliarNetwork.SoulFx packet) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        // Walks backwards so removal by index skips nothing, and restores the old effect first so
        // the new capture reads the real visibility rather than the hidden state, which would make
        // render skip the ghost.
        for (int i = ACTIVE.size() - 1; i >= 0; i--) {
            Extraction old = ACTIVE.get(i);
            if (old.data.victimId() == packet.victimId()) { old.restoreOriginal(); ACTIVE.remove(i); }
        }
        LivingEntity victim = resolve(packet.victimId(), mc.level.getGameTime());
        Extraction fx = new Extraction(packet, mc.level.getGameTime(), victim);
        fx.hideOriginal();
        ACTIVE.add(fx);
        // Evicts from the front: adding a 17th effect removes and restores the one at index 0.
        while (ACTIVE.size() > 16) { var removed = ACTIVE.remove(0); removed.restoreOriginal(); }
    }

    /**
     * Accepts the packet and does nothing with it.
     */
    public static void addSpecial(FamiliarNetwork.SpecialFx packet) {
        /* No client-side rendering for special effects. */
    }

    @SubscribeEvent
    public static void clientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // With no level, every effect is restored and both collections cleared so no entities
        // carry over into the next level.
        if (mc.level == null) {
            for (var fx : ACTIVE) fx.restoreOriginal();
            ACTIVE.clear();
            LAST_SEEN.clear();
            return;
        }
        long now = mc.level.getGameTime();
        for (var entity : mc.level.entitiesForRendering()) {
            if (entity instanceof LivingEntity living) LAST_SEEN.put(living.getId(), new CachedLiving(living, now));
        }
        // Entries older than CACHE_TICKS are dropped; one stored at tick 1000 is removed at tick
        // 1101, when the difference of 101 exceeds 100.
        LAST_SEEN.entrySet().removeIf(entry -> now - entry.getValue().at() > CACHE_TICKS);
        for (int i = ACTIVE.size() - 1; i >= 0; i--) {
            Extraction fx = ACTIVE.get(i);
            // The two-tick margin lets render, which stops at age 48, finish before visibility is
            // restored; an effect started at tick 1000 is removed at tick 1051.
            if (now - fx.start > DURATION + 2) { fx.restoreOriginal(); ACTIVE.remove(i); continue; }
            if (fx.victim == null) fx.capture(resolve(fx.data.victimId(), now));
            // Reapplied every tick so the real entity stays hidden while the effect lasts.
            fx.hideOriginal();
        }
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES || ACTIVE.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        long now = mc.level.getGameTime();
        // The partial tick lets age advance smoothly between game ticks.
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 camera = event.getCamera().getPosition();
        var dispatcher = mc.getEntityRenderDispatcher();
        var buffers = mc.renderBuffers().bufferSource();
        // Tracks whether any ghost was submitted so the buffer is flushed only when needed.
        boolean wrote = false;

        for (var fx : ACTIVE) {
            LivingEntity victim = fx.victim;
            // Victims that were invisible when captured get no ghost.
            if (victim == null || fx.originalInvisible) continue;
            float age = now - fx.start + partial;
            if (age < 0f || age > DURATION) continue;
            float t = Mth.clamp(age / DURATION, 0f, 1f);
            Vec3 source = new Vec3(fx.data.x(), fx.data.y(), fx.data.z());
            Vec3 receiver = receiver(fx.data.targetId(), new Vec3(fx.data.tx(), fx.data.ty(), fx.data.tz()));

            // 1) They visibly stiffen/flatten a little, 2) suction pulls them toward the receiver.
            float mush = smooth(Mth.clamp(t / 0.38f, 0f, 1f));
            // Phases overlap: mush runs over t 0 to 0.38, pull over 0.24 to 1 and pinch over 0.76
            // to 1; at t = 0.5 mush is 1, pull is about 0.27 and pinch is 0.
            float pull = smooth(Mth.clamp((t - 0.24f) / 0.76f, 0f, 1f));
            float pinch = smooth(Mth.clamp((t - 0.76f) / 0.24f, 0f, 1f));
            // The ghost travels a straight line from the packet's source to the receiver.
            Vec3 worldPos = source.lerp(receiver, pull);
            // small upward suction-wind lift; stays close to ground instead of floating.
            double lift = Math.sin(Math.PI * pull) * Math.min(0.10, Math.max(0.025, fx.data.height() * 0.035));
            worldPos = worldPos.add(0.0, lift, 0.0);

            // Scale at a pivot above the feet.
            // Keep this purely subtle: no tall stretch, only fatter/flatter + compression at the end.
            float sx = Mth.lerp(mush, 1.0f, 0.66f);
            float sy = Mth.lerp(mush, 1.0f, 0.48f);
            float sz = Mth.lerp(mush, 1.0f, 0.72f);
            // This pulse also peaks at pull 0.5, narrowing x by up to 8% and y by 5% while
            // stretching z by up to 18%.
            float suctionPulse = (float) Math.sin(Math.PI * pull);
            sx *= 1.0f - suctionPulse * 0.08f;
            sy *= 1.0f - suctionPulse * 0.05f;
            sz *= 1.0f + suctionPulse * 0.18f;
            // Pinch collapses every axis toward 0.025 and fades alpha from 0.66 to 0.16.
            sx = Mth.lerp(pinch, sx, 0.025f);
            sy = Mth.lerp(pinch, sy, 0.025f);
            sz = Mth.lerp(pinch, sz, 0.025f);
            float alpha = Mth.lerp(pinch, 0.66f, 0.16f);
            // Wobble of up to 4 degrees, phase-shifted by victim id so concurrent ghosts differ;
            // it is zero before mush starts and once pinch completes.
            float tilt = (float) Math.sin(t * Math.PI * 1.25 + fx.data.victimId() * 0.17) * 4f * mush * (1f - pinch);
            wrote |= renderGhost(event.getPoseStack(), victim, fx, worldPos, sx, sy, sz, tilt, alpha, partial, camera, dispatcher, buffers, mc);
        }
        // One flush covers every ghost drawn this frame.
        if (wrote) buffers.endBatch();
    }

    /**
     * Returns true whenever dispatcher.render completes.
     */
    private static boolean renderGhost(PoseStack worldPose, LivingEntity victim, Extraction fx, Vec3 worldPos,
                                       float sx, float sy, float sz, float tilt, float alpha, float partial,
                                       Vec3 camera, EntityRenderDispatcher dispatcher, MultiBufferSource.BufferSource buffers,
                                       Minecraft mc) {
        // Pushed here and popped in the finally block so the caller's pose is unchanged
        // afterwards.
        PoseStack pose = worldPose; pose.pushPose();
        pose.translate(worldPos.x - camera.x, worldPos.y - camera.y, worldPos.z - camera.z);
        // Tilt and scale act around a point 43% up the bounding box, at least 0.22; a 1.8-tall
        // entity pivots at 0.774.
        float pivot = Math.max(0.22f, victim.getBbHeight() * 0.43f);
        pose.translate(0.0, pivot, 0.0);
        pose.mulPose(Axis.ZP.rotationDegrees(tilt));
        pose.scale(sx, sy, sz);
        pose.translate(0.0, -pivot, 0.0);

        // These fields are saved so the finally block can restore the live entity exactly.
        boolean invisible = victim.isInvisible();
        int death = victim.deathTime; int hurt = victim.hurtTime;
        float yRot = victim.getYRot(); float yRotO = victim.yRotO;
        float body = victim.yBodyRot; float bodyO = victim.yBodyRotO; float head = victim.yHeadRot; float headO = victim.yHeadRotO;
        boolean nameVisible = victim.isCustomNameVisible();
        // Forces the model visible without a name tag and clears death and hurt timers so the
        // ghost is drawn without damage or dying state.
        victim.setInvisible(false); victim.setCustomNameVisible(false); victim.deathTime = 0; victim.hurtTime = 0;
        // Keep the ghost facing the way the mob faced when captured.
        victim.setYRot(fx.frozenYaw); victim.yRotO = fx.frozenYaw;
        victim.setYBodyRot(fx.frozenBodyYaw); victim.yBodyRotO = fx.frozenBodyYaw;
        victim.setYHeadRot(fx.frozenHeadYaw); victim.yHeadRotO = fx.frozenHeadYaw;
        // The finally block restores every field even if rendering throws.
        try {
            var renderer = dispatcher.getRenderer(victim);
            var texture = renderer.getTextureLocation(victim);
            var ghostType = RenderType.entityTranslucentCull(texture);
            // Any request in the entity vertex format is redirected to one translucent type for
            // this texture, wrapped to apply the ghost tint; other formats pass through unchanged.
            MultiBufferSource ghostBuffers = requested -> {
                if (requested.format().equals(DefaultVertexFormat.NEW_ENTITY))
                    return new GhostVertexConsumer(buffers.getBuffer(ghostType), alpha);
                return buffers.getBuffer(requested);
            };
            // Lighting comes from the victim's own block, not from where the ghost is drawn.
            int light = LevelRenderer.getLightColor(mc.level, victim.blockPosition());
            // Render at the pose origin; the pose at worldPos already carries the movement.
            dispatcher.render(victim, 0.0, 0.0, 0.0, fx.frozenYaw, partial, pose, ghostBuffers, light);
            return true;
        } finally {
            victim.setYRot(yRot); victim.yRotO = yRotO; victim.setYBodyRot(body); victim.yBodyRotO = bodyO;
            victim.setYHeadRot(head); victim.yHeadRotO = headO; victim.deathTime = death; victim.hurtTime = hurt;
            victim.setCustomNameVisible(nameVisible); victim.setInvisible(invisible); pose.popPose();
        }
    }

    /**
     * Scales each vertex colour: green by 0.88, blue by 0.92 and alpha by the effect's alpha.
     */
    private static final class GhostVertexConsumer extends VertexConsumerWrapper {
        private final float alpha;
        private GhostVertexConsumer(VertexConsumer parent, float alpha) { super(parent); this.alpha = Mth.clamp(alpha, 0.0f, 1.0f); }
        @Override public com.mojang.blaze3d.vertex.VertexConsumer setColor(int r, int g, int b, int a) {
            // Slight bleached, soft tint + transparency.
            int rr = net.minecraft.util.Mth.clamp((int)(r * 1.0f), 0, 255);
            int gg = net.minecraft.util.Mth.clamp((int)(g * 0.88f), 0, 255);
            int bb = net.minecraft.util.Mth.clamp((int)(b * 0.92f), 0, 255);
            // With alpha 0.66, an input alpha of 255 becomes 168.
            int aa = net.minecraft.util.Mth.clamp((int)(a * alpha), 0, 255);
            parent.setColor(rr, gg, bb, aa);
            return this;
        }
    }

    /**
     * Prefers the live entity from the level; otherwise returns the cached one if seen within
     * CACHE_TICKS, else null, including when the id belongs to a non-living entity.
     */
    private static LivingEntity resolve(int id, long now) {
        Minecraft mc = Minecraft.getInstance();
        Entity live = mc.level == null ? null : mc.level.getEntity(id);
        if (live instanceof LivingEntity living) return living;
        CachedLiving cached = LAST_SEEN.get(id);
        return cached != null && now - cached.at() <= CACHE_TICKS ? cached.entity() : null;
    }
    /**
     * Aims at 48% of the target's height, or at the packet's coordinates when the target cannot be
     * found.
     */
    private static Vec3 receiver(int id, Vec3 fallback) {
        Minecraft mc = Minecraft.getInstance();
        Entity target = mc.level == null ? null : mc.level.getEntity(id);
        if (target == null) return fallback;
        return target.position().add(0.0, target.getBbHeight() * 0.48, 0.0);
    }
    /**
     * Smoothstep 3x² − 2x³ on the clamped input; 0.25 maps to 0.15625 and 0.5 to 0.5.
     */
    private static float smooth(float x) { x = Mth.clamp(x, 0f, 1f); return x * x * (3f - 2f * x); }
}

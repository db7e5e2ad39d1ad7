/*
 * Implements a single-stack item whose behaviour is chosen by a mode ordinal kept in the stack's
 * custom data through PortItemData. The vanilla use hooks pass, and the rift actions run through
 * executeMode, which dispatches to one routine per mode. Each moving routine first finds and
 * checks a destination and reports any failure on the action bar. Only then does it call claim to
 * start the item cooldown, and finally doPlayerTeleport, which emits particles, sound, compat
 * hooks and a client effect packet. Blink and the barrier pass save an expiring return point on
 * the stack, which Rewind consumes; the anchor is saved in the player's persistent data.
 */
package com.github.prinevo.wrathofpaimon.paimon.spy;

import com.github.prinevo.wrathofpaimon.finish.WopAudio;
import com.github.prinevo.wrathofpaimon.paimon.PortItemData;
import com.github.prinevo.wrathofpaimon.paimon.compat.AzazelCompat;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.Util;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Holds no per-stack fields: mutable state lives in the stack's data or in the player's persistent
 * data, so the static helpers act only on the stack and player they are given.
 */
public final class AshenSignetItem extends Item {
    public static final int WHEEL_HOLD_TICKS = 7;
    /**
     * Stores RiftMode.ordinal(), so reordering or inserting enum constants changes the meaning of
     * modes already saved on existing stacks.
     */
    private static final String TAG_MODE = "WrathPaimonRiftMode";
    private static final String TAG_LAST = "WrathPaimonRiftLast";
    private static final String TAG_PHASE_ACTIVE = "WrathPaimonRiftPhaseActive";
    /**
     * Kept in the player's persistent data rather than on the item, so the anchor does not depend
     * on which signet stack performs the return.
     */
    public static final String TAG_PLAYER_ANCHOR = "WrathPaimonPersistentRiftAnchor";
    /**
     * Counted in game ticks: a rewind point saved at tick 1000 expires at 1600, which is 30
     * seconds at the normal 20 ticks per second.
     */
    private static final long LAST_LIFETIME = 600L;
    private static final double MOB_RAY_RANGE = 40.0D;
    private static final double MOB_RANGE_SQR = MOB_RAY_RANGE * MOB_RAY_RANGE;

    /**
     * Constants are persisted by ordinal, so their order is part of the saved format.
     */
    public enum RiftMode {
        BLINK("Blink", "48-block aimed teleport"),
        REWIND("Rewind", "Return to the last blink"),
        SWAP("Swap", "Exchange places with an aimed mob"),
        CROSS_STEP("Cross-Step", "Appear behind an aimed mob"),
        SET_ANCHOR("Set Anchor", "Save this exact place"),
        RETURN_ANCHOR("Return Anchor", "Return to the saved place"),
        PHASE("Phase", "Move through solid blocks");

        private final String label;
        private final String hint;

        RiftMode(String label, String hint) { this.label = label; this.hint = hint; }

        public String label() { return label; }

        public String hint() { return hint; }

        /**
         * Falls back to BLINK for any out-of-range value, for example -1 or 7 from damaged data,
         * so a bad tag never throws here.
         */
        public static RiftMode byOrdinal(int value) {
            RiftMode[] all = values();

            return value >= 0 && value < all.length ? all[value] : BLINK;
        }
    }

    public AshenSignetItem() {
        // One per stack, because the mode and the rewind point are stored per stack.
        super(new Item.Properties().stacksTo(1).rarity(Rarity.RARE).fireResistant());
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        // Always shows the enchantment glint, whatever the stack holds.
        return true;
    }

    /**
     * A null or empty stack, missing data or a missing key all give BLINK; CompoundTag.getInt
     * returns 0 when the key is absent, and ordinal 0 is BLINK.
     */
    public static RiftMode mode(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return RiftMode.BLINK;

        CompoundTag wopTag = PortItemData.read(stack);

        return wopTag == null ? RiftMode.BLINK : RiftMode.byOrdinal(wopTag.getInt(TAG_MODE));
    }

    /**
     * Silently ignores a null or empty stack; otherwise it overwrites only the mode key and leaves
     * other data such as the rewind point untouched.
     */
    public static void setMode(ItemStack stack, RiftMode mode) {
        if (stack == null || stack.isEmpty()) return;

        PortItemData.update(stack, wopTag -> wopTag.putInt(TAG_MODE, mode.ordinal()));
    }

    /**
     * Phase has no separate flag here: it counts as active exactly when the stored mode is PHASE.
     */
    public static boolean phaseActive(ItemStack stack) {
        return stack != null && !stack.isEmpty()
                && stack.getItem() instanceof AshenSignetItem
                && mode(stack) == RiftMode.PHASE;
    }

    /**
     * Switching phase off reverts to BLINK only when the current mode is PHASE, so deactivating
     * never overwrites some other selected mode.
     */
    public static void setPhaseActive(ItemStack stack, boolean active) {
        if (stack == null || stack.isEmpty() || !(stack.getItem() instanceof AshenSignetItem)) {
            return;
        }

        if (active) setMode(stack, RiftMode.PHASE);
        else if (mode(stack) == RiftMode.PHASE) setMode(stack, RiftMode.BLINK);
    }

    /**
     * Checks the main hand first, so if both hands hold signets in PHASE mode the main-hand stack
     * is returned; returns ItemStack.EMPTY when neither qualifies.
     */
    public static ItemStack activePhaseStack(Player player) {
        ItemStack main = player.getMainHandItem();

        if (main.getItem() instanceof AshenSignetItem && phaseActive(main)) return main;

        ItemStack off = player.getOffhandItem();

        if (off.getItem() instanceof AshenSignetItem && phaseActive(off)) return off;

        return ItemStack.EMPTY;
    }

    @Override
    public Component getName(ItemStack stack) {
        String text = "Paimon's Riftglass";

        // Milliseconds divided by 50 gives a tick-sized clock from wall time, so the colours keep
        // moving each time the name is requested, even when the game is paused.
        double time = Util.getMillis() / 50.0D;

        MutableComponent out = Component.empty();

        for (int i = 0; i < text.length(); i++) {
            // Each character sits at its own point on a three-segment colour cycle in [0, 3),
            // offset by 0.081 per letter. At time 0, letter 0 is at 0 (dark red) and letter 12 at
            // 0.972, where sineEase gives about 0.998, almost fully the second colour.
            double phase = positiveMod(time * 0.042D + i * 0.081D, 3.0D);

            int color;

            if (phase < 1.0D) {
                color = blend(0x78132A, 0xDE3D58, sineEase(phase));
            } else if (phase < 2.0D) {
                color = blend(0xDE3D58, 0xE6A250, sineEase(phase - 1.0D));
            } else {
                color = blend(0xE6A250, 0x78132A, sineEase(phase - 2.0D));
            }

            // Adds a slow wave, offset per letter, that tints each character by at most 10% toward
            // a brighter red.
            double redBreath = 0.5D + 0.5D * Math.sin(time * 0.080D + i * 0.230D);

            color = blend(color, 0xFF5369, 0.10D * sineEase(redBreath));

            // Raising a 0..1 sine to the 15th power leaves a narrow peak: a base of 0.9 already
            // drops to about 0.21. The result is a short cream highlight that moves toward later
            // letters as time increases.
            double crest = Math.pow(0.5D + 0.5D * Math.sin(time * 0.158D - i * 0.730D), 15.0D);

            color = blend(color, 0xFFF3D8, crest * 0.70D);

            // Copies the value into an effectively final local so the style lambda can capture it.
            int c = color;

            out.append(Component.literal(text.substring(i, i + 1))
                    .withStyle(style -> style.withColor(c).withBold(true)));
        }

        return out;
    }

    /**
     * Java's % keeps the sign of the dividend, so -0.5 % 3 is -0.5; adding the modulus maps it to
     * 2.5, keeping the phase in [0, mod).
     */
    private static double positiveMod(double value, double mod) {
        double r = value % mod;

        return r < 0.0D ? r + mod : r;
    }

    /**
     * Clamps, then applies a cosine ease: 0 maps to 0, 0.5 to 0.5 and 1 to 1, with zero slope at
     * both ends, so colour segments join without visible jumps.
     */
    private static double sineEase(double t) {
        t = Mth.clamp(t, 0.0D, 1.0D);

        return 0.5D - 0.5D * Math.cos(Math.PI * t);
    }

    /**
     * These interaction hooks all return PASS and releaseUsing does nothing, so clicking with the
     * item triggers no rift here; the actions run through executeMode instead.
     */
    @Override
    public InteractionResult interactLivingEntity(ItemStack stack, Player user, LivingEntity target, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        return InteractionResult.PASS;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player user, InteractionHand hand) {
        return InteractionResultHolder.pass(user.getItemInHand(hand));
    }

    @Override
    public void releaseUsing(ItemStack stack, Level level, LivingEntity living, int timeLeft) {
    }

    /**
     * SET_ANCHOR receives no stack and therefore starts no cooldown, and PHASE moves nothing here;
     * it only shows a message.
     */
    public static void executeMode(ServerPlayer player, ItemStack stack, RiftMode selected) {
        switch (selected) {
            case BLINK -> blink(player, stack);
            case REWIND -> returnToPrevious(player, stack);
            case SWAP -> swapAimed(player, stack);
            case CROSS_STEP -> crossStep(player, stack);
            case SET_ANCHOR -> bindAnchor(player);
            case RETURN_ANCHOR -> returnToAnchor(player, stack);
            case PHASE -> player.displayClientMessage(Component.literal("Rift phase is active."), true);
        }
    }

    /**
     * Returns true whenever the aimed block belongs to a barrier family, even when no destination
     * is found or the cooldown refuses, so blink does not fall through to an ordinary landing. It
     * returns false only when the ray hits no glass or thin barrier within 48 blocks.
     */
    private static boolean tryAutomaticBarrierPass(ServerPlayer player, ItemStack stack) {
        ServerLevel level = player.serverLevel();
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        // A near-zero look vector cannot be normalized into a direction.
        if (look.lengthSqr() < 1.0E-8D) return false;

        look = look.normalize();
        Vec3 end = eye.add(look.scale(48.0D));
        BlockHitResult hit = level.clip(new ClipContext(
                eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        if (hit.getType() != HitResult.Type.BLOCK) return false;

        BlockState first = level.getBlockState(hit.getBlockPos());
        Predicate<BlockState> family;
        // The barrier family is fixed by the first block hit, so the march passes only through
        // blocks of that same family; for example, glass followed by iron bars stops at the bars.
        if (isGlass(first)) family = AshenSignetItem::isGlass;
        else if (isThinBarrier(first)) family = AshenSignetItem::isThinBarrier;
        else return false;

        Optional<Vec3> destination = throughBarrier(player, hit.getBlockPos(), hit.getDirection(), family);
        if (destination.isEmpty()) {
            player.displayClientMessage(Component.literal("No clear space beyond the barrier."), true);
            return true;
        }

        // Cooldown is applied only after a destination exists, so a failed search costs nothing;
        // this pass costs 55 ticks against 80 for a normal blink.
        if (!claim(player, stack, 55)) return true;

        Vec3 from = player.position();
        Vec3 to = destination.get();
        // The origin is recorded before moving so Rewind can bring the player back to the spot
        // where the blink started.
        rememberPrevious(stack, level, from);
        doPlayerTeleport(player, level, from, to, 1.22F);
        return true;
    }

    private static void blink(ServerPlayer player, ItemStack stack) {
        if (tryAutomaticBarrierPass(player, stack)) return;

        // Runs only when the aimed block is not a barrier; TeleportLanding chooses the aimed
        // landing point.
        Optional<Vec3> landing = TeleportLanding.aimed(player);

        if (landing.isEmpty()) {
            player.displayClientMessage(Component.literal("No clear landing place."), true);

            return;
        }

        if (!claim(player, stack, 80)) return;

        Vec3 from = player.position();
        Vec3 to = landing.get();

        rememberPrevious(stack, player.serverLevel(), from);

        doPlayerTeleport(player, player.serverLevel(), from, to, 1.0F);
    }

    private static void swapAimed(ServerPlayer player, ItemStack stack) {
        // Position and level are captured before any change so the finally block can tell whether
        // the player really moved, even if an early return or an exception happens.
        var __wopFinishTeleportPosition = player.position();
        var __wopFinishTeleportLevel = player.level();

        try {
            Optional<LivingEntity> hit = aimedLiving(player, MOB_RAY_RANGE);

            if (hit.isEmpty()) {
                player.displayClientMessage(Component.literal("No living target in the rift line."), true);

                return;
            }

            LivingEntity target = hit.get();
            ServerLevel level = player.serverLevel();
            Vec3 playerPos = player.position();
            Vec3 targetPos = target.position();

            // Each entity's own box, moved to the other's position, must lie inside the world
            // border and be free of block collisions; other entities at either spot are not
            // checked.
            if (!blockClear(level, movedBox(player, targetPos)) || !blockClear(level, movedBox(target, playerPos))) {
                player.displayClientMessage(Component.literal("No room to exchange places."), true);

                return;
            }

            // Swap costs 100 ticks of cooldown and, unlike blink, records no rewind point.
            if (!claim(player, stack, 100)) return;

            fx(level, playerPos, false);
            fx(level, targetPos, false);

            // The player keeps its current rotation; both entities have velocity and fall distance
            // reset so neither keeps falling or takes damage from momentum carried over.
            player.teleportTo(level, targetPos.x, targetPos.y, targetPos.z, player.getYRot(), player.getXRot());
            target.teleportTo(playerPos.x, playerPos.y, playerPos.z);
            player.setDeltaMovement(Vec3.ZERO);
            target.setDeltaMovement(Vec3.ZERO);
            player.fallDistance = 0.0F;
            target.fallDistance = 0.0F;

            fx(level, player.position(), true);
            fx(level, target.position(), true);
            play(level, player.blockPosition(), 0.94F);
            sendTeleportFxSameLevel(player, playerPos, player.position());
        } finally {
            // Play the teleport sound only if the player actually moved.
            if (player.level() != __wopFinishTeleportLevel
                    || player.position().distanceToSqr(__wopFinishTeleportPosition) > 1.0E-8D) {
                WopAudio.play(player, "teleport", 0.65F, 1.0F, 4);
            }
        }
    }

    private static void crossStep(ServerPlayer player, ItemStack stack) {
        // Uses the same aimed-entity search as Swap; a successful cross-step leaves any existing
        // rewind point unchanged.
        Optional<LivingEntity> hit = aimedLiving(player, MOB_RAY_RANGE);

        if (hit.isEmpty()) {
            player.displayClientMessage(Component.literal("No target."), true);

            return;
        }

        LivingEntity target = hit.get();
        Optional<Vec3> destination = behindTarget(player, target);

        if (destination.isEmpty()) {
            player.displayClientMessage(Component.literal("No room behind target."), true);

            return;
        }

        if (!claim(player, stack, 65)) return;

        Vec3 from = player.position();
        Vec3 to = destination.get();

        // Aim is measured from where the eyes will be after arriving, so the player ends up facing
        // the target's eyes rather than the direction held before.
        Vec3 eyeAtDestination = to.add(0.0D, player.getEyeHeight(), 0.0D);
        Vec3 aim = target.getEyePosition().subtract(eyeAtDestination);

        double horizontal = Math.sqrt(aim.x * aim.x + aim.z * aim.z);
        // Converts to Minecraft yaw, where 0 faces +Z. A target straight along +Z gives atan2(1,
        // 0) = 90 degrees, minus 90, which is yaw 0. Pitch is negative when the target is higher
        // up.
        float yaw = (float) (Mth.atan2(aim.z, aim.x) * 180.0D / Math.PI) - 90.0F;
        float pitch = (float) (-Mth.atan2(aim.y, horizontal) * 180.0D / Math.PI);

        // Keeps the pitch just off straight up or straight down.
        pitch = Mth.clamp(pitch, -89.9F, 89.9F);

        doPlayerTeleport(player, player.serverLevel(), from, to, 1.08F, yaw, pitch);

        // Head and body yaw are set after the teleport so the model turns together with the view
        // rotation.
        player.setYHeadRot(yaw);
        player.setYBodyRot(yaw);
    }

    /**
     * Overwrites any earlier anchor, needs no stack and sets no cooldown; the rotation is saved so
     * the return restores the view as well.
     */
    private static void bindAnchor(ServerPlayer player) {
        CompoundTag anchor = new CompoundTag();
        anchor.putString("Dimension", player.serverLevel().dimension().location().toString());
        anchor.putDouble("X", player.getX());
        anchor.putDouble("Y", player.getY());
        anchor.putDouble("Z", player.getZ());
        anchor.putFloat("Yaw", player.getYRot());
        anchor.putFloat("Pitch", player.getXRot());

        player.getPersistentData().put(TAG_PLAYER_ANCHOR, anchor);

        Vec3 pos = player.position();

        fx(player.serverLevel(), pos, true);

        player.serverLevel().playSound(
                null, player.blockPosition(),
                SoundEvents.RESPAWN_ANCHOR_SET_SPAWN,
                SoundSource.PLAYERS, 0.7F, 1.35F);

        player.displayClientMessage(Component.literal("Rift anchor fixed here."), true);
    }

    private static void returnToAnchor(ServerPlayer player, ItemStack stack) {
        CompoundTag root = player.getPersistentData();

        // Tag type 10 is a compound; a missing key or a value of another type both count as having
        // no anchor.
        if (!root.contains(TAG_PLAYER_ANCHOR, 10)) {
            player.displayClientMessage(Component.literal("No persistent rift anchor is set."), true);

            return;
        }

        CompoundTag anchor = root.getCompound(TAG_PLAYER_ANCHOR);
        ResourceLocation dimensionId;

        try {
            // ResourceLocation.parse throws on a malformed id, which is reported instead of
            // failing the whole action.
            dimensionId = ResourceLocation.parse(anchor.getString("Dimension"));
        } catch (Exception badDimension) {
            player.displayClientMessage(Component.literal("The saved anchor is invalid."), true);

            return;
        }

        // getLevel returns null for a dimension that the server does not have loaded or does not
        // know.
        ServerLevel target = player.server.getLevel(
                ResourceKey.create(Registries.DIMENSION, dimensionId));

        if (target == null) {
            player.displayClientMessage(Component.literal("The anchor's dimension is unavailable."), true);

            return;
        }

        Vec3 wanted = new Vec3(anchor.getDouble("X"), anchor.getDouble("Y"), anchor.getDouble("Z"));

        // Loads the destination chunk first so the collision test below sees the real blocks
        // instead of an unloaded area.
        target.getChunkAt(BlockPos.containing(wanted));

        // Unlike the other modes, an obstructed destination does not stop the return; it is only
        // noted here, before the cooldown is claimed.
        boolean obstructed = !target.noCollision(player, movedBox(player, wanted));

        if (!claim(player, stack, 120)) return;

        Vec3 from = player.position();
        float yaw = anchor.getFloat("Yaw");
        float pitch = anchor.getFloat("Pitch");

        // Switching to PHASE and marking the inventory changed happen before the move, so the
        // stack is already in phase mode when the player arrives inside solid matter.
        if (obstructed) {
            setMode(stack, RiftMode.PHASE);
            player.getInventory().setChanged();
        }

        doPlayerTeleport(player, target, from, wanted, 0.84F, yaw, pitch);

        if (obstructed) {
            // Turning off physics and gravity lets the player stay inside the blocks at the anchor
            // instead of being pushed out or falling.
            player.noPhysics = true;
            player.setNoGravity(true);
            player.fallDistance = 0.0F;

            player.displayClientMessage(
                    Component.literal("Anchor reached through solid matter \u2022 PHASE"),
                    true);
        }
    }

    /**
     * Sets PHASE unconditionally rather than flipping it, and reports it in the same words that
     * executeMode uses for the PHASE case.
     */
    private static void togglePhase(ServerPlayer player, ItemStack stack) {
        setMode(stack, RiftMode.PHASE);

        player.displayClientMessage(Component.literal("Rift phase is active."), true);
    }

    /**
     * The checks run in order: the point exists, it has not expired, it is in the same dimension,
     * and the spot is safe. Only expiry deletes the point; a successful return also consumes it
     * and saves no new one, so rewinds cannot be chained.
     */
    private static boolean returnToPrevious(ServerPlayer player, ItemStack stack) {
        CompoundTag root = PortItemData.read(stack);

        if (root == null || !root.contains(TAG_LAST, 10)) {
            player.displayClientMessage(Component.literal("No previous rift to return to."), true);

            return false;
        }

        CompoundTag last = root.getCompound(TAG_LAST);
        ServerLevel level = player.serverLevel();

        // The point is still valid on its exact expiry tick; saved at tick 1000, it can be used up
        // to tick 1600 and closes at 1601.
        if (last.getLong("Expires") < level.getGameTime()) {
            root.remove(TAG_LAST);
            // The modified tag is written back with PortItemData.write so the removal is kept on
            // the stack.
            PortItemData.write(stack, root);

            player.displayClientMessage(Component.literal("The previous rift has closed."), true);

            return false;
        }

        if (!level.dimension().location().toString().equals(last.getString("Dimension"))) {
            player.displayClientMessage(Component.literal("The previous rift is in another dimension."), true);

            return false;
        }

        Vec3 to = new Vec3(last.getDouble("X"), last.getDouble("Y"), last.getDouble("Z"));

        if (!TeleportLanding.safe(player, to)) {
            player.displayClientMessage(Component.literal("The previous rift cannot reopen here."), true);

            return false;
        }

        if (!claim(player, stack, 70)) return false;

        Vec3 from = player.position();

        root.remove(TAG_LAST);
        PortItemData.write(stack, root);

        doPlayerTeleport(player, level, from, to, 0.88F);

        return true;
    }

    /**
     * Returns the nearest non-player living entity, excluding the user and this mod's Paimon
     * entities, whose box enlarged by 0.55 is crossed by the look ray before any solid block. All
     * distances are squared; with no block hit, only the range cap applies.
     */
    private static Optional<LivingEntity> aimedLiving(ServerPlayer player, double range) {
        ServerLevel level = player.serverLevel();
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();

        if (look.lengthSqr() < 1.0E-8D) return Optional.empty();

        look = look.normalize();

        Vec3 end = eye.add(look.scale(range));
        // Inflating the ray's bounding box by 1.25 ensures entities beside the ray, whose enlarged
        // boxes may still cross it, are included as candidates.
        AABB search = new AABB(eye, end).inflate(1.25D);

        BlockHitResult blockHit = level.clip(new ClipContext(
                eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));

        double blockDistance = blockHit.getType() == HitResult.Type.BLOCK
                ? eye.distanceToSqr(blockHit.getLocation())
                : range * range + 1.0D;

        LivingEntity best = null;
        // Starting from the nearer of the range limit and the block hit means any entity beyond
        // the first wall is never chosen.
        double bestDistance = Math.min(range * range, blockDistance);

        for (LivingEntity candidate : level.getEntitiesOfClass(
                LivingEntity.class,
                search,
                entity -> entity != player
                        && entity.isAlive()
                        && !entity.isRemoved()
                        && !(entity instanceof Player)
                        && !isPaimon(entity))) {

            Optional<Vec3> hit = candidate.getBoundingBox().inflate(0.55D).clip(eye, end);

            if (hit.isEmpty()) continue;

            double distance = eye.distanceToSqr(hit.get());

            if (distance <= blockDistance + 1.0E-5D && distance < bestDistance) {
                bestDistance = distance;

                best = candidate;
            }
        }

        return Optional.ofNullable(best);
    }

    private static Optional<Vec3> behindTarget(ServerPlayer player, LivingEntity target) {
        // 0.017453292 converts degrees to radians; with yaw 0, forward is (0, 0, 1), the +Z
        // direction the target faces.
        float yawRad = target.getYRot() * 0.017453292F;
        Vec3 forward = new Vec3(-Mth.sin(yawRad), 0.0D, Mth.cos(yawRad));
        // Leaves a gap so the two boxes do not overlap: a 0.6-wide mob and a 0.6-wide player give
        // 0.3 + 0.3 + 0.48 = 1.08 blocks, then 1.36 and 1.64 are tried.
        double base = target.getBbWidth() * 0.5D + player.getBbWidth() * 0.5D + 0.48D;

        for (double extra : new double[]{0.0D, 0.28D, 0.56D}) {
            Vec3 wanted = target.position().subtract(forward.scale(base + extra));
            Optional<Vec3> grounded = groundedNear(player, player.serverLevel(), wanted);

            if (grounded.isPresent()) return grounded;
        }

        return Optional.empty();
    }

    private static Optional<Vec3> throughBarrier(
            ServerPlayer player, BlockPos clicked, Direction face, Predicate<BlockState> barrier) {

        ServerLevel level = player.serverLevel();
        Vec3 look = player.getLookAngle();

        // With no usable look vector, the march follows the normal of the face that was hit.
        if (look.lengthSqr() < 1.0E-6D) {
            look = new Vec3(face.getStepX(), face.getStepY(), face.getStepZ());
        }

        look = look.normalize();

        // Starts 0.35 blocks before the centre of the hit block so the first samples fall inside
        // the barrier.
        Vec3 start = Vec3.atCenterOf(clicked).subtract(look.scale(0.35D));
        boolean entered = false;
        int emptySamples = 0;

        // March along the look ray; once inside the barrier, land after a few samples of open space.
        for (double distance = 0.0D; distance <= 48.0D; distance += 0.18D) {
            Vec3 probe = start.add(look.scale(distance));
            BlockState state = level.getBlockState(BlockPos.containing(probe));

            if (barrier.test(state)) {
                entered = true;
                emptySamples = 0;
            } else if (entered && ++emptySamples >= 3) {
                Optional<Vec3> grounded = groundedNear(player, level, probe);

                if (grounded.isPresent()) return grounded;
            }
        }

        return Optional.empty();
    }

    /**
     * Tries heights from wanted.y + 1 down to wanted.y - 1 in steps of 0.5. Each casts a ray down
     * from 1.8 above to 3.0 below; for y = 64, the first ray runs from 66.8 to 62. The first
     * upward face that passes TeleportLanding.safe wins.
     */
    private static Optional<Vec3> groundedNear(ServerPlayer player, ServerLevel level, Vec3 wanted) {
        for (double y : new double[]{
                wanted.y + 1.0D, wanted.y + 0.5D, wanted.y,
                wanted.y - 0.5D, wanted.y - 1.0D}) {

            Vec3 start = new Vec3(wanted.x, y + 1.8D, wanted.z);
            Vec3 end = new Vec3(wanted.x, y - 3.0D, wanted.z);

            BlockHitResult hit = level.clip(new ClipContext(
                    start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));

            if (hit.getType() == HitResult.Type.BLOCK && hit.getDirection() == Direction.UP) {
                // Raises the feet slightly above the floor so the player does not start embedded
                // in the block.
                Vec3 feet = hit.getLocation().add(0.0D, 0.02D, 0.0D);

                if (TeleportLanding.safe(player, level, feet)) return Optional.of(feet);
            }
        }

        return Optional.empty();
    }

    /**
     * Shifts the current box by the entity's offset to the destination, keeping its size, so the
     * test matches the real footprint after the move.
     */
    private static AABB movedBox(Entity entity, Vec3 destination) {
        return entity.getBoundingBox().move(
                destination.x - entity.getX(),
                destination.y - entity.getY(),
                destination.z - entity.getZ());
    }

    /**
     * Checks only the world border and block collisions; the null entity means no entity-specific
     * collision context is applied.
     */
    private static boolean blockClear(ServerLevel level, AABB box) {
        if (!level.getWorldBorder().isWithinBounds(box)) return false;

        return !level.getBlockCollisions(null, box).iterator().hasNext();
    }

    /**
     * Any block whose registry path contains "glass", in any namespace, counts, including panes
     * and stained or tinted variants.
     */
    public static boolean isGlass(BlockState state) {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());

        return id != null && id.getPath().contains("glass");
    }

    /**
     * Matches by path: "bars", "fence" (so fence gates are included too), any path ending in
     * "_wall", plus iron bars and chains by identity.
     */
    public static boolean isThinBarrier(BlockState state) {
        if (state.is(Blocks.IRON_BARS) || state.is(Blocks.CHAIN)) return true;

        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());

        if (id == null) return false;

        String path = id.getPath();

        return path.contains("bars") || path.contains("fence") || path.endsWith("_wall");
    }

    /**
     * Matches entity types in this mod's namespace whose path contains "paimon".
     */
    private static boolean isPaimon(Entity entity) {
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());

        return id != null && "wrathofpaimon".equals(id.getNamespace())
                && id.getPath().contains("paimon");
    }

    /**
     * The cooldown check is per item type, so a cooldown started by one signet also blocks every
     * other signet the player holds.
     */
    private static boolean usableForStart(Player player, ItemStack stack) {
        return !stack.isEmpty()
                && stack.getItem() instanceof AshenSignetItem
                && player.isAlive()
                && !player.isSpectator()
                && !player.isPassenger()
                && !player.isSleeping()
                && !player.getCooldowns().isOnCooldown(stack.getItem());
    }

    private static boolean usable(ServerPlayer player, ItemStack stack) {
        return usableForStart(player, stack);
    }

    /**
     * Checks usability and starts the cooldown together, so an action can only go ahead after its
     * cooldown has been applied; Math.max keeps the cooldown at least one tick.
     */
    private static boolean claim(ServerPlayer player, ItemStack stack, int itemCooldown) {
        if (!usable(player, stack)) return false;

        player.getCooldowns().addCooldown(stack.getItem(), Math.max(1, itemCooldown));

        return true;
    }

    /**
     * Keeps a single point: each blink replaces the previous one and resets the 600-tick expiry.
     */
    private static void rememberPrevious(ItemStack stack, ServerLevel level, Vec3 from) {
        CompoundTag last = new CompoundTag();

        last.putString("Dimension", level.dimension().location().toString());
        last.putDouble("X", from.x);
        last.putDouble("Y", from.y);
        last.putDouble("Z", from.z);
        last.putLong("Expires", level.getGameTime() + LAST_LIFETIME);

        PortItemData.update(stack, wopTag -> wopTag.put(TAG_LAST, last));
    }

    /**
     * Keeps the player's current yaw and pitch.
     */
    private static void doPlayerTeleport(
            ServerPlayer player, ServerLevel target, Vec3 from, Vec3 to, float soundPitch) {
        doPlayerTeleport(player, target, from, to, soundPitch, player.getYRot(), player.getXRot());
    }

    private static void doPlayerTeleport(
            ServerPlayer player, ServerLevel target, Vec3 from, Vec3 to,
            float soundPitch, float yaw, float pitch) {
        // Captured before anything moves so the finally block plays the sound only when the level
        // or position actually changed.
        var __wopFinishTeleportPosition = player.position();
        var __wopFinishTeleportLevel = player.level();

        try {
            // The source level is read before teleportTo because after a cross-dimension move
            // serverLevel() would return the target.
            ServerLevel source = player.serverLevel();

            AzazelCompat.teleport(source, from, false);
            fx(source, from, false);

            boolean sameDimension = source == target;

            player.teleportTo(target, to.x, to.y, to.z, yaw, pitch);
            player.setDeltaMovement(Vec3.ZERO);
            player.fallDistance = 0.0F;
            // Marking the player as hurt makes the server send the zeroed velocity to the client,
            // so no leftover motion carries past the teleport.
            player.hurtMarked = true;

            AzazelCompat.teleport(target, to, true);
            fx(target, to, true);

            play(target, BlockPos.containing(to), soundPitch);

            // The trail packet describes both ends in one level, so it is sent only when the
            // player stayed in the same dimension.
            if (sameDimension) sendTeleportFxSameLevel(player, from, to);
        } finally {
            // Play the teleport sound only if the player actually moved.
            if (player.level() != __wopFinishTeleportLevel
                    || player.position().distanceToSqr(__wopFinishTeleportPosition) > 1.0E-8D) {
                WopAudio.play(player, "teleport", 0.65F, 1.0F, 4);
            }
        }
    }

    private static void sendTeleportFxSameLevel(ServerPlayer player, Vec3 from, Vec3 to) {
        SpyNetwork.TeleportEffect packet = new SpyNetwork.TeleportEffect(
                player.getUUID(), from, to, player.getBbWidth(), player.getBbHeight(), player.getYRot());

        for (ServerPlayer viewer : player.serverLevel().players()) {
            // A viewer is skipped only when both ends are at least 128 blocks away (squared
            // 16384), so someone near either the start or the destination sees the effect.
            if (viewer.position().distanceToSqr(from) >= 128.0D * 128.0D
                    && viewer.position().distanceToSqr(to) >= 128.0D * 128.0D) {
                continue;
            }

            SpyNetwork.channel().sendTo(packet, viewer);
        }
    }

    private static void fx(ServerLevel level, Vec3 pos, boolean arrival) {
        // Particles are raised 0.85 blocks so they appear around the body instead of at the feet.
        double y = pos.y + 0.85D;

        level.sendParticles(
                arrival ? ParticleTypes.REVERSE_PORTAL : ParticleTypes.PORTAL,
                pos.x, y, pos.z, 30, 0.42D, 0.72D, 0.42D, 0.10D);

        level.sendParticles(ParticleTypes.END_ROD, pos.x, y, pos.z, 8, 0.22D, 0.42D, 0.22D, 0.018D);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, pos.x, y, pos.z, 10, 0.30D, 0.48D, 0.30D, 0.035D);
        level.sendParticles(ParticleTypes.GLOW, pos.x, y, pos.z, 5, 0.18D, 0.34D, 0.18D, 0.012D);

        for (int ring = 0; ring < 2; ring++) {
            double radius = ring == 0 ? 0.62D : 0.92D;
            // The outer ring is offset by half a step (pi/16 of a 2*pi/16 step), so its sparks
            // fall between the inner ring's points.
            double offset = ring == 0 ? 0.0D : Math.PI / 16.0D;

            for (int i = 0; i < 16; i++) {
                double a = offset + i * Math.PI * 2.0D / 16.0D;

                // A count of 1 with zero spread places each particle exactly on the ring; sin(2a)
                // * 0.10 gives the ring a slight up-and-down wave.
                level.sendParticles(
                        ring == 0 ? ParticleTypes.END_ROD : ParticleTypes.ELECTRIC_SPARK,
                        pos.x + Math.cos(a) * radius,
                        y + Math.sin(a * 2.0D) * 0.10D,
                        pos.z + Math.sin(a) * radius,
                        1, 0.0D, 0.0D, 0.0D, 0.0D);
            }
        }
    }

    private static void play(ServerLevel level, BlockPos pos, float pitch) {
        // A null player means the sound is sent to every nearby player, including the one who
        // teleported.
        level.playSound(
                null, pos,
                SoundEvents.CHORUS_FRUIT_TELEPORT,
                SoundSource.PLAYERS,
                0.72F, pitch);
    }

    /**
     * Interpolates each 8-bit channel separately and truncates, and any alpha is dropped. Example:
     * blending 0x78132A and 0xDE3D58 at 0.5 gives red (120+222)/2 = 171, green 40 and blue 65,
     * which is 0xAB2841.
     */
    private static int blend(int a, int b, double t) {
        t = Math.max(0.0D, Math.min(1.0D, t));

        int r = (int) (((a >> 16) & 255) * (1.0D - t) + ((b >> 16) & 255) * t);
        int g = (int) (((a >> 8) & 255) * (1.0D - t) + ((b >> 8) & 255) * t);
        int blue = (int) ((a & 255) * (1.0D - t) + (b & 255) * t);

        return (r << 16) | (g << 8) | blue;
    }

    /**
     * Adds no tooltip lines.
     */
    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> lines, TooltipFlag flag) {
    }
}

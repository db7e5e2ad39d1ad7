/*
 * Defines the familiar feature's network payloads and routes each one to its handling code. Six
 * payloads travel from client to server: a wizard dialogue choice, signet mode changes, summon
 * toggles, mount requests, and a rider's look and attack input. Each server handler first resolves
 * the sending player and drops the packet when there is none. Three effect payloads travel from
 * server to client: soul, special and beam, and the public `send*` helpers build and broadcast
 * them. For every payload the read order in its codec must match the write order field for field,
 * or the remaining fields decode shifted.
 */
package com.github.prinevo.wrathofpaimon.paimon.familiar;

import com.github.prinevo.wrathofpaimon.finish.WopAudio;
import com.github.prinevo.wrathofpaimon.paimon.familiar.client.FamiliarClient;
import com.github.prinevo.wrathofpaimon.paimon.network.PayloadTransport;

import java.util.UUID;
import java.util.function.BiConsumer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public final class FamiliarNetwork {
    /**
     * Version string under which all nine payloads are registered; NeoForge checks that client and
     * server registered this channel with the same string.
     */
    private static final String PROTOCOL = "4";

    private FamiliarNetwork() {
    }

    /**
     * Hands out the shared transport singleton; this class keeps no network state of its own.
     */
    public static PayloadTransport channel() {
        return PayloadTransport.INSTANCE;
    }

    /**
     * Registers every payload as a type id, codec and handler triple; `playToServer` entries are
     * only accepted from clients and `playToClient` entries only from the server.
     */
    public static void register(RegisterPayloadHandlersEvent event) {
        event.registrar(PROTOCOL)
                .playToServer(WizardChoice.TYPE, WizardChoice.CODEC, WizardChoice.HANDLER::accept)
                .playToServer(SetMode.TYPE, SetMode.CODEC, SetMode.HANDLER::accept)
                .playToServer(Toggle.TYPE, Toggle.CODEC, Toggle.HANDLER::accept)
                .playToServer(Mount.TYPE, Mount.CODEC, Mount.HANDLER::accept)
                .playToServer(RideInput.TYPE, RideInput.CODEC, RideInput.HANDLER::accept)
                .playToServer(RiderAttack.TYPE, RiderAttack.CODEC, RiderAttack.HANDLER::accept)
                .playToClient(SoulFx.TYPE, SoulFx.CODEC, SoulFx.HANDLER::accept)
                .playToClient(SpecialFx.TYPE, SpecialFx.CODEC, SpecialFx.HANDLER::accept)
                .playToClient(BeamFx.TYPE, BeamFx.CODEC, BeamFx.HANDLER::accept);
    }

    /**
     * `sendSpecial` writes a constant's ordinal into `SpecialFx.kind`, so reordering these
     * constants changes what an already-encoded number means to the receiver.
     */
    public enum SpecialKind { SUMMON, BIND, REBIRTH }
    /**
     * Clients send a constant's ordinal, and `riderAttack` turns it back into a constant by
     * indexing `values()`, so the declaration order is part of the wire format.
     */
    public enum RiderAttackKind { ORB, BEAM_START, BEAM_STOP }

    public record WizardChoice(UUID source, UUID nonce, int index) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<WizardChoice> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "familiar__wizard_choice"));
        /**
         * `writeUUID` puts each UUID on the wire as two longs, which makes the body 36 bytes: two
         * UUIDs plus one int.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, WizardChoice> CODEC = PayloadTransport.codec((m, b) -> {
            b.writeUUID(m.source()); b.writeUUID(m.nonce()); b.writeInt(m.index());
        }, b -> new WizardChoice(b.readUUID(), b.readUUID(), b.readInt()));
        /**
         * Forwards the source, the nonce and the chosen index unchanged; any range checks on
         * `index` happen in `WizardDialogue.choose`, not here.
         */
        public static final BiConsumer<WizardChoice, IPayloadContext> HANDLER = (m, ctx) -> { ServerPlayer p = PayloadTransport.sender(ctx); if (p != null) WizardDialogue.choose(p, m.source(), m.nonce(), m.index()); };
        @Override
        public CustomPacketPayload.Type<WizardChoice> type() { return TYPE; }
    }

    /**
     * `hand` uses the `hand(int)` mapping, and `mode` is an index into
     * `FamiliarSignetItem.Mode.values()` that `setMode` bounds-checks before use.
     */
    public record SetMode(int hand, int mode) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<SetMode> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "familiar__set_mode"));
        public static final StreamCodec<RegistryFriendlyByteBuf, SetMode> CODEC = PayloadTransport.codec((m, b) -> {
            b.writeInt(m.hand()); b.writeInt(m.mode());
        }, b -> new SetMode(b.readInt(), b.readInt()));
        public static final BiConsumer<SetMode, IPayloadContext> HANDLER = (m, ctx) -> { ServerPlayer p = PayloadTransport.sender(ctx); if (p != null) FamiliarNetwork.setMode(p, m); };
        @Override
        public CustomPacketPayload.Type<SetMode> type() { return TYPE; }
    }

    public record Toggle(int hand) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Toggle> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "familiar__toggle"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Toggle> CODEC = PayloadTransport.codec((m, b) -> b.writeInt(m.hand()), b -> new Toggle(b.readInt()));
        public static final BiConsumer<Toggle, IPayloadContext> HANDLER = (m, ctx) -> { ServerPlayer p = PayloadTransport.sender(ctx); if (p != null) FamiliarNetwork.toggle(p, m); };
        @Override
        public CustomPacketPayload.Type<Toggle> type() { return TYPE; }
    }

    public record Mount(int hand) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Mount> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "familiar__mount"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Mount> CODEC = PayloadTransport.codec((m, b) -> b.writeInt(m.hand()), b -> new Mount(b.readInt()));
        public static final BiConsumer<Mount, IPayloadContext> HANDLER = (m, ctx) -> { ServerPlayer p = PayloadTransport.sender(ctx); if (p != null) FamiliarNetwork.mount(p, m); };
        @Override
        public CustomPacketPayload.Type<Mount> type() { return TYPE; }
    }

    /**
     * Carries the rider's look angles as two floats. The handler only applies them when the sender
     * is currently riding a `MothFamiliarEntity`, and otherwise drops the packet silently.
     */
    public record RideInput(float yaw, float pitch) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<RideInput> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "familiar__ride_input"));
        public static final StreamCodec<RegistryFriendlyByteBuf, RideInput> CODEC = PayloadTransport.codec((m, b) -> {
            b.writeFloat(m.yaw()); b.writeFloat(m.pitch());
        }, b -> new RideInput(b.readFloat(), b.readFloat()));
        public static final BiConsumer<RideInput, IPayloadContext> HANDLER = (m, ctx) -> {
            ServerPlayer p = PayloadTransport.sender(ctx);
            if (p != null && p.getVehicle() instanceof MothFamiliarEntity moth) moth.receiveRideInput(p, m);
        };
        @Override
        public CustomPacketPayload.Type<RideInput> type() { return TYPE; }
    }

    /**
     * `kind` is a `RiderAttackKind` ordinal that has not been validated yet; `riderAttack`
     * range-checks it.
     */
    public record RiderAttack(int kind) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<RiderAttack> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "familiar__rider_attack"));
        public static final StreamCodec<RegistryFriendlyByteBuf, RiderAttack> CODEC = PayloadTransport.codec((m, b) -> b.writeInt(m.kind()), b -> new RiderAttack(b.readInt()));
        public static final BiConsumer<RiderAttack, IPayloadContext> HANDLER = (m, ctx) -> {
            ServerPlayer p = PayloadTransport.sender(ctx);
            if (p != null && p.getVehicle() instanceof MothFamiliarEntity moth) FamiliarNetwork.riderAttack(p, moth, m);
        };
        @Override
        public CustomPacketPayload.Type<RiderAttack> type() { return TYPE; }
    }

    /**
     * Carries the victim's id, position and bounding-box size together with a target id and point,
     * so the client can draw the effect from the victim's body to the target.
     */
    public record SoulFx(int victimId, double x, double y, double z, float width, float height, int targetId, double tx, double ty, double tz) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<SoulFx> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "familiar__soul_fx"));
        /**
         * Uses the named `writeSoul` and `readSoul` pair further down instead of an inline lambda
         * because the record has ten fields.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, SoulFx> CODEC = PayloadTransport.codec(FamiliarNetwork::writeSoul, FamiliarNetwork::readSoul);
        /**
         * Client-bound handlers call straight into `FamiliarClient` without a sender lookup,
         * because these payloads only ever come from the server.
         */
        public static final BiConsumer<SoulFx, IPayloadContext> HANDLER = (m, ctx) -> FamiliarClient.receiveSoul(m);
        @Override
        public CustomPacketPayload.Type<SoulFx> type() { return TYPE; }
    }

    /**
     * `kind` is a `SpecialKind` ordinal, and `mothId` and `playerId` are entity network ids, not
     * UUIDs.
     */
    public record SpecialFx(int kind, int playerId, int mothId, double x, double y, double z) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<SpecialFx> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "familiar__special_fx"));
        public static final StreamCodec<RegistryFriendlyByteBuf, SpecialFx> CODEC = PayloadTransport.codec(FamiliarNetwork::writeSpecial, FamiliarNetwork::readSpecial);
        public static final BiConsumer<SpecialFx, IPayloadContext> HANDLER = (m, ctx) -> FamiliarClient.receiveSpecial(m);
        @Override
        public CustomPacketPayload.Type<SpecialFx> type() { return TYPE; }
    }

    /**
     * `active` false tells the client the beam has stopped; the start and end points are still
     * sent in that case.
     */
    public record BeamFx(int mothId, boolean active, double sx, double sy, double sz, double ex, double ey, double ez, int seed) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<BeamFx> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "familiar__beam_fx"));
        public static final StreamCodec<RegistryFriendlyByteBuf, BeamFx> CODEC = PayloadTransport.codec(FamiliarNetwork::writeBeam, FamiliarNetwork::readBeam);
        public static final BiConsumer<BeamFx, IPayloadContext> HANDLER = (m, ctx) -> FamiliarClient.receiveBeam(m);
        @Override
        public CustomPacketPayload.Type<BeamFx> type() { return TYPE; }
    }

    // 1 selects the off hand, anything else the main hand
    private static InteractionHand hand(int value) {
        return value == 1 ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
    }

    /**
     * Changes the stored mode of a bound signet in the chosen hand. An unbound stack or an
     * out-of-range index ends the call before any change or sound. With N modes, any value below 0
     * or at N and above is dropped.
     */
    private static void setMode(ServerPlayer player, SetMode packet) {
        ItemStack stack = player.getItemInHand(hand(packet.hand));
        if (!FamiliarSignetItem.isBound(stack)) return;
        FamiliarSignetItem.Mode[] modes = FamiliarSignetItem.Mode.values();
        if (packet.mode < 0 || packet.mode >= modes.length) return;
        FamiliarSignetItem.setMode(stack, modes[packet.mode]);
        WopAudio.play(player, "mode", 0.32f, 1f, 4);
        // Flags the inventory as changed, because the stack was edited in place rather than
        // replaced.
        player.getInventory().setChanged();
    }

    /**
     * Switches a bound signet between summoned and dismissed. Dismissing always goes ahead.
     * Summoning is refused while the respawn cooldown is still running.
     */
    private static void toggle(ServerPlayer player, Toggle packet) {
        ItemStack stack = player.getItemInHand(hand(packet.hand));
        if (!FamiliarSignetItem.isBound(stack)) return;
        UUID binding = FamiliarSignetItem.binding(stack);
        // A stack can pass `isBound` and still return no binding UUID here; in that case nothing
        // changes.
        if (binding == null) return;
        if (FamiliarSignetItem.summoned(stack)) {
            FamiliarSignetItem.setSummoned(stack, false);
            // The familiar is looked up through the binding UUID on the server, so dismissal works
            // wherever the familiar entity currently is.
            FamiliarManager.dismiss(player.server, binding);
            WopAudio.play(player, "unsummon", 0.5f, 1f, 8);
        } else {
            // The cooldown is measured against the overworld's game time even when the player is
            // in another dimension, so every dimension uses the same clock.
            long remaining = FamiliarSignetItem.respawnCooldownRemaining(stack, player.server.overworld().getGameTime());
            if (remaining > 0L) return;
            FamiliarSignetItem.setSummoned(stack, true);
            // The summoned flag is set before `ensure` runs, so the stack already reads as
            // summoned while the familiar is created or found.
            FamiliarManager.ensure(player, stack);
        }
        player.getInventory().setChanged();
    }

    /**
     * Passes the sender's sneak state along with the bound stack; `mountOrSummon` decides what the
     * shift flag changes.
     */
    private static void mount(ServerPlayer player, Mount packet) {
        ItemStack stack = player.getItemInHand(hand(packet.hand));
        if (!FamiliarSignetItem.isBound(stack)) return;
        FamiliarManager.mountOrSummon(player, stack, player.isShiftKeyDown());
    }

    /**
     * Runs a rider's attack request against the moth the sender is riding.
     */
    private static void riderAttack(ServerPlayer player, MothFamiliarEntity moth, RiderAttack packet) {
        RiderAttackKind[] values = RiderAttackKind.values();
        // An invalid ordinal or a sender who is not controlling this moth ends the call with no
        // effect. For example, kind 3 is past the three constants and is ignored.
        if (packet.kind < 0 || packet.kind >= values.length || !moth.isControlledBy(player)) return;
        switch (values[packet.kind]) {
            case ORB -> moth.riderFireOrb(player);
            case BEAM_START -> moth.setRiderBeam(player, true);
            case BEAM_STOP -> moth.setRiderBeam(player, false);
        }
    }

    /**
     * Plays the soul sound at the victim on the server, then sends the effect data to nearby
     * clients.
     */
    public static void sendSoulFx(ServerLevel level, LivingEntity victim, int targetId, Vec3 target) {
        WopAudio.at(victim, "soul", victim.position(), 0.38f, 1.05f, 5);
        Vec3 p = victim.position();
        SoulFx packet = new SoulFx(victim.getId(), p.x, p.y, p.z, victim.getBbWidth(), victim.getBbHeight(), targetId, target.x, target.y, target.z);
        // Passing a null excluded player sends the packet to every player within 72 blocks of the
        // victim's position.
        PacketDistributor.sendToPlayersNear(level, null, p.x, p.y, p.z, 72, packet);
    }

    /**
     * Plays the sound for this special event, then broadcasts the visual. The moth is the
     * preferred sound source, with the player as a fallback.
     */
    public static void sendSpecial(ServerLevel level, SpecialKind kind, int playerId, int mothId, Vec3 pos) {
        Entity audioSource = level.getEntity(mothId);
        if (audioSource == null) audioSource = level.getEntity(playerId);
        // When neither entity is found in this level no sound plays, but the packet below is still
        // sent. BIND maps to "bind", REBIRTH to "rebirth", and SUMMON falls through to "summon".
        if (audioSource != null) WopAudio.at(audioSource, kind == SpecialKind.BIND ? "bind" : kind == SpecialKind.REBIRTH ? "rebirth" : "summon", pos, 0.7f, 1f, 8);
        PacketDistributor.sendToPlayersNear(level, null, pos.x, pos.y, pos.z, 72, new SpecialFx(kind.ordinal(), playerId, mothId, pos.x, pos.y, pos.z));
    }

    /**
     * The sound plays only when a beam starts; a stop update is silent.
     */
    public static void sendBeam(ServerLevel level, MothFamiliarEntity moth, boolean active, Vec3 start, Vec3 end) {
        if (active) WopAudio.at(moth, "beam", start, 0.38f, 1.4f, 16);
        // The broadcast centers on the beam's midpoint. For example, start (0, 64, 0) and end (10,
        // 64, 0) give a center of (5, 64, 0), and players within 96 blocks of that point receive
        // the packet.
        Vec3 center = start.lerp(end, 0.5);
        // The seed depends only on the moth's id, so each moth keeps the same seed across updates.
        // Id 10 gives 73490, and large ids wrap around on int overflow.
        BeamFx packet = new BeamFx(moth.getId(), active, start.x, start.y, start.z, end.x, end.y, end.z, moth.getId() * 7349);
        PacketDistributor.sendToPlayersNear(level, null, center.x, center.y, center.z, 96, packet);
    }

    /**
     * Each writer below and the reader after it form a pair: their field order must match exactly,
     * including the float width and height placed between the doubles.
     */
    private static void writeSoul(SoulFx m, FriendlyByteBuf b) {
        b.writeInt(m.victimId); b.writeDouble(m.x); b.writeDouble(m.y); b.writeDouble(m.z); b.writeFloat(m.width); b.writeFloat(m.height); b.writeInt(m.targetId); b.writeDouble(m.tx); b.writeDouble(m.ty); b.writeDouble(m.tz);
    }
    private static SoulFx readSoul(FriendlyByteBuf b) {
        return new SoulFx(b.readInt(), b.readDouble(), b.readDouble(), b.readDouble(), b.readFloat(), b.readFloat(), b.readInt(), b.readDouble(), b.readDouble(), b.readDouble());
    }
    private static void writeSpecial(SpecialFx m, FriendlyByteBuf b) {
        b.writeInt(m.kind); b.writeInt(m.playerId); b.writeInt(m.mothId); b.writeDouble(m.x); b.writeDouble(m.y); b.writeDouble(m.z);
    }
    private static SpecialFx readSpecial(FriendlyByteBuf b) {
        return new SpecialFx(b.readInt(), b.readInt(), b.readInt(), b.readDouble(), b.readDouble(), b.readDouble());
    }
    private static void writeBeam(BeamFx m, FriendlyByteBuf b) {
        b.writeInt(m.mothId); b.writeBoolean(m.active); b.writeDouble(m.sx); b.writeDouble(m.sy); b.writeDouble(m.sz); b.writeDouble(m.ex); b.writeDouble(m.ey); b.writeDouble(m.ez); b.writeInt(m.seed);
    }
    private static BeamFx readBeam(FriendlyByteBuf b) {
        return new BeamFx(b.readInt(), b.readBoolean(), b.readDouble(), b.readDouble(), b.readDouble(), b.readDouble(), b.readDouble(), b.readDouble(), b.readInt());
    }
}

/*
 * Defines seven custom network payloads as records and registers each one for a single direction.
 * Every record pairs a Type id, a StreamCodec built by PayloadTransport.codec from its static
 * encode and decode methods, and a handler BiConsumer; decode must read fields in exactly the
 * order encode writes them. Server-bound handlers look up the sending player through
 * PayloadTransport.sender and drop the packet when that is null. They then range-check any indexes
 * and hand off to SpyDialogue, ForgeMenu, AshenSignetItem or RiftglassPhaseEvents. The two
 * client-bound handlers pass their data straight to the client-side preview and Phase classes, and
 * common setup separately registers CastleConfig.
 */
package com.github.prinevo.wrathofpaimon.paimon.spy;

import com.github.prinevo.wrathofpaimon.paimon.network.PayloadTransport;
import com.github.prinevo.wrathofpaimon.paimon.spy.blacksmith.CastleConfig;
import com.github.prinevo.wrathofpaimon.paimon.spy.blacksmith.ForgeMenu;
import com.github.prinevo.wrathofpaimon.paimon.spy.client.RiftglassClientEvents;
import com.github.prinevo.wrathofpaimon.paimon.spy.client.TeleportPreviewClient;

import java.util.UUID;
import java.util.function.BiConsumer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * The Spy's payloads and their handlers, carried over {@link PayloadTransport}. Common setup also
 * registers the {@link CastleConfig}.
 */
@EventBusSubscriber(modid = "wrathofpaimon", bus = EventBusSubscriber.Bus.MOD)
public final class SpyNetwork {

    private SpyNetwork() {}

    @SubscribeEvent
    public static void setup(FMLCommonSetupEvent event) {
        CastleConfig.register();
    }

    /** Registers the Spy's payloads, each to the side its handler runs on. */
    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // All payloads share version string "1". playToServer payloads are accepted only from
        // clients and playToClient ones only from the server, so five handlers run on the server
        // and two on the client.
        event.registrar("1")
                .playToServer(Choice.TYPE, Choice.CODEC, Choice.HANDLER::accept)
                .playToServer(ForgeRoll.TYPE, ForgeRoll.CODEC, ForgeRoll.HANDLER::accept)
                .playToClient(TeleportEffect.TYPE, TeleportEffect.CODEC, TeleportEffect.HANDLER::accept)
                .playToServer(RiftModeSelect.TYPE, RiftModeSelect.CODEC, RiftModeSelect.HANDLER::accept)
                .playToServer(RiftPhaseInput.TYPE, RiftPhaseInput.CODEC, RiftPhaseInput.HANDLER::accept)
                .playToServer(RiftUseMode.TYPE, RiftUseMode.CODEC, RiftUseMode.HANDLER::accept)
                .playToClient(RiftPhaseState.TYPE, RiftPhaseState.CODEC, RiftPhaseState.HANDLER::accept);
    }

    /**
     * Returns the shared PayloadTransport singleton rather than a channel created here.
     */
    public static PayloadTransport channel() { return PayloadTransport.INSTANCE; }

    /** Client → server: a dialogue choice by index (-1 up to 15). */
    public record Choice(UUID source, UUID nonce, int index) implements CustomPacketPayload {
        /**
         * Each payload id sits in the wrathofpaimon namespace with a spy__ prefix and names
         * exactly one payload type on the wire.
         */
        public static final Type<Choice> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "spy__choice"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Choice> CODEC = PayloadTransport.codec(Choice::encode, Choice::decode);
        public static final BiConsumer<Choice, IPayloadContext> HANDLER = Choice::handle;
        @Override public Type<Choice> type() { return TYPE; }

        /**
         * Wire layout is two 16-byte UUIDs followed by the index as a VarInt. That makes 33 bytes
         * for index 0 and 37 for index -1, because a negative VarInt takes five bytes.
         */
        public static void encode(Choice p, FriendlyByteBuf b) { b.writeUUID(p.source); b.writeUUID(p.nonce); b.writeVarInt(p.index); }
        public static Choice decode(FriendlyByteBuf b) { return new Choice(b.readUUID(), b.readUUID(), b.readVarInt()); }
        public static void handle(Choice p, IPayloadContext ctx) {
            ServerPlayer sp = PayloadTransport.sender(ctx);
            // Indexes from -1 through 15 are forwarded, while 16 or -2 are dropped silently. The
            // source and nonce reach SpyDialogue.choose exactly as received.
            if (sp != null && p.index >= -1 && p.index < 16)
                SpyDialogue.choose(sp, p.source, p.nonce, p.index);
        }
    }

    /** Client → server: roll in the player's open forge menu. */
    public record ForgeRoll(int menuId, UUID nonce) implements CustomPacketPayload {
        public static final Type<ForgeRoll> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "spy__forge_roll"));
        public static final StreamCodec<RegistryFriendlyByteBuf, ForgeRoll> CODEC = PayloadTransport.codec(ForgeRoll::encode, ForgeRoll::decode);
        public static final BiConsumer<ForgeRoll, IPayloadContext> HANDLER = ForgeRoll::handle;
        @Override public Type<ForgeRoll> type() { return TYPE; }
        static void encode(ForgeRoll p, FriendlyByteBuf b) { b.writeVarInt(p.menuId); b.writeUUID(p.nonce); }
        static ForgeRoll decode(FriendlyByteBuf b) { return new ForgeRoll(b.readVarInt(), b.readUUID()); }
        static void handle(ForgeRoll p, IPayloadContext ctx) {
            ServerPlayer sp = PayloadTransport.sender(ctx);
            // The roll runs only when the player's current container id equals menuId and that
            // container is a ForgeMenu. A packet meant for a menu that has since closed, or been
            // replaced by another, is ignored. The nonce is passed to ForgeMenu.roll as received.
            if (sp != null && sp.containerMenu.containerId == p.menuId
                    && sp.containerMenu instanceof ForgeMenu m) m.roll(sp, p.nonce);
        }
    }

    /** Teleport preview effect, handed to {@link TeleportPreviewClient}. [owner,from,to,width,height,yaw]. */
    public record TeleportEffect(UUID owner, Vec3 from, Vec3 to, float width, float height, float yaw)
            implements CustomPacketPayload {
        public static final Type<TeleportEffect> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "spy__teleport_effect"));
        public static final StreamCodec<RegistryFriendlyByteBuf, TeleportEffect> CODEC = PayloadTransport.codec(TeleportEffect::encode, TeleportEffect::decode);
        public static final BiConsumer<TeleportEffect, IPayloadContext> HANDLER = TeleportEffect::handle;
        @Override public Type<TeleportEffect> type() { return TYPE; }
        /**
         * Fixed 76-byte layout: a 16-byte UUID, six 8-byte doubles for the from and to points,
         * then width, height and yaw as 4-byte floats. decode rebuilds the two Vec3 in the same
         * order.
         */
        static void encode(TeleportEffect p, FriendlyByteBuf b) {
            b.writeUUID(p.owner);
            b.writeDouble(p.from.x); b.writeDouble(p.from.y); b.writeDouble(p.from.z);
            b.writeDouble(p.to.x); b.writeDouble(p.to.y); b.writeDouble(p.to.z);
            b.writeFloat(p.width); b.writeFloat(p.height); b.writeFloat(p.yaw);
        }
        static TeleportEffect decode(FriendlyByteBuf b) {
            return new TeleportEffect(b.readUUID(),
                    new Vec3(b.readDouble(), b.readDouble(), b.readDouble()),
                    new Vec3(b.readDouble(), b.readDouble(), b.readDouble()),
                    b.readFloat(), b.readFloat(), b.readFloat());
        }
        /**
         * Runs on the receiving client and passes the whole record to
         * TeleportPreviewClient.receive.
         */
        static void handle(TeleportEffect p, IPayloadContext ctx) { TeleportPreviewClient.receive(p); }
    }

    // ─── Riftglass signet ────────────────────────────────────────────────────────────────

    /** Client → server: select the signet's mode for the given hand. The hand is only
     *  honoured if it holds an {@link AshenSignetItem}. */
    public record RiftModeSelect(int hand, int mode) implements CustomPacketPayload {
        public static final Type<RiftModeSelect> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "spy__rift_mode_select"));
        public static final StreamCodec<RegistryFriendlyByteBuf, RiftModeSelect> CODEC =
                PayloadTransport.codec(RiftModeSelect::encode, RiftModeSelect::decode);
        public static final BiConsumer<RiftModeSelect, IPayloadContext> HANDLER = RiftModeSelect::handle;
        @Override public Type<RiftModeSelect> type() { return TYPE; }
        static void encode(RiftModeSelect p, FriendlyByteBuf b) { b.writeVarInt(p.hand); b.writeVarInt(p.mode); }
        static RiftModeSelect decode(FriendlyByteBuf b) { return new RiftModeSelect(b.readVarInt(), b.readVarInt()); }
        static void handle(RiftModeSelect p, IPayloadContext ctx) {
            ServerPlayer sp = PayloadTransport.sender(ctx);
            // Both values arrive as raw ints, so each is bounds-checked before being used as an
            // index. InteractionHand has two values, so only hand 0 or 1 passes, and mode must be
            // a valid RiftMode ordinal.
            if (sp == null || p.hand < 0 || p.hand >= InteractionHand.values().length
                    || p.mode < 0 || p.mode >= AshenSignetItem.RiftMode.values().length) return;
            InteractionHand hand = InteractionHand.values()[p.hand];
            ItemStack stack = sp.getItemInHand(hand);
            // Only a signet in the named hand is changed; any other item ends the handler without
            // a message.
            if (!(stack.getItem() instanceof AshenSignetItem)) return;
            AshenSignetItem.RiftMode next = AshenSignetItem.RiftMode.byOrdinal(p.mode);
            // Leaving Phase while it is active first clears the stack's active flag, so this path
            // never stores a non-Phase mode with Phase still marked active.
            if (AshenSignetItem.phaseActive(stack) && next != AshenSignetItem.RiftMode.PHASE)
                AshenSignetItem.setPhaseActive(stack, false);
            AshenSignetItem.setMode(stack, next);
            // For any mode other than Phase, collision and gravity are restored on the player even
            // if Phase was not active, so a mode switch does not leave the player without physics.
            if (next != AshenSignetItem.RiftMode.PHASE) { sp.noPhysics = false; sp.setNoGravity(false); }
            // Marks the inventory changed so the updated stack is picked up for syncing. The
            // message then shows the new mode's label on the action bar, because the overlay flag
            // is true.
            sp.getInventory().setChanged();
            sp.displayClientMessage(Component.literal("Riftglass • " + next.label()), true);
        }
    }

    /** Client → server: raw movement intent for active Phase. */
    public record RiftPhaseInput(float x, float z, boolean up, boolean down) implements CustomPacketPayload {
        public static final Type<RiftPhaseInput> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "spy__rift_phase_input"));
        public static final StreamCodec<RegistryFriendlyByteBuf, RiftPhaseInput> CODEC =
                PayloadTransport.codec(RiftPhaseInput::encode, RiftPhaseInput::decode);
        public static final BiConsumer<RiftPhaseInput, IPayloadContext> HANDLER = RiftPhaseInput::handle;
        @Override public Type<RiftPhaseInput> type() { return TYPE; }
        static void encode(RiftPhaseInput p, FriendlyByteBuf b) { b.writeFloat(p.x); b.writeFloat(p.z); b.writeBoolean(p.up); b.writeBoolean(p.down); }
        static RiftPhaseInput decode(FriendlyByteBuf b) { return new RiftPhaseInput(b.readFloat(), b.readFloat(), b.readBoolean(), b.readBoolean()); }
        static void handle(RiftPhaseInput p, IPayloadContext ctx) {
            ServerPlayer sp = PayloadTransport.sender(ctx);
            // Needs only a sender: the two axis floats and the up/down flags go to
            // RiftglassPhaseEvents.setIntent as received.
            if (sp != null) RiftglassPhaseEvents.setIntent(sp, p.x, p.z, p.up, p.down);
        }
    }

    /** Client → server: execute the signet's currently selected mode. */
    public record RiftUseMode(int hand) implements CustomPacketPayload {
        public static final Type<RiftUseMode> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "spy__rift_use_mode"));
        public static final StreamCodec<RegistryFriendlyByteBuf, RiftUseMode> CODEC =
                PayloadTransport.codec(RiftUseMode::encode, RiftUseMode::decode);
        public static final BiConsumer<RiftUseMode, IPayloadContext> HANDLER = RiftUseMode::handle;
        @Override public Type<RiftUseMode> type() { return TYPE; }
        static void encode(RiftUseMode p, FriendlyByteBuf b) { b.writeVarInt(p.hand); }
        static RiftUseMode decode(FriendlyByteBuf b) { return new RiftUseMode(b.readVarInt()); }
        static void handle(RiftUseMode p, IPayloadContext ctx) {
            ServerPlayer sp = PayloadTransport.sender(ctx);
            // Uses the same hand bounds check as RiftModeSelect. The packet names only the hand;
            // the mode executed is the one stored on the stack, read through AshenSignetItem.mode.
            if (sp == null || p.hand < 0 || p.hand >= InteractionHand.values().length) return;
            InteractionHand hand = InteractionHand.values()[p.hand];
            ItemStack stack = sp.getItemInHand(hand);
            if (stack.getItem() instanceof AshenSignetItem)
                AshenSignetItem.executeMode(sp, stack, AshenSignetItem.mode(stack));
        }
    }

    /** Server → client: authoritative Phase state changes. */
    public record RiftPhaseState(boolean active) implements CustomPacketPayload {
        public static final Type<RiftPhaseState> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "spy__rift_phase_state"));
        public static final StreamCodec<RegistryFriendlyByteBuf, RiftPhaseState> CODEC =
                PayloadTransport.codec(RiftPhaseState::encode, RiftPhaseState::decode);
        public static final BiConsumer<RiftPhaseState, IPayloadContext> HANDLER = RiftPhaseState::handle;
        @Override public Type<RiftPhaseState> type() { return TYPE; }
        static void encode(RiftPhaseState p, FriendlyByteBuf b) { b.writeBoolean(p.active); }
        static RiftPhaseState decode(FriendlyByteBuf b) { return new RiftPhaseState(b.readBoolean()); }
        /**
         * Carries one boolean, which the client forwards to RiftglassClientEvents as the server's
         * Phase state.
         */
        static void handle(RiftPhaseState p, IPayloadContext ctx) { RiftglassClientEvents.receivePhaseState(p.active); }
    }

}

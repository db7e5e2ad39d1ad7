/*
 * Carries a client's full set of structure block settings to the server as a custom payload,
 * checks them, and then hands them to the vanilla structure block packet handler. send pushes a
 * Settings record through PayloadTransport. The CODEC built from encode and decode turns the
 * record into bytes and back, and HANDLER routes the decoded record to handle. register must be
 * called during payload registration, before any send, and does its work only on its first call.
 */
package com.github.prinevo.wrathofpaimon.finish;

import com.github.prinevo.wrathofpaimon.paimon.network.PayloadTransport;

import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ServerboundSetStructureBlockPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.StructureBlockEntity;
import net.minecraft.world.level.block.state.properties.StructureMode;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public final class FinishStructureNetwork {
    /**
     * Protocol version passed to the registrar; client and server must register the same string
     * for the payload to be accepted.
     */
    private static final String VERSION = "1";
    /**
     * Set on the first register call, so a repeated call adds no second registration for the same
     * payload type.
     */
    private static boolean registered;

    private FinishStructureNetwork() {}

    public static void register(RegisterPayloadHandlersEvent event) {
        if (registered) return;
        registered = true;
        event.registrar(VERSION).playToServer(Settings.TYPE, Settings.CODEC, Settings.HANDLER::accept);
    }

    public static void send(Settings settings) {
        PayloadTransport.INSTANCE.sendToServer(settings);
    }

    /**
     * The field order here is the wire format, and decode reads in exactly this order. Names and
     * data strings are limited to 128 characters on both ends.
     */
    private static void encode(Settings s, FriendlyByteBuf b) {
        b.writeBlockPos(s.pos());
        b.writeEnum(s.update());
        b.writeEnum(s.mode());
        b.writeUtf(s.name(), 128);
        b.writeInt(s.offset().getX());
        b.writeInt(s.offset().getY());
        b.writeInt(s.offset().getZ());
        b.writeInt(s.size().getX());
        b.writeInt(s.size().getY());
        b.writeInt(s.size().getZ());
        b.writeEnum(s.mirror());
        b.writeEnum(s.rotation());
        b.writeUtf(s.data(), 128);
        b.writeBoolean(s.ignoreEntities());
        b.writeBoolean(s.showAir());
        b.writeBoolean(s.showBox());
        b.writeFloat(s.integrity());
        b.writeLong(s.seed());
    }

    private static Settings decode(FriendlyByteBuf b) {
        // Java evaluates constructor arguments left to right, so the reads happen in the order
        // encode wrote them. The offset is read back as a BlockPos and the size as a Vec3i,
        // matching the record's component types. A string longer than 128 characters fails the
        // read.
        return new Settings(b.readBlockPos(), b.readEnum(StructureBlockEntity.UpdateType.class), b.readEnum(StructureMode.class), b.readUtf(128), new BlockPos(b.readInt(), b.readInt(), b.readInt()), new Vec3i(b.readInt(), b.readInt(), b.readInt()), b.readEnum(Mirror.class), b.readEnum(Rotation.class), b.readUtf(128), b.readBoolean(), b.readBoolean(), b.readBoolean(), b.readFloat(), b.readLong());
    }

    /**
     * Runs on the server; every rejection simply returns, so the structure block is changed only
     * when all checks pass.
     */
    private static void handle(Settings s, IPayloadContext ctx) {
        ServerPlayer player = PayloadTransport.sender(ctx);
        // Only operators within 16 blocks of a loaded structure block may change it
        if (player == null || !player.canUseGameMasterBlocks() || !player.isAlive() || player.distanceToSqr(s.pos().getX() + .5, s.pos().getY() + .5, s.pos().getZ() + .5) > 256.0 || !player.serverLevel().hasChunkAt(s.pos()) || !(player.serverLevel().getBlockEntity(s.pos()) instanceof StructureBlockEntity)) return;
        // Offsets must lie within ±512 per axis, sizes within 0..512 per axis under the volume
        // cap, and integrity in [0, 1]. Float.isFinite is tested first because NaN would slip past
        // both comparisons.
        if (!StructureLimits.validOffset(s.offset()) || !StructureLimits.validSize(s.size()) || !Float.isFinite(s.integrity()) || s.integrity() < 0 || s.integrity() > 1) {
            player.displayClientMessage(Component.literal("Invalid structure settings. Maximum size/offset: 512 per axis."), false);
            return;
        }
        // Only a save request checks the whole area, which starts at the block position plus the
        // offset; for example, block (100, 64, 100) with offset (1, 0, -3) starts at (101, 64,
        // 97). Other update types skip the height, border and chunk checks.
        if (s.update() == StructureBlockEntity.UpdateType.SAVE_AREA) {
            String problem = StructureLimits.checkArea(player.serverLevel(), s.pos().offset(s.offset()), s.size());
            if (!problem.isEmpty()) { player.displayClientMessage(Component.literal(problem), false); return; }
        }
        // Rebuilds the vanilla packet from the checked values and runs it through the player's own
        // connection handler, so the block is updated by the game's usual code path.
        player.connection.handleSetStructureBlock(new ServerboundSetStructureBlockPacket(s.pos(), s.update(), s.mode(), s.name(), s.offset(), s.size(), s.mirror(), s.rotation(), s.data(), s.ignoreEntities(), s.showAir(), s.showBox(), s.integrity(), s.seed()));
    }

    public record Settings(BlockPos pos, StructureBlockEntity.UpdateType update, StructureMode mode, String name, BlockPos offset, Vec3i size, Mirror mirror, Rotation rotation, String data, boolean ignoreEntities, boolean showAir, boolean showBox, float integrity, long seed) implements CustomPacketPayload {
        public static final Type<Settings> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "finish_structure__settings"));
        /**
         * Built from encode and decode above; HANDLER wraps handle so register can pass it as the
         * payload handler.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Settings> CODEC = PayloadTransport.codec(FinishStructureNetwork::encode, FinishStructureNetwork::decode);
        public static final BiConsumer<Settings, IPayloadContext> HANDLER = FinishStructureNetwork::handle;

        @Override
        public Type<Settings> type() {
            return TYPE;
        }
    }
}

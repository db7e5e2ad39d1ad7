/*
 * Registers two play payloads under protocol version "1": State goes from server to client and is
 * handed to RealmClient.accept, and Ready goes from client to server. Server code calls send to
 * push a State to one player; client code calls ready to report readiness for a fight. The Ready
 * handler adds the sender to the entry's ready set only when session, membership, state and
 * distance all check out.
 */
package com.github.prinevo.wrathofpaimon.paimon.realm;

import com.github.prinevo.wrathofpaimon.paimon.network.PayloadTransport;
import com.github.prinevo.wrathofpaimon.paimon.realm.client.RealmClient;

import java.util.UUID;
import java.util.function.BiConsumer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

@EventBusSubscriber(modid = "wrathofpaimon", bus = EventBusSubscriber.Bus.MOD)
public final class RealmNetwork {
    private static boolean ready;

    @SubscribeEvent
    public static void setup(FMLCommonSetupEvent event) {
        init();
    }

    public static void init() {
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        event.registrar("1")
                .playToClient(State.TYPE, State.CODEC, State.HANDLER::accept)
                .playToServer(Ready.TYPE, Ready.CODEC, Ready.HANDLER::accept);
    }

    public static void send(ServerPlayer player, State state) {
        init();
        PacketDistributor.sendToPlayer(player, state);
    }

    public record State(UUID boss, int mode, int age, double x, double z, UUID session) implements CustomPacketPayload {
        public static final Type<State> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "realm__state"));
        public static final StreamCodec<RegistryFriendlyByteBuf, State> CODEC = PayloadTransport.codec(State::encode, State::decode);
        public static final BiConsumer<State, IPayloadContext> HANDLER = (packet, ctx) -> RealmClient.accept(packet);

        /**
         * Used when no separate session exists; the boss UUID also fills the session field.
         */
        public State(UUID boss, int mode, int age, double x, double z) {
            this(boss, mode, age, x, z, boss);
        }

        @Override
        public Type<State> type() {
            return TYPE;
        }

        /**
         * Field order must match decode exactly: boss, mode and age as VarInts, x and z as
         * doubles, then session.
         */
        void encode(FriendlyByteBuf b) {
            b.writeUUID(boss);
            b.writeVarInt(mode);
            b.writeVarInt(age);
            b.writeDouble(x);
            b.writeDouble(z);
            b.writeUUID(session);
        }

        static State decode(FriendlyByteBuf b) {
            return new State(b.readUUID(), b.readVarInt(), b.readVarInt(), b.readDouble(), b.readDouble(), b.readUUID());
        }
    }

    public record Ready(UUID boss, UUID session) implements CustomPacketPayload {
        public static final Type<Ready> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "realm__ready"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Ready> CODEC = PayloadTransport.codec((p, b) -> {
            b.writeUUID(p.boss);
            b.writeUUID(p.session);
        }, b -> new Ready(b.readUUID(), b.readUUID()));
        public static final BiConsumer<Ready, IPayloadContext> HANDLER = (p, ctx) -> {
            ServerPlayer player = PayloadTransport.sender(ctx);
            // A null sender or a sender outside the realm is ignored.
            if (player == null || !FallenRealm.contains(player.level())) return;
            RealmLedger.Entry e = RealmLedger.get(player.server).entries.get(p.boss);
            // The distance test compares squared values, so it accepts positions within 200 blocks
            // of the arena center; for example, 150 blocks gives 22500, below 40000. A set absorbs
            // repeated packets from the same player.
            if (e != null && e.session.equals(p.session) && e.members.contains(player.getUUID()) && !e.returning && player.position().distanceToSqr(e.center()) < 200 * 200.0) e.ready.add(player.getUUID());
        };

        @Override
        public Type<Ready> type() {
            return TYPE;
        }
    }

    public static void ready(UUID boss, UUID session) {
        PayloadTransport.INSTANCE.sendToServer(new Ready(boss, session));
    }
}

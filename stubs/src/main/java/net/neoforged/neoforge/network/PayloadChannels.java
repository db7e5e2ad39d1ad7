// Stand-in's own channel between the integrated server and the one client: the registered payloads, and their
// delivery (encoded into a real ByteBuf, decoded on the other side, then handled).
package net.neoforged.neoforge.network;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import io.netty.buffer.Unpooled;

import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public final class PayloadChannels {
    public enum Flow { SERVERBOUND, CLIENTBOUND }

    private record Registration<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, Flow flow, String version) {
    }

    /** The side a handler runs on: work queued there runs at once, since the stand-in has one thread. */
    private record Context(Player player) implements IPayloadContext {
        @Override
        public CompletableFuture<Void> enqueueWork(Runnable work) {
            work.run();
            return CompletableFuture.completedFuture(null);
        }
    }

    private static final Map<ResourceLocation, Registration<?>> REGISTRATIONS = new LinkedHashMap<>();
    /** The server player whose client is this process's Minecraft; null until the client has joined. */
    private static ServerPlayer connected;

    private PayloadChannels() {
    }

    public static <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, Flow flow, String version) {
        if (REGISTRATIONS.containsKey(type.id())) {
            throw new IllegalStateException("Payload " + type.id() + " is already registered");
        }
        REGISTRATIONS.put(type.id(), new Registration<>(type, codec, handler, flow, version));
    }

    public static boolean isRegistered(ResourceLocation id, Flow flow) {
        Registration<?> registration = REGISTRATIONS.get(id);
        return registration != null && registration.flow() == flow;
    }

    /** Called by the launcher once the client has joined as this server player. */
    public static void connect(ServerPlayer player) {
        connected = player;
    }

    public static ServerPlayer connected() {
        return connected;
    }

    /** Client to server: the handler runs with the connected server player. */
    static void toServer(CustomPacketPayload payload) {
        Registration<?> registration = check(payload, Flow.SERVERBOUND);
        if (connected == null) {
            throw new IllegalStateException("Cannot send " + payload.type().id() + ": the client is not connected to a server");
        }
        deliver(registration, payload, connected);
    }

    /** Server to client: delivered only to a player whose client is here, where the handler runs with the local player. */
    static void toClient(ServerPlayer player, CustomPacketPayload payload) {
        Registration<?> registration = check(payload, Flow.CLIENTBOUND);
        Minecraft client = Minecraft.getInstance();
        if (player != connected || client == null || client.player == null) {
            return;
        }
        deliver(registration, payload, client.player);
    }

    /** Refuses, as the real loader does, a payload that is not registered for this direction. */
    static Registration<?> check(CustomPacketPayload payload, Flow flow) {
        String side = flow == Flow.SERVERBOUND ? "server" : "client";
        ResourceLocation id = payload.type().id();
        Registration<?> registration = REGISTRATIONS.get(id);
        if (registration == null) {
            throw new UnsupportedOperationException("Payload " + id + " is not registered and may not be sent to the " + side);
        }
        if (registration.flow() != flow) {
            throw new UnsupportedOperationException("Payload " + id + " is registered as " + registration.flow() + " and may not be sent to the " + side);
        }
        return registration;
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void deliver(Registration<T> registration, CustomPacketPayload payload, Player receiver) {
        ResourceLocation id = registration.type().id();
        Minecraft client = Minecraft.getInstance();
        if (client != null) {
            client.gui.print("[payload] " + id);
        }
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer());
        T received;
        try {
            registration.codec().encode(buffer, (T) payload);
            received = registration.codec().decode(buffer);
            if (buffer.readableBytes() != 0) {
                throw new IllegalStateException("Payload " + id + " left " + buffer.readableBytes() + " bytes unread by its decoder");
            }
        } finally {
            buffer.release();
        }
        registration.handler().handle(received, new Context(receiver));
    }
}

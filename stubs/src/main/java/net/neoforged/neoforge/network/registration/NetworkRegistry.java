// Stand-in for net.neoforged.neoforge.network.registration.NetworkRegistry (NeoForge): not the real class; only what tc4modern calls.
package net.neoforged.neoforge.network.registration;

import net.minecraft.client.Minecraft;
import net.minecraft.network.ConnectionProtocol;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.server.ServerLifecycleHooks;
import org.jetbrains.annotations.Nullable;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

/**
 * The registered payload types, and their delivery in process: a payload is encoded with its codec, decoded again and
 * handed to the other side's handler on that side's main thread (the server's next tick for client payloads; the
 * client's {@code Minecraft.execute} for server payloads). A server payload for a player that has no client here (a
 * fake player, or no client at all) is dropped, as it would be by a connection that goes nowhere.
 */
public class NetworkRegistry {
    public static final Map<ResourceLocation, Registration> PAYLOADS = new LinkedHashMap<>();

    public record Registration(CustomPacketPayload.Type<?> type, StreamCodec<? super RegistryFriendlyByteBuf, ?> codec,
                               @Nullable IPayloadHandler<?> clientHandler, @Nullable IPayloadHandler<?> serverHandler, String version) {
        @Nullable
        IPayloadHandler<?> handler(PacketFlow flow) {
            return flow == PacketFlow.CLIENTBOUND ? clientHandler : serverHandler;
        }
    }

    public static void register(CustomPacketPayload.Type<?> type, StreamCodec<? super RegistryFriendlyByteBuf, ?> codec,
                         @Nullable IPayloadHandler<?> clientHandler, @Nullable IPayloadHandler<?> serverHandler, PacketFlow flow,
                         String version) {
        if (PAYLOADS.containsKey(type.id())) {
            throw new IllegalStateException("Cannot register payload " + type.id() + " as it is already registered");
        }
        // The version is stored but never compared; NeoForge checks channel versions with the
        // other side while a connection is set up and refuses a mismatch.
        PAYLOADS.put(type.id(), new Registration(type, codec, clientHandler, serverHandler, version));
    }

    /** The codec registered for the payload id and direction, or null. */
    @Nullable
    public static StreamCodec<? super RegistryFriendlyByteBuf, ? extends CustomPacketPayload> getCodec(ResourceLocation id,
            ConnectionProtocol protocol, PacketFlow flow) {
        Registration registration = PAYLOADS.get(id);
        // Only the play protocol has codecs here, though NeoForge also carries payloads registered
        // for the configuration phase.
        if (protocol != ConnectionProtocol.PLAY || registration == null || registration.handler(flow) == null) {
            return null;
        }
        @SuppressWarnings("unchecked")
        StreamCodec<? super RegistryFriendlyByteBuf, ? extends CustomPacketPayload> codec =
                (StreamCodec<? super RegistryFriendlyByteBuf, ? extends CustomPacketPayload>) registration.codec();
        return codec;
    }

    public static Registration registration(CustomPacketPayload payload, PacketFlow flow) {
        Registration registration = PAYLOADS.get(payload.type().id());
        if (registration == null || registration.handler(flow) == null) {
            throw new UnsupportedOperationException("Payload " + payload.type().id() + " is not registered to be sent "
                    + (flow == PacketFlow.CLIENTBOUND ? "to clients" : "to the server"));
        }
        return registration;
    }

    /** Encodes the payload and decodes it again, as the connection would; every byte written must be read back. */
    @SuppressWarnings("unchecked")
    public static CustomPacketPayload transfer(Registration registration, CustomPacketPayload payload, MinecraftServer server) {
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(server.registryAccess());
        StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload> codec =
                (StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>) (StreamCodec<?, ?>) registration.codec();
        codec.encode(buffer, payload);
        CustomPacketPayload decoded = codec.decode(buffer);
        if (buffer.readableBytes() > 0) {
            throw new IllegalStateException("Payload " + payload.type().id() + " was larger than its codec read, "
                    + buffer.readableBytes() + " bytes extra");
        }
        return decoded;
    }

    @SuppressWarnings("unchecked")
    public static void handle(Registration registration, PacketFlow flow, CustomPacketPayload payload, IPayloadContext context) {
        ((IPayloadHandler<CustomPacketPayload>) registration.handler(flow)).handle(payload, context);
    }

    /** Sends a payload to the client of the given server player, if it has one here. */
    public static void sendToClient(ServerPlayer target, CustomPacketPayload payload) {
        Registration registration = registration(payload, PacketFlow.CLIENTBOUND);
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.player == null || !minecraft.player.getUUID().equals(target.getUUID())) {
            return;
        }
        CustomPacketPayload decoded = transfer(registration, payload, target.server);
        IPayloadContext context = new Context(PacketFlow.CLIENTBOUND, target.server) {
            @Override
            public Player player() {
                return Minecraft.getInstance().player;
            }

            @Override
            public CompletableFuture<Void> enqueueWork(Runnable task) {
                CompletableFuture<Void> future = new CompletableFuture<>();
                Minecraft.getInstance().execute(() -> complete(future, task));
                return future;
            }

            @Override
            public <T> CompletableFuture<T> enqueueWork(Supplier<T> task) {
                CompletableFuture<T> future = new CompletableFuture<>();
                // If the supplier throws, this future is never completed, whereas NeoForge's
                // main-thread submit completes it exceptionally.
                Minecraft.getInstance().execute(() -> future.complete(task.get()));
                return future;
            }

            @Override
            public void reply(CustomPacketPayload reply) {
                sendToServer(reply);
            }
        };
        minecraft.execute(() -> handle(registration, PacketFlow.CLIENTBOUND, decoded, context));
    }

    /** Sends a payload from the in-process client to the server, as its player. */
    public static void sendToServer(CustomPacketPayload payload) {
        Registration registration = registration(payload, PacketFlow.SERVERBOUND);
        Minecraft minecraft = Minecraft.getInstance();
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (minecraft == null || minecraft.player == null || server == null) {
            return;
        }
        ServerPlayer sender = server.getPlayerList().getPlayer(minecraft.player.getUUID());
        if (sender == null) {
            return;
        }
        CustomPacketPayload decoded = transfer(registration, payload, server);
        IPayloadContext context = new Context(PacketFlow.SERVERBOUND, server) {
            @Override
            public Player player() {
                return sender;
            }

            @Override
            public CompletableFuture<Void> enqueueWork(Runnable task) {
                return server.submit(task);
            }

            @Override
            public <T> CompletableFuture<T> enqueueWork(Supplier<T> task) {
                return server.submit(task);
            }

            @Override
            public void reply(CustomPacketPayload reply) {
                sendToClient(sender, reply);
            }
        };
        server.execute(() -> handle(registration, PacketFlow.SERVERBOUND, decoded, context));
    }

    abstract static class Context implements IPayloadContext {
        public final PacketFlow flow;
        public final MinecraftServer server;

        public Context(PacketFlow flow, MinecraftServer server) {
            this.flow = flow;
            this.server = server;
        }

        @Override
        public PacketFlow flow() {
            return flow;
        }

        @Override
        public void disconnect(Component reason) {
            // On the client side player() is not a ServerPlayer, so this does nothing there,
            // whereas NeoForge's context closes the connection from whichever side it is called
            // on.
            if (player() instanceof ServerPlayer player) {
                player.connection.disconnect(reason);
            }
        }

        public static void complete(CompletableFuture<Void> future, Runnable task) {
            try {
                task.run();
                future.complete(null);
            } catch (RuntimeException e) {
                future.completeExceptionally(e);
                throw e;
            }
        }
    }
}

// Stand-in for net.minecraft.server.network.ServerGamePacketListenerImpl (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.server.network;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ServerGamePacketListener;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.network.protocol.game.ServerboundSetCarriedItemPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.flag.FeatureFlagSet;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingSwapItemsEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/**
 * A player's connection on the server. Packets it sends reach the in-process client only when that client plays this
 * player; packets the client sends are handled by the {@code handle*} methods.
 */
public class ServerGamePacketListenerImpl implements ServerGamePacketListener {
    public MinecraftServer server;
    public ServerPlayer player;
    public int tickCount;
    public int aboveGroundTickCount;
    public int aboveGroundVehicleTickCount;
    public boolean disconnected;
    public Component disconnectReason;

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.player = player;
        player.connection = this;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    /** Whether the in-process client is this player's client. */
    public boolean hasClient() {
        Minecraft minecraft = Minecraft.getInstance();
        return !disconnected && minecraft != null && minecraft.player != null && minecraft.player.getUUID().equals(player.getUUID());
    }

    /** Counts the ticks the player floats above ground (flying is allowed here, so it is never kicked). */
    public void tick() {
        tickCount++;
        if (!player.onGround() && !player.getAbilities().mayfly && !player.isPassenger()) {
            aboveGroundTickCount++;
        } else {
            aboveGroundTickCount = 0;
        }
    }

    /** Moves the player to the position and rotation (the client follows). */
    public void teleport(double x, double y, double z, float yRot, float xRot) {
        player.absMoveTo(x, y, z, yRot, xRot);
    }

    @SuppressWarnings("unchecked")
    public void send(Packet<?> packet) {
        if (hasClient()) {
            ((Packet<ClientGamePacketListener>) packet).handle(ClientGamePacketListener.IN_PROCESS);
        }
    }

    public void send(CustomPacketPayload payload) {
        NetworkRegistry.sendToClient(player, payload);
    }

    public void disconnect(Component reason) {
        disconnected = true;
        disconnectReason = reason;
        server.getPlayerList().remove(player);
    }

    public FeatureFlagSet enabledFeatures() {
        return player.serverLevel().enabledFeatures();
    }

    /** Applies a packet the client sent. */
    public void handlePacket(Packet<ServerGamePacketListener> packet) {
        packet.handle(this);
    }

    @Override
    public void handleMovePlayer(ServerboundMovePlayerPacket packet) {
        // Unlike Minecraft, which checks a move before accepting it (non-finite coordinates,
        // moving too fast, colliding into blocks), this stub puts the player straight at the
        // packet's position and rotation.
        double x = packet.getX(player.getX());
        double y = packet.getY(player.getY());
        double z = packet.getZ(player.getZ());
        float yRot = packet.getYRot(player.getYRot());
        float xRot = packet.getXRot(player.getXRot());
        player.absMoveTo(x, y, z, yRot, xRot);
        player.setOnGround(packet.isOnGround());
    }

    @Override
    public void handleSetCarriedItem(ServerboundSetCarriedItemPacket packet) {
        if (packet.getSlot() >= 0 && packet.getSlot() < Inventory.getSelectionSize()) {
            if (player.getInventory().selected != packet.getSlot() && player.getUsedItemHand() == InteractionHand.MAIN_HAND) {
                player.stopUsingItem();
            }
            player.getInventory().selected = packet.getSlot();
        }
    }

    /** Throws the selected hotbar stack, or one item of it. */
    public void dropSelected(boolean all) {
        ItemStack selected = player.getInventory().getSelected();
        if (selected.isEmpty()) {
            return;
        }
        ItemStack dropped = all ? selected.copy() : selected.copyWithCount(1);
        selected.shrink(dropped.getCount());
        player.drop(dropped, false, true);
    }

    @Override
    public void handlePlayerAction(ServerboundPlayerActionPacket packet) {
        // Unlike Minecraft, which ignores drop and offhand-swap actions from spectators, this stub
        // has no spectator check and applies them in every game mode.
        switch (packet.getAction()) {
            case START_DESTROY_BLOCK, ABORT_DESTROY_BLOCK, STOP_DESTROY_BLOCK -> player.gameMode.handleBlockBreakAction(packet.getPos(),
                    packet.getAction(), packet.getDirection(), player.level().getMaxBuildHeight(), packet.getSequence());
            case RELEASE_USE_ITEM -> player.releaseUsingItem();
            case DROP_ITEM -> dropSelected(false);
            case DROP_ALL_ITEMS -> dropSelected(true);
            case SWAP_ITEM_WITH_OFFHAND -> {
                LivingSwapItemsEvent.Hands event = NeoForge.EVENT_BUS.post(new LivingSwapItemsEvent.Hands(player));
                if (event.isCanceled()) {
                    return;
                }
                player.setItemInHand(InteractionHand.OFF_HAND, event.getItemSwappedToOffHand());
                player.setItemInHand(InteractionHand.MAIN_HAND, event.getItemSwappedToMainHand());
                player.stopUsingItem();
            }
        }
    }
}

// Stand-in for net.minecraft.network.protocol.game.ClientGamePacketListener (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.network.protocol.game;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * The client's side of the connection. The defaults apply each packet to the in-process client ({@link Minecraft}'s
 * level and player), which is all the stand-in's client needs.
 */
public interface ClientGamePacketListener extends PacketListener {
    /** A listener with the default handling, used when the server sends to the in-process client. */
    ClientGamePacketListener IN_PROCESS = new ClientGamePacketListener() {
    };

    @Override
    default PacketFlow flow() {
        return PacketFlow.CLIENTBOUND;
    }

    default void handleBlockUpdate(ClientboundBlockUpdatePacket packet) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level != null) {
            level.setBlock(packet.getPos(), packet.getBlockState(), Block.UPDATE_ALL | Block.UPDATE_KNOWN_SHAPE);
        }
    }

    default void handleBlockEntityData(ClientboundBlockEntityDataPacket packet) {
        ClientLevel level = Minecraft.getInstance().level;
        BlockEntity be = level == null ? null : level.getBlockEntity(packet.getPos());
        if (be != null && be.getType() == packet.getType()) {
            be.onDataPacket(null, packet, level.registryAccess());
        }
    }

    /** Container -1 is the carried stack, 0 the player's inventory menu, anything else the open menu of that id. */
    default void handleContainerSetSlot(ClientboundContainerSetSlotPacket packet) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) {
            return;
        }
        if (packet.getContainerId() == -1) {
            player.containerMenu.setCarried(packet.getItem());
        } else if (packet.getContainerId() == 0) {
            player.inventoryMenu.setItem(packet.getSlot(), packet.getStateId(), packet.getItem());
        } else if (packet.getContainerId() == player.containerMenu.containerId) {
            player.containerMenu.setItem(packet.getSlot(), packet.getStateId(), packet.getItem());
        }
    }

    /** Game events (sounds, weather changes, game mode) have no visible effect here. */
    default void handleGameEvent(ClientboundGameEventPacket packet) {
    }
}

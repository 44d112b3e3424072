// Stand-in for net.minecraft.network.protocol.game.ServerboundSetCarriedItemPacket (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/** The hotbar slot the client selected. */
public class ServerboundSetCarriedItemPacket implements Packet<ServerGamePacketListener> {
    public int slot;

    public ServerboundSetCarriedItemPacket(int slot) {
        this.slot = slot;
    }

    public int getSlot() {
        return slot;
    }

    @Override
    public void handle(ServerGamePacketListener handler) {
        handler.handleSetCarriedItem(this);
    }
}

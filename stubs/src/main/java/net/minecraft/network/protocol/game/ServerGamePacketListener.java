// Stand-in for net.minecraft.network.protocol.game.ServerGamePacketListener (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.PacketFlow;

/** The server's side of a player's connection: what it does with each packet the client sends. */
public interface ServerGamePacketListener extends PacketListener {
    @Override
    default PacketFlow flow() {
        return PacketFlow.SERVERBOUND;
    }

    void handleMovePlayer(ServerboundMovePlayerPacket packet);

    void handleSetCarriedItem(ServerboundSetCarriedItemPacket packet);

    void handlePlayerAction(ServerboundPlayerActionPacket packet);
}

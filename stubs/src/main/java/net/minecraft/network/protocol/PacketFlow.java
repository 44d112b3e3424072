// Stand-in for net.minecraft.network.protocol.PacketFlow (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.network.protocol;

public enum PacketFlow {
    SERVERBOUND, CLIENTBOUND;
}

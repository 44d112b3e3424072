// Stand-in for net.minecraft.network.protocol.Packet (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;

/** A vanilla packet; {@link #handle} applies it on the receiving side through that side's listener. */
public interface Packet<T extends PacketListener> {
    void handle(T handler);
}

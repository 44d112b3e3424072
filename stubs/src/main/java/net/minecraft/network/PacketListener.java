// Stand-in for net.minecraft.network.PacketListener (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.network;

import net.minecraft.network.protocol.PacketFlow;

public interface PacketListener {
    PacketFlow flow();
}

// Stand-in for net.minecraft.network.ConnectionProtocol (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.network;

public enum ConnectionProtocol {
    HANDSHAKING, PLAY, STATUS, LOGIN, CONFIGURATION;
}

// Stand-in for net.minecraft.network.Connection (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.network;

/** A network connection; the stand-in's sides talk in process, so none carries anything. */
public class Connection {
}

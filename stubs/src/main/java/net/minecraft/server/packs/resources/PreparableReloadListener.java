// Stand-in for net.minecraft.server.packs.resources.PreparableReloadListener (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.server.packs.resources;

public interface PreparableReloadListener {
}

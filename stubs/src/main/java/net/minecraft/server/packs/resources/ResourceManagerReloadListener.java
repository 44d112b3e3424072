// Stand-in for net.minecraft.server.packs.resources.ResourceManagerReloadListener (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.server.packs.resources;

public interface ResourceManagerReloadListener extends PreparableReloadListener {
    void onResourceManagerReload(ResourceManager resourceManager);
}

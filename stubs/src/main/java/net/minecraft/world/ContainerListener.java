// Stand-in for net.minecraft.world.ContainerListener (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world;

/** Told when a simple container's contents change. */
public interface ContainerListener {
    void containerChanged(Container container);
}

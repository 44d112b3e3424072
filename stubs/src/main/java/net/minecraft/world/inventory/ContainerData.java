// Stand-in for net.minecraft.world.inventory.ContainerData (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.inventory;

/** A few ints a menu shows (progress bars...), synced to the client. */
public interface ContainerData {
    int get(int index);

    void set(int index, int value);

    int getCount();
}

// Stand-in for net.minecraft.world.inventory.SimpleContainerData (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.inventory;

public class SimpleContainerData implements ContainerData {
    public final int[] ints;

    public SimpleContainerData(int size) {
        this.ints = new int[size];
    }

    @Override
    public int get(int index) {
        return ints[index];
    }

    @Override
    public void set(int index, int value) {
        ints[index] = value;
    }

    @Override
    public int getCount() {
        return ints.length;
    }
}

// Stand-in for net.minecraft.world.inventory.ClickType (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.inventory;

public enum ClickType {
    PICKUP, QUICK_MOVE, SWAP, CLONE, THROW, QUICK_CRAFT, PICKUP_ALL
}

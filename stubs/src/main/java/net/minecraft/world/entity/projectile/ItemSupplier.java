// Stand-in for net.minecraft.world.entity.projectile.ItemSupplier (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.item.ItemStack;

public interface ItemSupplier {
    ItemStack getItem();
}

// Stand-in for net.minecraft.world.level.ItemLike (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.level;

import net.minecraft.world.item.Item;

public interface ItemLike {
    Item asItem();
}

/*
 * Lets an item stack report whether in-game popups show for an entity.
 */
package thaumcraft.api;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public interface IGoggles {
   boolean showIngamePopups(ItemStack itemstack, LivingEntity player);
}

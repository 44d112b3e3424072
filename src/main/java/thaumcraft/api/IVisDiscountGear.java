/*
 * An item stack reports its integer vis discount per player and aspect.
 */
package thaumcraft.api;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import thaumcraft.api.aspects.Aspect;

public interface IVisDiscountGear {
    int getVisDiscount(ItemStack stack, Player player, Aspect aspect);
}

package thaumcraft.api;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Implemented by gear whose stack adds warp to the player holding it.
 */
public interface IWarpingGear {
    /**
     * Return the amount of warp applied by this helmet or armor.
     */
    int getWarp(ItemStack itemstack, Player player);
}

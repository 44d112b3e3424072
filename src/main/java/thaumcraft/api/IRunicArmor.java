package thaumcraft.api;

import net.minecraft.world.item.ItemStack;

/**
 * Implemented by items whose stacks carry a runic charge, read per stack.
 */
public interface IRunicArmor {

    /**
     * Returns the current runic charge of the item
     */
    public int getRunicCharge(ItemStack itemstack);  
}

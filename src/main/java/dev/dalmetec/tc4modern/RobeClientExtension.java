/*
 * Gives robe armour items their default dye colour from the stack's robe colour, with the top byte
 * forced to 0xFF so it is opaque.
 */
package dev.dalmetec.tc4modern;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;

import thaumcraft.common.items.armor.ItemRobeArmor;

public final class RobeClientExtension implements IClientItemExtensions {
    @Override
    public int getDefaultDyeColor(ItemStack stack) {
        return 0xFF000000 | ItemRobeArmor.color(stack);
    }
}

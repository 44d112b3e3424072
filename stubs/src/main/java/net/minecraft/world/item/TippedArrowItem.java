// Stand-in for net.minecraft.world.item.TippedArrowItem (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.item;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.item.alchemy.PotionContents;

/**
 * Vanilla's default stack holds poison contents; this stub's default stack has no potion.
 */
public class TippedArrowItem extends ArrowItem {
    public TippedArrowItem(Properties properties) {
        super(properties);
    }

    @Override
    public String getDescriptionId(ItemStack stack) {
        return Potion.getName(stack.getOrDefault(DataComponents.POTION_CONTENTS, PotionContents.EMPTY).potion(),
                getDescriptionId() + ".effect.");
    }
}

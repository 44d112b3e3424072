/*
 * Builds and reads wisp essence stacks, which store an aspect list through EssentiaItems, and
 * picks a tint colour from that list for rendering.
 */
package dev.dalmetec.tc4modern;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.aspects.AspectList;

/** Wisp essence item carrying a stored aspect list. */
public final class WispEssenceItem extends Item {
    public WispEssenceItem() {
        super(new Item.Properties().stacksTo(64));
    }

    /**
     * Builds a fresh stack holding exactly one aspect at the given amount.
     */
    public static ItemStack of(Aspect aspect, int amount) {
        ItemStack stack = new ItemStack(BasicsContent.WISP_ESSENCE.get());
        EssentiaItems.setAspects(stack, new AspectList().add(aspect, amount));
        return stack;
    }

    /** Colour of the first stored aspect, or a cycle through all aspects when none is stored. */
    public static int color(ItemStack stack) {
        AspectList list = EssentiaItems.getAspects(stack);
        if (list != null && list.size() > 0) {
            // Alpha is forced to opaque because aspect colours are plain RGB.
            return 0xFF000000 | list.getAspects()[0].getColor();
        }
        // The index changes every 500 ms: at 1,250 ms with 4 aspects it is 1250/500 = 2, and 2 % 4
        // = 2.
        Aspect[] all = Aspect.aspects.values().toArray(Aspect[]::new);
        return 0xFF000000 | all[(int) (System.currentTimeMillis() / 500 % all.length)].getColor();
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> lines, TooltipFlag flag) {
        EssentiaItems.tooltip(stack, lines);
    }
}

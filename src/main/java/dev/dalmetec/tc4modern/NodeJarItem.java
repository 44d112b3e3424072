/*
 * The item form of the node jar, whose tooltip lists the aspects it stores.
 */
package dev.dalmetec.tc4modern;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.block.Block;

import thaumcraft.api.aspects.AspectList;

public final class NodeJarItem extends BlockItem {
    public NodeJarItem(Block block, Properties properties) {
        super(block, properties);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        var aspects = new AspectList();
        // Aspects are read from the stack's tag and listed in getAspectsSorted order as one "Name
        // x amount" line each. When no aspects are stored, no lines are added.
        aspects.readFromNBT(NoteData.tag(stack));
        for (var aspect : aspects.getAspectsSorted()) tooltip.add(Component.literal(aspect.getName() + " x " + aspects.getAmount(aspect)));
    }
}

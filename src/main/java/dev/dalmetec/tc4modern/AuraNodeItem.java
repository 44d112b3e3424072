/*
 * Aura node block item whose stack data, read via NoteData, holds an aspect list. When placed,
 * those aspects go into the new node's reservoir, or a random node is generated if the stack has
 * none. The tooltip lists the stored aspects, and aspects() feeds AuraNodeItemRenderer.
 */
package dev.dalmetec.tc4modern;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.aspects.AspectList;

public final class AuraNodeItem extends BlockItem {

    public AuraNodeItem(Block block, Item.Properties props) {
        super(block, props);
    }

    /**
     * For display, a stack with no aspects falls back to 40 each of air, fire, earth and water.
     */
    static AspectList aspects(ItemStack stack) {
        AspectList a = new AspectList();
        a.readFromNBT(NoteData.tag(stack));
        if (a.size() == 0) {
            for (Aspect aspect : new Aspect[] { Aspect.AIR, Aspect.FIRE, Aspect.EARTH, Aspect.WATER }) a.add(aspect, 40);
        }
        return a;
    }

    @Override
    protected boolean placeBlock(BlockPlaceContext ctx, BlockState state) {
        // super places the block first, so the block entity already exists for the lookup below.
        if (!super.placeBlock(ctx, state)) return false;
        // Server side only, which also makes the ServerLevel cast below valid.
        if (!ctx.getLevel().isClientSide && ctx.getLevel().getBlockEntity(ctx.getClickedPos()) instanceof AuraNodeEntity node) {
            AspectList items = new AspectList();
            items.readFromNBT(NoteData.tag(ctx.getItemInHand()));
            if (items.size() > 0) {
                node.reservoir.setAspects(items);
            } else {
                // Overwrites the just-placed entity's type, modifier and aspects with a fresh
                // roll.
                AuraNodeFeature.createRandomNodeAt((ServerLevel) ctx.getLevel(), ctx.getClickedPos(), ctx.getLevel().random, false, false, false);
            }
            node.changed();
        }
        return true;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext ctx, List<Component> tooltip, TooltipFlag flag) {
        AspectList items = new AspectList();
        items.readFromNBT(NoteData.tag(stack));
        // An empty stack adds no lines, unlike aspects(), which falls back to defaults.
        for (Aspect a : items.getAspectsSorted()) {
            tooltip.add(Component.literal(a.getName() + " × " + items.getAmount(a)));
        }
    }
}

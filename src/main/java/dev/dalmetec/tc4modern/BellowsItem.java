/*
 * Places the bellows block as usual and then, on the server only, passes the new BellowsEntity the
 * face of the block it was placed against.
 */
package dev.dalmetec.tc4modern;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.state.BlockState;

/** The bellows item: a placed bellows points at the block it was placed against. */
public final class BellowsItem extends BlockItem {
    public BellowsItem(BellowsBlock block, Item.Properties properties) {
        super(block, properties);
    }

    @Override
    protected boolean placeBlock(BlockPlaceContext context, BlockState state) {
        if (!super.placeBlock(context, state)) return false;
        // The block entity exists only once super.placeBlock has succeeded, which is why this
        // check comes after it.
        if (!context.getLevel().isClientSide
                && context.getLevel().getBlockEntity(context.getClickedPos()) instanceof BellowsEntity bellows) {
            bellows.placed(context.getClickedFace());
        }
        return true;
    }
}

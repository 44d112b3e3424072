/*
 * Defines a plant that can also be placed on any block in the sand tag, on top of what the parent
 * plant allows, and whose drop is always a single blaze powder.
 */
package dev.dalmetec.tc4modern;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootParams;

public final class CinderpearlBlock extends SilverwoodContent.PlantBlock {
    public CinderpearlBlock(BlockBehaviour.Properties properties) { super(properties); }

    @Override
    protected boolean mayPlaceOn(BlockState state, BlockGetter level, BlockPos pos) {
        return super.mayPlaceOn(state, level, pos) || state.is(BlockTags.SAND);
    }

    @Override
    protected List<ItemStack> getDrops(BlockState state, LootParams.Builder params) {
        // Ignores the loot parameters and the loot table entirely, so tools, enchantments and
        // block state have no effect on the drop.
        return List.of(new ItemStack(Items.BLAZE_POWDER));
    }
}

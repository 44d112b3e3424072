// Stand-in for net.minecraft.world.item.SolidBucketItem (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.BlockHitResult;

/** A bucket of a solid block (powder snow): it is that block's item, places it, and leaves an empty bucket. */
public class SolidBucketItem extends BlockItem implements DispensibleContainerItem {
    public SolidBucketItem(Block block, Properties properties) {
        super(block, properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        InteractionResult result = super.useOn(context);
        Player player = context.getPlayer();
        if (result.consumesAction() && player != null && !player.getAbilities().instabuild) {
            player.setItemInHand(context.getHand(), new ItemStack(Items.BUCKET));
        }
        return result;
    }

    @Override
    public boolean emptyContents(Player player, Level level, BlockPos pos, BlockHitResult result) {
        if (!level.isInWorldBounds(pos) || !level.isEmptyBlock(pos)) {
            return false;
        }
        level.setBlock(pos, getBlock().defaultBlockState(), 3);
        return true;
    }
}

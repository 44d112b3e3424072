// Stand-in for net.minecraft.world.item.BucketItem (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;

/** A bucket, empty or holding a fluid; emptying places the fluid's source block. */
public class BucketItem extends Item implements DispensibleContainerItem {
    public final Fluid content;

    public BucketItem(Fluid content, Properties properties) {
        super(properties);
        this.content = content;
    }

    public Fluid getFluid() {
        return content;
    }

    @Override
    public boolean emptyContents(Player player, Level level, BlockPos pos, BlockHitResult result) {
        if (content == Fluids.EMPTY || !level.getBlockState(pos).canBeReplaced(content)) {
            return false;
        }
        return level.setBlock(pos, content.defaultFluidState().createLegacyBlock(), 11);
    }
}

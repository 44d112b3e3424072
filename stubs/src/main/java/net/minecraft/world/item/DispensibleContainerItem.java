// Stand-in for net.minecraft.world.item.DispensibleContainerItem (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

/** A bucket-like item that empties its contents at a position. */
public interface DispensibleContainerItem {
    default void checkExtraContent(Player player, Level level, ItemStack containerStack, BlockPos pos) {
    }

    boolean emptyContents(Player player, Level level, BlockPos pos, BlockHitResult result);
}

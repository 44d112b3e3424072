// Stand-in for net.neoforged.neoforge.common.IShearable (NeoForge): not the real class; only what tc4modern calls.
package net.neoforged.neoforge.common;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;

import java.util.List;

/** Something shears can be used on (sheep, snow golems, mooshrooms, or blocks). */
public interface IShearable {
    default boolean isShearable(@Nullable Player player, ItemStack item, Level level, BlockPos pos) {
        return true;
    }

    /** Shears it; returns the drops (the caller spawns them). */
    default List<ItemStack> onSheared(@Nullable Player player, ItemStack item, Level level, BlockPos pos) {
        return List.of();
    }
}

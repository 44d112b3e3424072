// Stand-in for net.minecraft.world.level.block.DropExperienceBlock (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.BlockPos;
import net.minecraft.util.valueproviders.IntProvider;
import net.minecraft.util.valueproviders.UniformInt;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** An ore that drops experience from its range when broken. */
public class DropExperienceBlock extends Block {
    public IntProvider xpRange;

    public DropExperienceBlock(IntProvider xpRange, Properties properties) {
        super(properties);
        this.xpRange = xpRange;
    }

    @Override
    public MapCodec<? extends DropExperienceBlock> codec() {
        // A decoded block drops no experience, since the range is fixed at zero; Minecraft's codec
        // reads the experience range from the data.
        return simpleCodec(p -> new DropExperienceBlock(UniformInt.of(0, 0), p));
    }

    @Override
    public int getExpDrop(BlockState state, LevelAccessor level, BlockPos pos, BlockEntity blockEntity, Entity breaker, ItemStack tool) {
        return xpRange.sample(level.getRandom());
    }
}

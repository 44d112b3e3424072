/*
 * Answers the research table bonus's questions about time, light, sky, height, randomness and
 * nearby blocks, using a Level and the table's position. Light and sky are read at the block above
 * the table. sample sorts the block at an offset into a block kind, a value and a material.
 */
package dev.dalmetec.tc4modern;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.BaseRailBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ButtonBlock;
import net.minecraft.world.level.block.DiodeBlock;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.PressurePlateBlock;
import net.minecraft.world.level.block.RedStoneWireBlock;
import net.minecraft.world.level.block.TorchBlock;
import net.minecraft.world.level.block.TripWireBlock;
import net.minecraft.world.level.block.TripWireHookBlock;
import net.minecraft.world.level.block.WeightedPressurePlateBlock;
import net.minecraft.world.level.block.piston.MovingPistonBlock;
import net.minecraft.world.level.block.piston.PistonBaseBlock;
import net.minecraft.world.level.block.piston.PistonHeadBlock;
import net.minecraft.world.level.block.state.BlockState;

import thaumcraft.common.tiles.ResearchTableBonus;

/** Exposes the world around a research table to the table's bonus calculation. */
public record ResearchTableEnvironment(Level level, BlockPos pos) implements ResearchTableBonus.Environment {

    @Override
    public boolean daytime() {
        return level.isDay();
    }

    @Override
    public int lightAbove() {
        // Raw brightness at the block above the table, from 0 to 15.
        return level.getMaxLocalRawBrightness(pos.above());
    }

    @Override
    public boolean skyAbove() {
        return level.canSeeSky(pos.above());
    }

    @Override
    public int y() {
        return pos.getY();
    }

    @Override
    public int minY() {
        // These are the dimension's build limits; the upper one is exclusive.
        return level.getMinBuildHeight();
    }

    @Override
    public int maxY() {
        return level.getMaxBuildHeight();
    }

    @Override
    public int nextInt(int bound) {
        // Draws from the level's random source, giving a value from 0 up to bound, exclusive.
        return level.random.nextInt(bound);
    }

    @Override
    public ResearchTableBonus.Sample sample(int dx, int dy, int dz) {
        // The offset is relative to the table itself, not to the block above it.
        BlockPos target = pos.offset(dx, dy, dz);
        // An unloaded position gives a neutral sample instead of having its block read.
        if (!level.hasChunkAt(target)) {
            return new ResearchTableBonus.Sample(ResearchTableBonus.Block.OTHER, 0,
                    ResearchTableBonus.Material.OTHER);
        }
        BlockState state = level.getBlockState(target);
        Block block = state.getBlock();
        // Crystal clusters report their variant unchanged, and ore reports its variant plus one,
        // so ore variant 0 gives 1. These, the bookshelf and the brain jar all return before any
        // material is worked out.
        if (block instanceof CrystalClusterBlock crystal) {
            return new ResearchTableBonus.Sample(ResearchTableBonus.Block.CRYSTAL,
                    crystal.variant, ResearchTableBonus.Material.OTHER);
        }
        if (block instanceof ShardOreBlock ore) {
            return new ResearchTableBonus.Sample(ResearchTableBonus.Block.ORE,
                    ore.variant + 1, ResearchTableBonus.Material.OTHER);
        }
        if (state.is(Blocks.BOOKSHELF)) {
            return new ResearchTableBonus.Sample(ResearchTableBonus.Block.BOOKSHELF, 0,
                    ResearchTableBonus.Material.OTHER);
        }
        if (state.is(BrainJarContent.BLOCK.get())) {
            return new ResearchTableBonus.Sample(ResearchTableBonus.Block.BRAIN_JAR, 1,
                    ResearchTableBonus.Material.OTHER);
        }
        // Material checks run in order and the first match wins: fire, lava, dirt-like ground,
        // water, pistons, then redstone and rail parts. A waterlogged rail is therefore WATER, not
        // CIRCUITS.
        var material = ResearchTableBonus.Material.OTHER;
        if (block instanceof BaseFireBlock) {
            material = ResearchTableBonus.Material.FIRE;
        } else if (state.getFluidState().is(FluidTags.LAVA)) {
            material = ResearchTableBonus.Material.LAVA;
        } else if (state.is(BlockTags.DIRT)
                || state.is(Blocks.FARMLAND)
                || state.is(Blocks.DIRT_PATH)) {
            material = ResearchTableBonus.Material.GROUND;
        } else if (state.getFluidState().is(FluidTags.WATER)) {
            material = ResearchTableBonus.Material.WATER;
        } else if (block instanceof PistonBaseBlock
                || block instanceof PistonHeadBlock
                || block instanceof MovingPistonBlock) {
            material = ResearchTableBonus.Material.PISTON;
        } else if (block instanceof RedStoneWireBlock
                || block instanceof DiodeBlock
                || block instanceof BaseRailBlock
                || block instanceof TorchBlock
                || block instanceof LeverBlock
                || block instanceof ButtonBlock
                || block instanceof TripWireBlock
                || block instanceof TripWireHookBlock
                || block instanceof PressurePlateBlock
                || block instanceof WeightedPressurePlateBlock) {
            material = ResearchTableBonus.Material.CIRCUITS;
        }
        return new ResearchTableBonus.Sample(ResearchTableBonus.Block.OTHER, 0, material);
    }
}

/*
 * Adapts a server level to the TaintFibresSpread.World interface so the spreading logic can read
 * and change blocks, biomes and spore entities through plain integer coordinates. Each query turns
 * the coordinates into a BlockPos and reads the current block state. The mutators place fibre or
 * solid taint blocks with a variant, remove blocks, schedule ticks and spawn spores. Biome queries
 * and biome spreading take only x and z, and read the biome at the fixed height given at
 * construction.
 */
package dev.dalmetec.tc4modern;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import thaumcraft.common.blocks.TaintFibresSpread;
import thaumcraft.common.entities.monster.EntityTaintSpore;

public final class TaintWorld implements TaintFibresSpread.World {
    private final ServerLevel level;
    private final int biomeY;

    public TaintWorld(ServerLevel level, int biomeY) {
        this.level = level;
        this.biomeY = biomeY;
    }

    private BlockState state(int x, int y, int z) {
        return level.getBlockState(new BlockPos(x, y, z));
    }

    /**
     * Both the solid taint block and the fibre block count as taint; any other block, including
     * air, does not.
     */
    private boolean taint(BlockState state) {
        return state.is((Block) TC4Modern.TAINT.get()) || state.is((Block) TC4Modern.TAINT_FIBRES.get());
    }

    @Override
    public boolean taintedBiome(int x, int z) {
        return TaintBiomes.isTainted(level, new BlockPos(x, biomeY, z));
    }

    @Override
    public void taintBiome(int x, int z) {
        TaintBiomes.spread(level, new BlockPos(x, biomeY, z));
    }

    @Override
    public int adjacentTaint(int x, int y, int z) {
        int count = 0;
        BlockPos pos = new BlockPos(x, y, z);
        // Counts over all six faces, so results run from 0 to 6.
        for (Direction d : Direction.values()) if (taint(level.getBlockState(pos.relative(d)))) count++;
        return count;
    }

    @Override
    public boolean onlyAdjacentToTaint(int x, int y, int z) {
        BlockPos pos = new BlockPos(x, y, z);
        for (Direction d : Direction.values()) {
            BlockState state = level.getBlockState(pos.relative(d));
            // Air neighbours are allowed, so a position surrounded only by air also returns true.
            if (!state.isAir() && !taint(state)) return false;
        }
        return true;
    }

    @Override
    public boolean adjacentSolid(int x, int y, int z) {
        BlockPos pos = new BlockPos(x, y, z);
        for (Direction d : Direction.values()) {
            BlockPos neighbor = pos.relative(d);
            // Tests the neighbour's face that points back toward this position, not the
            // neighbour's far side.
            if (level.getBlockState(neighbor).isFaceSturdy(level, neighbor, d.getOpposite())) return true;
        }
        return false;
    }

    @Override
    public boolean liquid(int x, int y, int z) {
        // Any non-empty fluid state counts, which includes waterlogged blocks as well as plain
        // fluids.
        return !state(x, y, z).getFluidState().isEmpty();
    }

    @Override
    public boolean fibreReplaceable(int x, int y, int z) {
        BlockState state = state(x, y, z);
        return state.isAir() || state.canBeReplaced() || state.getBlock() instanceof BushBlock || state.is(BlockTags.LEAVES);
    }

    @Override
    public boolean air(int x, int y, int z) {
        return state(x, y, z).isAir();
    }

    @Override
    public boolean solidTop(int x, int y, int z) {
        BlockPos pos = new BlockPos(x, y, z);
        return state(x, y, z).isFaceSturdy(level, pos, Direction.UP);
    }

    @Override
    public boolean woodOrCactusOrGourd(int x, int y, int z) {
        BlockState state = state(x, y, z);
        return state.is(BlockTags.LOGS) || state.is(Blocks.CACTUS)
                || state.is(Blocks.PUMPKIN) || state.is(Blocks.CARVED_PUMPKIN) || state.is(Blocks.JACK_O_LANTERN)
                || state.is(Blocks.MELON);
    }

    @Override
    public boolean groundOrSandOrClayOrPlant(int x, int y, int z) {
        BlockState state = state(x, y, z);
        return state.is(BlockTags.DIRT) || state.is(BlockTags.SAND) || state.is(Blocks.CLAY) || state.getBlock() instanceof BushBlock;
    }

    @Override
    public void fibres(int x, int y, int z, int variant) {
        // Flag 3 updates neighbours and sends the change to clients; setValue throws if the
        // variant is outside the property's allowed values.
        level.setBlock(new BlockPos(x, y, z), TC4Modern.TAINT_FIBRES.get().defaultBlockState()
                .setValue(TaintFibresBlock.VARIANT, variant), 3);
    }

    @Override
    public void solidTaint(int x, int y, int z, int variant) {
        // Uses the same update flags as fibres, but the solid block's own VARIANT property.
        level.setBlock(new BlockPos(x, y, z), TC4Modern.TAINT.get().defaultBlockState()
                .setValue(TaintBlock.VARIANT, variant), 3);
    }

    @Override
    public void remove(int x, int y, int z) {
        level.removeBlock(new BlockPos(x, y, z), false);
    }

    @Override
    public void schedule(int x, int y, int z) {
        BlockPos pos = new BlockPos(x, y, z);
        // Schedules a tick one game tick later for whichever block occupies the position at call
        // time.
        level.scheduleTick(pos, level.getBlockState(pos).getBlock(), 1);
    }

    @Override
    public void spore(int x, int y, int z) {
        EntityTaintSpore spore = new EntityTaintSpore(TC4Modern.TAINT_SPORE.get(), level);
        // Centred on the block in x and z, standing on its bottom face.
        spore.moveTo(x + 0.5D, y, z + 0.5D, 0.0F, 0.0F);
        level.addFreshEntity(spore);
    }

    @Override
    public boolean hasSpore(int x, int y, int z) {
        // Finds spores whose boxes overlap this one-block cube, so a spore straddling an edge of
        // the cube still counts.
        return !level.getEntitiesOfClass(EntityTaintSpore.class, new AABB(x, y, z, x + 1, y + 1, z + 1)).isEmpty();
    }
}

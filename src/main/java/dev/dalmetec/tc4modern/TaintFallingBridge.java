/*
 * Adapts a Level to the world interfaces used by the falling-taint rules and the falling taint
 * entity, turning their queries into block-state checks, block changes, sounds and entity spawns.
 * It keeps no state beyond the level, and each int overload wraps its coordinates into a BlockPos
 * and delegates.
 */
package dev.dalmetec.tc4modern;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import thaumcraft.common.blocks.TaintFallingRules;
import thaumcraft.common.entities.EntityFallingTaint;

public final class TaintFallingBridge
    implements EntityFallingTaint.World, TaintFallingRules.World {
    private final Level level;

    public TaintFallingBridge(Level level) {
        this.level = level;
    }

    public boolean isSource(BlockPos pos) {
        return level.getBlockState(pos).is(TC4Modern.TAINT.get());
    }

    public void remove(BlockPos pos) {
        level.removeBlock(pos, false);
    }

    /**
     * Goo counts as dense from AMOUNT 5 upward; canFallBelow uses the same threshold to refuse.
     */
    public boolean denseGoo(BlockPos pos) {
        BlockState s = level.getBlockState(pos);
        return s.is(TC4Modern.FLUX_GOO.get()) && s.getValue(FluxBlock.AMOUNT) >= 5;
    }

    public boolean piston(BlockPos pos) {
        BlockState s = level.getBlockState(pos);
        return s.is(Blocks.PISTON) || s.is(Blocks.PISTON_HEAD) || s.is(Blocks.MOVING_PISTON);
    }

    /**
     * Fibres, goo of any amount and any replaceable state may be overwritten.
     */
    public boolean canPlace(BlockPos pos) {
        BlockState s = level.getBlockState(pos);
        return s.is(TC4Modern.TAINT_FIBRES.get()) || s.is(TC4Modern.FLUX_GOO.get()) || s.canBeReplaced();
    }

    public boolean canFallBelow(BlockPos pos) {
        return canFallBelow(level, pos);
    }

    public static boolean canFallBelow(Level level, BlockPos pos) {
        // Any log in the 3x3x3 cube around pos, pos itself included, prevents falling before the
        // state at pos is even examined.
        for (BlockPos sample : BlockPos.betweenClosed(pos.offset(-1, -1, -1), pos.offset(1, 1, 1)))
            if (level.getBlockState(sample).is(BlockTags.LOGS)) return false;
        BlockState s = level.getBlockState(pos);
        // Otherwise air, fire, fibres, replaceable states and any state holding fluid allow
        // falling; goo at AMOUNT 5 or more is refused before the replaceable check is reached.
        if (s.isAir()) return true;
        if (s.is(TC4Modern.FLUX_GOO.get()) && s.getValue(FluxBlock.AMOUNT) >= 5) return false;
        return s.is(Blocks.FIRE) || s.is(TC4Modern.TAINT_FIBRES.get()) || s.canBeReplaced()
            || !s.getFluidState().isEmpty();
    }

    /**
     * metadata becomes VARIANT, so it must be 0 to 2 or setValue throws.
     */
    public void place(BlockPos pos, int metadata) {
        level.setBlock(pos, TC4Modern.TAINT.get().defaultBlockState()
            .setValue(TaintBlock.VARIANT, metadata), Block.UPDATE_ALL);
    }

    public void gore(Entity entity, float pitch) {
        level.playSound(null, entity.blockPosition(), TC4Modern.GORE.get(), SoundSource.BLOCKS, 0.5F, pitch);
    }

    public boolean air(int x, int y, int z) {
        return level.getBlockState(new BlockPos(x, y, z)).isAir();
    }

    public boolean taint(int x, int y, int z) {
        return level.getBlockState(new BlockPos(x, y, z)).is(TC4Modern.TAINT.get());
    }

    public boolean canFallBelow(int x, int y, int z) {
        return canFallBelow(new BlockPos(x, y, z));
    }

    public boolean loadedArea(int x, int y, int z, int radius) {
        // True only when every chunk covering the cube of the given radius around the point is
        // loaded.
        return level.hasChunksAt(new BlockPos(x - radius, y - radius, z - radius),
            new BlockPos(x + radius, y + radius, z + radius));
    }

    public void spawn(int x, int y, int z, int metadata, int ox, int oy, int oz) {
        EntityFallingTaint entity = new EntityFallingTaint(TC4Modern.FALLING_TAINT.get(), level);
        entity.metadata = metadata;
        entity.origin = new BlockPos(ox, oy, oz);
        // The entity is centred on the block's x and z and lowered by half its bounding-box
        // height, with metadata and origin set before it joins the level.
        entity.setPos(x + 0.5, y - entity.getBbHeight() / 2.0F, z + 0.5);
        level.addFreshEntity(entity);
    }

    public void remove(int x, int y, int z) {
        remove(new BlockPos(x, y, z));
    }

    public void place(int x, int y, int z, int metadata) {
        place(new BlockPos(x, y, z), metadata);
    }
}

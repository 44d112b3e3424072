// Stand-in for net.minecraft.world.level.BlockGetter (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import java.util.Optional;

public interface BlockGetter extends LevelHeightAccessor {
    BlockEntity getBlockEntity(BlockPos pos);

    default <T extends BlockEntity> Optional<T> getBlockEntity(BlockPos pos, BlockEntityType<T> type) {
        BlockEntity be = getBlockEntity(pos);
        return be != null && be.getType() == type ? Optional.of(type.cast(be)) : Optional.empty();
    }

    BlockState getBlockState(BlockPos pos);

    FluidState getFluidState(BlockPos pos);

    default int getLightEmission(BlockPos pos) {
        return getBlockState(pos).getLightEmission(this, pos);
    }

    default int getMaxLightLevel() {
        return 15;
    }

    /**
     * Walks the cells the segment passes through, in order, and returns the first hit on a block shape (or fluid shape)
     * that the context selects; a miss at the end point otherwise.
     */
    default BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom();
        Vec3 to = context.getTo();
        if (from.equals(to)) {
            return BlockHitResult.miss(to, Direction.getNearest(to.x - from.x, to.y - from.y, to.z - from.z), BlockPos.containing(to));
        }
        double x0 = Mth.lerp(-1.0E-7, to.x, from.x);
        double y0 = Mth.lerp(-1.0E-7, to.y, from.y);
        double z0 = Mth.lerp(-1.0E-7, to.z, from.z);
        double x1 = Mth.lerp(-1.0E-7, from.x, to.x);
        double y1 = Mth.lerp(-1.0E-7, from.y, to.y);
        double z1 = Mth.lerp(-1.0E-7, from.z, to.z);
        int bx = Mth.floor(x1);
        int by = Mth.floor(y1);
        int bz = Mth.floor(z1);
        BlockHitResult hit = clipCell(context, new BlockPos(bx, by, bz));
        if (hit != null) {
            return hit;
        }
        double dx = x0 - x1;
        double dy = y0 - y1;
        double dz = z0 - z1;
        int sx = Mth.sign(dx);
        int sy = Mth.sign(dy);
        int sz = Mth.sign(dz);
        double tx = sx == 0 ? Double.MAX_VALUE : sx / dx;
        double ty = sy == 0 ? Double.MAX_VALUE : sy / dy;
        double tz = sz == 0 ? Double.MAX_VALUE : sz / dz;
        double nx = tx * (sx > 0 ? 1.0 - Mth.frac(x1) : Mth.frac(x1));
        double ny = ty * (sy > 0 ? 1.0 - Mth.frac(y1) : Mth.frac(y1));
        double nz = tz * (sz > 0 ? 1.0 - Mth.frac(z1) : Mth.frac(z1));
        while (nx <= 1.0 || ny <= 1.0 || nz <= 1.0) {
            if (nx < ny) {
                if (nx < nz) {
                    bx += sx;
                    nx += tx;
                } else {
                    bz += sz;
                    nz += tz;
                }
            } else if (ny < nz) {
                by += sy;
                ny += ty;
            } else {
                bz += sz;
                nz += tz;
            }
            hit = clipCell(context, new BlockPos(bx, by, bz));
            if (hit != null) {
                return hit;
            }
        }
        Vec3 d = from.subtract(to);
        return BlockHitResult.miss(to, Direction.getNearest(d.x, d.y, d.z), BlockPos.containing(to));
    }

    /** The nearer of the block and fluid hits in one cell, or null. */
    default BlockHitResult clipCell(ClipContext context, BlockPos pos) {
        BlockState state = getBlockState(pos);
        FluidState fluid = getFluidState(pos);
        Vec3 from = context.getFrom();
        Vec3 to = context.getTo();
        VoxelShape blockShape = context.getBlockShape(state, this, pos);
        BlockHitResult blockHit = blockShape.isEmpty() ? null : clipWithInteractionOverride(from, to, pos, blockShape, state);
        VoxelShape fluidShape = context.getFluidShape(fluid, this, pos);
        BlockHitResult fluidHit = fluidShape.isEmpty() ? null : fluidShape.clip(from, to, pos);
        if (blockHit == null) {
            return fluidHit;
        }
        if (fluidHit == null) {
            return blockHit;
        }
        return from.distanceToSqr(blockHit.getLocation()) <= from.distanceToSqr(fluidHit.getLocation()) ? blockHit : fluidHit;
    }

    /**
     * This stub returns the plain shape hit. Minecraft also clips the block's interaction shape,
     * and when that one is hit nearer, it keeps this hit's location but takes the interaction
     * hit's face direction.
     */
    default BlockHitResult clipWithInteractionOverride(Vec3 from, Vec3 to, BlockPos pos, VoxelShape shape, BlockState state) {
        return shape.clip(from, to, pos);
    }
}

// Stand-in for net.minecraft.world.phys.BlockHitResult (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/** A ray's hit on a block face, or a miss that still names the block and face it ended at. */
public class BlockHitResult extends HitResult {
    /**
     * Unlike the game's class, where these fields are private and final and are read only through
     * the getters, here they are public and can be reassigned.
     */
    public Direction direction;
    public BlockPos blockPos;
    public boolean miss;
    public boolean inside;

    public BlockHitResult(Vec3 location, Direction direction, BlockPos blockPos, boolean inside) {
        this(false, location, direction, blockPos, inside);
    }

    public BlockHitResult(boolean miss, Vec3 location, Direction direction, BlockPos blockPos, boolean inside) {
        super(location);
        this.miss = miss;
        this.direction = direction;
        this.blockPos = blockPos;
        this.inside = inside;
    }

    public static BlockHitResult miss(Vec3 location, Direction direction, BlockPos blockPos) {
        return new BlockHitResult(true, location, direction, blockPos, false);
    }

    public BlockHitResult withDirection(Direction newDirection) {
        return new BlockHitResult(miss, location, newDirection, blockPos, inside);
    }

    public BlockHitResult withPosition(BlockPos newPos) {
        return new BlockHitResult(miss, location, direction, newPos, inside);
    }

    public BlockPos getBlockPos() {
        return blockPos;
    }

    public Direction getDirection() {
        return direction;
    }

    @Override
    public Type getType() {
        return miss ? Type.MISS : Type.BLOCK;
    }

    public boolean isInside() {
        return inside;
    }

    @Override
    public String toString() {
        return "BlockHitResult[" + getType() + " " + blockPos + " " + direction + " " + location + "]";
    }
}

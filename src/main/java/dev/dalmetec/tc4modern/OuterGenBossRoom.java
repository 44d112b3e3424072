package dev.dalmetec.tc4modern;

import java.util.Random;

import net.minecraft.core.Direction;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;

import thaumcraft.common.lib.world.dim.Cell;

/**
 * One quarter of the labyrinth's boss room (features 2 to 5: north-west, north-east, south-west,
 * south-east). The four quarters make one hall of 30 by 30 blocks and 10 high around the corner
 * they share, walled only on the room's outside. An exit through an outside wall is the room's
 * door: a frame filled with barrier blocks and the lock in its middle (see {@link OuterGate}).
 * The hall stays empty until the lock opens; then {@link OuterBossRooms} furnishes it and sets
 * its boss on the intruders.
 */
public final class OuterGenBossRoom {
    private OuterGenBossRoom() {
    }

    /** The hall is open from y + 2 to y + 11 (52 to 61). */
    static final int HALL_TOP = 11;

    public static void generateRoom(WorldGenLevel level, Random random, int chunkX, int chunkZ, int y, Cell cell) {
        int quarter = cell.feature - 2;
        boolean westOut = (quarter & 1) == 0, northOut = quarter < 2;
        OuterGenCommon.solid(level, random, chunkX, chunkZ, y);
        // Only the sides on the outside of the room keep a wall.
        OuterGenCommon.carve(level, chunkX, chunkZ, y, westOut ? 1 : 0, northOut ? 1 : 0, westOut ? 15 : 14, northOut ? 15 : 14, HALL_TOP);
        // A grid of lights in the ceiling, every 5 blocks.
        for (int x = 3; x < 16; x += 5)
            for (int z = 3; z < 16; z += 5)
                OuterGenCommon.light(chunkX, chunkZ, y, x, z, HALL_TOP);
        for (Direction side : Direction.Plane.HORIZONTAL) {
            boolean outside = side == Direction.WEST ? westOut : side == Direction.EAST ? !westOut
                    : side == Direction.NORTH ? northOut : !northOut;
            if (outside && OuterGenCommon.open(cell, side)) door(chunkX, chunkZ, y, side);
        }
    }

    /**
     * The door in the outside wall toward side: barriers over the passage's width (6..10) and five
     * high, the lock at the centre, y + 4, and a frame one block around them.
     */
    static void door(int chunkX, int chunkZ, int y, Direction side) {
        int wall = side.getAxisDirection() == Direction.AxisDirection.NEGATIVE ? 0 : 15;
        BlockState frame = OuterGate.FRAME.get().defaultBlockState();
        BlockState barrier = OuterGate.BARRIER.get().defaultBlockState();
        for (int along = OuterGenCommon.PASSAGE_LO - 1; along <= OuterGenCommon.PASSAGE_HI + 1; along++)
            for (int h = 2; h <= 7; h++) {
                boolean edge = along < OuterGenCommon.PASSAGE_LO || along > OuterGenCommon.PASSAGE_HI || h == 7;
                BlockState state = edge ? frame : along == 8 && h == 4 ? OuterGate.LOCK.get().defaultBlockState() : barrier;
                int x = side.getAxis() == Direction.Axis.X ? wall : along;
                int z = side.getAxis() == Direction.Axis.X ? along : wall;
                OuterGenCommon.decorate(chunkX * 16 + x, y + h, chunkZ * 16 + z, state);
            }
    }
}

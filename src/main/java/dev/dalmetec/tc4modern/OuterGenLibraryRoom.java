package dev.dalmetec.tc4modern;

import static dev.dalmetec.tc4modern.OuterGenCommon.ROOM_HI;
import static dev.dalmetec.tc4modern.OuterGenCommon.ROOM_LO;
import static dev.dalmetec.tc4modern.OuterGenCommon.ROOM_TOP;

import java.util.Random;

import net.minecraft.core.Direction;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;

import thaumcraft.common.lib.world.dim.Cell;

/**
 * A library (feature 8): bookshelves along the walls, urns of old writings, and in the middle a
 * pedestal bearing a glyphed stone at eye height (y + 3), the knowledge a thaumometer can read.
 * The two blocks north of the stone stay open, so it can be approached and seen.
 */
public final class OuterGenLibraryRoom {
    private OuterGenLibraryRoom() {
    }

    public static void generateRoom(WorldGenLevel level, Random random, int chunkX, int chunkZ, int y, Cell cell) {
        OuterGenCommon.room(level, random, chunkX, chunkZ, y, cell);
        int bx = chunkX * 16, bz = chunkZ * 16;
        // Shelves three high against each wall, broken where an arm comes in.
        for (Direction side : Direction.Plane.HORIZONTAL) {
            boolean open = OuterGenCommon.open(cell, side);
            for (int i = ROOM_LO; i <= ROOM_HI; i++) {
                if (open && i >= OuterGenCommon.PASSAGE_LO && i <= OuterGenCommon.PASSAGE_HI) continue;
                int x = side.getAxis() == Direction.Axis.X ? (side == Direction.WEST ? ROOM_LO : ROOM_HI) : i;
                int z = side.getAxis() == Direction.Axis.Z ? (side == Direction.NORTH ? ROOM_LO : ROOM_HI) : i;
                for (int h = 2; h <= 4; h++)
                    OuterGenCommon.decorate(bx + x, y + h, bz + z, Blocks.BOOKSHELF.defaultBlockState());
            }
        }
        OuterGenCommon.decorate(bx + 8, y + 2, bz + 8, OuterContent.PEDESTAL.get().defaultBlockState());
        OuterGenCommon.decorate(bx + 8, y + 3, bz + 8, OuterContent.GLYPHED.get().defaultBlockState());
        // Urns in the corners.
        for (int x : new int[]{ROOM_LO + 1, ROOM_HI - 1})
            for (int z : new int[]{ROOM_LO + 1, ROOM_HI - 1})
                if (random.nextFloat() < 0.6F) OuterGenCommon.urn(random, chunkX, chunkZ, y, x, z);
        OuterGenCommon.light(chunkX, chunkZ, y, 5, 5, ROOM_TOP);
        OuterGenCommon.light(chunkX, chunkZ, y, 10, 10, ROOM_TOP);
        OuterGenCommon.light(chunkX, chunkZ, y, 5, 10, ROOM_TOP);
        OuterGenCommon.light(chunkX, chunkZ, y, 10, 5, ROOM_TOP);
    }
}

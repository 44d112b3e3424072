package dev.dalmetec.tc4modern;

import static dev.dalmetec.tc4modern.OuterGenCommon.ROOM_HI;
import static dev.dalmetec.tc4modern.OuterGenCommon.ROOM_LO;
import static dev.dalmetec.tc4modern.OuterGenCommon.ROOM_TOP;

import java.util.Random;

import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;

import thaumcraft.common.lib.world.dim.Cell;

/**
 * The key room (feature 6), one per labyrinth at the end of its longest path: a chest on a
 * raised dais holds the runed tablet that opens the boss room, watched by runed traps in the
 * walls and flanked by urns.
 */
public final class OuterGenKeyRoom {
    private OuterGenKeyRoom() {
    }

    public static void generateRoom(WorldGenLevel level, Random random, int chunkX, int chunkZ, int y, Cell cell) {
        OuterGenCommon.room(level, random, chunkX, chunkZ, y, cell);
        int bx = chunkX * 16, bz = chunkZ * 16;
        // A 3x3 dais of stairs rising to the chest's glowing base.
        int[][] pattern = {{2, 2, 2}, {0, -1, 1}, {3, 3, 3}};
        for (int a = 0; a < 3; a++)
            for (int b = 0; b < 3; b++)
                OuterGenCommon.set(level, bx + 7 + b, y + 2, bz + 7 + a, pattern[a][b] < 0
                        ? OuterContent.GLOWING.get().defaultBlockState() : OuterGenCommon.stairs(pattern[a][b]));
        OuterGenCommon.decorate(bx + 8, y + 3, bz + 8, Blocks.CHEST.defaultBlockState(), entity -> {
            if (entity instanceof ChestBlockEntity chest) chest.setItem(13, new ItemStack(OuterItems.TABLET.get()));
        });
        // A trap in the middle of every closed wall, facing in.
        for (Direction side : Direction.Plane.HORIZONTAL)
            if (!OuterGenCommon.open(cell, side))
                OuterGenCommon.device(chunkX, chunkZ, 8 + side.getStepX() * 7, y + 4, 8 + side.getStepZ() * 7, side.getOpposite(), false);
        for (int x : new int[]{ROOM_LO, ROOM_HI})
            for (int z : new int[]{ROOM_LO, ROOM_HI})
                OuterGenCommon.urn(random, chunkX, chunkZ, y, x, z);
        OuterGenCommon.light(chunkX, chunkZ, y, 8, 8, ROOM_TOP);
    }
}

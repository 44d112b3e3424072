package dev.dalmetec.tc4modern;

import static dev.dalmetec.tc4modern.OuterGenCommon.ROOM_TOP;

import java.util.Random;

import net.minecraft.world.level.WorldGenLevel;

import thaumcraft.common.lib.world.dim.Cell;

/**
 * The portal room at the heart of each labyrinth (feature 1). On a dais of stairs stands the
 * same frame as the overworld altar: an eldritch cap at y + 2, the open portal at y + 3 (53, the
 * height travellers arrive at) and an obelisk from y + 4. The portal goes in as a decoration,
 * after the frame around it, since it only stays while framed.
 */
public final class OuterGenPortal {
    private OuterGenPortal() {
    }

    public static void generatePortal(WorldGenLevel level, Random random, int chunkX, int chunkZ, int y, Cell cell) {
        OuterGenCommon.room(level, random, chunkX, chunkZ, y, cell);
        int x = chunkX * 16 + 8, z = chunkZ * 16 + 8;
        // Stairs rise toward the cap from all four sides; the corners take the north and south rows.
        int[][] pattern = {{2, 2, 2}, {0, -1, 1}, {3, 3, 3}};
        for (int a = 0; a < 3; a++)
            for (int b = 0; b < 3; b++)
                OuterGenCommon.set(level, x - 1 + b, y + 2, z - 1 + a, pattern[a][b] < 0
                        ? CrimsonContent.CAP.get().defaultBlockState() : OuterGenCommon.stairs(pattern[a][b]));
        OuterGenCommon.genObelisk(level, x, y + 4, z);
        OuterGenCommon.decorate(x, y + 3, z, OuterPortal.BLOCK.get().defaultBlockState());
        // Glowing stone in the floor at the four corners of the room.
        for (int dx : new int[]{-5, 5})
            for (int dz : new int[]{-5, 5})
                OuterGenCommon.set(level, x + dx, y + 1, z + dz, OuterContent.GLOWING.get().defaultBlockState());
        OuterGenCommon.light(chunkX, chunkZ, y, 4, 8, ROOM_TOP);
        OuterGenCommon.light(chunkX, chunkZ, y, 12, 8, ROOM_TOP);
    }
}

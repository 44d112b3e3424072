package dev.dalmetec.tc4modern;

import static dev.dalmetec.tc4modern.OuterGenCommon.PASSAGE_HI;
import static dev.dalmetec.tc4modern.OuterGenCommon.PASSAGE_LO;
import static dev.dalmetec.tc4modern.OuterGenCommon.PASSAGE_TOP;
import static dev.dalmetec.tc4modern.OuterGenCommon.ROOM_HI;
import static dev.dalmetec.tc4modern.OuterGenCommon.ROOM_LO;
import static dev.dalmetec.tc4modern.OuterGenCommon.ROOM_TOP;

import java.util.Random;

import net.minecraft.core.Direction;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.SpawnerBlockEntity;

import thaumcraft.common.lib.world.dim.Cell;

/**
 * The labyrinth's passages: a junction in the middle of the chunk with an arm to every open
 * side. Plain passages (feature 0 and any code without a room of its own) are bare but for an
 * occasional urn, clue stone or trap; the variants 9 to 14 widen into small rooms: 9 a store of
 * urns and crates, 10 a trapped hall, 11 a hall of glowing pillars, 12 a crab warren, 13 a shrine
 * around an eldritch obelisk, 14 a spider den with a spawner amid cobwebs.
 */
public final class OuterGenPassage {
    private OuterGenPassage() {
    }

    public static void generateDefaultPassage(WorldGenLevel level, Random random, int chunkX, int chunkZ, int y, Cell cell) {
        switch (cell.feature) {
            case 9 -> store(level, random, chunkX, chunkZ, y, cell);
            case 10 -> trapped(level, random, chunkX, chunkZ, y, cell);
            case 11 -> pillars(level, random, chunkX, chunkZ, y, cell);
            case 12 -> warren(level, random, chunkX, chunkZ, y, cell);
            case 13 -> shrine(level, random, chunkX, chunkZ, y, cell);
            case 14 -> den(level, random, chunkX, chunkZ, y, cell);
            default -> plain(level, random, chunkX, chunkZ, y, cell);
        }
    }

    static void plain(WorldGenLevel level, Random random, int chunkX, int chunkZ, int y, Cell cell) {
        OuterGenCommon.solid(level, random, chunkX, chunkZ, y);
        OuterGenCommon.carve(level, chunkX, chunkZ, y, PASSAGE_LO, PASSAGE_LO, PASSAGE_HI, PASSAGE_HI, PASSAGE_TOP);
        OuterGenCommon.exits(level, chunkX, chunkZ, y, cell);
        OuterGenCommon.light(chunkX, chunkZ, y, 8, 8, PASSAGE_TOP);
        OuterGenCommon.wallClues(random, chunkX, chunkZ, y, cell);
        // A dead end often keeps an urn in its far corner.
        if (cell.exits() == 1 || random.nextFloat() < 0.15F)
            OuterGenCommon.urn(random, chunkX, chunkZ, y, random.nextBoolean() ? PASSAGE_LO : PASSAGE_HI,
                    random.nextBoolean() ? PASSAGE_LO : PASSAGE_HI);
    }

    /** A low room lined with urns and crates. */
    static void store(WorldGenLevel level, Random random, int chunkX, int chunkZ, int y, Cell cell) {
        OuterGenCommon.solid(level, random, chunkX, chunkZ, y);
        OuterGenCommon.exits(level, chunkX, chunkZ, y, cell);
        OuterGenCommon.carve(level, chunkX, chunkZ, y, 4, 4, 11, 11, PASSAGE_TOP);
        OuterGenCommon.light(chunkX, chunkZ, y, 8, 8, PASSAGE_TOP);
        for (int i = 4; i <= 11; i++)
            for (int[] at : new int[][]{{i, 4}, {i, 11}, {4, i}, {11, i}})
                // The arms' mouths stay clear.
                if ((at[0] < PASSAGE_LO || at[0] > PASSAGE_HI || at[1] != 4 && at[1] != 11)
                        && (at[1] < PASSAGE_LO || at[1] > PASSAGE_HI || at[0] != 4 && at[0] != 11)
                        && random.nextFloat() < 0.4F)
                    OuterGenCommon.urn(random, chunkX, chunkZ, y, at[0], at[1]);
    }

    /** The junction with runed traps set into the ceiling over every arm. */
    static void trapped(WorldGenLevel level, Random random, int chunkX, int chunkZ, int y, Cell cell) {
        plain(level, random, chunkX, chunkZ, y, cell);
        for (Direction side : Direction.Plane.HORIZONTAL) {
            if (!OuterGenCommon.open(cell, side)) continue;
            int x = 8 + side.getStepX() * 5, z = 8 + side.getStepZ() * 5;
            OuterGenCommon.device(chunkX, chunkZ, x, y + PASSAGE_TOP + 1, z, Direction.DOWN, false);
        }
        OuterGenCommon.device(chunkX, chunkZ, 8, y + 1, 8, Direction.UP, false);
    }

    /** A hall on four glowing pillars, each with a glyph facing the centre. */
    static void pillars(WorldGenLevel level, Random random, int chunkX, int chunkZ, int y, Cell cell) {
        OuterGenCommon.room(level, random, chunkX, chunkZ, y, cell);
        int bx = chunkX * 16, bz = chunkZ * 16;
        for (int px : new int[]{5, 11})
            for (int pz : new int[]{5, 11})
                for (int h = 2; h <= ROOM_TOP; h++)
                    OuterGenCommon.decorate(bx + px, y + h, bz + pz, (h == 4 ? OuterContent.GLYPHED
                            : h % 3 == 0 ? OuterContent.GLOWING : OuterContent.ROCK).get().defaultBlockState());
    }

    /** Crusted walls with crab openings on every wall that has no arm. */
    static void warren(WorldGenLevel level, Random random, int chunkX, int chunkZ, int y, Cell cell) {
        OuterGenCommon.room(level, random, chunkX, chunkZ, y, cell);
        int bx = chunkX * 16, bz = chunkZ * 16;
        for (int i = ROOM_LO; i <= ROOM_HI; i++)
            for (int h = 2; h <= ROOM_TOP; h++) {
                OuterGenCommon.set(level, bx + ROOM_LO - 1, y + h, bz + i, OuterContent.CRUST.get().defaultBlockState());
                OuterGenCommon.set(level, bx + ROOM_HI + 1, y + h, bz + i, OuterContent.CRUST.get().defaultBlockState());
                OuterGenCommon.set(level, bx + i, y + h, bz + ROOM_LO - 1, OuterContent.CRUST.get().defaultBlockState());
                OuterGenCommon.set(level, bx + i, y + h, bz + ROOM_HI + 1, OuterContent.CRUST.get().defaultBlockState());
            }
        // Re-open the arms through the crust.
        OuterGenCommon.exits(level, chunkX, chunkZ, y, cell);
        for (Direction side : Direction.Plane.HORIZONTAL) {
            if (OuterGenCommon.open(cell, side)) continue;
            int x = 8 + side.getStepX() * 7, z = 8 + side.getStepZ() * 7;
            OuterGenCommon.device(chunkX, chunkZ, x, y + 3, z, side.getOpposite(), true);
        }
        OuterGenCommon.light(chunkX, chunkZ, y, 8, 8, ROOM_TOP);
    }

    /** An eldritch obelisk on its cap in the middle of the room, glyphs around it in the floor. */
    static void shrine(WorldGenLevel level, Random random, int chunkX, int chunkZ, int y, Cell cell) {
        OuterGenCommon.room(level, random, chunkX, chunkZ, y, cell);
        int x = chunkX * 16 + 8, z = chunkZ * 16 + 8;
        OuterGenCommon.decorate(x, y + 2, z, CrimsonContent.CAP.get().defaultBlockState());
        OuterGenCommon.genObelisk(level, x, y + 4, z);
        for (Direction side : Direction.Plane.HORIZONTAL)
            OuterGenCommon.set(level, x + side.getStepX() * 2, y + 1, z + side.getStepZ() * 2,
                    OuterContent.GLYPHED.get().defaultBlockState());
        OuterGenCommon.light(chunkX, chunkZ, y, 4, 4, ROOM_TOP);
        OuterGenCommon.light(chunkX, chunkZ, y, 11, 11, ROOM_TOP);
    }

    /** Cobwebs in the corners and along the ceiling, and a cave spider spawner on a pedestal. */
    static void den(WorldGenLevel level, Random random, int chunkX, int chunkZ, int y, Cell cell) {
        OuterGenCommon.room(level, random, chunkX, chunkZ, y, cell);
        int bx = chunkX * 16, bz = chunkZ * 16;
        OuterGenCommon.decorate(bx + 8, y + 2, bz + 8, OuterContent.PEDESTAL.get().defaultBlockState());
        OuterGenCommon.decorate(bx + 8, y + 3, bz + 8, OuterContent.PEDESTAL.get().defaultBlockState());
        OuterGenCommon.decorate(bx + 8, y + 4, bz + 8, Blocks.SPAWNER.defaultBlockState(), entity -> {
            if (entity instanceof SpawnerBlockEntity spawner)
                spawner.setEntityId(EntityType.CAVE_SPIDER, level.getRandom());
        });
        for (int x = ROOM_LO; x <= ROOM_HI; x++)
            for (int z = ROOM_LO; z <= ROOM_HI; z++)
                for (int h = 2; h <= ROOM_TOP; h++) {
                    // Webs thicken toward the walls and the ceiling.
                    int edge = Math.min(Math.min(x - ROOM_LO, ROOM_HI - x), Math.min(z - ROOM_LO, ROOM_HI - z));
                    float chance = (edge == 0 ? 0.25F : 0.02F) + (h >= ROOM_TOP - 1 ? 0.2F : 0.0F);
                    // The centre lines stay clear, so the arms and the spawner can be reached.
                    if (x != 8 && z != 8 && random.nextFloat() < chance)
                        OuterGenCommon.decorate(bx + x, y + h, bz + z, Blocks.COBWEB.defaultBlockState());
                }
        OuterGenCommon.light(chunkX, chunkZ, y, 8, 8, ROOM_TOP);
    }
}

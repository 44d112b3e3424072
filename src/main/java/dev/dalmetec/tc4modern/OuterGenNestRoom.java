package dev.dalmetec.tc4modern;

import static dev.dalmetec.tc4modern.OuterGenCommon.ROOM_HI;
import static dev.dalmetec.tc4modern.OuterGenCommon.ROOM_LO;
import static dev.dalmetec.tc4modern.OuterGenCommon.ROOM_TOP;

import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

import thaumcraft.common.lib.world.dim.Cell;

/**
 * A crab nest (feature 7): a room crusted over floor, walls and ceiling, with crab openings in
 * the walls and clusters of ancient crystal growing from floor and ceiling.
 */
public final class OuterGenNestRoom {
    private OuterGenNestRoom() {
    }

    public static void generateRoom(WorldGenLevel level, Random random, int chunkX, int chunkZ, int y, Cell cell) {
        OuterGenCommon.room(level, random, chunkX, chunkZ, y, cell);
        int bx = chunkX * 16, bz = chunkZ * 16;
        // The shell around the open room turns to crusted stone.
        for (int x = ROOM_LO - 1; x <= ROOM_HI + 1; x++)
            for (int z = ROOM_LO - 1; z <= ROOM_HI + 1; z++)
                for (int h = 1; h <= ROOM_TOP + 1; h++) {
                    boolean inside = x >= ROOM_LO && x <= ROOM_HI && z >= ROOM_LO && z <= ROOM_HI && h >= 2 && h <= ROOM_TOP;
                    if (!inside && !level.isEmptyBlock(new BlockPos(bx + x, y + h, bz + z)))
                        OuterGenCommon.set(level, bx + x, y + h, bz + z, OuterContent.CRUST.get().defaultBlockState());
                }
        // Two openings in every wall, between the arms and the corners.
        for (Direction side : Direction.Plane.HORIZONTAL)
            for (int offset : new int[]{-4, 4}) {
                int x = 8 + side.getStepX() * 7 + (side.getAxis() == Direction.Axis.Z ? offset : 0);
                int z = 8 + side.getStepZ() * 7 + (side.getAxis() == Direction.Axis.X ? offset : 0);
                OuterGenCommon.device(chunkX, chunkZ, x, y + 2 + random.nextInt(3), z, side.getOpposite(), true);
            }
        // Crystals hang from the ceiling and rise from the floor, never on the arms' lines.
        int crystals = 4 + random.nextInt(5);
        for (int i = 0; i < crystals; i++) {
            int x = ROOM_LO + random.nextInt(ROOM_HI - ROOM_LO + 1);
            int z = ROOM_LO + random.nextInt(ROOM_HI - ROOM_LO + 1);
            if (x >= 7 && x <= 9) x = random.nextBoolean() ? ROOM_LO + 1 : ROOM_HI - 1;
            if (z >= 7 && z <= 9) z = random.nextBoolean() ? ROOM_LO + 1 : ROOM_HI - 1;
            boolean hanging = random.nextBoolean();
            OuterGenCommon.decorate(bx + x, y + (hanging ? ROOM_TOP : 2), bz + z, OuterCrystal.BLOCK.get().defaultBlockState()
                    .setValue(BlockStateProperties.FACING, hanging ? Direction.DOWN : Direction.UP));
        }
        OuterGenCommon.light(chunkX, chunkZ, y, 8, 8, ROOM_TOP);
    }
}

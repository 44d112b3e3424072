/*
 * Turns a formed infernal furnace back into plain blocks when its structure breaks.
 * notifySurroundings passes nearby PART 0 furnace blocks to validate. validate asks
 * InfernalFurnaceRestoration whether the structure is whole and, if it is not, calls restore to
 * swap every furnace block in the surrounding cube for its restored block, then removes the
 * center. All three return early while a restore runs on the same thread.
 */
package dev.dalmetec.tc4modern;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import thaumcraft.common.blocks.InfernalFurnaceRestoration;

public final class InfernalFurnaceLifecycle {
    /**
     * Per-thread guard: any validate, restore or notifySurroundings reached from restore's own
     * block changes returns at once.
     */
    private static final ThreadLocal<Boolean> RESTORING = ThreadLocal.withInitial(() -> false);

    private InfernalFurnaceLifecycle() {
    }

    public static Block restored(int part) {
        return switch (InfernalFurnaceRestoration.restored(part)) {
            case OBSIDIAN -> Blocks.OBSIDIAN;
            case IRON_BARS -> Blocks.IRON_BARS;
            case NETHER_BRICK -> Blocks.NETHER_BRICKS;
            case AIR -> Blocks.AIR;
            // Any part reported outside these four cases throws.
            default -> throw new IllegalArgumentException("Unknown furnace part");
        };
    }

    public static void restore(Level level, BlockPos center) {
        if (level.isClientSide || RESTORING.get()) return;
        RESTORING.set(true);
        try {
            // Covers offsets -1..1 on each axis, which is 27 positions including the center.
            // Blocks that are not furnace blocks stay as they are.
            for (int y = -1; y <= 1; y++) for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) {
                BlockPos pos = center.offset(x, y, z);
                BlockState state = level.getBlockState(pos);
                if (state.is(TC4Modern.INFERNAL_FURNACE.get()))
                    level.setBlock(pos, restored(state.getValue(InfernalFurnaceBlock.PART)).defaultBlockState(), Block.UPDATE_ALL);
            }
        } finally {
            // Cleared in finally, so a throwing setBlock cannot leave this thread stuck returning
            // early.
            RESTORING.set(false);
        }
    }

    public static void validate(Level level, BlockPos center) {
        if (level.isClientSide || RESTORING.get()) return;
        if (!InfernalFurnaceRestoration.intact((x, y, z) -> level.getBlockState(new BlockPos(x, y, z)).is(TC4Modern.INFERNAL_FURNACE.get()),
                center.getX(), center.getY(), center.getZ())) {
            restore(level, center);
            // Runs after the guard is reset and overwrites whatever restore placed at the center.
            level.removeBlock(center, false);
        }
    }

    public static void notifySurroundings(Level level, BlockPos pos) {
        if (RESTORING.get()) return;
        for (int y = -1; y <= 1; y++) for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) {
            BlockPos neighbor = pos.offset(x, y, z);
            BlockState state = level.getBlockState(neighbor);
            // Only PART 0 blocks are treated as centers. pos itself is among the 27 positions
            // checked.
            if (state.is(TC4Modern.INFERNAL_FURNACE.get()) && state.getValue(InfernalFurnaceBlock.PART) == 0)
                validate(level, neighbor);
        }
    }
}

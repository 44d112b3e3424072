package dev.dalmetec.tc4modern;

import java.util.ArrayDeque;
import java.util.Random;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Half;

import thaumcraft.common.lib.world.dim.Cell;

/**
 * Building blocks shared by the Outer Lands cell generators. Every cell is one chunk, built from
 * a base height y (50): floor layers at y and y + 1, open space from y + 2, and a two-layer ceiling
 * ending at y + 13; passages are 5 wide and 6 high, rooms 12 by 12 and 9 high. A generator first
 * lays the masonry and queues the pieces that belong inside the finished room (block entities,
 * lights, loot, devices) as decorations; {@link #processDecorations} then places them, so nothing
 * is carved away after it is placed.
 */
public final class OuterGenCommon {
    private OuterGenCommon() {
    }

    /** Lowest local coordinate of a passage, which spans 6..10 around the centre column 8. */
    static final int PASSAGE_LO = 6, PASSAGE_HI = 10;
    /** Local extent of a room. */
    static final int ROOM_LO = 2, ROOM_HI = 13;
    /** Open heights above the base: passages reach y + 7, rooms y + 10. */
    static final int PASSAGE_TOP = 7, ROOM_TOP = 10;

    /** A block to place once the masonry stands, with an optional setup of its block entity. */
    record Decoration(BlockPos pos, BlockState state, Consumer<BlockEntity> setup) {
    }

    /**
     * The decorations queued by the generator running on this thread. The chunk generator runs
     * one cell at a time per thread and drops whatever is left with {@code QUEUES.remove()}.
     */
    static final ThreadLocal<ArrayDeque<Decoration>> QUEUES = ThreadLocal.withInitial(ArrayDeque::new);

    static void decorate(int x, int y, int z, BlockState state) {
        decorate(x, y, z, state, null);
    }

    static void decorate(int x, int y, int z, BlockState state, Consumer<BlockEntity> setup) {
        QUEUES.get().add(new Decoration(new BlockPos(x, y, z), state, setup));
    }

    /** Places the queued decorations in order and empties the queue. */
    public static void processDecorations(WorldGenLevel level) {
        ArrayDeque<Decoration> queue = QUEUES.get();
        for (Decoration decoration; (decoration = queue.poll()) != null; ) {
            level.setBlock(decoration.pos(), decoration.state(), Block.UPDATE_CLIENTS);
            if (decoration.setup() != null) {
                BlockEntity entity = level.getBlockEntity(decoration.pos());
                if (entity != null) decoration.setup().accept(entity);
            }
        }
    }

    /**
     * An eldritch obelisk standing on y: the obelisk block and four body blocks above it. The
     * altar or cap it belongs to goes two below, as in the crimson rings.
     */
    public static void genObelisk(WorldGenLevel level, int x, int y, int z) {
        set(level, x, y, z, CrimsonContent.OBELISK.get().defaultBlockState());
        for (int body = 1; body <= 4; body++)
            set(level, x, y + body, z, CrimsonContent.OBELISK_BODY.get().defaultBlockState());
    }

    /**
     * Ancient stone stairs by the old metadata: 0 rise toward east, 1 west, 2 south, 3 north; 4
     * added turns them upside down.
     */
    public static BlockState stairs(int meta) {
        Direction facing = switch (meta & 3) {
            case 0 -> Direction.EAST;
            case 1 -> Direction.WEST;
            case 2 -> Direction.SOUTH;
            default -> Direction.NORTH;
        };
        return OuterContent.STAIRS.get().defaultBlockState().setValue(StairBlock.FACING, facing)
                .setValue(StairBlock.HALF, (meta & 4) != 0 ? Half.TOP : Half.BOTTOM);
    }

    static void set(WorldGenLevel level, int x, int y, int z, BlockState state) {
        // Flag 2 only: no neighbour updates while the cell is half built.
        level.setBlock(new BlockPos(x, y, z), state, Block.UPDATE_CLIENTS);
    }

    static void fill(WorldGenLevel level, int x0, int y0, int z0, int x1, int y1, int z1, BlockState state) {
        for (int x = x0; x <= x1; x++)
            for (int y = y0; y <= y1; y++)
                for (int z = z0; z <= z1; z++)
                    set(level, x, y, z, state);
    }

    /** The labyrinth's walls: mostly ancient stone, some ancient rock, a little crusted stone. */
    static BlockState masonry(Random random) {
        float roll = random.nextFloat();
        return (roll < 0.8F ? OuterContent.STONE : roll < 0.95F ? OuterContent.ROCK : OuterContent.CRUST).get().defaultBlockState();
    }

    /** Fills the whole cell, floor to ceiling, with masonry; the floor's top layer is plain stone. */
    static void solid(WorldGenLevel level, Random random, int chunkX, int chunkZ, int y) {
        int bx = chunkX * 16, bz = chunkZ * 16;
        for (int x = 0; x < 16; x++)
            for (int z = 0; z < 16; z++)
                for (int h = 0; h <= 13; h++)
                    set(level, bx + x, y + h, bz + z, h == 1 ? OuterContent.STONE.get().defaultBlockState() : masonry(random));
    }

    /** Clears local box [x0..x1] x [z0..z1] from y + 2 up to y + top. */
    static void carve(WorldGenLevel level, int chunkX, int chunkZ, int y, int x0, int z0, int x1, int z1, int top) {
        fill(level, chunkX * 16 + x0, y + 2, chunkZ * 16 + z0, chunkX * 16 + x1, y + top, chunkZ * 16 + z1,
                Blocks.AIR.defaultBlockState());
    }

    /**
     * Carves the passage arms from the centre to each open side, reaching the chunk edge so they
     * meet the neighbour's arm.
     */
    static void exits(WorldGenLevel level, int chunkX, int chunkZ, int y, Cell cell) {
        if (cell.north) carve(level, chunkX, chunkZ, y, PASSAGE_LO, 0, PASSAGE_HI, 8, PASSAGE_TOP);
        if (cell.south) carve(level, chunkX, chunkZ, y, PASSAGE_LO, 8, PASSAGE_HI, 15, PASSAGE_TOP);
        if (cell.west) carve(level, chunkX, chunkZ, y, 0, PASSAGE_LO, 8, PASSAGE_HI, PASSAGE_TOP);
        if (cell.east) carve(level, chunkX, chunkZ, y, 8, PASSAGE_LO, 15, PASSAGE_HI, PASSAGE_TOP);
    }

    /** Masonry, the 12 by 12 room in the middle and the arms to its open sides. */
    static void room(WorldGenLevel level, Random random, int chunkX, int chunkZ, int y, Cell cell) {
        solid(level, random, chunkX, chunkZ, y);
        exits(level, chunkX, chunkZ, y, cell);
        carve(level, chunkX, chunkZ, y, ROOM_LO, ROOM_LO, ROOM_HI, ROOM_HI, ROOM_TOP);
    }

    /** Glowing crusted stone set into the ceiling at local x, z. */
    static void light(int chunkX, int chunkZ, int y, int x, int z, int top) {
        decorate(chunkX * 16 + x, y + top + 1, chunkZ * 16 + z, OuterContent.GLOWING.get().defaultBlockState());
    }

    /** An urn on the floor at local x, z: rare 10%, uncommon 20%, common otherwise. */
    static void urn(Random random, int chunkX, int chunkZ, int y, int x, int z) {
        float roll = random.nextFloat();
        boolean crate = random.nextFloat() < 0.3F;
        decorate(chunkX * 16 + x, y + 2, chunkZ * 16 + z,
                (crate ? OuterLoot.CRATES : OuterLoot.URNS).get(roll < 0.1F ? 2 : roll < 0.3F ? 1 : 0).get().defaultBlockState());
    }

    /**
     * A device set into a wall block at local x, y, z, facing the open side: a runed trap, or a
     * crab vent when vent is true.
     */
    static void device(int chunkX, int chunkZ, int x, int y, int z, Direction facing, boolean vent) {
        decorate(chunkX * 16 + x, y, chunkZ * 16 + z, (vent ? OuterDevices.VENT : OuterDevices.TRAP).get()
                .defaultBlockState().setValue(BlockStateProperties.FACING, facing));
    }

    /**
     * Wall blocks at eye height on both sides of the passage arms get a glyphed stone (the clue
     * the thaumometer reads) or a runed trap now and then.
     */
    static void wallClues(Random random, int chunkX, int chunkZ, int y, Cell cell) {
        int bx = chunkX * 16, bz = chunkZ * 16;
        for (Direction side : Direction.Plane.HORIZONTAL) {
            if (!open(cell, side) || random.nextFloat() >= 0.25F) continue;
            // A spot along the arm, in the wall just beside the passage.
            int along = side.getAxisDirection() == Direction.AxisDirection.NEGATIVE ? 1 + random.nextInt(4) : 11 + random.nextInt(4);
            int across = random.nextBoolean() ? PASSAGE_LO - 1 : PASSAGE_HI + 1;
            Direction inward = across < 8 ? Direction.SOUTH : Direction.NORTH;
            int x = side.getAxis() == Direction.Axis.X ? along : across;
            int z = side.getAxis() == Direction.Axis.X ? across : along;
            if (side.getAxis() == Direction.Axis.Z) inward = across < 8 ? Direction.EAST : Direction.WEST;
            if (random.nextFloat() < 0.6F)
                decorate(bx + x, y + 3, bz + z, OuterContent.GLYPHED.get().defaultBlockState());
            else
                device(chunkX, chunkZ, x, y + 3, z, inward, false);
        }
    }

    static boolean open(Cell cell, Direction side) {
        return switch (side) {
            case NORTH -> cell.north;
            case SOUTH -> cell.south;
            case EAST -> cell.east;
            case WEST -> cell.west;
            default -> false;
        };
    }
}

/*
 * World-generation feature that stamps an obsidian shrine on high overworld ground. place applies
 * the config, dimension and flat-world gates and then calls build. build first checks five sample
 * points with valid, and only if every one passes does it write anything. It then lays the floor,
 * fills gaps beneath it with dirt, and places the chest, spawner and random-height pillars. Last,
 * it adds an aura node five blocks above. All randomness comes from the supplied RandomSource, so
 * a given seed yields the same layout.
 */
package dev.dalmetec.tc4modern;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.VineBlock;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.entity.SpawnerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.FlatLevelSource;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

final class HilltopStonesFeature extends Feature<NoneFeatureConfiguration> {
    HilltopStonesFeature() { super(NoneFeatureConfiguration.CODEC); }

    static boolean valid(WorldGenLevel level, BlockPos origin) {
        // The structure reaches up to six blocks above the origin, so it needs y of at least 85
        // and that headroom below the build limit.
        if (origin.getY() < 85 || origin.getY() + 6 >= level.getMaxBuildHeight()) return false;
        // The first empty block within three steps up decides by the ground beneath it.
        for (BlockPos check = origin; check.getY() <= origin.getY() + 2; check = check.above()) {
            if (!level.isEmptyBlock(check)) continue;
            BlockState ground = level.getBlockState(check.below());
            // Snow or short grass on top is looked through, so the block two below decides
            // instead.
            if (ground.is(Blocks.SNOW) || ground.is(Blocks.SHORT_GRASS)) ground = level.getBlockState(check.below(2));
            return ground.is(Blocks.STONE) || ground.is(Blocks.GRASS_BLOCK) || ground.is(Blocks.DIRT);
        }
        // None of the three blocks was empty, so there is no surface here to stand on.
        return false;
    }

    @Override
    public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        if (!WorldgenConfig.structures()) return false;
        WorldGenLevel level = context.level();
        // Placement is refused outside the overworld and on flat-world generators.
        if (!level.getLevel().dimension().equals(Level.OVERWORLD) || level.getLevel().getChunkSource().getGenerator() instanceof FlatLevelSource) return false;
        return build(level, context.origin(), context.random());
    }

    static boolean build(WorldGenLevel level, BlockPos origin, RandomSource random) {
        // Checks the centre and four points around it; a single failure returns false before any
        // block changes.
        for (int[] p : new int[][]{{-2,-2},{0,0},{2,0},{2,2},{0,2}}) if (!valid(level, origin.offset(p[0], 0, p[1]))) return false;
        BlockState debris = Blocks.DIRT.defaultBlockState();
        // Vines are only grown when the biome at the origin is too warm for snow.
        boolean vines = !level.getBiome(origin).value().coldEnoughToSnow(origin);
        for (int x = -3; x <= 3; x++) for (int z = -3; z <= 3; z++) {
            if (Math.abs(x) == 3 && Math.abs(z) == 3) continue;
            BlockPos floor = origin.offset(x, 0, z);
            level.setBlock(floor, (random.nextBoolean() ? CrimsonContent.OBSIDIAN_TILE.get() : Blocks.OBSIDIAN).defaultBlockState(), Block.UPDATE_ALL);
            boolean stopPillar = false;
            for (int y = 1; y < 5; y++) {
                // Support cells that would fall below the world's minimum height are skipped.
                if (floor.getY() - y < level.getMinBuildHeight()) continue;
                BlockPos support = floor.below(y);
                BlockState old = level.getBlockState(support);
                // Air, snow, flowers and short grass under the floor become dirt down to four
                // blocks, so the floor is never left hanging.
                if (old.isAir() || old.is(Blocks.SNOW) || old.is(Blocks.POPPY) || old.is(Blocks.DANDELION) || old.is(Blocks.SHORT_GRASS)) level.setBlock(support, debris, Block.UPDATE_ALL);
                // The centre's chest and spawner are placed once, on the first pass of its y loop.
                if (x == 0 && z == 0 && y == 1) {
                    level.setBlock(floor.above(), CrimsonContent.OBSIDIAN_TILE.get().defaultBlockState(), Block.UPDATE_ALL);
                    BlockPos chest = floor.above(2);
                    level.setBlock(chest, Blocks.CHEST.defaultBlockState(), Block.UPDATE_ALL);
                    if (level.getBlockEntity(chest) instanceof RandomizableContainerBlockEntity loot)
                        loot.setLootTable(ResourceKey.create(Registries.LOOT_TABLE, AlchemyContent.id("chests/hilltop_stones")), random.nextLong());
                    // The spawner overwrites the random floor block already placed at the centre
                    // cell.
                    level.setBlock(floor, Blocks.SPAWNER.defaultBlockState(), Block.UPDATE_ALL);
                    if (level.getBlockEntity(floor) instanceof SpawnerBlockEntity spawner) spawner.setEntityId(WispContent.WISP.get(), random);
                }
                // The same y loop that fills the ground below also raises the pillar above, on the
                // eight odd edge cells.
                if (!stopPillar && ((Math.abs(x) == 3 && Math.abs(z % 2) == 1) || (Math.abs(z) == 3 && Math.abs(x % 2) == 1))) {
                    BlockPos column = floor.above(y);
                    level.setBlock(column, ObsidianTotems.PLAIN.get().defaultBlockState(), Block.UPDATE_ALL);
                    // From the second block up, each column stops with even odds and may sprout vines at its top.
                    if (y >= 2 && random.nextBoolean()) { stopPillar = true; if (vines) for (Direction side : new Direction[]{Direction.WEST, Direction.EAST, Direction.NORTH, Direction.SOUTH}) if (random.nextInt(3) == 0 && level.isEmptyBlock(column.relative(side))) growVines(level, column.relative(side), side.getOpposite()); }
                }
            }
        }
        // The node is placed after all blocks, five above the floor and so three above the chest.
        AuraNodeFeature.createRandomNodeAt(level, origin.above(5), random, false, true, false);
        return true;
    }

    /**
     * The vine is attached on the face that points back toward the pillar.
     */
    private static void growVines(WorldGenLevel level, BlockPos start, Direction attached) {
        BlockState vine = Blocks.VINE.defaultBlockState().setValue(VineBlock.getPropertyForFace(attached), true);
        // Hangs up to five vine blocks downward and stops at the first block that is not empty.
        for (int offset = 0; offset <= 4 && level.isEmptyBlock(start.below(offset)); offset++) level.setBlock(start.below(offset), vine, Block.UPDATE_CLIENTS);
    }
}

/*
 * Adapts a legacy Greatwood tree generator to the modern feature system. It wraps the placement
 * context's RandomSource as a java.util.Random and the WorldGenLevel as the generator's World
 * interface, then runs generate at the context origin. The World adapter reduces block states to
 * the AIR, LEAVES, LOG and OTHER kinds and turns the generator's place calls back into greatwood
 * log and leaf states. Worldgen goes through place, which marks growth as natural and enables the
 * spider chance; other callers choose both flags through grow.
 */
package dev.dalmetec.tc4modern;

import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.entity.SpawnerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;

import thaumcraft.common.lib.world.GreatwoodTreeGenerator;

/** Bridges Thaumcraft's Greatwood generator into the modern worldgen pipeline. */
public final class GreatwoodFeature extends Feature<NoneFeatureConfiguration> {
    public GreatwoodFeature() { super(NoneFeatureConfiguration.CODEC); }

    /**
     * Worldgen placement: natural growth with the spider roll enabled.
     */
    @Override
    public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> context) { return grow(context, true); }

    /**
     * The spider chance follows natural, so non-natural growth through this overload never gets
     * spider decorations.
     */
    public boolean grow(FeaturePlaceContext<NoneFeatureConfiguration> context, boolean natural) {
        return grow(context, natural, natural);
    }

    /** With spiderChance, one tree in eight may get the spider spawner decorations. */
    public boolean grow(FeaturePlaceContext<NoneFeatureConfiguration> context, boolean natural, boolean spiderChance) {
        WorldGenLevel level = context.level();
        RandomSource random = context.random();
        // Only nextLong and nextInt(bound) are forwarded, so the generator's draws through these
        // two methods come from the worldgen random.
        Random incoming = new Random() {
            @Override public long nextLong() { return random.nextLong(); }
            @Override public int nextInt(int bound) { return random.nextInt(bound); }
        };
        GreatwoodTreeGenerator.World world = new GreatwoodTreeGenerator.World() {
            // Air is tested first, and any block that is neither greatwood leaves nor log is
            // reported as OTHER.
            @Override public GreatwoodTreeGenerator.Block func_147439_a(int x, int y, int z) {
                BlockState state = level.getBlockState(new BlockPos(x, y, z));
                return state.isAir() ? GreatwoodTreeGenerator.Block.AIR
                    : state.is((Block) TC4Modern.GREATWOOD_LEAVES.get()) ? GreatwoodTreeGenerator.Block.LEAVES
                    : state.is((Block) TC4Modern.GREATWOOD_LOG.get()) ? GreatwoodTreeGenerator.Block.LOG
                    : GreatwoodTreeGenerator.Block.OTHER;
            }
            // Leaves may only go into air or over existing greatwood leaves.
            @Override public boolean canReplaceLeaves(int x, int y, int z) {
                BlockState state = level.getBlockState(new BlockPos(x, y, z));
                return state.isAir() || state.is((Block) TC4Modern.GREATWOOD_LEAVES.get());
            }
            // Soil is any block in the dirt tag.
            @Override public boolean soil(int x, int y, int z) {
                return level.getBlockState(new BlockPos(x, y, z)).is(BlockTags.DIRT);
            }
            @Override public void place(int x, int y, int z, GreatwoodTreeGenerator.Block block, int metadata) {
                // Any kind other than LEAVES becomes a log; metadata 4 gives an X axis, 8 a Z
                // axis, and any other value a vertical log.
                BlockState state = block == GreatwoodTreeGenerator.Block.LEAVES ? TC4Modern.GREATWOOD_LEAVES.get().defaultBlockState()
                    : TC4Modern.GREATWOOD_LOG.get().defaultBlockState().setValue(RotatedPillarBlock.AXIS,
                        metadata == 4 ? Direction.Axis.X : metadata == 8 ? Direction.Axis.Z : Direction.Axis.Y);
                // Natural growth uses flag 2, which sends the change to clients without neighbour
                // updates; other growth uses 3, which also updates neighbours.
                level.setBlock(new BlockPos(x, y, z), state, natural ? 2 : 3);
            }
            @Override public void spiderDecorations(int x, int y, int z, Random incomingRandom, Random treeRandom) {
                // The spawner goes one block below the position the generator reports.
                BlockPos spawner = new BlockPos(x, y - 1, z);
                level.setBlock(spawner, Blocks.SPAWNER.defaultBlockState(), 3);
                // Webs and the chest are only added when the spawner's block entity is present.
                if (level.getBlockEntity(spawner) instanceof SpawnerBlockEntity tile) {
                    tile.setEntityId(EntityType.CAVE_SPIDER, random);
                    for (int attempt = 0; attempt < 50; attempt++) {
                        // Up to 50 random tries in a box from x-7 to x+6, y to y+9 and z-7 to z+6;
                        // a try places a cobweb only on an empty block with greatwood leaves or
                        // log on one of its six sides, so at most 50 webs are placed.
                        BlockPos pos = new BlockPos(x - 7 + incomingRandom.nextInt(14), y + incomingRandom.nextInt(10), z - 7 + incomingRandom.nextInt(14));
                        if (!level.isEmptyBlock(pos)) continue;
                        boolean touching = false;
                        for (Direction direction : Direction.values()) {
                            BlockState neighbour = level.getBlockState(pos.relative(direction));
                            if (neighbour.is((Block) TC4Modern.GREATWOOD_LEAVES.get()) || neighbour.is((Block) TC4Modern.GREATWOOD_LOG.get())) {
                                touching = true; break;
                            }
                        }
                        if (touching) level.setBlock(pos, Blocks.COBWEB.defaultBlockState(), 3);
                    }
                    // The chest goes two blocks below, under the spawner, and its dungeon loot
                    // seed comes from treeRandom.
                    BlockPos chest = new BlockPos(x, y - 2, z);
                    level.setBlock(chest, Blocks.CHEST.defaultBlockState(), 3);
                    if (level.getBlockEntity(chest) instanceof RandomizableContainerBlockEntity loot)
                        loot.setLootTable(BuiltInLootTables.SIMPLE_DUNGEON, treeRandom.nextLong());
                }
            }
        };
        // The one-in-eight roll is drawn before generate runs and is skipped when spiderChance is
        // false, so disabling it leaves the random sequence one draw shorter.
        return new GreatwoodTreeGenerator().generate(world, incoming, context.origin().getX(),
            context.origin().getY(), context.origin().getZ(), spiderChance && incoming.nextInt(8) == 0);
    }
}

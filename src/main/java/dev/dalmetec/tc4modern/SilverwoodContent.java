/*
 * Registers the silverwood blocks, their block items and a tree feature, and runs the tree's life
 * cycle. World generation and a ripe sapling both call SilverwoodFeature.grow, which adapts the
 * level to SilverwoodTreeGenerator so it can place logs, knots, leaves and shimmerleaf, then fills
 * each knot's aura node from counts of the nearby terrain. Removing a log, knot or leaf marks
 * nearby silverwood leaves with check_decay. Marked leaves random-tick: they keep their place if
 * GreatwoodLeafDecay finds support, and otherwise vanish, which marks their neighbours in turn.
 * The DeferredHolder fields resolve by id once register has filled the registries.
 */
package dev.dalmetec.tc4modern;

import com.mojang.serialization.MapCodec;

import java.util.List;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.BlockEntityTypeAddBlocksEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.RegisterEvent;

import thaumcraft.common.lib.vis.BiomeAura;
import thaumcraft.common.lib.vis.NodeGenerator;
import thaumcraft.common.lib.world.GreatwoodLeafDecay;
import thaumcraft.common.lib.world.SilverwoodTreeGenerator;

@EventBusSubscriber(modid = "tc4modern", bus = EventBusSubscriber.Bus.MOD)
public final class SilverwoodContent {
    /**
     * Each block holder resolves to the block that register adds under the same id, and each block
     * also gets a matching BlockItem.
     */
    public static final DeferredHolder<Block, Block> LOG =
            block("silverwood_log");
    public static final DeferredHolder<Block, Block> KNOT =
            block("silverwood_knot");
    public static final DeferredHolder<Block, Block> LEAVES =
            block("silverwood_leaves");
    public static final DeferredHolder<Block, Block> SAPLING =
            block("silverwood_sapling");
    public static final DeferredHolder<Block, Block> SHIMMERLEAF =
            block("shimmerleaf");

    /**
     * Typed as SilverwoodFeature rather than Feature so SaplingBlock can call grow on it directly.
     */
    public static final DeferredHolder<Feature<?>, SilverwoodFeature> FEATURE =
            DeferredHolder.create(Registries.FEATURE,
                    AlchemyContent.id("silverwood"));

    private SilverwoodContent() {
    }

    /**
     * Builds a holder for the block registry from a path under the mod's id helper.
     */
    private static DeferredHolder<Block, Block> block(String path) {
        return DeferredHolder.create(Registries.BLOCK, AlchemyContent.id(path));
    }

    @SubscribeEvent
    static void register(RegisterEvent event) {
        event.register(Registries.BLOCK, helper -> {
            // Shared base for the log and the knot: wood colour, wood sound and strength 2.5.
            var wood = BlockBehaviour.Properties.of()
                    .mapColor(MapColor.WOOD)
                    .strength(2.5f)
                    .sound(SoundType.WOOD);

            helper.register(LOG.getId(), new LogBlock(wood));
            // Knots glow at light level 7.
            helper.register(KNOT.getId(),
                    new KnotBlock(wood.lightLevel(s -> 7)));
            // Leaves glow like the knots and never block spawning, suffocation
            // or view.
            helper.register(LEAVES.getId(), new LeavesBlock(
                    BlockBehaviour.Properties.of()
                            .strength(0.2f)
                            .sound(SoundType.GRASS)
                            .noOcclusion()
                            .randomTicks()
                            .lightLevel(s -> 7)
                            .isValidSpawn((s, l, p, t) -> false)
                            .isSuffocating((s, l, p) -> false)
                            .isViewBlocking((s, l, p) -> false)));
            // Sapling settings: no collision, instant breaking and light level 8; randomTicks is
            // added at registration so the sapling can grow.
            var saplingProps = BlockBehaviour.Properties.of()
                    .noCollission().instabreak()
                    .sound(SoundType.GRASS).lightLevel(s -> 8);
            helper.register(SAPLING.getId(),
                    new SaplingBlock(saplingProps.randomTicks()));
            // Shimmerleaf: same light level as the sapling.
            helper.register(SHIMMERLEAF.getId(), new PlantBlock(
                    BlockBehaviour.Properties.of()
                            .noCollission().instabreak()
                            .sound(SoundType.GRASS)
                            .lightLevel(s -> 8)));
        });

        event.register(Registries.ITEM, helper -> {
            // Each block gets a plain BlockItem. block.get() here depends on the block registry
            // having been filled before the item registry event runs.
            for (var block : List.of(LOG, KNOT, LEAVES, SAPLING, SHIMMERLEAF)) {
                helper.register(block.getId(),
                        new BlockItem(block.get(), new Item.Properties()));
            }
        });

        event.register(Registries.FEATURE, helper ->
                helper.register(FEATURE.getId(), new SilverwoodFeature()));
    }

    /** Knots host an aura node block entity. */
    @SubscribeEvent
    static void nodeHost(BlockEntityTypeAddBlocksEvent event) {
        // Adds the knot to the valid blocks of the aura node block entity type, so a knot can hold
        // the AuraNodeEntity that createNode later looks up and fills.
        event.modify(TC4Modern.AURA_NODE_ENTITY.get(), KNOT.get());
    }

    /**
     * Trunk block. The tree generator sets its AXIS from the log metadata so side branches lie
     * horizontally.
     */
    public static final class LogBlock extends RotatedPillarBlock {
        public LogBlock(Properties properties) {
            super(properties);
        }

        @Override
        public int getFlammability(BlockState state, BlockGetter level,
                                   BlockPos pos, Direction face) {
            return 5;
        }

        @Override
        public int getFireSpreadSpeed(BlockState state, BlockGetter level,
                                      BlockPos pos, Direction face) {
            return 5;
        }

        @Override
        protected void onRemove(BlockState state, Level level, BlockPos pos,
                                BlockState replacement, boolean moving) {
            // Tree felled -> the surrounding canopy starts checking for decay.
            if (!state.is(replacement.getBlock())) {
                // A radius of 4 marks silverwood leaves in the 9x9x9 cube around the log. The
                // guard above skips state-only changes, so re-rotating a log does not start a
                // decay.
                LeavesBlock.beginDecay(level, pos, 4);
            }
            super.onRemove(state, level, pos, replacement, moving);
        }
    }

    /** Small flammable plant used for shimmerleaf and the sapling. */
    public static class PlantBlock extends BushBlock {
        /**
         * Codec that the codec() override returns. It rebuilds the block from its properties
         * alone.
         */
        public static final MapCodec<PlantBlock> CODEC =
                simpleCodec(PlantBlock::new);
        /**
         * The box runs from 3.2 to 12.8 of 16 units on X and Z and from 0 to 12.8 in height, so
         * the plant fills 60% of the block's width and 80% of its height.
         */
        private static final VoxelShape SHAPE =
                Block.box(3.2, 0.0, 3.2, 12.8, 12.8, 12.8);

        public PlantBlock(Properties properties) {
            super(properties);
        }

        @Override
        protected MapCodec<? extends BushBlock> codec() {
            return CODEC;
        }

        @Override
        protected VoxelShape getShape(BlockState state, BlockGetter level,
                                      BlockPos pos, CollisionContext context) {
            return SHAPE;
        }

        @Override
        protected boolean mayPlaceOn(BlockState state, BlockGetter level,
                                     BlockPos pos) {
            // Shimmerleaf also stands on sand; the sapling keeps the usual soil.
            return super.mayPlaceOn(state, level, pos)
                   || (!(this instanceof SaplingBlock) && state.is(Blocks.SAND));
        }

        @Override
        public int getFlammability(BlockState state, BlockGetter level,
                                   BlockPos pos, Direction face) {
            // High flammability (100) and spread speed (60) let these plants burn away quickly.
            return 100;
        }

        @Override
        public int getFireSpreadSpeed(BlockState state, BlockGetter level,
                                      BlockPos pos, Direction face) {
            return 60;
        }
    }

    /** Silverwood sapling: grows into a player-planted silverwood tree. */
    public static final class SaplingBlock extends PlantBlock {
        public SaplingBlock(Properties properties) {
            super(properties);
        }

        @Override
        protected void randomTick(BlockState state, ServerLevel level,
                                  BlockPos pos, RandomSource random) {
            // The sapling drops as an item and is removed if its soil went away, before any growth
            // roll.
            if (!state.canSurvive(level, pos)) {
                dropResources(state, level, pos);
                level.removeBlock(pos, false);
                return;
            }
            // Growth needs a light level of at least 9 above the sapling, plus a 1-in-50 roll on
            // each random tick that meets that light level.
            if (level.getMaxLocalRawBrightness(pos.above()) >= 9
                    && random.nextInt(50) == 0) {
                // The sapling is cleared so the trunk can take its place; it is
                // put back if the tree fails to grow.
                level.removeBlock(pos, false);
                // natural is false, so the tree uses heights 7 and 5 and places blocks with
                // UPDATE_ALL.
                if (!FEATURE.get().grow(level, random, pos, false)) {
                    // Restores the exact saved state, so the sapling comes back unchanged after a
                    // failed growth attempt.
                    level.setBlock(pos, state, Block.UPDATE_CLIENTS);
                }
            }
        }
    }

    /** Silverwood tree feature, placed only in biomes tagged as silverwood. */
    public static final class SilverwoodFeature
            extends Feature<NoneFeatureConfiguration> {
        public SilverwoodFeature() {
            super(NoneFeatureConfiguration.CODEC);
        }

        @Override
        public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
            // WorldgenConfig can switch silverwood trees off for world generation only. Saplings
            // call grow directly and are not affected.
            if (!WorldgenConfig.trees()) return false;
            WorldGenLevel level = ctx.level();
            RandomSource random = ctx.random();
            // Only the single value 3 out of 0..59 passes, so about one placement call in 60 tries
            // a tree.
            if (random.nextInt(60) != 3) return false;
            // Picks a random column within 16 blocks of the origin on X and Z, then takes its
            // world-generation surface height.
            int x = ctx.origin().getX() + random.nextInt(16);
            int z = ctx.origin().getZ() + random.nextInt(16);
            int y = level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, x, z);
            BlockPos base = new BlockPos(x, y, z);
            // The biome is tested at the chosen column, not at the origin, so a call whose origin
            // lies in a silverwood biome can still fail near a biome edge.
            if (!level.getBiome(base).is(TagKey.create(Registries.BIOME,
                            AlchemyContent.id("silverwood")))) {
                return false;
            }
            return grow(level, random, base, true);
        }

        /** Grows a tree at `base`; `natural` marks world generation as opposed
         *  to a planted sapling. */
        public boolean grow(WorldGenLevel level, RandomSource rs, BlockPos base,
                            boolean natural) {
            // Natural trees pass 7 and 4 as the height arguments and planted ones pass 7 and 5;
            // both are handed unchanged to SilverwoodTreeGenerator.
            return grow(level, rs, base, natural, 7, natural ? 4 : 5);
        }

        public boolean grow(WorldGenLevel level, RandomSource rs, BlockPos base,
                            boolean natural, int minimumHeight, int randomHeight) {
            // Adapts the world's RandomSource to the generator's java.util.Random.
            java.util.Random random = new java.util.Random() {
                @Override public int nextInt(int bound) {
                    return rs.nextInt(bound);
                }
                @Override public boolean nextBoolean() {
                    return rs.nextBoolean();
                }
                @Override public long nextLong() {
                    return rs.nextLong();
                }
            };
            // Natural trees write with UPDATE_CLIENTS only, which sends no neighbour updates.
            // Planted trees use UPDATE_ALL.
            int flags = natural ? Block.UPDATE_CLIENTS : Block.UPDATE_ALL;

            // Callbacks the generator uses for every read and write. Coordinates are absolute
            // world positions and become a new BlockPos on each call.
            var world = new SilverwoodTreeGenerator.World() {
                // Air, any leaves and replaceable blocks such as grass count as free space.
                // canBeReplacedByLeaves below uses the same test.
                @Override public boolean passable(int x, int y, int z) {
                    BlockState s = level.getBlockState(new BlockPos(x, y, z));
                    return s.isAir() || s.is(BlockTags.LEAVES)
                           || s.canBeReplaced();
                }
                // Soil means any block in the DIRT tag.
                @Override public boolean soil(int x, int y, int z) {
                    return level.getBlockState(new BlockPos(x, y, z))
                            .is(BlockTags.DIRT);
                }
                @Override public boolean canBeReplacedByLeaves(
                        int x, int y, int z) {
                    BlockState s = level.getBlockState(new BlockPos(x, y, z));
                    return s.isAir() || s.is(BlockTags.LEAVES)
                           || s.canBeReplaced();
                }
                @Override public void log(int x, int y, int z, int metadata) {
                    // Metadata encoding: (meta & 12) axis, (meta & 3) kind.
                    Direction.Axis axis =
                            (metadata & 12) == 4 ? Direction.Axis.X :
                            (metadata & 12) == 8 ? Direction.Axis.Z :
                            Direction.Axis.Y;
                    BlockState state = (metadata & 3) == 2
                            ? KNOT.get().defaultBlockState()
                            : LOG.get().defaultBlockState().setValue(
                                    RotatedPillarBlock.AXIS, axis);
                    level.setBlock(new BlockPos(x, y, z), state, flags);
                }
                @Override public void leaves(int x, int y, int z) {
                    level.setBlock(new BlockPos(x, y, z),
                            LEAVES.get().defaultBlockState(), flags);
                }
                // The generator's own Random is passed through, so the node roll uses the same
                // random stream as the tree.
                @Override public void knotNode(int x, int y, int z, Random r) {
                    createNode(level, new BlockPos(x, y, z), r);
                }
                // Shimmerleaf is written with UPDATE_ALL even during world generation, unlike logs
                // and leaves.
                @Override public void shimmerleaf(int x, int y, int z,
                                                  Random r) {
                    BlockPos plantPos = new BlockPos(x, y, z);
                    // Shimmerleaf only grows on grass or sand.
                    BlockState floor = level.getBlockState(plantPos.below());
                    if (level.isEmptyBlock(plantPos)
                            && (floor.is(Blocks.GRASS_BLOCK)
                                || floor.is(Blocks.SAND))) {
                        level.setBlock(plantPos,
                                SHIMMERLEAF.get().defaultBlockState(),
                                Block.UPDATE_ALL);
                    }
                }
            };

            // The tree generator receives !natural, the two height arguments and the level's build
            // limits as bounds, and reports whether a tree was placed.
            boolean grown = new SilverwoodTreeGenerator(!natural, minimumHeight, randomHeight)
                    .generate(world, random, base.getX(), base.getY(),
                            base.getZ(), level.getMinBuildHeight(),
                            level.getMaxBuildHeight());
            return grown;
        }

        /**
         * Rolls a node for the knot at pos from the biome's aspect types and the terrain around
         * it, then stores the result in the knot's block entity.
         */
        static void createNode(WorldGenLevel level, BlockPos pos,
                               Random random) {
            List<String> aspects =
                    BiomeAspectBridge.types(level.getBiome(pos));
            // Counts the surrounding terrain in an 11x11x11 cube for the node roll.
            int water = 0;
            int lava = 0;
            int stone = 0;
            int trees = 0;
            // The 11x11x11 cube covers 1331 positions centred on the knot.
            for (int dx = -5; dx <= 5; dx++) {
                for (int dy = -5; dy <= 5; dy++) {
                    for (int dz = -5; dz <= 5; dz++) {
                        BlockState packed = level.getBlockState(
                                pos.offset(dx, dy, dz));
                        // Water, lava and stone are tested in that order with else, so each block
                        // adds to at most one of these three counters.
                        if (packed.getFluidState().is(FluidTags.WATER)) {
                            ++water;
                        } else if (packed.getFluidState()
                                .is(FluidTags.LAVA)) {
                            ++lava;
                        } else if (packed.is(Blocks.STONE)) {
                            ++stone;
                        }
                        // Leaves are counted separately from the chain above, so a waterlogged
                        // leaf counts as both water and a tree.
                        if (packed.is(BlockTags.LEAVES)) ++trees;
                    }
                }
            }
            // The biome's aura value and a lazy tag supplier are passed with the four counts. The
            // supplier uses the same Random, so it may advance the stream only when it is called.
            NodeGenerator.Generated generated = NodeGenerator.generate(
                    random, BiomeAura.aura(aspects),
                    () -> BiomeAura.tag(aspects, random),
                    water, lava, stone, trees, true, false, false);
            // If no AuraNodeEntity is at pos yet, the rolled node is dropped without effect.
            if (level.getBlockEntity(pos)
                    instanceof dev.dalmetec.tc4modern.AuraNodeEntity node) {
                node.nodeType = generated.type();
                node.reservoir.modifier = generated.modifier();
                node.reservoir.setAspects(generated.aspects());
                node.setChanged();
            }
        }
    }

    /** Knot block: a silverwood log that hosts an aura node. */
    public static final class KnotBlock
            extends dev.dalmetec.tc4modern.AuraNodeBlock {
        /**
         * Codec that the codec() override returns.
         */
        public static final MapCodec<KnotBlock> CODEC =
                simpleCodec(KnotBlock::new);

        public KnotBlock(Properties properties) {
            super(properties);
        }

        @Override
        protected MapCodec<? extends BaseEntityBlock> codec() {
            return CODEC;
        }

        @Override
        protected RenderShape getRenderShape(BlockState state) {
            // Draws the block's model instead of leaving rendering to the block entity.
            return RenderShape.MODEL;
        }

        @Override
        public int getFlammability(BlockState state, BlockGetter level,
                                   BlockPos pos, Direction face) {
            return 5;
        }

        @Override
        public int getFireSpreadSpeed(BlockState state, BlockGetter level,
                                      BlockPos pos, Direction face) {
            return 5;
        }

        @Override
        protected void onRemove(BlockState state, Level level, BlockPos pos,
                                BlockState replacement, boolean moving) {
            if (!state.is(replacement.getBlock())) {
                // Breaking a knot starts the same radius-4 leaf decay as breaking a plain log.
                LeavesBlock.beginDecay(level, pos, 4);
            }
            super.onRemove(state, level, pos, replacement, moving);
        }

        @Override
        public BlockState playerWillDestroy(Level level, BlockPos pos,
                                            BlockState state, Player player) {
            // Client side: particle burst and sound when the knot is broken.
            if (level.isClientSide) {
                NodeClientEffects.burst(level,
                        pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
                level.playLocalSound(pos.getX() + 0.5, pos.getY() + 0.5,
                        pos.getZ() + 0.5,
                        SoundEvent.createVariableRangeEvent(
                                AlchemyContent.id("craftfail")),
                        SoundSource.BLOCKS,
                        1.0f, 1.0f, false);
            }
            return super.playerWillDestroy(level, pos, state, player);
        }
    }

    /** Silverwood leaves with their own decay:
     *  - leaves marked `check_decay` run the decay check on random ticks; an
     *    unsupported leaf may drop a sapling (1 in 250) and vanishes,
     *    supported ones clear the mark;
     *  - beginning a decay marks the leaves within the given radius. */
    public static final class LeavesBlock
            extends net.minecraft.world.level.block.LeavesBlock {
        /**
         * Marks a leaf as waiting for a support check. It is false by default, so placed and
         * generated leaves stay idle until beginDecay marks them.
         */
        public static final BooleanProperty CHECK_DECAY =
                BooleanProperty.create("check_decay");

        public LeavesBlock(Properties properties) {
            super(properties);
            registerDefaultState(defaultBlockState()
                    .setValue(CHECK_DECAY, false));
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            super.createBlockStateDefinition(builder);
            builder.add(CHECK_DECAY);
        }

        /** Neighbour changes leave the state untouched; vanilla distance
         *  tracking is not used. */
        @Override
        protected BlockState updateShape(BlockState state, Direction direction,
                                         BlockState neighbour, LevelAccessor level,
                                         BlockPos pos, BlockPos neighbourPos) {
            // Water ticks are still scheduled for waterlogged leaves. The vanilla distance value
            // is never recomputed because the state is returned unchanged.
            if (state.getValue(WATERLOGGED)) {
                level.scheduleTick(pos, Fluids.WATER, Fluids.WATER.getTickDelay(level));
            }
            return state;
        }

        /**
         * Left empty so the vanilla scheduled tick does nothing for these leaves.
         */
        @Override
        protected void tick(BlockState state, ServerLevel level, BlockPos pos,
                            RandomSource random) {
        }

        @Override
        public boolean isRandomlyTicking(BlockState state) {
            // Only marked, non-persistent leaves random-tick at all; unmarked leaves cost nothing
            // per tick.
            return state.getValue(CHECK_DECAY)
                   && !state.getValue(PERSISTENT);
        }

        @Override
        protected void randomTick(BlockState state, ServerLevel level,
                                  BlockPos pos, RandomSource random) {
            // The same conditions are tested again because a tick can arrive for a state that no
            // longer qualifies.
            if (!state.getValue(CHECK_DECAY)
                    || state.getValue(PERSISTENT)
                    // The support check reads a 5-block radius; skip until
                    // all of it is loaded.
                    || !level.hasChunksAt(pos.offset(-5, -5, -5),
                            pos.offset(5, 5, 5))) {
                return;
            }
            // View offsets are relative to this leaf. Any block in the LOGS tag sustains it, not
            // just silverwood, and any leaves count as a link.
            boolean supported = GreatwoodLeafDecay.supported(
                    new GreatwoodLeafDecay.View() {
                        @Override
                        public boolean sustains(int x, int y, int z) {
                            return level.getBlockState(
                                    pos.offset(x, y, z)).is(BlockTags.LOGS);
                        }
                        @Override
                        public boolean leaves(int x, int y, int z) {
                            return level.getBlockState(
                                    pos.offset(x, y, z)).is(BlockTags.LEAVES);
                        }
                    });
            if (supported) {
                // Supported: clear the mark so the leaf stops ticking.
                level.setBlock(pos, state.setValue(CHECK_DECAY, false),
                        Block.UPDATE_CLIENTS | Block.UPDATE_NEIGHBORS);
            } else {
                // A sapling drops on about 1 in 250 unsupported leaves.
                if (random.nextInt(250) == 0) {
                    popResource(level, pos,
                            new ItemStack(SAPLING.get()));
                }
                // Removing the leaf fires onRemove, which marks the 3x3x3 cube around it, so decay
                // spreads leaf by leaf through an unsupported canopy.
                level.removeBlock(pos, false);
            }
        }

        @Override
        public int getFlammability(BlockState state, BlockGetter level,
                                   BlockPos pos, Direction face) {
            return 60;
        }

        @Override
        public int getFireSpreadSpeed(BlockState state, BlockGetter level,
                                      BlockPos pos, Direction face) {
            return 30;
        }

        /** Marks the silverwood leaves within `chainLength` blocks of `center`
         *  for a decay check. */
        static void beginDecay(Level level, BlockPos center, int chainLength) {
            // Marks are written only on the server, where random ticks run.
            if (level.isClientSide) return;
            // Nothing is marked unless the whole area is loaded.
            if (!level.hasChunksAt(center.offset(-chainLength - 1, -chainLength - 1, -chainLength - 1),
                    center.offset(chainLength + 1, chainLength + 1, chainLength + 1))) {
                return;
            }
            // betweenClosed includes both corners: radius 4 visits 9x9x9 = 729 positions and
            // radius 1 visits 27.
            for (BlockPos around : BlockPos.betweenClosed(
                    center.offset(-chainLength, -chainLength, -chainLength),
                    center.offset(chainLength, chainLength, chainLength))) {
                BlockState state = level.getBlockState(around);
                // LeavesBlock here is this nested class, so vanilla and other leaves are never
                // marked.
                if (state.getBlock() instanceof LeavesBlock) {
                    // UPDATE_INVISIBLE does not include UPDATE_NEIGHBORS or UPDATE_CLIENTS, so
                    // marking sends no neighbour updates and does not re-trigger updateShape
                    // around the leaf.
                    level.setBlock(around, state.setValue(CHECK_DECAY, true),
                            Block.UPDATE_INVISIBLE);
                }
            }
        }

        // Removing a leaf marks its direct neighbours for a decay check.
        @Override
        protected void onRemove(BlockState state, Level level, BlockPos pos,
                                BlockState replacement, boolean moving) {
            // The guard skips same-block state changes such as setting check_decay, which would
            // otherwise mark neighbours again each time a mark is written.
            if (!state.is(replacement.getBlock())) {
                beginDecay(level, pos, 1);
            }
            super.onRemove(state, level, pos, replacement, moving);
        }
    }
}

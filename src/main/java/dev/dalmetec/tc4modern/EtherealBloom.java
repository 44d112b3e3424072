/*
 * Registers a plant block that gives off light and has no collision, along with its item and its
 * ticking block entity, and supplies the biome-cleansing step that the block entity drives. The
 * block entity advances a counter on every tick. On the server, every twentieth count picks a
 * random offset of up to 7 blocks on each axis and calls cleanse. Cleanse accepts only taint-like
 * biomes within range and resets that column to the generator's natural biome, or to plains where
 * the generator itself yields tainted land. The item and the block-entity type both call
 * BLOCK.get(), so the block must be registered before them.
 */
package dev.dalmetec.tc4modern;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.RegisterEvent;

@EventBusSubscriber(modid = "tc4modern", bus = EventBusSubscriber.Bus.MOD)
public final class EtherealBloom {
    /**
     * The three holders share one id across three registries and resolve only once register has
     * filled them.
     */
    public static final DeferredHolder<Block, BloomBlock> BLOCK = DeferredHolder.create(Registries.BLOCK, AlchemyContent.id("ethereal_bloom"));
    public static final DeferredHolder<Item, Item> ITEM = DeferredHolder.create(Registries.ITEM, AlchemyContent.id("ethereal_bloom"));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<Entity>> ENTITY = DeferredHolder.create(Registries.BLOCK_ENTITY_TYPE, AlchemyContent.id("ethereal_bloom"));

    @SubscribeEvent
    static void register(RegisterEvent event) {
        // Light level 15 is returned for every state, and noCollission leaves the shape below as
        // outline only.
        event.register(Registries.BLOCK, h -> h.register(BLOCK.getId(), new BloomBlock(BlockBehaviour.Properties.of().noCollission().noOcclusion().instabreak().sound(SoundType.GRASS).lightLevel(state -> 15))));
        event.register(Registries.ITEM, h -> h.register(ITEM.getId(), new BlockItem(BLOCK.get(), new Item.Properties())));
        event.register(Registries.BLOCK_ENTITY_TYPE, h -> h.register(ENTITY.getId(), BlockEntityType.Builder.of(Entity::new, BLOCK.get()).build(null)));
    }

    /**
     * Matches tainted land, the magical forest biome, or any biome whose key equals the eerie id.
     * A holder with no key yields false.
     */
    public static boolean cleansable(Holder<Biome> biome) {
        return biome.is(TaintBiomes.TAINTED_LAND) || biome.is(MagicalForestContent.BIOME) || biome.unwrapKey().map(key -> key.location().equals(AlchemyContent.id("eerie"))).orElse(false);
    }

    /**
     * Returns true only when the column at origin plus (x, z) was rewritten. The distance is
     * measured from the centre of origin's block to the centre of the target column at origin's Y,
     * so it always includes 0.25 from the half-block height gap. Offset (6, 6) gives 36 + 36 +
     * 0.25 = 72.25, which is accepted. Offset (7, 7) gives 98.25, which is rejected. Offset (8, 4)
     * gives 80.25, which passes the limit of 81.
     */
    public static boolean cleanse(ServerLevel level, BlockPos origin, int x, int z) {
        var pos = origin.offset(x, 0, z);
        if (origin.distToCenterSqr(pos.getX() + 0.5, origin.getY(), pos.getZ() + 0.5) > 81
                || !cleansable(level.getNoiseBiome(
                QuartPos.fromBlock(pos.getX()),
                QuartPos.fromBlock(pos.getY()),
                QuartPos.fromBlock(pos.getZ())
        ))) return false;
        // Asks the generator's biome source for the biome the terrain would naturally have at this
        // quart cell, ignoring any biome stored in the chunk since.
        var biome = level.getChunkSource().getGenerator().getBiomeSource().getNoiseBiome(
                QuartPos.fromBlock(pos.getX()),
                QuartPos.fromBlock(pos.getY()),
                QuartPos.fromBlock(pos.getZ()),
                level.getChunkSource().randomState().sampler()
        );
        // Without this fallback, a spot where the generator itself produces taint would be written
        // back as taint and would stay cleansable forever.
        if (biome.is(TaintBiomes.TAINTED_LAND))
            biome = level.registryAccess().registryOrThrow(Registries.BIOME).getHolderOrThrow(Biomes.PLAINS);
        TaintBiomes.setColumn(level, pos, biome);
        return true;
    }

    public static final class BloomBlock extends BaseEntityBlock {
        public static final MapCodec<BloomBlock> CODEC = simpleCodec(BloomBlock::new);

        BloomBlock(Properties properties) { super(properties); }

        @Override
        protected MapCodec<? extends BaseEntityBlock> codec() { return CODEC; }

        /**
         * The block model is never drawn, so everything visible comes from the block-entity
         * renderer.
         */
        @Override
        protected RenderShape getRenderShape(BlockState state) { return RenderShape.INVISIBLE; }

        @Override
        protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
            // The block survives only while the block below has a sturdy top face.
            return level.getBlockState(pos.below()).isFaceSturdy(level, pos.below(), Direction.UP);
        }

        @Override
        protected BlockState updateShape(BlockState state, Direction side, BlockState neighbor, LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
            // Only updates from below are checked. Losing that support turns the block into air in
            // place.
            return side == Direction.DOWN && !canSurvive(state, level, pos) ? Blocks.AIR.defaultBlockState() : super.updateShape(state, side, neighbor, level, pos, neighborPos);
        }

        @Override
        protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            // Outline box in pixel units: 0.1 to 0.9 of a block horizontally and 0.8 of a block
            // tall.
            return box(1.6, 0, 1.6, 14.4, 12.8, 14.4);
        }

        @Override
        public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new Entity(pos, state); }

        @Override
        public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
            // Returns a ticker only when the requested type is ENTITY, and it runs on both client
            // and server.
            return createTickerHelper(type, ENTITY.get(), Entity::tick);
        }

        /**
         * Fire spread speed is 60 and flammability is 100, whatever the side.
         */
        @Override
        public int getFireSpreadSpeed(BlockState state, BlockGetter level, BlockPos pos, Direction direction) { return 60; }

        @Override
        public int getFlammability(BlockState state, BlockGetter level, BlockPos pos, Direction direction) { return 100; }
    }

    public static final class Entity extends BlockEntity {
        /**
         * On the first tick this is seeded with a random 0 to 99, so blooms placed together do not
         * cleanse on the same tick. The renderer also uses it to pick the animation frame.
         */
        public int counter;
        /**
         * Counts ticks since the entity was created. The renderer's growth stages saturate at 100.
         */
        public int growthCounter;

        Entity(BlockPos pos, BlockState state) {
            super(ENTITY.get(), pos, state);
        }

        public static void tick(Level level, BlockPos pos, BlockState state, Entity tile) {
            // If the roll gives 0, the increment below still moves the counter to 1, so the
            // seeding happens only once.
            if (tile.counter == 0) tile.counter = level.random.nextInt(100);
            tile.counter++;
            if (level instanceof ServerLevel server && tile.counter % 20 == 0) {
                // Each axis offset is the difference of two rolls in 0 to 7. That gives -7 to 7,
                // peaking at 0, so nearby columns are chosen most often.
                cleanse(server, pos, level.random.nextInt(8) - level.random.nextInt(8), level.random.nextInt(8) - level.random.nextInt(8));
            }
            // Because this runs before the increment, the roots sound plays only on the client's
            // first tick.
            if (level.isClientSide && tile.growthCounter == 0) {
                level.playLocalSound(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, TC4Modern.ROOTS.get(), SoundSource.BLOCKS, 1, 0.6F, false);
            }
            tile.growthCounter++;
        }
    }
}

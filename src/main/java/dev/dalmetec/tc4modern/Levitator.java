/*
 * Adds a levitator block that pushes items, pushable entities and horses upward through the open
 * column above it. register fills the block, its item and its block entity type. The block turns
 * placement, removal and redstone changes into flags on the block entities. The ticker re-measures
 * a lifter's reach when it is flagged or every 100 ticks, then changes the vertical motion of
 * entities in the column. Reach grows with unpowered lifters stacked below, so any change to a
 * column flags the lifters beneath it.
 */
package dev.dalmetec.tc4modern;

import com.mojang.serialization.MapCodec;

import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.RegisterEvent;

/** Levitator: lifts entities above it; sneaking slows the fall, redstone turns it off. */
@EventBusSubscriber(modid = "tc4modern", bus = EventBusSubscriber.Bus.MOD)
public final class Levitator {
    /**
     * Both holders use the id levitator; their get() is usable only after register has filled the
     * matching registry.
     */
    public static final DeferredHolder<Block, LifterBlock> BLOCK =
            DeferredHolder.create(Registries.BLOCK, AlchemyContent.id("levitator"));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<LifterEntity>> ENTITY =
            DeferredHolder.create(Registries.BLOCK_ENTITY_TYPE, AlchemyContent.id("levitator"));

    /** Shift-held accessor; false unless replaced. */
    static BooleanSupplier shift = () -> false;
    /** Sparkle emitter; does nothing unless replaced. */
    static BiConsumer<Level, BlockPos> sparkle = (level, pos) -> {};

    /**
     * Each event.register lambda runs only for its own registry. The item and the block entity
     * type call BLOCK.get(), so they depend on the block registry being filled first.
     */
    @SubscribeEvent
    static void register(RegisterEvent event) {
        event.register(Registries.BLOCK, h -> h.register(BLOCK.getId(),
                new LifterBlock(BlockBehaviour.Properties.of()
                        .strength(2.5F, TC4SoundTypes.res(15.0F))
                        .sound(SoundType.WOOD).noOcclusion())));
        event.register(Registries.ITEM, h -> h.register(BLOCK.getId(),
                new BlockItem(BLOCK.get(), new Item.Properties())));
        event.register(Registries.BLOCK_ENTITY_TYPE, h -> h.register(ENTITY.getId(),
                BlockEntityType.Builder.of(LifterEntity::new, BLOCK.get()).build(null)));
    }

    /** Levitator block: model-rendered, with a block entity ticker. */
    public static final class LifterBlock extends BaseEntityBlock {
        static final MapCodec<LifterBlock> CODEC = simpleCodec(LifterBlock::new);
        /**
         * Mirrors the power state measured by the block entity; only the server-side tick writes
         * it, and it starts false.
         */
        static final BooleanProperty POWERED = BooleanProperty.create("powered");

        LifterBlock(BlockBehaviour.Properties properties) {
            super(properties);
            registerDefaultState(stateDefinition.any().setValue(POWERED, false));
        }

        @Override
        protected MapCodec<? extends BaseEntityBlock> codec() { return CODEC; }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(POWERED);
        }

        @Override
        protected RenderShape getRenderShape(BlockState state) {
            return RenderShape.MODEL;
        }

        @Override
        public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
            return new LifterEntity(pos, state);
        }

        @Override
        public <T extends BlockEntity> BlockEntityTicker<T> getTicker(
                Level level, BlockState state, BlockEntityType<T> type) {
            // createTickerHelper gives a ticker only when type is this levitator's entity type;
            // there is no side check, so tick runs on both client and server.
            return createTickerHelper(type, ENTITY.get(), (lvl, pos, st, be) ->
                    LifterEntity.tick(lvl, pos, st, be));
        }

        /** Redstone connects on side faces only, never top or bottom. */
        @Override
        public boolean canConnectRedstone(BlockState state, BlockGetter level, BlockPos pos, Direction side) {
            return side != null && side.getAxis().isHorizontal();
        }

        /** Marks every lifter below a changed column for stack measurement. */
        static void updateBelow(Level level, BlockPos pos) {
            // Walks straight down while the block is a levitator and stops at the first other
            // block, so a gap ends the walk. The start position is not flagged; flagged lifters
            // re-measure on their next tick instead of waiting for the 100-tick refresh.
            BlockPos below = pos.below();
            while (level.getBlockState(below).is(BLOCK.get())) {
                if (level.getBlockEntity(below) instanceof LifterEntity lifter) {
                    lifter.requiresUpdate = true;
                }
                below = below.below();
            }
        }

        @Override
        protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState old, boolean moving) {
            super.onPlace(state, level, pos, old, moving);
            updateBelow(level, pos);
        }

        @Override
        protected void onRemove(BlockState state, Level level, BlockPos pos,
                                BlockState newState, boolean moving) {
            // Skipped when only the state changes, such as the tick toggling POWERED through
            // setBlock, so a lifter's own power sync does not re-flag the column.
            if (!state.is(newState.getBlock())) {
                updateBelow(level, pos);
            }
            super.onRemove(state, level, pos, newState, moving);
        }

        @Override
        protected void neighborChanged(BlockState state, Level level, BlockPos pos,
                                       Block neighbor, BlockPos neighborPos, boolean moving) {
            // lastPowerState is refreshed only during a measurement, so every neighbour change
            // before then re-flags; changes that leave power as cached do nothing.
            if (level.getBlockEntity(pos) instanceof LifterEntity lifter
                    && lifter.gettingPower() != lifter.lastPowerState) {
                lifter.requiresUpdate = true;
                updateBelow(level, pos);
            }
        }

        @Override
        public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
            // Uses the rangeAbove measured by the client's own block entity.
            if (level.getBlockEntity(pos) instanceof LifterEntity lifter
                    && !lifter.gettingPower() && lifter.rangeAbove > 0) {
                sparkle.accept(level, pos);
            }
        }
    }

    public static final class LifterEntity extends BlockEntity {
        /**
         * counter drives the 100-tick refresh, rangeAbove is the open column height in blocks, and
         * lastPowerState is the power seen at the last measurement; requiresUpdate starts true so
         * a new block entity measures on its first tick.
         */
        int counter;
        int rangeAbove;
        boolean requiresUpdate = true;
        boolean lastPowerState;

        LifterEntity(BlockPos pos, BlockState state) {
            super(ENTITY.get(), pos, state);
        }

        /**
         * True if a signal reaches this block or the block above it; needs level set, so call it
         * only on a block entity placed in a world.
         */
        boolean gettingPower() {
            return level.hasNeighborSignal(worldPosition)
                    || level.hasNeighborSignal(worldPosition.above());
        }

        /** Measures range, syncs the powered state and lifts entities in the column. */
        static void tick(Level level, BlockPos pos, BlockState state, LifterEntity lifter) {
            lifter.counter++;
            if (lifter.requiresUpdate || lifter.counter % 100 == 0) {
                lifter.lastPowerState = lifter.gettingPower();
                lifter.requiresUpdate = false;
                // Range is 10 plus 10 per unpowered lifter stacked directly below;
                // the column stops at the first solid-render block above.
                int maxRange = 10;
                BlockPos walk = pos.below();
                // Two unpowered lifters directly below give 10 + 10 + 10 = 30. If the first lifter
                // below has a neighbour signal, the walk stops at once and the range stays 10,
                // whatever lies beneath it.
                while (level.getBlockState(walk).is(BLOCK.get()) && !level.hasNeighborSignal(walk)) {
                    maxRange += 10;
                    walk = walk.below();
                }
                lifter.rangeAbove = 0;
                // Counts consecutive non-solid-render blocks from one above, capped by maxRange
                // and build height; with stone 8 blocks up the count stops at 7.
                while (lifter.rangeAbove < maxRange
                        && pos.getY() + 1 + lifter.rangeAbove < level.getMaxBuildHeight()
                        && !level.getBlockState(pos.above(1 + lifter.rangeAbove))
                                .isSolidRender(level, pos.above(1 + lifter.rangeAbove))) {
                    lifter.rangeAbove++;
                }
                // Written only when it differs and without the neighbour-update flag, so unchanged
                // ticks cause no block update.
                if (!level.isClientSide && state.getValue(LifterBlock.POWERED) != lifter.lastPowerState) {
                    level.setBlock(pos, state.setValue(LifterBlock.POWERED, lifter.lastPowerState), Block.UPDATE_CLIENTS);
                }
            }
            // Power is read fresh each tick, so a new signal stops the lift at once although the
            // cached state waits for the next measurement.
            if (lifter.rangeAbove <= 0 || lifter.gettingPower()) {
                return;
            }
            AABB shaft = new AABB(pos.getX(), pos.getY() + 1, pos.getZ(),
                    pos.getX() + 1, pos.getY() + 1 + lifter.rangeAbove, pos.getZ() + 1);
            for (Entity entity : level.getEntities((Entity) null, shaft)) {
                // Only items, pushable entities and horses are lifted.
                if (!(entity instanceof ItemEntity) && !entity.isPushable()
                        && !(entity instanceof Horse)) {
                    continue;
                }
                Vec3 motion = entity.getDeltaMovement();
                double y = motion.y;
                // With shift reported held on the client, every entity in the column, not only the
                // player, keeps 90% of any downward speed and gets no push.
                if (level.isClientSide && Levitator.shift.getAsBoolean()) {
                    if (y < 0) y *= 0.9f;
                } else if (y < 0.35f) {
                    y += 0.1f;
                }
                entity.setDeltaMovement(motion.x, y, motion.z);
                // Cleared each tick inside the column, so falling damage counts only from when the
                // lift stops acting.
                entity.fallDistance = 0;
            }
        }
    }
}

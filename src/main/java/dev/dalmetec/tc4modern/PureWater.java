/*
 * Defines a placeable purifying liquid and its bucket, registered together under one mod id. The
 * block and fluid share a single 0..7 `DECAY` property: 0 is a source, and each step outward drops
 * one level until 7. The block drives all spreading and drying out from scheduled and random
 * ticks. The fluid only supplies what the engine needs for height, shape, push direction and
 * buckets, and maps its state to and from the block state. Standing in a source grants a player
 * `WarpEffects.WARP_WARD` and uses up that source.
 */
package dev.dalmetec.tc4modern;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BucketPickup;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.fluids.FluidType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Listens on the mod event bus so `register` runs when registries are being filled, before any
 * holder below is read.
 */
@EventBusSubscriber(modid = "tc4modern", bus = EventBusSubscriber.Bus.MOD)
public final class PureWater {

    /**
     * Shared by `PureBlock` and `PureFluid`, so `getFluidState` and `createLegacyBlock` can copy
     * the value across unchanged; the quantity of liquid is `8 - DECAY`, giving 8 for a source
     * down to 1.
     */
    public static final IntegerProperty DECAY = IntegerProperty.create("decay", 0, 7);

    /**
     * The holders resolve only after `register` has put entries under the same ids, so `get()`
     * must not be called earlier.
     */
    public static final DeferredHolder<Block, PureBlock> BLOCK =
            DeferredHolder.create(Registries.BLOCK, AlchemyContent.id("purifying_fluid"));
    public static final DeferredHolder<Fluid, PureFluid> FLUID =
            DeferredHolder.create(Registries.FLUID, AlchemyContent.id("purifying_fluid"));
    public static final DeferredHolder<FluidType, FluidType> TYPE =
            DeferredHolder.create(NeoForgeRegistries.Keys.FLUID_TYPES, AlchemyContent.id("purifying_fluid"));
    public static final DeferredHolder<Item, Item> BUCKET =
            DeferredHolder.create(Registries.ITEM, AlchemyContent.id("bucket_pure"));

    @SubscribeEvent
    static void register(final RegisterEvent event) {
        // Density 1000 is the value that `PureBlock.flowable` compares against another fluid's
        // density when deciding whether this liquid may push it out.
        event.register(NeoForgeRegistries.Keys.FLUID_TYPES, helper -> helper.register(
                TYPE.getId(),
                new FluidType(FluidType.Properties.create().lightLevel(10).density(1000)
                        .viscosity(1000).rarity(Rarity.RARE).canSwim(true).canDrown(true)
                        .canExtinguish(true))));
        event.register(Registries.FLUID, helper -> helper.register(FLUID.getId(), new PureFluid()));
        event.register(Registries.BLOCK, helper -> helper.register(BLOCK.getId(), new PureBlock()));
        event.register(Registries.ITEM, helper -> helper.register(BUCKET.getId(), new PureBucket()));
    }

    /**
     * An already-filled bucket that places a source and gives back an empty vanilla bucket; the
     * stack size of 1 lets the whole held stack be swapped for that bucket.
     */
    public static final class PureBucket extends Item {
        PureBucket() {
            super(new Item.Properties().stacksTo(1));
        }

        @Override
        public InteractionResultHolder<ItemStack> use(Level level, Player player,
                InteractionHand hand) {
            ItemStack stack = player.getItemInHand(hand);
            // `Fluid.ANY` lets the ray stop on liquid surfaces as well as solid blocks, so aiming
            // at water targets the water's face.
            BlockHitResult hit = getPlayerPOVHitResult(level, player, ClipContext.Fluid.ANY);
            if (hit.getType() != HitResult.Type.BLOCK)
                return InteractionResultHolder.pass(stack);
            // The liquid goes into the block in front of the hit face, not into the block that was
            // hit.
            BlockPos pos = hit.getBlockPos().relative(hit.getDirection());
            BlockState state = level.getBlockState(pos);
            // Fails if the player lacks permission or the target is something solid; air and
            // non-blocking blocks such as plants or other liquids may be replaced.
            if (!level.mayInteract(player, pos)
                    || !player.mayUseItemAt(pos, hit.getDirection(), stack)
                    || !(state.isAir() || !state.blocksMotion()))
                return InteractionResultHolder.fail(stack);
            if (!level.isClientSide) {
                // Only the server changes the world. A non-liquid replaceable block is broken with
                // its drops first, while an existing liquid is simply overwritten by the
                // `setBlock` below.
                if (!state.isAir() && state.getFluidState().isEmpty())
                    level.destroyBlock(pos, true);
                level.setBlock(pos, BLOCK.get().defaultBlockState(), 3);
            }
            // Creative players keep the full bucket; everyone else gets an empty bucket back.
            return InteractionResultHolder.sidedSuccess(
                    player.getAbilities().instabuild ? stack : new ItemStack(Items.BUCKET),
                    level.isClientSide);
        }
    }

    /**
     * The world-facing part of the liquid: it is invisible and non-solid, and its ticks compute
     * the decay of every cell and push the liquid downward and sideways.
     */
    public static final class PureBlock extends Block implements BucketPickup {
        /**
         * Empty outline, so the cell cannot be targeted or outlined like a solid block.
         */
        protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos,
                CollisionContext context) {
            return Shapes.empty();
        }

        PureBlock() {
            // Light falls with decay as `(7 - decay) / 8 * 10` truncated: a source gives 8.75, so
            // 8, and decay 7 gives 0.
            super(BlockBehaviour.Properties.of().noCollission().noOcclusion().replaceable()
                    .strength(100f).randomTicks().noLootTable()
                    .lightLevel(state -> (int) ((7 - state.getValue(DECAY)) / 8f * 10f)));
            registerDefaultState(stateDefinition.any().setValue(DECAY, 0));
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(DECAY);
        }

        @Override
        protected RenderShape getRenderShape(BlockState state) {
            return RenderShape.INVISIBLE;
        }

        @Override
        protected FluidState getFluidState(BlockState state) {
            // Copies the block's decay into the fluid state so rendering and physics see the same
            // level as the tick logic.
            return FLUID.get().defaultFluidState().setValue(DECAY, state.getValue(DECAY));
        }

        @Override
        protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState old,
                boolean moving) {
            // A delay of 5 matches `PureFluid.getTickDelay`, so new cells settle and spread on the
            // same cadence as neighbour updates.
            level.scheduleTick(pos, this, 5);
        }

        @Override
        protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block block,
                BlockPos from, boolean moving) {
            level.scheduleTick(pos, this, 5);
        }

        @Override
        public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
            // Client-side visual effect only; it passes the level and position to
            // `Hygiene.pureBubbles`.
            Hygiene.pureBubbles.accept(level, pos);
        }

        @Override
        protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity) {
            // Only a source cell on the server has any effect; flowing cells do nothing to
            // entities.
            if (level.isClientSide || state.getValue(DECAY) != 0)
                return;
            if (entity instanceof Player player && !player.hasEffect(WarpEffects.WARP_WARD)) {
                int warp = PlayerWarp.load(player).get(WarpState.Kind.PERMANENT);
                // Higher permanent warp shortens the ward: the divisor is the integer square root,
                // at least 1. For example, warp 49 gives divisor 7 and 200000 / 7 = 28571 ticks,
                // while any warp below 49 (divisor at most 6) exceeds the 32000 cap and gets
                // 32000.
                int div = warp > 0 ? Math.max(1, (int) Math.sqrt(warp)) : 1;
                player.addEffect(new MobEffectInstance(WarpEffects.WARP_WARD,
                        Math.min(32000, 200000 / div), 0, true, true));
                // Using the source consumes it. Players who already have the ward are skipped
                // above, so they do not use it up.
                level.setBlock(pos, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3);
            }
        }

        @Override
        public ItemStack pickupBlock(Player player, LevelAccessor level, BlockPos pos,
                BlockState state) {
            // Only a source can be bucketed; a flowing cell yields an empty stack and is left in
            // place.
            if (state.getValue(DECAY) != 0)
                return ItemStack.EMPTY;
            level.setBlock(pos, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3);
            return new ItemStack(BUCKET.get());
        }

        @Override
        public Optional<SoundEvent> getPickupSound() {
            return Optional.empty();
        }

        // Fluid amount at a position: 0 for air, 1..8 for this fluid, -1 for anything else.
        private int quantity(BlockGetter level, BlockPos pos) {
            BlockState state = level.getBlockState(pos);
            if (state.isAir())
                return 0;
            return state.is(this) ? 8 - state.getValue(DECAY) : -1;
        }

        /**
         * True only for a cell of this block at decay 0.
         */
        private boolean source(BlockGetter level, BlockPos pos) {
            return quantity(level, pos) == 8;
        }

        /**
         * Decides whether liquid may enter a position. Air and this liquid are open, solid blocks
         * and nether portals are closed, and water and lava are never displaced. Any other liquid
         * is displaced only if it is strictly less dense than 1000; other non-blocking blocks are
         * open.
         */
        private boolean flowable(BlockGetter level, BlockPos pos) {
            BlockState state = level.getBlockState(pos);
            if (state.isAir() || state.is(this))
                return true;
            if (state.blocksMotion() || state.is(Blocks.NETHER_PORTAL))
                return false;
            if (!state.getFluidState().isEmpty()) {
                FluidState fluid = state.getFluidState();
                if (fluid.is(FluidTags.WATER) || fluid.is(FluidTags.LAVA))
                    return false;
                return TYPE.get().getDensity() > fluid.getFluidType().getDensity();
            }
            return true;
        }

        /**
         * Flowable and not already this liquid, meaning an actual placement would change the
         * world.
         */
        private boolean displace(BlockGetter level, BlockPos pos) {
            return !level.getBlockState(pos).is(this) && flowable(level, pos);
        }

        /**
         * A negative decay or a position that cannot be displaced is a no-op. Callers pass decay
         * 1..7, and the range of `DECAY` limits what can be stored.
         */
        private void flow(ServerLevel level, BlockPos pos, int decay) {
            if (decay < 0 || !displace(level, pos))
                return;
            BlockState state = level.getBlockState(pos);
            if (!state.isAir()) {
                // Solid-free blocks being washed away drop their items; replaced liquids drop
                // nothing.
                if (state.getFluidState().isEmpty()) {
                    Block.dropResources(state, level, pos);
                }
            }
            level.setBlock(pos, defaultBlockState().setValue(DECAY, decay), 3);
        }

        /**
         * The four horizontal directions in a fixed order; `tick` indexes `costs` by this order,
         * and `flowCost` tries them in this order.
         */
        private static final Direction[] SIDES = {Direction.WEST, Direction.EAST, Direction.NORTH,
                Direction.SOUTH};

        /**
         * Depth-limited search for the nearest drop. It steps sideways through open non-source
         * cells and never turns straight back. It returns the current depth as soon as a neighbour
         * has an open cell beneath it, and recurses to depth 4 at most. It returns 1000 when no
         * drop is in reach.
         */
        private int flowCost(ServerLevel level, BlockPos pos, int depth, Direction previous) {
            int cost = 1000;
            for (Direction dir : SIDES) {
                if (dir == previous.getOpposite())
                    continue;
                BlockPos next = pos.relative(dir);
                // Closed cells and sources are not paths for the search.
                if (!flowable(level, next) || source(level, next))
                    continue;
                // A hole under this neighbour ends the search here; returning the current depth is
                // already no worse than anything deeper.
                if (flowable(level, next.below()))
                    return depth;
                if (depth < 4)
                    cost = Math.min(cost, flowCost(level, next, depth + 1, dir));
            }
            return cost;
        }

        /**
         * Random ticks rerun the full settle-and-spread logic, so cells recover even without a
         * neighbour update.
         */
        @Override
        protected void randomTick(BlockState state, ServerLevel level, BlockPos pos,
                RandomSource random) {
            tick(state, level, pos, random);
        }

        /**
         * Each tick first recomputes this cell's level from its surroundings, then spreads: down
         * if possible, otherwise sideways toward the nearest drop.
         */
        @Override
        protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
            int remaining = 8 - state.getValue(DECAY);
            if (remaining < 8) {
                int expected;
                BlockPos above = pos.above();
                // A cell counts as fed if this liquid sits directly above or diagonally above on
                // any of the four sides; a fed cell is held at amount 7 (decay 1).
                boolean fed = level.getBlockState(above).is(this);
                for (Direction dir : SIDES)
                    fed |= level.getBlockState(above.relative(dir)).is(this);
                if (fed) {
                    expected = 7;
                } else {
                    // Without feeding, the level is one less than the fullest horizontal
                    // neighbour. With no neighbour of this liquid, `max` stays -100, the expected
                    // amount becomes -101, and the cell is removed below.
                    int max = -100;
                    for (Direction dir : SIDES) {
                        int amount = quantity(level, pos.relative(dir));
                        if (amount > 0)
                            max = Math.max(max, amount);
                    }
                    // For example, next to a source (amount 8) a cell expects 7; next to a cell
                    // holding 3 it expects 2.
                    expected = max - 1;
                }
                if (expected != remaining) {
                    remaining = expected;
                    // An amount of zero or less dries the cell out, and nothing below may spread
                    // from it.
                    if (expected <= 0) {
                        level.setBlock(pos, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3);
                        return;
                    } else {
                        // When the level changes, the cell re-ticks in 5 ticks and wakes its
                        // neighbours, so a change ripples outward one cell per step.
                        level.setBlock(pos, state.setValue(DECAY, 8 - expected), 3);
                        level.scheduleTick(pos, this, 5);
                        level.updateNeighborsAt(pos, this);
                    }
                }
            } else {
                // Sources stay at decay 0. Flag 2 sends the state to clients without triggering
                // neighbour updates.
                level.setBlock(pos, state.setValue(DECAY, 0), 2);
            }
            // Falling takes priority over spreading. The cell below gets decay 1, which matches
            // the fed level it will compute for itself.
            if (displace(level, pos.below())) {
                flow(level, pos.below(), 1);
                return;
            }
            // Sideways cells are one decay step weaker: a source spreads at decay 1 and decay 6
            // spreads at 7. A decay-7 cell gives 8 and stops, so liquid reaches at most seven
            // cells from a source on flat ground.
            int meta = 8 - remaining + 1;
            if (meta >= 8)
                return;
            // A non-source cell standing on this liquid, or over an open cell, is part of a
            // falling column and does not spread sideways.
            boolean vertical = level.getBlockState(pos.below()).is(this)
                    || (level.getBlockState(pos).is(this) && flowable(level, pos.below()));
            if (!source(level, pos) && vertical)
                return;
            // Liquid fed from above spreads as if it came from a source.
            if (level.getBlockState(pos.above()).is(this))
                meta = 1;
            int[] costs = new int[4];
            int min = 1000;
            for (int i = 0; i < 4; ++i) {
                BlockPos next = pos.relative(SIDES[i]);
                // Cost 0 means the neighbour has an open cell beneath it. Cost 1000 covers closed
                // cells, sources, and open paths with no drop within reach.
                costs[i] = !flowable(level, next) || source(level, next) ? 1000
                        : flowable(level, next.below()) ? 0 : flowCost(level, next, 1, SIDES[i]);
                min = Math.min(min, costs[i]);
            }
            // Every side tied at the lowest cost receives liquid; `flow` itself refuses closed
            // cells and cells already holding this liquid. On flat ground with no drop in reach,
            // all open sides tie at 1000 and fill evenly.
            for (int i = 0; i < 4; ++i)
                if (costs[i] == min)
                    flow(level, pos.relative(SIDES[i]), meta);
        }
    }

    /**
     * The fluid half of the liquid, consulted by the engine for entity pushing, height, collision
     * shape, sourcehood and buckets; it has no spreading logic of its own.
     */
    public static final class PureFluid extends Fluid {
        @Override
        protected void createFluidStateDefinition(StateDefinition.Builder<Fluid, FluidState> builder) {
            builder.add(DECAY);
        }

        @Override
        public FluidType getFluidType() {
            return TYPE.get();
        }

        @Override
        public Item getBucket() {
            return BUCKET.get();
        }

        /**
         * Other fluids can never flow into and replace this one.
         */
        @Override
        protected boolean canBeReplacedWith(FluidState state, BlockGetter level, BlockPos pos,
                Fluid fluid, Direction dir) {
            return false;
        }

        // Flow vector from neighbouring decay levels, pulled downwards when this fluid lies above.
        @Override
        protected Vec3 getFlow(BlockGetter level, BlockPos pos, FluidState state) {
            Vec3 flow = Vec3.ZERO;
            int decay = state.getValue(DECAY);
            for (Direction dir : Direction.Plane.HORIZONTAL) {
                BlockPos next = pos.relative(dir);
                FluidState other = level.getFluidState(next);
                if (other.getType() == this) {
                    // Each same-liquid neighbour adds a push toward it scaled by how much more
                    // decayed it is, so motion points from fuller cells toward thinner ones.
                    flow = flow.add(dir.getStepX() * (other.getValue(DECAY) - decay), 0,
                            dir.getStepZ() * (other.getValue(DECAY) - decay));
                } else if (!level.getBlockState(next).blocksMotion()) {
                    other = level.getFluidState(next.below());
                    if (other.getType() == this) {
                        // An open side with this liquid one block lower counts as a strong pull
                        // toward the drop: the extra 8 outweighs any same-level difference, for
                        // example 8 for a neighbour below at the same decay.
                        int power = other.getValue(DECAY) - (decay - 8);
                        flow = flow.add(dir.getStepX() * power, 0, dir.getStepZ() * power);
                    }
                }
            }
            // Liquid above plus a wall beside this cell or beside the cell above adds a strong
            // downward component, so entities in a falling column are pulled down.
            if (level.getFluidState(pos.above()).getType() == this) {
                for (Direction dir : Direction.Plane.HORIZONTAL) {
                    if (!level.getBlockState(pos.relative(dir)).blocksMotion()
                            && !level.getBlockState(pos.relative(dir).above()).blocksMotion())
                        continue;
                    flow = flow.normalize().add(0, -6, 0);
                    break;
                }
            }
            return flow.normalize();
        }

        /**
         * Matches the 5-tick delays the block schedules.
         */
        @Override
        public int getTickDelay(LevelReader level) {
            return 5;
        }

        @Override
        protected float getExplosionResistance() {
            return 100f;
        }

        @Override
        public float getHeight(FluidState state, BlockGetter level, BlockPos pos) {
            // A cell with this liquid above is drawn full height so a column looks continuous;
            // otherwise the decay decides the height.
            return level.getFluidState(pos.above()).getType() == this ? 1f : getOwnHeight(state);
        }

        @Override
        public float getOwnHeight(FluidState state) {
            // A source is 0.875 tall and each decay step removes 0.109375, leaving 0.109375 at
            // decay 7.
            return (8 - state.getValue(DECAY)) * 0.875f / 8f;
        }

        @Override
        protected BlockState createLegacyBlock(FluidState state) {
            // Reverse of `PureBlock.getFluidState`: the decay carries over unchanged.
            return BLOCK.get().defaultBlockState().setValue(DECAY, state.getValue(DECAY));
        }

        @Override
        public boolean isSource(FluidState state) {
            // Agrees with `PureBlock.source` and with the decay-0 checks in `entityInside` and
            // `pickupBlock`.
            return state.getValue(DECAY) == 0;
        }

        @Override
        public int getAmount(FluidState state) {
            return 8 - state.getValue(DECAY);
        }

        @Override
        public VoxelShape getShape(FluidState state, BlockGetter level, BlockPos pos) {
            // The box reaches the same height the fluid is drawn at, including the full block when
            // liquid lies above.
            return Shapes.box(0, 0, 0, 1, getHeight(state, level, pos), 1);
        }

    }

}

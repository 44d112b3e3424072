/*
 * Registers and implements four artifice blocks and a plain mirror glass item on the mod event
 * bus. The four blocks are a travel paving stone that buffs living entities walking on it, a
 * warding paving stone whose server ticker repels airborne non-player mobs and places invisible
 * barriers above itself, the barrier itself, and a grate that drops inserted items through itself
 * while open. The register method fills the block, item and block entity registries from the
 * holders declared here, and capabilities exposes the grate's item handler. Ward stone and barrier
 * cooperate only through world state: the barrier looks one or two blocks down for the stone,
 * follows its redstone power, and deletes itself once the stone is gone.
 */
package dev.dalmetec.tc4modern;

import com.mojang.serialization.MapCodec;

import java.util.List;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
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
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.EntityCollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Artifice devices: Warding Barrier, Mirror Glass, Inhibitor Grate,
 * Travel Paving Stone and Warding Paving Stone.
 */
@EventBusSubscriber(modid = "tc4modern", bus = EventBusSubscriber.Bus.MOD)
public final class ArtificeDevices {
    /** Client effect hooks; no-ops by default. */
    public static BiConsumer<Level, BlockPos> travelSparkles = (l, p) -> {};
    /**
     * travelSparkles is called from TravelBlock.stepOn only when the level is client side, and
     * wardRunes from WardBlock.animateTick, so replacing either one affects only what these call
     * sites trigger.
     */
    public static BiConsumer<Level, BlockPos> wardRunes = (l, p) -> {};

    /**
     * Each holder is created from an id alone and is bound during register, so get() on any of
     * them is only usable after that registry has been filled.
     */
    public static final DeferredHolder<Item, Item>
            MIRROR_GLASS = DeferredHolder.create(Registries.ITEM, AlchemyContent.id("mirror_glass"));
    public static final DeferredHolder<Block, GrateBlock>
            GRATE = DeferredHolder.create(Registries.BLOCK, AlchemyContent.id("grate"));
    public static final DeferredHolder<Block, Block>
            TRAVEL = DeferredHolder.create(Registries.BLOCK, AlchemyContent.id("paving_stone_travel"));
    public static final DeferredHolder<Block, WardBlock>
            WARD = DeferredHolder.create(Registries.BLOCK, AlchemyContent.id("paving_stone_warding"));
    /**
     * The barrier gets no BlockItem in register, so within this code it enters the world only
     * through WardEntity.tick.
     */
    public static final DeferredHolder<Block, FenceBlock>
            FENCE = DeferredHolder.create(Registries.BLOCK, AlchemyContent.id("warding_barrier"));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<GrateEntity>>
            GRATE_ENTITY = DeferredHolder.create(Registries.BLOCK_ENTITY_TYPE, AlchemyContent.id("grate"));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<WardEntity>>
            WARD_ENTITY = DeferredHolder.create(Registries.BLOCK_ENTITY_TYPE, AlchemyContent.id("paving_stone_warding"));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<FenceEntity>>
            FENCE_ENTITY = DeferredHolder.create(Registries.BLOCK_ENTITY_TYPE, AlchemyContent.id("warding_barrier"));

    /**
     * Shared base properties for both paving stones; callers chain extra settings onto the
     * returned builder, as TRAVEL adds light level 9.
     */
    static BlockBehaviour.Properties stone() {
        return BlockBehaviour.Properties.of().strength(2f, TC4SoundTypes.res(10f)).sound(SoundType.STONE)
                .requiresCorrectToolForDrops();
    }

    @SubscribeEvent
    static void register(RegisterEvent event) {
        // The item and block entity lambdas below call get() on block holders, so they depend on
        // the block registry having fired before them.
        event.register(Registries.BLOCK, h -> {
            h.register(GRATE.getId(), new GrateBlock(BlockBehaviour.Properties.of()
                    .strength(3f, TC4SoundTypes.res(17f)).sound(SoundType.METAL)
                    .requiresCorrectToolForDrops().noOcclusion().dynamicShape()));
            h.register(TRAVEL.getId(), new TravelBlock(stone().lightLevel(s -> 9)
                    .isValidSpawn((s, l, p, t) -> false)));
            h.register(WARD.getId(), new WardBlock(stone().isValidSpawn((s, l, p, t) -> false)));
            // The barrier is replaceable so players can build into it, is unbreakable at strength
            // -1, and drops nothing; dynamicShape is needed because its collision changes with the
            // entity and with the ward stone's power.
            h.register(FENCE.getId(), new FenceBlock(BlockBehaviour.Properties.of()
                    .replaceable().noOcclusion().dynamicShape().noLootTable().strength(-1f, 0f)));
        });
        event.register(Registries.ITEM, h -> {
            h.register(MIRROR_GLASS.getId(), new Item(new Item.Properties()));
            // FENCE is left out here, which is why the barrier has no item form.
            for (DeferredHolder<Block, ? extends Block> b : List.of(GRATE, TRAVEL, WARD))
                h.register(b.getId(), new BlockItem(b.get(), new Item.Properties()));
        });
        event.register(Registries.BLOCK_ENTITY_TYPE, h -> {
            h.register(GRATE_ENTITY.getId(), BlockEntityType.Builder.of(GrateEntity::new, GRATE.get()).build(null));
            h.register(WARD_ENTITY.getId(), BlockEntityType.Builder.of(WardEntity::new, WARD.get()).build(null));
            h.register(FENCE_ENTITY.getId(), BlockEntityType.Builder.of(FenceEntity::new, FENCE.get()).build(null));
        });
    }

    /**
     * For any side other than UP the lambda returns null, meaning no handler, so only something
     * above the grate (such as a hopper pushing down) can insert.
     */
    @SubscribeEvent
    static void capabilities(RegisterCapabilitiesEvent event) {
        // Only the top face exposes the grate's item handler.
        event.registerBlockEntity(Capabilities.ItemHandler.BLOCK, GRATE_ENTITY.get(),
                (be, dir) -> dir == Direction.UP ? be.handler : null);
    }

    // -- Travel Paving Stone --------------------------------------------------

    static final class TravelBlock extends Block {
        TravelBlock(BlockBehaviour.Properties p) {
            super(p);
        }

        /**
         * Amplifier 1 gives Speed II and amplifier 0 gives Jump Boost I, for 40 ticks each, so the
         * buffs are refreshed while standing on the stone and lapse about two seconds after
         * leaving it; effects apply on both sides, sparkles only on the client.
         */
        @Override
        public void stepOn(Level level, BlockPos pos, BlockState state, Entity entity) {
            if (entity instanceof LivingEntity living) {
                if (level.isClientSide)
                    travelSparkles.accept(level, pos);
                living.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 40, 1));
                living.addEffect(new MobEffectInstance(MobEffects.JUMP, 40, 0));
            }
            super.stepOn(level, pos, state, entity);
        }
    }

    // -- Warding Paving Stone -------------------------------------------------

    public static final class WardBlock extends BaseEntityBlock {
        static final MapCodec<WardBlock> CODEC = simpleCodec(WardBlock::new);

        WardBlock(BlockBehaviour.Properties p) {
            super(p);
        }

        /**
         * Runs on the client's display ticks and fires the rune hook whether or not the stone is
         * powered.
         */
        @Override
        public void animateTick(BlockState s, Level l, BlockPos p, RandomSource random) {
            wardRunes.accept(l, p);
        }

        @Override
        protected MapCodec<? extends BaseEntityBlock> codec() {
            return CODEC;
        }

        @Override
        protected RenderShape getRenderShape(BlockState s) {
            return RenderShape.MODEL;
        }

        @Override
        public BlockEntity newBlockEntity(BlockPos p, BlockState s) {
            return new WardEntity(p, s);
        }

        /**
         * No ticker on the client; createTickerHelper yields null unless t is WARD_ENTITY, so only
         * ward stones run WardEntity.tick.
         */
        @Override
        @SuppressWarnings("unchecked")
        public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level l, BlockState s,
                                                                      BlockEntityType<T> t) {
            return l.isClientSide ? null : createTickerHelper(t,
                    WARD_ENTITY.get(), (lvl, pos, st, be) -> WardEntity.tick(lvl, pos, st, be));
        }
    }

    public static final class WardEntity extends BlockEntity {
        /**
         * Per-stone tick counter, seeded randomly on the first server tick and incremented once
         * per tick after that.
         */
        int count;

        WardEntity(BlockPos p, BlockState s) {
            super(WARD_ENTITY.get(), p, s);
        }

        static void tick(Level l, BlockPos p, BlockState s, WardEntity tile) {
            // Seeding with 0 to 99 staggers neighbouring stones so they do not pulse on the same
            // tick; a roll of 0 leaves it at 0, and it is rolled again next tick.
            if (tile.count == 0)
                tile.count = l.random.nextInt(100);
            // Every fifth tick, and only while unpowered, it scans a 1x3x1 column starting at the
            // stone's own block and grown by 0.1 on every side.
            if (tile.count % 5 == 0 && !l.hasNeighborSignal(p)) {
                List<LivingEntity> es = l.getEntitiesOfClass(LivingEntity.class,
                        new AABB(p.getX(), p.getY(), p.getZ(), p.getX() + 1, p.getY() + 3, p.getZ() + 1)
                                .inflate(0.1D));
                for (LivingEntity e : es) {
                    // Players and entities on the ground are skipped, so only airborne mobs and
                    // other living entities are pushed.
                    if (!e.onGround() && !(e instanceof Player)) {
                        // Converts yaw to radians after turning it around by 180°; for yRot 0
                        // (facing +Z) angle is π, giving a push of (0, -0.1, -0.2), so the entity
                        // is shoved backwards and down.
                        float angle = (e.getYRot() + 180f) * ((float) Math.PI / 180f);
                        e.push(-Mth.sin(angle) * 0.2f, -0.1D, Mth.cos(angle) * 0.2f);
                    }
                }
            }
            // Placement runs every 100 ticks; with a seed of 37 the first one comes after 63
            // ticks. It does not check power, so barriers appear even on a powered stone, where
            // they are simply passable.
            if (++tile.count % 100 == 0) {
                // Place barriers in the two replaceable blocks above.
                for (int y = 1; y <= 2; y++) {
                    BlockPos to = p.above(y);
                    // Only replaceable spots are filled; an existing barrier also passes, but
                    // setting the identical state is not a change, and flag 3 notifies neighbours
                    // and clients.
                    if (l.getBlockState(to).canBeReplaced())
                        l.setBlock(to, FENCE.get().defaultBlockState(), 3);
                }
            }
        }
    }

    // -- Warding Barrier ------------------------------------------------------

    public static final class FenceBlock extends BaseEntityBlock {
        static final MapCodec<FenceBlock> CODEC = simpleCodec(FenceBlock::new);

        FenceBlock(BlockBehaviour.Properties p) {
            super(p);
        }

        @Override
        protected MapCodec<? extends BaseEntityBlock> codec() {
            return CODEC;
        }

        @Override
        protected RenderShape getRenderShape(BlockState s) {
            // Together with the empty outline shape below, the barrier can be neither seen nor
            // targeted.
            return RenderShape.INVISIBLE;
        }

        @Override
        protected VoxelShape getShape(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) {
            return Shapes.empty();
        }

        @Override
        protected VoxelShape getCollisionShape(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) {
            // Only non-player living entities can ever collide; players, items and projectiles
            // always pass through.
            if (c instanceof EntityCollisionContext ec && ec.getEntity() instanceof LivingEntity
                    && !(ec.getEntity() instanceof Player)) {
                // The supporting ward stone is one or two blocks below.
                BlockPos below = p.below(l.getBlockState(p.below()).is(WARD.get()) ? 1 : 2);
                // Getters that are not a full Level give empty collision, and a powered ward stone
                // makes the barrier passable.
                if (l instanceof Level level && !level.hasNeighborSignal(below))
                    return Shapes.block();
            }
            return Shapes.empty();
        }

        /**
         * Mirrors the collision rule for pathfinding: OPEN only when a powered ward stone sits one
         * or two below, otherwise BLOCKED, so mobs plan routes around unpowered barriers. The
         * level comes from the getter or the mob, and if neither yields one, the result is always
         * BLOCKED.
         */
        @Override
        public PathType getBlockPathType(BlockState state, BlockGetter l, BlockPos p, Mob mob) {
            Level level = l instanceof Level lv ? lv : mob != null ? mob.level() : null;
            for (int y = 1; y <= 2; y++) {
                if (l.getBlockState(p.below(y)).is(WARD.get()) && level != null
                        && level.hasNeighborSignal(p.below(y)))
                    return PathType.OPEN;
            }
            return PathType.BLOCKED;
        }

        @Override
        public BlockEntity newBlockEntity(BlockPos p, BlockState s) {
            return new FenceEntity(p, s);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level l, BlockState s,
                                                                      BlockEntityType<T> t) {
            return l.isClientSide ? null : createTickerHelper(t,
                    FENCE_ENTITY.get(), (lvl, pos, st, be) -> FenceEntity.tick(lvl, pos, st, be));
        }
    }

    /** Every 100 ticks, removes itself when no ward stone lies one or two blocks below. */
    public static final class FenceEntity extends BlockEntity {
        int count;

        FenceEntity(BlockPos p, BlockState s) {
            super(FENCE_ENTITY.get(), p, s);
        }

        /**
         * Uses the same random stagger as WardEntity; the removal check runs every 100 ticks and
         * passes false so no moving-block handling is requested.
         */
        static void tick(Level l, BlockPos p, BlockState s, FenceEntity tile) {
            if (tile.count == 0)
                tile.count = l.random.nextInt(100);
            if (++tile.count % 100 == 0 && !l.getBlockState(p.below()).is(WARD.get())
                    && !l.getBlockState(p.below(2)).is(WARD.get()))
                l.removeBlock(p, false);
        }
    }

    // -- Inhibitor Grate ------------------------------------------------------

    public static final class GrateBlock extends BaseEntityBlock {
        /**
         * Defaults to false, so a freshly placed grate is open.
         */
        public static final BooleanProperty CLOSED = BooleanProperty.create("closed");
        public static final MapCodec<GrateBlock> CODEC = simpleCodec(GrateBlock::new);
        /**
         * A 3-pixel slab filling the top of the block, from 13/16 to 1.
         */
        static final VoxelShape SHAPE = Block.box(0, 13, 0, 16, 16, 16);

        GrateBlock(BlockBehaviour.Properties p) {
            super(p);
            registerDefaultState(stateDefinition.any().setValue(CLOSED, false));
        }

        @Override
        protected MapCodec<? extends BaseEntityBlock> codec() {
            return CODEC;
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
            b.add(CLOSED);
        }

        @Override
        protected RenderShape getRenderShape(BlockState s) {
            return RenderShape.MODEL;
        }

        @Override
        protected VoxelShape getShape(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) {
            return SHAPE;
        }

        @Override
        protected VoxelShape getCollisionShape(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) {
            // Only item entities over an open grate get an empty shape and fall through;
            // everything else, and all entities once closed, stands on the slab.
            return !s.getValue(CLOSED) && c instanceof EntityCollisionContext ec
                    && ec.getEntity() instanceof ItemEntity ? Shapes.empty() : SHAPE;
        }

        @Override
        public BlockEntity newBlockEntity(BlockPos p, BlockState s) {
            return new GrateEntity(p, s);
        }

        /**
         * No-op when the state already matches, so repeated neighbour updates do not replay the
         * trapdoor sound; flag 3 sends the change to clients.
         */
        void toggle(Level l, BlockPos p, BlockState s, boolean closed) {
            if (s.getValue(CLOSED) != closed) {
                l.setBlock(p, s.setValue(CLOSED, closed), 3);
                l.playSound(null, p, closed ? SoundEvents.IRON_TRAPDOOR_CLOSE : SoundEvents.IRON_TRAPDOOR_OPEN,
                        SoundSource.BLOCKS, 1f, 1f);
            }
        }

        @Override
        protected InteractionResult useWithoutItem(BlockState s, Level l, BlockPos p, Player player,
                                                   BlockHitResult hit) {
            // Only the server toggles; sidedSuccess still reports success on the client so the
            // hand swings.
            if (!l.isClientSide)
                toggle(l, p, s, !s.getValue(CLOSED));
            return InteractionResult.sidedSuccess(l.isClientSide);
        }

        @Override
        protected void neighborChanged(BlockState s, Level l, BlockPos p, Block b, BlockPos from,
                                       boolean moving) {
            // Powered means closed, and any neighbour update re-syncs the grate to its power,
            // overriding an earlier manual toggle.
            if (!l.isClientSide)
                toggle(l, p, s, l.hasNeighborSignal(p));
        }
    }

    /** While open, items inserted through the handler are dropped through the grate. */
    public static final class GrateEntity extends BlockEntity {
        GrateEntity(BlockPos p, BlockState s) {
            super(GRATE_ENTITY.get(), p, s);
        }

        /** Insert-only handler: accepts stacks while open and never holds or yields anything. */
        final IItemHandler handler = new IItemHandler() {
            @Override
            public int getSlots() {
                // A single slot that always reads as empty, so nothing can be seen or extracted
                // through the handler.
                return 1;
            }

            @Override
            public ItemStack getStackInSlot(int slot) {
                return ItemStack.EMPTY;
            }

            @Override
            public int getSlotLimit(int slot) {
                return 64;
            }

            @Override
            public boolean isItemValid(int slot, ItemStack stack) {
                // Whether insertion is allowed follows CLOSED on the current block state.
                return !getBlockState().getValue(GrateBlock.CLOSED);
            }

            @Override
            public ItemStack extractItem(int slot, int amount, boolean simulate) {
                return ItemStack.EMPTY;
            }

            @Override
            public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
                // An empty stack or a closed grate returns the stack untouched, which reports that
                // nothing was accepted.
                if (stack.isEmpty() || !isItemValid(slot, stack))
                    return stack;
                // At most 64 items move per call: an 80-item stack drops 64 and returns 16. A
                // simulated call computes the same remainder without spawning anything.
                int n = Math.min(64, stack.getCount());
                if (!simulate && !level.isClientSide) {
                    // Spawns at y + 0.6, below the slab's underside at 0.8125, so the item starts
                    // beneath the grate and falls with its -0.1 downward velocity.
                    ItemEntity item = new ItemEntity(level, worldPosition.getX() + 0.5D,
                            worldPosition.getY() + 0.6D, worldPosition.getZ() + 0.5D,
                            stack.copyWithCount(n));
                    item.setDeltaMovement(0, -0.1D, 0);
                    level.addFreshEntity(item);
                }
                return stack.copyWithCount(stack.getCount() - n);
            }
        };
    }
}

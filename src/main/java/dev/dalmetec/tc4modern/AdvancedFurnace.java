/*
 * Turns a ring of alchemical blocks around an essentia furnace into one multiblock machine, and
 * runs that machine. A wand use on a construct looks for a furnace within one block whose 3x3x2
 * surroundings match BLUEPRINT, charges the wand, and swaps every position except the top centre
 * for a FurnaceBlock state whose PART value records its role. The part-0 core entity takes in
 * dropped items, spending heat and two power pools that it refills from the vis network every
 * fifth tick, and stores the resulting aspects. Part-1 blocks carry nozzle entities that serve the
 * core's essentia to tubes. Breaking any part turns the rest back into their original blocks.
 */
package dev.dalmetec.tc4modern;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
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
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.EntityCollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.RegisterEvent;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.aspects.AspectList;
import thaumcraft.api.aspects.IEssentiaTransport;

public final class AdvancedFurnace {
    /**
     * Roles: 0 is the bottom centre (the former furnace), 1 a bottom edge (nozzle), 4 a bottom
     * corner, 3 a top edge and 2 a top corner; the top centre never gets a part.
     */
    public static final IntegerProperty PART = IntegerProperty.create("part", 0, 4);

    /**
     * These holders bind to the objects that Registration registers under the same ids.
     */
    public static final DeferredHolder<Block, FurnaceBlock> BLOCK =
            DeferredHolder.create(Registries.BLOCK, AlchemyContent.id("advanced_alchemical_furnace"));
    public static final DeferredHolder<Block, Block> CONSTRUCT =
            DeferredHolder.create(Registries.BLOCK, AlchemyContent.id("advanced_alchemical_construct"));
    public static final DeferredHolder<Item, Item> CONSTRUCT_ITEM =
            DeferredHolder.create(Registries.ITEM, AlchemyContent.id("advanced_alchemical_construct"));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<CoreEntity>> CORE =
            DeferredHolder.create(Registries.BLOCK_ENTITY_TYPE, AlchemyContent.id("advanced_alchemical_furnace"));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<NozzleEntity>> NOZZLE =
            DeferredHolder.create(Registries.BLOCK_ENTITY_TYPE, AlchemyContent.id("advanced_alchemical_furnace_nozzle"));

    @EventBusSubscriber(modid = "tc4modern", bus = EventBusSubscriber.Bus.MOD)
    static final class Registration {
        @SubscribeEvent
        static void register(RegisterEvent e) {
            // The item and block-entity handlers below call get() on block holders, so they rely
            // on the block registry being filled first.
            e.register(Registries.BLOCK, h -> {
                h.register(BLOCK.getId(), new FurnaceBlock(BlockBehaviour.Properties.of()
                        .strength(3.0F, 17.0F).sound(SoundType.METAL).noOcclusion().lightLevel(s -> 0)));
                h.register(CONSTRUCT.getId(), new Block(BlockBehaviour.Properties.of()
                        .strength(3.0F, TC4SoundTypes.res(17.0F)).sound(SoundType.METAL).requiresCorrectToolForDrops()));
            });
            e.register(Registries.ITEM, h -> h.register(CONSTRUCT_ITEM.getId(),
                    new BlockItem(CONSTRUCT.get(), new Item.Properties())));
            e.register(Registries.BLOCK_ENTITY_TYPE, h -> {
                h.register(CORE.getId(), BlockEntityType.Builder.of(CoreEntity::new, BLOCK.get()).build(null));
                // The nozzle type is valid on the same block as the core; newBlockEntity chooses
                // between them by PART.
                h.register(NOZZLE.getId(), BlockEntityType.Builder.of(NozzleEntity::new, BLOCK.get()).build(null));
            });
        }
    }

    static Block alembic() { return EssentiaDevices.ALEMBIC.get(); }

    // [layer][x][z] around the furnace: 1 alembic, 2 alchemical construct, 3 furnace, 4 advanced construct, 0 anything
    static final int[][][] BLUEPRINT = {
            {{4, 4, 4}, {4, 3, 4}, {4, 4, 4}},
            {{1, 2, 1}, {2, 0, 2}, {1, 2, 1}},
    };

    /**
     * Kind codes are the ones used in BLUEPRINT; 0, or any other value, accepts any block, which
     * leaves the top centre free.
     */
    static boolean matches(Level level, BlockPos pos, int kind) {
        BlockState s = level.getBlockState(pos);
        return switch (kind) {
            case 1 -> s.is(alembic());
            case 2 -> s.is(AlchemyMachines.CONSTRUCT.get());
            case 3 -> s.is(EssentiaDevices.FURNACE.get());
            case 4 -> s.is(CONSTRUCT.get());
            default -> true;
        };
    }

    /**
     * Returns true when the structure was formed (or, on the client, would be). Each member lies
     * within one block of the core in every axis, so searching the 27 positions around the clicked
     * block finds any furnace that could be the core.
     */
    public static boolean create(UseOnContext context, ItemStack wand) {
        Level level = context.getLevel();
        Player player = context.getPlayer();
        BlockPos hit = context.getClickedPos();
        BlockState clicked = level.getBlockState(hit);
        if (player == null || !(clicked.is(CONSTRUCT.get()) || clicked.is(AlchemyMachines.CONSTRUCT.get())))
            return false;
        if (!ResearchProgress.completed(player.getPersistentData()).contains("ADVALCHEMYFURNACE"))
            return false;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    BlockPos core = hit.offset(dx, dy, dz);
                    if (!level.getBlockState(core).is(EssentiaDevices.FURNACE.get()))
                        continue;
                    boolean ok = true;
                    // ay selects the layer and ax+1, az+1 the cell; e.g. ax=-1, ay=1, az=-1 reads
                    // BLUEPRINT[1][0][0] = 1, an alembic. The "&& ok" stops the loops at the first
                    // mismatch.
                    for (int ax = -1; ax <= 1 && ok; ax++)
                        for (int ay = 0; ay <= 1 && ok; ay++)
                            for (int az = -1; az <= 1 && ok; az++)
                                ok = matches(level, core.offset(ax, ay, az), BLUEPRINT[ay][ax + 1][az + 1]);
                    if (!ok) continue;
                    AspectList cost = new AspectList().add(Aspect.FIRE, 50).add(Aspect.WATER, 50).add(Aspect.ORDER, 50);
                    // The false call decides the outcome on both sides; the client stops here, and
                    // only the server repeats it with true before changing any blocks.
                    if (!WandData.consumeCrafting(wand, cost, false, player)) return false;
                    if (level.isClientSide) return true;
                    if (!WandData.consumeCrafting(wand, cost, true, player)) return false;
                    for (int ax = -1; ax <= 1; ax++)
                        for (int ay = 0; ay <= 1; ay++)
                            for (int az = -1; az <= 1; az++) {
                                // The top centre is left as it is, matching its kind 0 in the
                                // blueprint.
                                if (ay == 1 && ax == 0 && az == 0) continue;
                                boolean edge = (ax == 0) != (az == 0);
                                // Example: ax=1, az=0 is an edge, so it becomes 1 on the bottom
                                // and 3 on top; ax=1, az=1 is a corner, so it becomes 4 on the
                                // bottom and 2 on top.
                                int part = ay == 0 ? (ax == 0 && az == 0 ? 0 : (edge ? 1 : 4)) : (edge ? 3 : 2);
                                BlockPos at = core.offset(ax, ay, az);
                                // The old furnace's contents are cleared and its entity removed
                                // first, so the new state gets a fresh entity from newBlockEntity.
                                if (level.getBlockEntity(at) instanceof AlchemicalFurnaceEntity furnace)
                                    furnace.clearContent();
                                level.removeBlockEntity(at);
                                // Flag 2 updates clients without notifying neighbours; neighbours
                                // are notified in one pass afterwards, once the whole structure
                                // exists.
                                level.setBlock(at, BLOCK.get().defaultBlockState().setValue(PART, part), 2);
                            }
                    for (int ax = -1; ax <= 1; ax++)
                        for (int ay = 0; ay <= 1; ay++)
                            for (int az = -1; az <= 1; az++)
                                level.updateNeighborsAt(core.offset(ax, ay, az), BLOCK.get());
                    level.playSound(null, core, SoundEvent.createVariableRangeEvent(AlchemyContent.id("wand")), SoundSource.BLOCKS, 1, 1);
                    if (level instanceof ServerLevel server)
                        for (int ax = -1; ax <= 1; ax++)
                            for (int ay = 0; ay <= 1; ay++)
                                for (int az = -1; az <= 1; az++) {
                                    BlockPos at = core.offset(ax, ay, az);
                                    // Six enchant particles per position, across all 18 positions,
                                    // including the untouched top centre.
                                    server.sendParticles(ParticleTypes.ENCHANT, at.getX() + 0.5, at.getY() + 0.5, at.getZ() + 0.5, 6, 0.3, 0.3, 0.3, 0.05);
                                }
                    return true;
                }
            }
        }
        // No furnace near the clicked block completed the pattern.
        return false;
    }

    /**
     * Inverse of the part mapping in create; the default branch covers part 2, the top-corner
     * alembics.
     */
    static BlockState original(int part) {
        return switch (part) {
            case 0 -> EssentiaDevices.FURNACE.get().defaultBlockState();
            case 1, 4 -> CONSTRUCT.get().defaultBlockState();
            case 3 -> AlchemyMachines.CONSTRUCT.get().defaultBlockState();
            default -> alembic().defaultBlockState();
        };
    }

    public static final class FurnaceBlock extends BaseEntityBlock {
        /**
         * Levels whose structure is being reverted, compared by identity; onRemove returns early
         * for these, so the setBlock calls made by the revert do not start another revert.
         */
        static final Set<Level> RESTORING = Collections.newSetFromMap(new IdentityHashMap<>());
        static final com.mojang.serialization.MapCodec<FurnaceBlock> CODEC = simpleCodec(FurnaceBlock::new);
        /**
         * 11.2 pixels tall; non-living entities such as dropped items get this lower shape on the
         * core, so they can sink into its space and reach entityInside.
         */
        static final VoxelShape LOW = Block.box(0, 0, 0, 16, 11.2, 16);

        FurnaceBlock(Properties properties) {
            super(properties);
            registerDefaultState(stateDefinition.any().setValue(PART, 0));
        }

        @Override protected com.mojang.serialization.MapCodec<? extends BaseEntityBlock> codec() { return CODEC; }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(PART);
        }

        @Override
        protected RenderShape getRenderShape(BlockState state) {
            // Only the core is drawn; other parts are invisible.
            return state.getValue(PART) == 0 ? RenderShape.ENTITYBLOCK_ANIMATED : RenderShape.INVISIBLE;
        }

        @Override
        public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
            // Parts 2, 3 and 4 have no block entity.
            return state.getValue(PART) == 0 ? new CoreEntity(pos, state)
                    : state.getValue(PART) == 1 ? new NozzleEntity(pos, state) : null;
        }

        @Override
        public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
            // Tickers run on both sides; the tick methods do their own side checks.
            if (type == CORE.get()) return (lvl, pos, st, be) -> ((CoreEntity) be).tick();
            if (type == NOZZLE.get()) return (lvl, pos, st, be) -> ((NozzleEntity) be).tick();
            return null;
        }

        @Override
        protected VoxelShape getCollisionShape(BlockState state, BlockGetter getter, BlockPos pos, CollisionContext context) {
            return state.getValue(PART) == 0 && context instanceof EntityCollisionContext ec
                    && ec.getEntity() != null && !(ec.getEntity() instanceof LivingEntity) ? LOW : Shapes.block();
        }

        @Override
        public int getLightEmission(BlockState state, BlockGetter getter, BlockPos pos) {
            // Light is heat/500*12 once heat is above 100; e.g. heat 250 gives 6, and heat 550
            // (the most a refill can reach) gives 13.
            return state.getValue(PART) == 0 && getter.getBlockEntity(pos) instanceof CoreEntity core && core.heat > 100
                    ? (int) (core.heat / 500.0F * 12.0F) : 0;
        }

        @Override
        protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity) {
            // Handled on the server, on the core only, and only for dropped items.
            if (level.isClientSide || state.getValue(PART) != 0 || !(entity instanceof ItemEntity itemEntity)) return;
            if (level.getBlockEntity(pos) instanceof CoreEntity core && core.process(itemEntity.getItem())) {
                // One item is consumed per accepted call; the core's processed cooldown limits how
                // often that happens.
                ItemStack stack = itemEntity.getItem().copy();
                stack.shrink(1);
                level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                        InfusionContent.MatrixEntity.sound("bubble"), SoundSource.BLOCKS,
                        0.2F, 1.0F + level.random.nextFloat() * 0.4F);
                // The entity is discarded once its last item is used; otherwise it keeps the
                // reduced stack.
                if (stack.isEmpty()) entity.discard();
                else itemEntity.setItem(stack);
            }
        }

        @Override protected boolean hasAnalogOutputSignal(BlockState state) { return true; }

        @Override
        protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos) {
            // Only nozzle parts report a signal: floor(vis/500*14), plus 1 if any vis is stored.
            // E.g. vis 250 gives 7+1=8, vis 1 gives 1 and vis 500 gives 15.
            return level.getBlockEntity(pos) instanceof NozzleEntity nozzle && nozzle.furnace() != null
                    ? Mth.floor(nozzle.furnace().vis / 500.0F * 14.0F) + (nozzle.furnace().vis > 0 ? 1 : 0) : 0;
        }

        @Override
        protected List<ItemStack> getDrops(BlockState state, LootParams.Builder builder) {
            // Each part drops the block it replaced, so breaking a part returns the consumed
            // member.
            return List.of(new ItemStack(original(state.getValue(PART)).getBlock()));
        }

        @Override
        public ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state) {
            return new ItemStack(original(state.getValue(PART)).getBlock());
        }

        @Override
        protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
            super.onRemove(state, level, pos, newState, moving);
            // A state change to another FurnaceBlock state, or a removal caused by an ongoing
            // revert, leaves the structure alone.
            if (level.isClientSide || newState.is(this) || RESTORING.contains(level)) return;
            BlockPos core = null;
            if (state.getValue(PART) == 0) {
                core = pos;
            } else {
                // A non-core part is always within one block of its core, so this 3x3x3 search
                // finds it; betweenClosed reuses one mutable position, hence immutable().
                for (BlockPos at : BlockPos.betweenClosed(pos.offset(-1, -1, -1), pos.offset(1, 1, 1))) {
                    BlockState st = level.getBlockState(at);
                    if (st.is(this) && st.getValue(PART) == 0) { core = at.immutable(); break; }
                }
            }
            // No core nearby means there is nothing to revert.
            if (core == null) return;
            RESTORING.add(level);
            // The finally block clears the guard even if a setBlock throws, so later removals in
            // this level still revert.
            try {
                // This loop also covers the core itself when it is not the broken block; the
                // broken position is skipped because it is already being replaced.
                for (int dx = -1; dx <= 1; dx++)
                    for (int dy = 0; dy <= 1; dy++)
                        for (int dz = -1; dz <= 1; dz++) {
                            BlockPos at = core.offset(dx, dy, dz);
                            if (at.equals(pos)) continue;
                            BlockState st = level.getBlockState(at);
                            if (st.is(this)) level.setBlock(at, original(st.getValue(PART)), 3);
                        }
                if (!core.equals(pos) && level.getBlockState(core).is(this))
                    level.setBlock(core, original(0), 3);
            } finally {
                RESTORING.remove(level);
            }
        }

        @Override
        public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
            // Relies on vis reaching the client through sync.
            if (state.getValue(PART) == 0 && level.getBlockEntity(pos) instanceof CoreEntity core && core.vis > 0)
                AdvancedFurnaceClient.bubbles(level, pos, random);
        }
    }

    /**
     * Holds the stored aspects and their total in vis, a heat pool fed by fire, power1 fed by
     * entropy, power2 fed by water, and a processed cooldown in ticks.
     */
    public static final class CoreEntity extends BlockEntity {
        static final int MAX_VIS = 500;
        static final int MAX_POWER = 500;

        public AspectList aspects = new AspectList();
        public int vis;
        public int heat;
        public int power1;
        public int power2;
        public int processed;

        int count;

        CoreEntity(BlockPos pos, BlockState state) {
            super(CORE.get(), pos, state);
        }

        /**
         * Flag 3 pushes the packet built by getUpdatePacket and getUpdateTag, so the client gets
         * current vis and heat for bubbles and light.
         */
        void sync() {
            setChanged();
            if (level != null)
                level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
        }

        @Override
        protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
            super.saveAdditional(tag, registries);
            aspects.writeToNBT(tag);
            // Stored as shorts; refills stop once a pool is above 500, so these values stay far
            // below the short limit.
            tag.putShort("power1", (short) power1);
            tag.putShort("power2", (short) power2);
            tag.putShort("vis", (short) vis);
            tag.putShort("heat", (short) heat);
        }

        @Override
        protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
            super.loadAdditional(tag, registries);
            aspects = new AspectList();
            aspects.readFromNBT(tag);
            power1 = tag.getShort("power1");
            power2 = tag.getShort("power2");
            vis = tag.getShort("vis");
            int old = heat;
            heat = tag.getShort("heat");
            // Light depends on heat, so the client relights when heat crosses a multiple of 50;
            // e.g. 149 to 150 moves from bucket 2 to bucket 3.
            if (level != null && level.isClientSide && old / 50 != heat / 50)
                level.getLightEngine().checkBlock(worldPosition);
        }

        @Override public CompoundTag getUpdateTag(HolderLookup.Provider registries) { return saveWithoutMetadata(registries); }
        @Override public ClientboundBlockEntityDataPacket getUpdatePacket() { return ClientboundBlockEntityDataPacket.create(this); }

        /**
         * count advances on both sides, but all other work is server-only. The cooldown drops
         * every tick; pool updates run on every fifth tick.
         */
        void tick() {
            count++;
            if (!(level instanceof ServerLevel server)) return;
            if (processed > 0) processed--;
            if (count % 5 != 0) return;
            // The post-decrement keeps the old value in prevHeat while heat loses 1 on each pass.
            int prevHeat = heat > 0 ? heat-- : heat;
            // Each pool draws up to 50 of its aspect only while it is at or below 500, so it can
            // reach 550 at most.
            if (heat <= MAX_POWER)
                heat += VisNetwork.drain(server, worldPosition, Aspect.FIRE, 50, (n, c) -> {});
            if (power1 <= MAX_POWER)
                power1 += VisNetwork.drain(server, worldPosition, Aspect.ENTROPY, 50, (n, c) -> {});
            if (power2 <= MAX_POWER)
                power2 += VisNetwork.drain(server, worldPosition, Aspect.WATER, 50, (n, c) -> {});
            // Sync and relight only when heat changes bucket; e.g. 150 decaying to 149 triggers
            // them, 140 to 139 does not.
            if (prevHeat / 50 != heat / 50) {
                sync();
                level.getLightEngine().checkBlock(worldPosition);
            }
        }

        /**
         * Empty stacks give null rather than an aspect lookup.
         */
        AspectList tags(ItemStack stack) {
            return stack.isEmpty() ? null : AlchemicalFurnaceEntity.tags(stack, level);
        }

        /**
         * Rejects the item while the cooldown runs, if the item has no aspects, if storing it
         * would push the total above 500, or if heat is below twice its aspect total or either
         * power pool is below that total.
         */
        boolean process(ItemStack stack) {
            if (processed != 0) return false;
            AspectList tagList = tags(stack);
            if (tagList == null || tagList.size() == 0) return false;
            if (tagList.visSize() + aspects.visSize() > MAX_POWER) return false;
            int visCost = tagList.visSize();
            if (visCost * 2 > heat || visCost > power1 || visCost > power2) return false;
            heat -= visCost * 2;
            power1 -= visCost;
            power2 -= visCost;
            // Lower heat after spending means a longer cooldown; e.g. an item with aspect total 10
            // taken at heat 270 leaves 250, giving 5 + 0.5*100 = 55 ticks. Heat of 500 or more
            // gives 5.
            processed += 5 + (int) Math.max(0, (1 - heat / 500.0F) * 100);
            aspects.add(tagList);
            vis = aspects.visSize();
            sync();
            return true;
        }
    }

    /**
     * facing points away from the core; it is found on the first tick by checking the six
     * neighbours for a core and is not recomputed afterwards.
     */
    public static final class NozzleEntity extends BlockEntity implements IEssentiaTransport {
        Direction facing;

        NozzleEntity(BlockPos pos, BlockState state) {
            super(NOZZLE.get(), pos, state);
        }

        void tick() {
            if (facing != null) return;
            for (Direction d : Direction.values())
                if (level.getBlockEntity(worldPosition.relative(d)) instanceof CoreEntity) {
                    facing = d.getOpposite();
                    return;
                }
        }

        /**
         * Looks the core up again on each call; null until facing is set, or once no core is
         * behind the nozzle.
         */
        CoreEntity furnace() {
            return facing != null && level.getBlockEntity(worldPosition.relative(facing.getOpposite())) instanceof CoreEntity core
                    ? core : null;
        }

        /**
         * All or nothing: if the core holds less than the amount asked for, nothing is removed.
         */
        boolean take(Aspect aspect, int amount) {
            CoreEntity furnace = furnace();
            if (furnace == null || furnace.aspects.getAmount(aspect) < amount) return false;
            furnace.aspects.remove(aspect, amount);
            furnace.vis = furnace.aspects.visSize();
            furnace.sync();
            return true;
        }

        /**
         * Tubes may connect and draw only on the facing side. Nothing can be inserted, and the
         * nozzle exerts no suction.
         */
        @Override public boolean isConnectable(Direction direction) { return direction == facing; }
        @Override public boolean canInputFrom(Direction direction) { return false; }
        @Override public boolean canOutputTo(Direction direction) { return direction == facing; }
        @Override public void setSuction(Aspect aspect, int amount) {}
        @Override public boolean renderExtendedTube() { return false; }
        @Override public int getMinimumSuction() { return 0; }
        @Override public Aspect getSuctionType(Direction direction) { return null; }
        @Override public int getSuctionAmount(Direction direction) { return 0; }

        @Override
        public Aspect getEssentiaType(Direction direction) {
            CoreEntity core = furnace();
            // Only the first aspect in the core's list is offered, together with its full amount
            // below.
            return core != null && core.aspects.size() > 0 ? core.aspects.getAspects()[0] : null;
        }

        @Override
        public int getEssentiaAmount(Direction direction) {
            CoreEntity core = furnace();
            return core != null && core.aspects.size() > 0 ? core.aspects.getAmount(core.aspects.getAspects()[0]) : 0;
        }

        @Override
        public int takeEssentia(Aspect aspect, int amount, Direction direction) {
            // Returns the full requested amount or 0, never a partial amount.
            return canOutputTo(direction) && take(aspect, amount) ? amount : 0;
        }

        @Override public int addEssentia(Aspect aspect, int amount, Direction direction) { return 0; }
    }
}

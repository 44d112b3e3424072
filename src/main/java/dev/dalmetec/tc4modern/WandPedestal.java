/*
 * Registers a pedestal block with a block entity, a focus block that sits on top of it, and
 * several items. The pedestal holds one wand or non-ring accessory, and right-clicking either
 * block swaps that item with the player's hand through PedestalEntity.interact. On the server,
 * every fifth tick the pedestal takes one unit of a primal aspect from an aura node within 8
 * blocks and adds 100 centivis to the held item. With a focus above it, compound aspects are
 * broken down into primals. The drain state is saved and synced for the client renderer, and the
 * comparator output follows the fill level.
 */
package dev.dalmetec.tc4modern;

import baubles.api.BaubleType;
import baubles.api.IBauble;

import com.mojang.serialization.MapCodec;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.component.CustomData;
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
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.RegisterEvent;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.aspects.AspectList;
import thaumcraft.common.lib.research.ResearchManager;
import thaumcraft.common.lib.vis.VisStorage;

@EventBusSubscriber(modid = "tc4modern", bus = EventBusSubscriber.Bus.MOD)
public final class WandPedestal {
    private WandPedestal() {
    }

    /**
     * These holders only fix ids here; register below creates the objects. The pedestal block, its
     * block entity type and its block item share the id "wand_pedestal" in separate registries.
     */
    public static final DeferredHolder<Block, Block> PEDESTAL = DeferredHolder.create(Registries.BLOCK, AlchemyContent.id("wand_pedestal"));
    public static final DeferredHolder<Block, Block> FOCUS = DeferredHolder.create(Registries.BLOCK, AlchemyContent.id("wand_pedestal_focus"));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<PedestalEntity>> PEDESTAL_ENTITY = DeferredHolder.create(Registries.BLOCK_ENTITY_TYPE, AlchemyContent.id("wand_pedestal"));
    public static final DeferredHolder<Item, Item> PRIMAL_CHARM = DeferredHolder.create(Registries.ITEM, AlchemyContent.id("primal_charm"));
    public static final DeferredHolder<Item, Item> MUNDANE_AMULET = DeferredHolder.create(Registries.ITEM, AlchemyContent.id("mundane_amulet"));
    public static final DeferredHolder<Item, Item> MUNDANE_RING = DeferredHolder.create(Registries.ITEM, AlchemyContent.id("mundane_ring"));
    public static final DeferredHolder<Item, Item> MUNDANE_BELT = DeferredHolder.create(Registries.ITEM, AlchemyContent.id("mundane_belt"));
    public static final DeferredHolder<Item, Item> VIS_AMULET = DeferredHolder.create(Registries.ITEM, AlchemyContent.id("vis_amulet"));

    /**
     * The block-entity and item callbacks call PEDESTAL.get() and FOCUS.get(), so the block
     * registry must be filled before those registries are.
     */
    @SubscribeEvent
    static void register(RegisterEvent event) {
        // Both blocks share this one properties instance; noOcclusion is needed because neither
        // shape fills the whole cube.
        var stone = BlockBehaviour.Properties.of()
                .mapColor(MapColor.STONE)
                .strength(3.0F, TC4SoundTypes.res(25.0F))
                .sound(SoundType.STONE)
                .requiresCorrectToolForDrops()
                .noOcclusion();
        event.register(Registries.BLOCK, registrar -> {
            registrar.register(PEDESTAL.getId(), new PedestalBlock(stone));
            registrar.register(FOCUS.getId(), new FocusBlock(stone));
        });
        event.register(Registries.BLOCK_ENTITY_TYPE, registrar ->
                registrar.register(PEDESTAL_ENTITY.getId(), BlockEntityType.Builder.of(PedestalEntity::new, PEDESTAL.get()).build(null)));
        event.register(Registries.ITEM, registrar -> {
            registrar.register(PEDESTAL.getId(), new BlockItem(PEDESTAL.get(), new Item.Properties()));
            registrar.register(FOCUS.getId(), new BlockItem(FOCUS.get(), new Item.Properties()));
            registrar.register(PRIMAL_CHARM.getId(), new Item(new Item.Properties().rarity(Rarity.UNCOMMON)));
            registrar.register(MUNDANE_AMULET.getId(), new MundaneBauble(BaubleType.AMULET));
            registrar.register(MUNDANE_RING.getId(), new MundaneBauble(BaubleType.RING));
            registrar.register(MUNDANE_BELT.getId(), new MundaneBauble(BaubleType.BELT));
            registrar.register(VIS_AMULET.getId(), new PechRewards.AccessoryItem(false, 25000, Rarity.RARE, "VISAMULET"));
        });
    }

    public static final class PedestalBlock extends BaseEntityBlock {
        /**
         * The collision shape has three stacked tiers: a full 16x4 base, a 12-wide middle band up
         * to height 8, and an 8-wide column to the top. The outline is only the central column at
         * full height.
         */
        private static final VoxelShape COLLISION = Shapes.or(
                box(0.0, 0.0, 0.0, 16.0, 4.0, 16.0),
                box(2.0, 4.0, 2.0, 14.0, 8.0, 14.0),
                box(4.0, 8.0, 4.0, 12.0, 16.0, 12.0));
        private static final VoxelShape OUTLINE = box(4.0, 0.0, 4.0, 12.0, 16.0, 12.0);

        PedestalBlock(Properties properties) {
            super(properties);
        }

        @Override
        protected MapCodec<? extends BaseEntityBlock> codec() {
            return simpleCodec(PedestalBlock::new);
        }

        @Override
        protected RenderShape getRenderShape(BlockState state) {
            return RenderShape.MODEL;
        }

        @Override
        protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            return OUTLINE;
        }

        @Override
        protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            return COLLISION;
        }

        @Override
        public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
            return new PedestalEntity(pos, state);
        }

        @Override
        public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
            // The ticker runs only on the server; clients learn the drain state through the block
            // update sent by sync.
            return level.isClientSide ? null : createTickerHelper(type, PEDESTAL_ENTITY.get(),
                    (tickerLevel, tickerPos, tickerState, tickerEntity) -> PedestalEntity.tick(tickerLevel, tickerPos, tickerState, tickerEntity));
        }

        @Override
        protected ItemInteractionResult useItemOn(ItemStack held, BlockState state, Level level,
                                                  BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
            return PedestalEntity.interact(level, pos, player, held);
        }

        @Override
        protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
            // The stored item is dropped only when the block is replaced by a different block, not
            // when only its state changes.
            if (!state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof PedestalEntity pedestal) {
                Block.popResource(level, pos, pedestal.stack);
            }
            super.onRemove(state, level, pos, newState, moved);
        }

        @Override
        protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block block, BlockPos from, boolean moving) {
            BlockState above = level.getBlockState(pos.above());
            // A solid block other than the focus placed above ejects the held item on top and
            // clears the pedestal, which also stops any draining.
            if (!level.isClientSide && !above.isAir() && !above.is(FOCUS.get()) && level.getBlockEntity(pos) instanceof PedestalEntity pedestal && !pedestal.stack.isEmpty()) {
                Block.popResource(level, pos.above(), pedestal.stack);
                pedestal.setItem(ItemStack.EMPTY);
            }
            super.neighborChanged(state, level, pos, block, from, moving);
        }

        @Override
        protected boolean hasAnalogOutputSignal(BlockState state) {
            return true;
        }

        @Override
        protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos) {
            if (level.getBlockEntity(pos) instanceof PedestalEntity pedestal && !pedestal.stack.isEmpty()) {
                // Maps fill in 0..1 onto signal 1..15, so any held item gives at least 1. For
                // example, fill 0.5 gives floor(7.0)+1 = 8, and a full item gives 15. An empty
                // pedestal gives 0.
                return Mth.floor(pedestal.fill() * 14.0F) + 1;
            }
            return 0;
        }
    }

    public static final class FocusBlock extends Block {
        private static final VoxelShape SHAPE = box(1.0, 0.0, 1.0, 15.0, 7.0, 15.0);

        FocusBlock(Properties properties) {
            super(properties);
        }

        @Override
        protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            return SHAPE;
        }

        @Override
        protected ItemInteractionResult useItemOn(ItemStack held, BlockState state, Level level,
                                                  BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
            // The focus has no block entity of its own and forwards the click to a pedestal
            // directly below. Without one it falls back to default handling.
            return level.getBlockEntity(pos.below()) instanceof PedestalEntity
                    ? PedestalEntity.interact(level, pos.below(), player, held)
                    : ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
    }

    /**
     * stack holds the single stored item. draining, drain and drainColor describe the current
     * transfer for the renderer. counter counts server ticks. changed asks for a comparator
     * update. nodes caches aura node positions and stays null until the first tick.
     */
    public static final class PedestalEntity extends BlockEntity {
        ItemStack stack = ItemStack.EMPTY;
        public boolean draining;
        public BlockPos drain = BlockPos.ZERO;
        public int drainColor;
        private int counter;
        private boolean changed;
        private List<BlockPos> nodes;

        public PedestalEntity(BlockPos pos, BlockState state) {
            super(PEDESTAL_ENTITY.get(), pos, state);
        }

        public ItemStack item() {
            return stack;
        }

        static ItemInteractionResult interact(Level level, BlockPos pos, Player player, ItemStack held) {
            if (!(level.getBlockEntity(pos) instanceof PedestalEntity pedestal)) {
                return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
            }
            // A held focus is passed on so that the player can place it instead of swapping items.
            if (held.is(FOCUS.get().asItem())) {
                return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
            }
            // The client reports success without touching state when the server would act. The
            // server does the swap and syncs it back.
            if (level.isClientSide) {
                // This mirrors the server's choice: an empty pedestal with an unacceptable item
                // passes, and every other case succeeds.
                return pedestal.stack.isEmpty() && !accepts(held)
                        ? ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION
                        : ItemInteractionResult.SUCCESS;
            }
            // The random difference lies in (-1, 1), so pitch lies in (0.45, 2.55). Insertion
            // plays it 7% higher than removal.
            float pitch = ((level.random.nextFloat() - level.random.nextFloat()) * 0.7F + 1.0F) * 1.5F;
            // An occupied pedestal always hands its item back on the server, whatever the player
            // holds.
            if (!pedestal.stack.isEmpty()) {
                // Whatever the inventory cannot take is dropped at the player.
                if (!player.getInventory().add(pedestal.stack)) {
                    player.drop(pedestal.stack, false);
                }
                pedestal.setItem(ItemStack.EMPTY);
                level.playSound(null, pos, SoundEvents.ITEM_PICKUP, SoundSource.BLOCKS, 0.2F, pitch);
                return ItemInteractionResult.SUCCESS;
            }
            if (accepts(held)) {
                // split(1) takes exactly one item off the player's stack and stores it.
                pedestal.setItem(held.split(1));
                level.playSound(null, pos, SoundEvents.ITEM_PICKUP, SoundSource.BLOCKS, 0.2F, pitch * 1.07F);
                return ItemInteractionResult.SUCCESS;
            }
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }

        void setItem(ItemStack item) {
            stack = item;
            // Clearing draining here stops the client beam as soon as the item changes.
            draining = false;
            sync();
        }

        private void sync() {
            // setChanged marks the entity for saving. sendBlockUpdated with flag 3 pushes
            // getUpdatePacket to watching clients.
            setChanged();
            if (level != null) {
                level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
            }
        }

        /**
         * Returns the largest primal amount over capacity. For example, a capacity of 25000 with a
         * highest aspect of 12500 gives 0.5. Items with no capacity give 0.
         */
        float fill() {
            int max = capacity(stack);
            if (max <= 0) {
                return 0.0F;
            }
            int most = 0;
            for (Aspect aspect : Aspect.getPrimalAspects()) {
                most = Math.max(most, vis(stack, aspect));
            }
            return most / (float) max;
        }

        static int capacity(ItemStack item) {
            if (WandData.isWand(item)) return WandData.capacity(item);
            return item.getItem() instanceof PechRewards.AccessoryItem amulet ? amulet.capacity : 0;
        }

        static int vis(ItemStack item, Aspect aspect) {
            return VisStorage.getVis(NoteData.tag(item), aspect);
        }

        static List<Aspect> withRoom(ItemStack item) {
            List<Aspect> out = new ArrayList<>();
            int max = capacity(item);
            for (Aspect aspect : Aspect.getPrimalAspects()) if (vis(item, aspect) < max) out.add(aspect);
            return out;
        }

        /**
         * Amounts are in centivis. Wands receive centivis/100 through WandData.add, so 100 becomes
         * 1. Other items store the raw amount in their custom data, capped at capacity. The tag is
         * copied, changed and then written back as a new CUSTOM_DATA component.
         */
        static void addVis(ItemStack item, Aspect aspect, int centivis) {
            if (WandData.isWand(item)) { WandData.add(item, aspect, centivis / 100, true); return; }
            CompoundTag tag = NoteData.tag(item).copy();
            int max = capacity(item);
            tag.putInt(aspect.getTag(), Math.min(max, tag.getInt(aspect.getTag()) + centivis));
            item.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        }

        static void tick(Level level, BlockPos pos, BlockState state, PedestalEntity ped) {
            // Nodes are scanned lazily on the first tick, once the entity has a level.
            if (ped.nodes == null) ped.findNodes();
            ped.counter++;
            boolean recalc = false;
            // At most once a second, and only after a transfer, the comparator neighbours are told
            // that the signal may have changed.
            if (ped.counter % 20 == 0 && ped.changed && !ped.nodes.isEmpty() && !ped.stack.isEmpty()) {
                level.updateNeighbourForOutputSignal(pos, state.getBlock());
                ped.changed = false;
            }
            // Transfers happen only on every fifth tick. An empty node list is still rescanned
            // every 100 ticks, so newly placed nodes are found.
            if ((ped.counter % 5 != 0) || ped.nodes.isEmpty() || ped.stack.isEmpty() || !accepts(ped.stack)) {
                if (ped.counter % 100 == 0 && (recalc || ped.nodes.isEmpty())) ped.findNodes();
                return;
            }
            boolean splitter = level.getBlockState(pos.above()).is(FOCUS.get());
            // A node gives up an aspect only while it holds more than min. With min 1 it keeps its
            // last unit; wands with an iron cap or a wooden rod set min to 0 and can drain a node
            // to zero.
            int min = 1;
            if (WandData.isWand(ped.stack) && (WandParts.cap(ped.stack).tag().equals("iron") || WandParts.rod(ped.stack).tag().equals("wood"))) {
                min = 0;
            }
            List<Aspect> room = withRoom(ped.stack);
            boolean was = ped.draining;
            BlockPos oldDrain = ped.drain;
            ped.draining = false;
            if (!room.isEmpty()) {
                // Nodes and aspects are tried in list order, and the first match ends both loops,
                // so at most one unit moves per transfer tick.
                main:
                for (BlockPos at : ped.nodes) {
                    if (!(level.getBlockEntity(at) instanceof AuraNodeEntity node)) continue;
                    AspectList aspects = node.reservoir.getAspects();
                    for (Aspect aspect : room) {
                        if (aspects.getAmount(aspect) > min) {
                            addVis(ped.stack, aspect, 100);
                            node.reservoir.takeFromContainer(aspect, 1);
                            node.changed();
                            ped.mark(at, aspect.getColor());
                            break main;
                        }
                    }
                    if (!splitter) continue;
                    // with a focus on top, compound aspects are broken down into the primals they contain
                    for (Aspect aspect2 : aspects.getAspects()) {
                        if (aspect2 == null || aspect2.isPrimal()) continue;
                        // Each compound is reduced on its own. One unit of it yields 100 centivis
                        // of just the first primal it contains that still has room.
                        AspectList primals = ResearchManager.reduceToPrimals(new AspectList().add(aspect2, 1));
                        for (Aspect primal : room) {
                            if (primals.getAmount(primal) > 0 && aspects.getAmount(aspect2) > min) {
                                addVis(ped.stack, primal, 100);
                                node.reservoir.takeFromContainer(aspect2, 1);
                                node.changed();
                                ped.mark(at, aspect2.getColor());
                                break main;
                            }
                        }
                    }
                }
                // When nothing could be drawn, the cached nodes are rescanned at the next 100-tick
                // mark, because nodes may have emptied or gone.
                if (!ped.draining) recalc = true;
            }
            // Syncs when draining starts or stops, when the source changes, and on every tick that
            // moves vis.
            if (ped.draining != was || !ped.drain.equals(oldDrain) || ped.draining) ped.sync();
            if (ped.counter % 100 == 0 && (recalc || ped.nodes.isEmpty())) ped.findNodes();
        }

        private void mark(BlockPos at, int color) {
            changed = true;
            draining = true;
            drain = at;
            drainColor = color;
        }

        private void findNodes() {
            nodes = new ArrayList<>();
            // The scan covers a 17x17x17 cube, which is 4913 positions. immutable() is needed
            // because betweenClosed reuses one mutable position.
            for (BlockPos at : BlockPos.betweenClosed(worldPosition.offset(-8, -8, -8), worldPosition.offset(8, 8, 8))) {
                if (level.getBlockEntity(at) instanceof AuraNodeEntity) nodes.add(at.immutable());
            }
        }

        @Override
        protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
            super.saveAdditional(tag, registries);
            // An empty stack writes no "Item" key, and loading maps a missing key back to EMPTY.
            if (!stack.isEmpty()) tag.put("Item", stack.save(registries));
            tag.putBoolean("draining", draining);
            tag.putLong("drain", drain.asLong());
            tag.putInt("drainColor", drainColor);
        }

        @Override
        protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
            super.loadAdditional(tag, registries);
            stack = tag.contains("Item") ? ItemStack.parseOptional(registries, tag.getCompound("Item")) : ItemStack.EMPTY;
            draining = tag.getBoolean("draining");
            drain = BlockPos.of(tag.getLong("drain"));
            drainColor = tag.getInt("drainColor");
        }

        @Override
        public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
            // Clients receive the full saved state, including the drain fields the renderer reads.
            return saveWithoutMetadata(registries);
        }

        @Override
        public ClientboundBlockEntityDataPacket getUpdatePacket() {
            return ClientboundBlockEntityDataPacket.create(this);
        }
    }

    static boolean accepts(ItemStack stack) {
        // Accepts wands and accessory items that are not flagged as rings; these are the only
        // items the tick will fill.
        return WandData.isWand(stack) || (stack.getItem() instanceof PechRewards.AccessoryItem amulet && !amulet.ring);
    }

    /**
     * A plain single-stack item that reports the bauble slot type given at registration.
     */
    public static final class MundaneBauble extends Item implements IBauble {
        private final BaubleType type;

        MundaneBauble(BaubleType type) {
            super(new Item.Properties().stacksTo(1));
            this.type = type;
        }

        @Override
        public BaubleType getBaubleType(ItemStack stack) {
            return type;
        }
    }
}

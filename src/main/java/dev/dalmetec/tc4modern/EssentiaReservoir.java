package dev.dalmetec.tc4modern;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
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
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.RegisterEvent;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.aspects.AspectList;
import thaumcraft.api.aspects.IEssentiaTransport;

/**
 * The essentia reservoir: a large store for any mix of aspects. It faces one side, pulls essentia
 * through it from the device there, and gives essentia through it to tubes, golems and infusion
 * drains. A wand turns it; a comparator reads how full it is; broken while holding essentia, it
 * spills flux around it. This class registers the block, its item and its block entity.
 */
@EventBusSubscriber(modid = "tc4modern", bus = EventBusSubscriber.Bus.MOD)
public final class EssentiaReservoir {
    private EssentiaReservoir() {}

    public static final DeferredBlock<Block> BLOCK = DeferredBlock.createBlock(AlchemyContent.id("essentia_reservoir"));
    public static final DeferredItem<Item> ITEM = DeferredItem.createItem(AlchemyContent.id("essentia_reservoir"));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ReservoirEntity>> ENTITY =
            DeferredHolder.create(Registries.BLOCK_ENTITY_TYPE, AlchemyContent.id("essentia_reservoir"));

    /** Blocks are registered before items and block entity types, which both name the block. */
    @SubscribeEvent
    static void register(RegisterEvent event) {
        event.register(Registries.BLOCK, helper -> helper.register(BLOCK.getId(), new ReservoirBlock(BlockBehaviour.Properties.of()
                .strength(2.0F, TC4SoundTypes.res(17.0F)).sound(SoundType.METAL).noOcclusion())));
        event.register(Registries.ITEM, helper -> helper.register(ITEM.getId(), new BlockItem(BLOCK.get(), new Item.Properties()) {
            /** A placed reservoir faces the block it was placed against. */
            @Override
            protected boolean placeBlock(BlockPlaceContext context, BlockState state) {
                if (!super.placeBlock(context, state)) return false;
                if (context.getLevel().getBlockEntity(context.getClickedPos()) instanceof ReservoirEntity reservoir) {
                    reservoir.facing = context.getClickedFace().getOpposite();
                    reservoir.sync();
                }
                return true;
            }
        }));
        event.register(Registries.BLOCK_ENTITY_TYPE, helper -> helper.register(ENTITY.getId(),
                BlockEntityType.Builder.of(ReservoirEntity::new, BLOCK.get()).build(null)));
    }

    static final class ReservoirBlock extends BaseEntityBlock {
        static final MapCodec<ReservoirBlock> CODEC = simpleCodec(ReservoirBlock::new);

        ReservoirBlock(BlockBehaviour.Properties properties) {
            super(properties);
        }

        @Override
        protected MapCodec<? extends BaseEntityBlock> codec() {
            return CODEC;
        }

        @Override
        protected RenderShape getRenderShape(BlockState state) {
            return RenderShape.MODEL;
        }

        @Override
        public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
            return new ReservoirEntity(pos, state);
        }

        /** The server pulls essentia, the client shifts the colour of the fill. */
        @Override
        public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
            return createTickerHelper(type, ENTITY.get(), ReservoirEntity::tick);
        }

        /** A wand turns the reservoir away from the clicked side, or toward it when sneaking. */
        @Override
        protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                Player player, InteractionHand hand, BlockHitResult hit) {
            if (!WandData.isWand(stack) || !(level.getBlockEntity(pos) instanceof ReservoirEntity reservoir)) {
                return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
            }
            if (!level.isClientSide) {
                reservoir.facing = player.isShiftKeyDown() ? hit.getDirection() : hit.getDirection().getOpposite();
                reservoir.sync();
            }
            return ItemInteractionResult.sidedSuccess(level.isClientSide);
        }

        @Override
        protected boolean hasAnalogOutputSignal(BlockState state) {
            return true;
        }

        /** 0 when empty, otherwise 1 to 15 as it fills. */
        @Override
        protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos) {
            if (!(level.getBlockEntity(pos) instanceof ReservoirEntity reservoir)) return 0;
            int held = reservoir.essentia.visSize();
            return held == 0 ? 0 : (int) Math.floor(held / (float) ReservoirEntity.CAPACITY * 14) + 1;
        }

        /**
         * Essentia set free turns to flux: about one cell per eight points, goo below the
         * reservoir's level and gas at or above it, in the free space around it.
         */
        @Override
        protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
            if (!state.is(newState.getBlock()) && !level.isClientSide && level.getBlockEntity(pos) instanceof ReservoirEntity reservoir) {
                int cells = (reservoir.essentia.visSize() + 7) / 8;
                for (int attempt = 0; cells > 0 && attempt < cells * 4; attempt++) {
                    BlockPos target = pos.offset(level.random.nextInt(5) - 2, level.random.nextInt(5) - 2, level.random.nextInt(5) - 2);
                    if (target.equals(pos) || !level.isEmptyBlock(target)) continue;
                    level.setBlock(target, (target.getY() < pos.getY() ? TC4Modern.FLUX_GOO : TC4Modern.FLUX_GAS).get()
                            .defaultBlockState(), Block.UPDATE_ALL);
                    cells--;
                }
            }
            super.onRemove(state, level, pos, newState, moving);
        }
    }

    public static final class ReservoirEntity extends BlockEntity implements IEssentiaTransport {
        /** Essentia a reservoir holds, all aspects together. */
        public static final int CAPACITY = 256;
        /** How hard a reservoir with room pulls, and what a neighbour must beat to draw from it. */
        public static final int SUCTION = 24;
        /** Ticks between two points pulled from the faced device. */
        private static final int PULL_INTERVAL = 5;
        /** Client ticks each aspect is shown before the fill turns to the next. */
        private static final int SHOW_TICKS = 40;

        public AspectList essentia = new AspectList();
        /** The side it connects through: where it pulls from and gives to. */
        public Direction facing = Direction.DOWN;
        /** Client only: the aspect whose colour the fill is turning to, and the colour now shown. */
        public Aspect displayAspect;
        public float cr = 1.0F, cg = 1.0F, cb = 1.0F;
        private int count;
        private int shown;

        public ReservoirEntity(BlockPos pos, BlockState state) {
            super(ENTITY.get(), pos, state);
        }

        /** Saves, sends the contents to clients and updates comparators. */
        public void sync() {
            setChanged();
            if (level != null && !level.isClientSide) {
                level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
                level.updateNeighbourForOutputSignal(worldPosition, getBlockState().getBlock());
            }
        }

        public AspectList getAspects() {
            return essentia;
        }

        public int containerContains(Aspect aspect) {
            return essentia.getAmount(aspect);
        }

        /** Takes in as much as fits; returns the part that did not. */
        public int addToContainer(Aspect aspect, int amount) {
            if (aspect == null || amount <= 0) return Math.max(0, amount);
            int fits = Math.min(amount, CAPACITY - essentia.visSize());
            if (fits <= 0) return amount;
            essentia.add(aspect, fits);
            sync();
            return amount - fits;
        }

        /** Takes exactly the amount, or nothing when it holds less. */
        public boolean takeFromContainer(Aspect aspect, int amount) {
            if (aspect == null || amount < 0 || essentia.getAmount(aspect) < amount) return false;
            essentia.remove(aspect, amount);
            sync();
            return true;
        }

        public static void tick(Level level, BlockPos pos, BlockState state, ReservoirEntity tile) {
            if (level.isClientSide) {
                tile.shiftColour();
                return;
            }
            if (++tile.count % PULL_INTERVAL == 0) tile.pull();
        }

        /** One point from the faced device, when it gives to a pull of SUCTION. */
        private void pull() {
            if (essentia.visSize() >= CAPACITY) return;
            IEssentiaTransport source = EssentiaTransport.connectable(level, worldPosition, facing);
            Direction side = facing.getOpposite();
            if (source == null || !source.canOutputTo(side)) return;
            Aspect aspect = source.getEssentiaType(side);
            if (aspect == null || source.getEssentiaAmount(side) <= 0) return;
            if (source.getSuctionAmount(side) >= SUCTION || source.getMinimumSuction() >= SUCTION) return;
            int taken = source.takeEssentia(aspect, 1, side);
            if (taken > 0) addToContainer(aspect, taken);
        }

        /** Shows each held aspect in turn and eases the fill colour toward it. */
        private void shiftColour() {
            Aspect[] held = essentia.getAspects();
            if (held.length == 0) {
                displayAspect = null;
                return;
            }
            if (displayAspect == null || ++count % SHOW_TICKS == 0 || essentia.getAmount(displayAspect) <= 0) {
                shown = (shown + 1) % held.length;
                displayAspect = held[shown];
            }
            int rgb = displayAspect.getColor();
            cr += (((rgb >> 16) & 255) / 255F - cr) * 0.05F;
            cg += (((rgb >> 8) & 255) / 255F - cg) * 0.05F;
            cb += ((rgb & 255) / 255F - cb) * 0.05F;
        }

        /** The aspect it holds most of; it gives that one first. */
        private Aspect most() {
            Aspect[] sorted = essentia.getAspectsSortedAmount();
            return sorted.length == 0 ? null : sorted[0];
        }

        @Override public boolean isConnectable(Direction face) { return face == facing; }
        @Override public boolean canInputFrom(Direction face) { return face == facing; }
        @Override public boolean canOutputTo(Direction face) { return face == facing; }
        /** The suction is fixed, so what is set from outside is ignored. */
        @Override public void setSuction(Aspect aspect, int amount) {}
        @Override public Aspect getSuctionType(Direction face) { return null; }
        @Override public int getSuctionAmount(Direction face) { return essentia.visSize() < CAPACITY ? SUCTION : 0; }
        @Override public int getMinimumSuction() { return SUCTION; }
        @Override public Aspect getEssentiaType(Direction face) { return most(); }
        @Override public boolean renderExtendedTube() { return false; }

        @Override
        public int getEssentiaAmount(Direction face) {
            Aspect aspect = most();
            return aspect == null ? 0 : essentia.getAmount(aspect);
        }

        @Override
        public int takeEssentia(Aspect aspect, int amount, Direction face) {
            if (face != null && !canOutputTo(face)) return 0;
            int taken = Math.min(amount, essentia.getAmount(aspect));
            return taken > 0 && takeFromContainer(aspect, taken) ? taken : 0;
        }

        @Override
        public int addEssentia(Aspect aspect, int amount, Direction face) {
            if (face != null && !canInputFrom(face)) return 0;
            return amount - addToContainer(aspect, amount);
        }

        @Override
        protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
            super.saveAdditional(tag, registries);
            essentia.writeToNBT(tag);
            tag.putByte("facing", (byte) facing.get3DDataValue());
        }

        @Override
        protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
            super.loadAdditional(tag, registries);
            // A fresh list, so an emptied reservoir arrives empty on the client.
            essentia = new AspectList();
            essentia.readFromNBT(tag);
            facing = tag.contains("facing") ? Direction.from3DDataValue(tag.getByte("facing")) : Direction.DOWN;
        }

        @Override
        public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
            return saveWithoutMetadata(registries);
        }

        @Override
        public ClientboundBlockEntityDataPacket getUpdatePacket() {
            return ClientboundBlockEntityDataPacket.create(this);
        }
    }
}

package dev.dalmetec.tc4modern;

import java.util.ArrayList;
import java.util.List;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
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
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.RegisterEvent;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.aspects.IEssentiaTransport;

/**
 * The flux scrubber: a cap on a block that cleans up flux gas and goo within 16 blocks, paying
 * five aer vis from the vis network for each unit it removes. Every four units cleaned give a one
 * in four chance of a point of Praecantatio, which it hands out through its front face only. This
 * class registers the block, its item and its block entity.
 */
@EventBusSubscriber(modid = "tc4modern", bus = EventBusSubscriber.Bus.MOD)
public final class FluxScrubber {
    private FluxScrubber() {}

    public static final DeferredBlock<Block> BLOCK = DeferredBlock.createBlock(AlchemyContent.id("flux_scrubber"));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ScrubberEntity>> ENTITY =
            DeferredHolder.create(Registries.BLOCK_ENTITY_TYPE, AlchemyContent.id("flux_scrubber"));

    /**
     * Blocks are registered before items and block entity types, which both name the block. The
     * item shares the block's id.
     */
    @SubscribeEvent
    static void register(RegisterEvent event) {
        event.register(Registries.BLOCK, helper -> helper.register(BLOCK.getId(), new ScrubberBlock(BlockBehaviour.Properties.of()
                .strength(0.5F, TC4SoundTypes.res(5.0F)).sound(SoundType.METAL).noOcclusion())));
        event.register(Registries.ITEM, helper -> helper.register(BLOCK.getId(), new BlockItem(BLOCK.get(), new Item.Properties())));
        event.register(Registries.BLOCK_ENTITY_TYPE, helper -> helper.register(ENTITY.getId(),
                BlockEntityType.Builder.of(ScrubberEntity::new, BLOCK.get()).build(null)));
    }

    static final class ScrubberBlock extends BaseEntityBlock {
        static final MapCodec<ScrubberBlock> CODEC = simpleCodec(ScrubberBlock::new);

        ScrubberBlock(BlockBehaviour.Properties properties) {
            super(properties);
            registerDefaultState(stateDefinition.any().setValue(BlockStateProperties.FACING, Direction.UP));
        }

        @Override
        protected MapCodec<? extends BaseEntityBlock> codec() {
            return CODEC;
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(BlockStateProperties.FACING);
        }

        /** The cap sits on the clicked face and looks away from it. */
        @Override
        public BlockState getStateForPlacement(BlockPlaceContext context) {
            return defaultBlockState().setValue(BlockStateProperties.FACING, context.getClickedFace());
        }

        /** The cap is drawn by FluxScrubberClient. */
        @Override
        protected RenderShape getRenderShape(BlockState state) {
            return RenderShape.ENTITYBLOCK_ANIMATED;
        }

        /** Half a block against the supporting face. */
        @Override
        protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            return switch (state.getValue(BlockStateProperties.FACING)) {
                case DOWN -> box(0, 8, 0, 16, 16, 16);
                case UP -> box(0, 0, 0, 16, 8, 16);
                case NORTH -> box(0, 0, 8, 16, 16, 16);
                case SOUTH -> box(0, 0, 0, 16, 16, 8);
                case WEST -> box(8, 0, 0, 16, 16, 16);
                case EAST -> box(0, 0, 0, 8, 16, 16);
            };
        }

        @Override
        public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
            return new ScrubberEntity(pos, state);
        }

        @Override
        public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
            return createTickerHelper(type, ENTITY.get(), ScrubberEntity::tick);
        }
    }

    public static final class ScrubberEntity extends BlockEntity implements IEssentiaTransport {
        /** Flux is cleaned strictly within this distance. */
        private static final int RANGE = 16;
        /** Queued cells looked at per scan. */
        private static final int SCAN = 16;
        /** Aer vis one unit of flux costs. */
        private static final int COST = 5;
        /** Aer vis asked of the network when the scrubber cannot pay for a unit. */
        private static final int DRAW = 10;
        /** Units cleaned per roll for essentia, and the odds of the roll. */
        private static final int CHARGES_PER_ROLL = 4;
        private static final int ROLL = 4;
        /** Essentia held before it stops rolling. */
        private static final int MAX_ESSENTIA = 64;
        /** Ticks between two searches for flux once the queue is used up. */
        private static final int SEARCH_INTERVAL = 20;

        /** Cells to look at, in order; rebuilt from a search of the area when used up. Not saved. */
        public final List<BlockPos> checklist = new ArrayList<>();
        /** Next cell of checklist to look at. */
        public int cursor;
        /** Aer vis paid in and not yet spent. */
        public int power;
        /** Units cleaned since the last roll for essentia. */
        public int charges;
        /** Praecantatio waiting to be taken. */
        public int essentia;
        /** Client only: animation phase, ahead of the clock by the time spent working. */
        public float count;
        private int wait;

        public ScrubberEntity(BlockPos pos, BlockState state) {
            super(ENTITY.get(), pos, state);
        }

        /** The side the cap looks to, where essentia leaves. */
        public Direction facing() {
            return getBlockState().getValue(BlockStateProperties.FACING);
        }

        public static void tick(Level level, BlockPos pos, BlockState state, ScrubberEntity tile) {
            if (level.isClientSide) {
                // A scrubber with vis in hand works, and its tip moves faster.
                if (tile.power > 0) tile.count += 1.0F;
                return;
            }
            // Clients see the power (for the animation) and the essentia; others change quietly.
            int power = tile.power, essentia = tile.essentia;
            if (tile.power < COST && level instanceof ServerLevel server) {
                tile.power += VisNetwork.drain(server, pos, Aspect.AIR, DRAW, (node, visual) -> {});
            }
            if (tile.cursor >= tile.checklist.size() && --tile.wait <= 0) {
                tile.wait = SEARCH_INTERVAL;
                tile.search();
            }
            tile.checkFlux();
            while (tile.charges >= CHARGES_PER_ROLL) {
                tile.charges -= CHARGES_PER_ROLL;
                if (tile.essentia < MAX_ESSENTIA && level.random.nextInt(ROLL) == 0) tile.essentia++;
            }
            if (power != tile.power || essentia != tile.essentia) tile.sync();
        }

        /** Queues every flux cell strictly within range, nearest layers first as found. */
        void search() {
            checklist.clear();
            cursor = 0;
            for (BlockPos at : BlockPos.betweenClosed(worldPosition.offset(-RANGE, -RANGE, -RANGE), worldPosition.offset(RANGE, RANGE, RANGE))) {
                if (level.getBlockState(at).getBlock() instanceof FluxBlock && at.distSqr(worldPosition) < RANGE * RANGE) {
                    checklist.add(at.immutable());
                }
            }
        }

        /**
         * Looks at up to SCAN queued cells from the cursor and takes one unit out of each flux cell
         * in range while the vis lasts. A unit costs COST and counts one charge; the last unit
         * leaves air.
         */
        public void checkFlux() {
            for (int looked = 0; looked < SCAN && cursor < checklist.size(); looked++) {
                BlockPos at = checklist.get(cursor++);
                if (power < COST || at.distSqr(worldPosition) >= RANGE * RANGE) continue;
                BlockState state = level.getBlockState(at);
                if (!(state.getBlock() instanceof FluxBlock)) continue;
                int amount = state.getValue(FluxBlock.AMOUNT);
                level.setBlock(at, amount > 1 ? state.setValue(FluxBlock.AMOUNT, amount - 1) : Blocks.AIR.defaultBlockState(),
                        Block.UPDATE_ALL);
                power -= COST;
                charges++;
            }
        }

        void sync() {
            setChanged();
            if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }

        @Override public boolean isConnectable(Direction face) { return face == facing(); }
        @Override public boolean canInputFrom(Direction face) { return false; }
        @Override public boolean canOutputTo(Direction face) { return face == facing(); }
        /** The scrubber only gives, so it never pulls. */
        @Override public void setSuction(Aspect aspect, int amount) {}
        @Override public Aspect getSuctionType(Direction face) { return null; }
        @Override public int getSuctionAmount(Direction face) { return 0; }
        @Override public int getMinimumSuction() { return 0; }
        @Override public Aspect getEssentiaType(Direction face) { return essentia > 0 ? Aspect.MAGIC : null; }
        @Override public int getEssentiaAmount(Direction face) { return essentia; }
        @Override public boolean renderExtendedTube() { return false; }

        /** Gives Praecantatio whatever aspect and face are asked for. */
        @Override
        public int takeEssentia(Aspect aspect, int amount, Direction face) {
            int taken = Math.max(0, Math.min(amount, essentia));
            if (taken > 0) {
                essentia -= taken;
                sync();
            }
            return taken;
        }

        @Override
        public int addEssentia(Aspect aspect, int amount, Direction face) {
            return 0;
        }

        @Override
        protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
            super.saveAdditional(tag, registries);
            tag.putInt("power", power);
            tag.putInt("charges", charges);
            tag.putInt("essentia", essentia);
        }

        @Override
        protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
            super.loadAdditional(tag, registries);
            power = tag.getInt("power");
            charges = tag.getInt("charges");
            essentia = tag.getInt("essentia");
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

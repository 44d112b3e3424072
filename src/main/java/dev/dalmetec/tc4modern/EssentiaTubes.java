/*
 * Registers six essentia tube blocks, a block item for each, and three block entity types, all
 * from one mod-bus RegisterEvent handler; it also defines the TubeBlock class they share. The
 * DeferredHolder fields only name registry ids until register fills those registries, so the block
 * entity step calls get() on block holders that must already be bound. Each TubeBlock keeps its
 * Kind, which chooses its block entity, ticker, outline shape and click handling. Variant tubes
 * get their behaviour from a fresh TubeState picked by state(kind).
 */
package dev.dalmetec.tc4modern;

import com.mojang.serialization.MapCodec;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ItemLike;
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
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.RegisterEvent;

import thaumcraft.api.aspects.AspectList;
import thaumcraft.api.aspects.IEssentiaTransport;
import thaumcraft.common.tiles.essentia.TubeState;
import thaumcraft.common.tiles.essentia.TubeVariants;

/** Essentia tubes: six block kinds sharing TubeBlock, backed by the tube, variant and buffer
 *  block entity types. Variant tubes carry their behaviour in a TubeState. */
@EventBusSubscriber(modid = "tc4modern", bus = EventBusSubscriber.Bus.MOD)
public final class EssentiaTubes {
    private EssentiaTubes() {}

    /**
     * Each id is the registry path shared by the block and its item, and the order of the values
     * is the order in which the blocks are registered.
     */
    public enum Kind {
        TUBE("essentia_tube"),
        VALVE("essentia_valve"),
        FILTER("essentia_tube_filter"),
        BUFFER("essentia_buffer"),
        RESTRICT("essentia_tube_restricted"),
        ONEWAY("essentia_tube_oneway");

        final String id;

        Kind(String id) {
            this.id = id;
        }
    }

    /**
     * These holders resolve only to blocks registered under the same AlchemyContent.id(kind.id) in
     * register, so a changed id has to change in both places.
     */
    public static final DeferredHolder<Block, Block> TUBE = block(Kind.TUBE);
    public static final DeferredHolder<Block, Block> VALVE = block(Kind.VALVE);
    public static final DeferredHolder<Block, Block> FILTER = block(Kind.FILTER);
    public static final DeferredHolder<Block, Block> BUFFER = block(Kind.BUFFER);
    public static final DeferredHolder<Block, Block> RESTRICT = block(Kind.RESTRICT);
    public static final DeferredHolder<Block, Block> ONEWAY = block(Kind.ONEWAY);

    static DeferredHolder<Block, Block> block(Kind kind) {
        return DeferredHolder.create(Registries.BLOCK, AlchemyContent.id(kind.id));
    }

    /**
     * The plain tube has its own type, valve, filter, restrict and oneway share VARIANT_ENTITY,
     * and the buffer has a type of its own.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<EssentiaTubeEntity>> TUBE_ENTITY =
            DeferredHolder.create(Registries.BLOCK_ENTITY_TYPE, AlchemyContent.id("essentia_tube"));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<EssentiaTubeEntity>> VARIANT_ENTITY =
            DeferredHolder.create(Registries.BLOCK_ENTITY_TYPE, AlchemyContent.id("essentia_tube_variant"));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<EssentiaBufferEntity>> BUFFER_ENTITY =
            DeferredHolder.create(Registries.BLOCK_ENTITY_TYPE, AlchemyContent.id("essentia_buffer"));

    /**
     * A new instance is returned on every call, so no two block entities share filter, valve or
     * flow state; TUBE and BUFFER fall through to a plain TubeState.
     */
    static TubeState state(Kind kind) {
        return switch (kind) {
            case VALVE -> new TubeVariants.Valve();
            case FILTER -> new TubeVariants.Filter();
            case RESTRICT -> new TubeVariants.Restrict();
            case ONEWAY -> new TubeVariants.Oneway();
            default -> new TubeState();
        };
    }

    @SubscribeEvent
    static void register(RegisterEvent event) {
        // Every kind gets identical properties, so the Kind passed to TubeBlock is the only thing
        // that differs between the six blocks.
        event.register(Registries.BLOCK, h -> {
            for (Kind kind : Kind.values())
                h.register(AlchemyContent.id(kind.id), new TubeBlock(BlockBehaviour.Properties.of()
                        .strength(0.5F, TC4SoundTypes.res(5.0F))
                        .sound(SoundType.METAL)
                        .requiresCorrectToolForDrops()
                        .noOcclusion(), kind));
        });
        event.register(Registries.BLOCK_ENTITY_TYPE, h -> {
            h.register(TUBE_ENTITY.getId(), BlockEntityType.Builder.of(EssentiaTubeEntity::new, TUBE.get()).build(null));
            // The factory reads the kind back from the placed block, so a FILTER block gets a
            // TubeVariants.Filter; the cast holds because this type only accepts the four variant
            // blocks listed.
            h.register(VARIANT_ENTITY.getId(), BlockEntityType.Builder.of((pos, state)
                            -> new EssentiaTubeEntity(VARIANT_ENTITY.get(), pos, state, state(((TubeBlock) state.getBlock()).kind)),
                    VALVE.get(), FILTER.get(), RESTRICT.get(), ONEWAY.get()).build(null));
            h.register(BUFFER_ENTITY.getId(), BlockEntityType.Builder.of(EssentiaBufferEntity::new, BUFFER.get()).build(null));
        });
        event.register(Registries.ITEM, h -> {
            // Items reuse the block holders' ids, which are bound by this point because blocks
            // were registered above.
            for (var b : List.of(TUBE, VALVE, FILTER, BUFFER, RESTRICT, ONEWAY))
                h.register(b.getId(), new BlockItem(b.get(), new Item.Properties()));
        });
    }

    public static final class TubeBlock extends BaseEntityBlock {
        /**
         * Decoding always rebuilds the block as Kind.TUBE, so a TubeBlock made from this codec
         * does not keep its kind.
         */
        public static final MapCodec<TubeBlock> CODEC = simpleCodec(p -> new TubeBlock(p, Kind.TUBE));
        static final float W6 = 6 / 16F;
        static final float W7 = 7 / 16F;
        static final float W9 = 9 / 16F;
        static final float W10 = 10 / 16F;
        public final Kind kind;

        public TubeBlock(Properties p, Kind kind) {
            super(p);
            this.kind = kind;
        }

        @Override
        protected MapCodec<? extends BaseEntityBlock> codec() {
            return CODEC;
        }

        @Override
        protected RenderShape getRenderShape(BlockState state) {
            // With ENTITYBLOCK_ANIMATED no baked block model is drawn, so anything shown comes
            // from block entity rendering.
            return RenderShape.ENTITYBLOCK_ANIMATED;
        }

        @Override
        public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
            // The choice here must match the type given to getTicker, or createTickerHelper finds
            // no match and the entity never ticks.
            return switch (kind) {
                case TUBE -> new EssentiaTubeEntity(pos, state);
                case BUFFER -> new EssentiaBufferEntity(pos, state);
                default -> new EssentiaTubeEntity(VARIANT_ENTITY.get(), pos, state, state(kind));
            };
        }

        @Override
        public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
            // createTickerHelper returns null when the entity's type differs from the expected
            // one, so each kind only ticks with its own type and side-specific method.
            if (kind == Kind.BUFFER) return createTickerHelper(type, BUFFER_ENTITY.get(), EssentiaBufferEntity::tick);
            BlockEntityType<EssentiaTubeEntity> t = kind == Kind.TUBE ? TUBE_ENTITY.get() : VARIANT_ENTITY.get();
            return level.isClientSide
                    ? createTickerHelper(type, t, EssentiaTubeEntity::clientTick)
                    : createTickerHelper(type, t, EssentiaTubeEntity::serverTick);
        }

        @Override
        protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
            // centre box plus one box per side with an essentia transport neighbour
            VoxelShape shape = kind == Kind.BUFFER
                    ? Block.box(4, 4, 4, 12, 12, 12)
                    : Shapes.create(EssentiaTubeEntity.traceBox(6));
            // Side boxes are indexed by Direction.get3DDataValue (0 down, 1 up, 2 north, 3 south,
            // 4 west, 5 east) and 6 is the tube core; for example, transport neighbours above and
            // to the north give the core joined with boxes 1 and 2, while a buffer starts from the
            // 4..12 cube.
            for (Direction d : Direction.values())
                if (level.getBlockEntity(pos.relative(d)) instanceof IEssentiaTransport)
                    shape = Shapes.or(shape, Shapes.create(EssentiaTubeEntity.traceBox(d.get3DDataValue())));
            return shape;
        }

        @Override
        protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block block, BlockPos from, boolean moving) {
            // Flag 3 notifies neighbours and sends the block to clients; since the state is
            // unchanged, the call only pushes a refresh so the client recomputes shape and
            // connections.
            if (!level.isClientSide) level.sendBlockUpdated(pos, state, state, 3); // let clients pick up changed connections
            super.neighborChanged(state, level, pos, block, from, moving);
        }

        @Override
        protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                Player player, InteractionHand hand, BlockHitResult hit) {
            // bare-hand valve toggling is handled in useWithoutItem
            if (kind == Kind.VALVE && (WandData.isWand(stack) || stack.is(asItem())
                    || BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath().equals("resonator")))
                return ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION; // wand, valve or resonator keep their own use
            // Only a filter whose block entity holds a TubeVariants.Filter state reaches the label
            // logic; any other setup falls through to the default interaction.
            if (kind == Kind.FILTER && level.getBlockEntity(pos) instanceof EssentiaTubeEntity tube
                    && tube.state instanceof TubeVariants.Filter filter) {
                if (player.isShiftKeyDown() && filter.aspectFilter != null) { // shift = clear the filter label
                    filter.aspectFilter = null;
                    tube.sync();
                    // The page sound plays only on the client and the label item is spawned only
                    // on the server, so each side does its half of the same click.
                    if (level.isClientSide) level.playLocalSound(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
                            SoundEvent.createVariableRangeEvent(AlchemyContent.id("page")), SoundSource.BLOCKS, 1, 1, false);
                    else {
                        Direction side = hit.getDirection();
                        // The dropped label is pushed a third of a block toward the clicked face
                        // on x and z only; for a hit on the east face it appears at x + 0.5 + 1/3,
                        // and top or bottom hits drop at the centre.
                        level.addFreshEntity(new ItemEntity(level, pos.getX() + 0.5 + side.getStepX() / 3F,
                                pos.getY() + 0.5, pos.getZ() + 0.5 + side.getStepZ() / 3F,
                                new ItemStack(EssentiaDevices.LABEL.get())));
                    }
                    // sidedSuccess gives SUCCESS on the client and CONSUME on the server, ending
                    // the interaction on both.
                    return ItemInteractionResult.sidedSuccess(level.isClientSide);
                }
                // Only an empty filter takes a label, and only the first aspect in the label's
                // list becomes the filter; a label with no aspects is not consumed but still ends
                // the interaction.
                if (filter.aspectFilter == null && stack.is(EssentiaDevices.LABEL.get())) {
                    AspectList aspects = EssentiaItems.getAspects(stack);
                    if (aspects != null && aspects.size() > 0) {
                        filter.aspectFilter = aspects.getAspects()[0];
                        stack.shrink(1);
                        tube.sync();
                        if (level.isClientSide) level.playLocalSound(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
                                SoundEvent.createVariableRangeEvent(AlchemyContent.id("page")), SoundSource.BLOCKS, 1, 1, false);
                    }
                    return ItemInteractionResult.sidedSuccess(level.isClientSide);
                }
            }
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }

        @Override
        protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
            // The toggle runs on both sides so the client reflects it at once, while the squeak
            // plays only from the server.
            if (kind == Kind.VALVE && level.getBlockEntity(pos) instanceof EssentiaTubeEntity tube
                    && tube.state instanceof TubeVariants.Valve valve) {
                valve.allowFlow = !valve.allowFlow;
                tube.sync();
                if (!level.isClientSide) EssentiaTubeEntity.squeek(level, pos);
                return InteractionResult.sidedSuccess(level.isClientSide);
            }
            return super.useWithoutItem(state, level, pos, player, hit);
        }
    }
}

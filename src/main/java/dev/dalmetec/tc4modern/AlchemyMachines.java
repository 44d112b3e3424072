/*
 * Registers the centrifuge, essentia crystalizer, alchemical construct and void jar blocks, the
 * one block entity type shared by the first two, and an item for each of the four. The three
 * non-jar items override placeBlock to set a new machine entity's facing opposite the clicked
 * face. Both the entity's essentia sides and the renderer read that facing. MachineBlock attaches
 * an AlchemyMachineEntity to each placed machine, draws it only through the block entity renderer,
 * and hands ticking to AlchemyMachineEntity.tick.
 */
package dev.dalmetec.tc4modern;

import com.mojang.serialization.MapCodec;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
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
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.RegisterEvent;

@EventBusSubscriber(modid = "tc4modern", bus = EventBusSubscriber.Bus.MOD)
public final class AlchemyMachines {
    /**
     * Uses the same id helper as AlchemyContent, so each holder binds to what register() registers
     * under that id.
     */
    static DeferredHolder<Block, Block> block(String name) {
        return DeferredHolder.create(Registries.BLOCK, AlchemyContent.id(name));
    }

    public static final DeferredHolder<Block, Block> CENTRIFUGE = block("centrifuge");
    public static final DeferredHolder<Block, Block> CRYSTALIZER = block("essentia_crystalizer");
    public static final DeferredHolder<Block, Block> VOID_JAR = block("void_jar");
    public static final DeferredHolder<Block, Block> CONSTRUCT = block("alchemical_construct");
    /**
     * One type serves both machines; the entity tells them apart by the block state it is created
     * with.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<AlchemyMachineEntity>> ENTITY =
            DeferredHolder.create(Registries.BLOCK_ENTITY_TYPE, AlchemyContent.id("alchemy_machine"));

    @SubscribeEvent
    static void register(RegisterEvent event) {
        event.register(Registries.BLOCK, helper -> {
            helper.register(CENTRIFUGE.getId(), new MachineBlock(BlockBehaviour.Properties.of()
                    .strength(0.5F, TC4SoundTypes.res(5.0F)).sound(SoundType.METAL).requiresCorrectToolForDrops()
                    .noOcclusion()));
            helper.register(CRYSTALIZER.getId(), new MachineBlock(BlockBehaviour.Properties.of()
                    .strength(0.5F, TC4SoundTypes.res(5.0F)).sound(SoundType.METAL).requiresCorrectToolForDrops()
                    .noOcclusion()));
            // The construct is a plain Block with no block entity, so it never gets an
            // AlchemyMachineEntity.
            helper.register(CONSTRUCT.getId(), new Block(BlockBehaviour.Properties.of()
                    .strength(3.0F, TC4SoundTypes.res(17.0F)).sound(SoundType.METAL).requiresCorrectToolForDrops()));
            // The void jar gives light level 9 in every block state.
            helper.register(VOID_JAR.getId(), new WardedJarBlock(BlockBehaviour.Properties.of()
                    .strength(0.3F).sound(TC4SoundTypes.JAR).lightLevel(state -> 9).noOcclusion()));
        });
        // The type is valid only for the centrifuge and crystalizer blocks, and build(null) passes
        // no data-fixer type.
        event.register(Registries.BLOCK_ENTITY_TYPE, helper ->
                helper.register(ENTITY.getId(), BlockEntityType.Builder.of(AlchemyMachineEntity::new,
                        CENTRIFUGE.get(), CRYSTALIZER.get()).build(null)));
        event.register(Registries.ITEM, helper -> {
            // The three non-jar blocks get an anonymous BlockItem; the construct has no
            // AlchemyMachineEntity, so the facing step is skipped for it.
            for (DeferredHolder<Block, Block> blockHolder : List.of(CENTRIFUGE, CRYSTALIZER, CONSTRUCT)) {
                helper.register(blockHolder.getId(), new BlockItem(blockHolder.get(), new Item.Properties()) {
                    @Override
                    public boolean placeBlock(BlockPlaceContext context, BlockState state) {
                        boolean ok = super.placeBlock(context, state);
                        // Runs after the block and its entity exist. For example, clicking the top
                        // of a block gives clicked face UP, so facing becomes DOWN, and changed()
                        // then saves and syncs it.
                        if (ok && context.getLevel().getBlockEntity(context.getClickedPos())
                                instanceof AlchemyMachineEntity entity) {
                            entity.state.facing = context.getClickedFace().getOpposite();
                            entity.changed();
                        }
                        return ok;
                    }
                });
            }
            helper.register(VOID_JAR.getId(), new WardedJarBlock.JarItem(VOID_JAR.get(), new Item.Properties()));
        });
    }

    public static final class MachineBlock extends BaseEntityBlock {
        /**
         * Codec required by BaseEntityBlock; it rebuilds the block from its properties alone.
         */
        public static final MapCodec<MachineBlock> CODEC = simpleCodec(MachineBlock::new);

        MachineBlock(BlockBehaviour.Properties properties) {
            super(properties);
        }

        @Override protected MapCodec<? extends BaseEntityBlock> codec() { return CODEC; }

        /**
         * Skips the block model so only the block entity renderer draws the machine.
         */
        @Override protected RenderShape getRenderShape(BlockState state) { return RenderShape.ENTITYBLOCK_ANIMATED; }

        @Override
        public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
            return new AlchemyMachineEntity(pos, state);
        }

        @Override
        protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            // The centrifuge is an 8-pixel-wide pillar of full height in the middle of the block;
            // the crystalizer fills the whole block.
            return state.is(CENTRIFUGE.get()) ? Block.box(4.0D, 0.0D, 4.0D, 12.0D, 16.0D, 12.0D)
                    : Shapes.block();
        }

        @Override
        public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
            // Sends one more save and block update after placement; it does not change facing.
            if (level.getBlockEntity(pos) instanceof AlchemyMachineEntity entity) {
                entity.changed();
            }
        }

        @Override
        public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
            // Gives a ticker only when the requested type is ENTITY. The same ticker runs on both
            // client and server, and tick() splits the work by side.
            return createTickerHelper(type, ENTITY.get(), (tickLevel, tickPos, tickState, tickEntity) ->
                    AlchemyMachineEntity.tick(tickLevel, tickPos, tickState, tickEntity));
        }
    }
}

/*
 * Registers and implements a machine that takes two block spaces. It is built by using a wand on
 * two stacked constructs above a crucible, and there is a second block that breaks when the block
 * it faces becomes empty. register and capabilities run during mod loading. They add the blocks, a
 * block entity type bound to Body, a menu type, an item for Brain, and an item handler over the
 * entity's inventory. create checks research and the construct-over-crucible stack and charges the
 * wand, then swaps both constructs for Body halves. The lower half hosts the entity that every
 * interaction, upgrade refresh and drop goes through, and either half turns back into a construct
 * once the pair or the crucible is gone.
 */
package dev.dalmetec.tc4modern;

import com.mojang.serialization.MapCodec;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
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
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.items.wrapper.InvWrapper;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.RegisterEvent;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.aspects.AspectList;

@EventBusSubscriber(modid = "tc4modern", bus = EventBusSubscriber.Bus.MOD)
public final class Thaumatorium {
    /**
     * TOP is true only on the upper half; the lower half (false) is the one whose entity is used.
     */
    public static final BooleanProperty TOP = BooleanProperty.create("top");
    public static final DirectionProperty FACING = BlockStateProperties.FACING;

    /**
     * These holders only name registry entries; their get() works once register has added objects
     * under the same ids.
     */
    public static final DeferredHolder<Block, Body> BODY =
            DeferredHolder.create(Registries.BLOCK, AlchemyContent.id("thaumatorium"));
    public static final DeferredHolder<Block, Brain> BRAIN =
            DeferredHolder.create(Registries.BLOCK, AlchemyContent.id("mnemonic_matrix"));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ThaumatoriumEntity>> ENTITY =
            DeferredHolder.create(Registries.BLOCK_ENTITY_TYPE, AlchemyContent.id("thaumatorium"));
    public static final DeferredHolder<MenuType<?>, MenuType<ThaumatoriumMenu>> MENU =
            DeferredHolder.create(Registries.MENU, AlchemyContent.id("thaumatorium"));

    @SubscribeEvent
    static void register(RegisterEvent event) {
        // Blocks are registered before block entity types and items, so BODY.get() and BRAIN.get()
        // in the later lambdas resolve.
        event.register(Registries.BLOCK, holder -> {
            holder.register(BODY.getId(), new Body(BlockBehaviour.Properties.of()
                    .strength(3F, TC4SoundTypes.res(17F)).sound(SoundType.METAL)
                    .requiresCorrectToolForDrops().noOcclusion()));
            holder.register(BRAIN.getId(), new Brain(BlockBehaviour.Properties.of()
                    .strength(3F, TC4SoundTypes.res(17F)).sound(SoundType.METAL)
                    .requiresCorrectToolForDrops().noOcclusion()));
        });
        // The type is valid only on Body blocks; build(null) attaches no data fixer.
        event.register(Registries.BLOCK_ENTITY_TYPE, holder -> holder.register(ENTITY.getId(),
                BlockEntityType.Builder.of(ThaumatoriumEntity::new, BODY.get()).build(null)));
        event.register(Registries.MENU, holder -> holder.register(MENU.getId(),
                IMenuTypeExtension.create(ThaumatoriumMenu::fromNetwork)));
        // Only Brain gets an item; Body drops and picks as a construct instead.
        event.register(Registries.ITEM, holder -> holder.register(BRAIN.getId(), new BlockItem(BRAIN.get(), new Item.Properties())));
    }

    @SubscribeEvent
    static void capabilities(RegisterCapabilitiesEvent event) {
        // Every side, null included, gets a wrapper over the same full inventory, since the entity
        // itself is a Container.
        event.registerBlockEntity(Capabilities.ItemHandler.BLOCK, ENTITY.get(),
                (entity, side) -> new InvWrapper(entity));
    }

    /**
     * Server side only; the buffer holds the position, the player's completed research names and
     * the entity's update tag, and ThaumatoriumMenu.fromNetwork has to read them back in this same
     * order.
     */
    static void open(Player player, ThaumatoriumEntity entity) {
        player.openMenu(entity, buffer -> {
            buffer.writeBlockPos(entity.getBlockPos());
            buffer.writeCollection(ResearchProgress.completed(player.getPersistentData()),
                    FriendlyByteBuf::writeUtf);
            buffer.writeNbt(entity.getUpdateTag(player.registryAccess()));
        });
    }

    /**
     * Returns true when the wand use is handled; on the client it returns true after only the
     * simulated charge and leaves the world unchanged, while the server charges for real and
     * builds.
     */
    public static boolean create(UseOnContext context, ItemStack wand) {
        Level level = context.getLevel();
        Player player = context.getPlayer();
        BlockPos pos = context.getClickedPos();
        if (player == null
                || !ResearchProgress.completed(player.getPersistentData()).contains("THAUMATORIUM")
                || !level.getBlockState(pos).is(AlchemyMachines.CONSTRUCT.get())) {
            return false;
        }
        // The clicked construct is not the lower one above the crucible, so try the one below it
        if (!level.getBlockState(pos.above()).is(AlchemyMachines.CONSTRUCT.get())
                || !level.getBlockState(pos.below()).is(TC4Modern.CRUCIBLE.get())) {
            // Example: clicking the upper construct at y=65 over a construct at 64 and a crucible
            // at 63 fails the check above (its below is not a crucible), so pos becomes 64 and the
            // full check below passes.
            pos = pos.below();
        }
        if (!level.getBlockState(pos).is(AlchemyMachines.CONSTRUCT.get())
                || !level.getBlockState(pos.above()).is(AlchemyMachines.CONSTRUCT.get())
                || !level.getBlockState(pos.below()).is(TC4Modern.CRUCIBLE.get())) {
            return false;
        }

        AspectList cost = new AspectList().add(Aspect.FIRE, 15).add(Aspect.ORDER, 30).add(Aspect.WATER, 30);
        // A simulated charge first, so a wand short of vis makes no change on either side.
        if (!WandData.consumeCrafting(wand, cost, false, player)) {
            return false;
        }
        if (!level.isClientSide) {
            if (!WandData.consumeCrafting(wand, cost, true, player)) {
                return false;
            }
            // The lower half is set with UPDATE_CLIENTS so no neighbour is told while the upper is
            // still a construct; the UPDATE_ALL placement above and updateNeighborsAt then notify
            // once both halves exist. FACING takes the clicked face, so it can also be UP or DOWN.
            level.setBlock(pos, BODY.get().defaultBlockState().setValue(FACING, context.getClickedFace()), Block.UPDATE_CLIENTS);
            level.setBlock(pos.above(), BODY.get().defaultBlockState()
                    .setValue(TOP, true).setValue(FACING, context.getClickedFace()), Block.UPDATE_ALL);
            level.updateNeighborsAt(pos, BODY.get());
            level.playSound(null, pos, SoundEvent.createVariableRangeEvent(AlchemyContent.id("wand")), SoundSource.BLOCKS, 1F, 1F);
        }
        return true;
    }

    public static final class Body extends BaseEntityBlock {
        public static final MapCodec<Body> CODEC = simpleCodec(Body::new);

        Body(BlockBehaviour.Properties properties) {
            super(properties);
            // Placed state defaults to the lower half facing north; create overrides both values.
            registerDefaultState(stateDefinition.any().setValue(TOP, false).setValue(FACING, Direction.NORTH));
        }

        @Override
        protected MapCodec<? extends BaseEntityBlock> codec() {
            return CODEC;
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(TOP, FACING);
        }

        @Override
        protected RenderShape getRenderShape(BlockState state) {
            // No baked model; the block is drawn only by its block entity renderer.
            return RenderShape.ENTITYBLOCK_ANIMATED;
        }

        @Override
        public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
            // Called for both halves; only the lower half's entity is used for the menu, upgrades
            // and drops.
            return new ThaumatoriumEntity(pos, state);
        }

        @Override
        protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            // Each half's box spans the whole two-block pair, the upper reaching one block down
            // and the lower one block up, so either half shows the full outline.
            return state.getValue(TOP) ? Block.box(0, -16, 0, 16, 16, 16) : Block.box(0, 0, 0, 16, 32, 16);
        }

        @Override
        public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
            // Returns a ticker only when the requested type is this machine's type, on whichever
            // side asks.
            return createTickerHelper(type, ENTITY.get(),
                    (tickLevel, pos, blockState, entity) -> ThaumatoriumEntity.tick(tickLevel, pos, blockState, entity));
        }

        @Override
        protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                                   Player player, BlockHitResult hit) {
            // Sneaking passes so the click falls through to other handling.
            if (player.isShiftKeyDown()) {
                return InteractionResult.PASS;
            }
            if (!level.isClientSide) {
                // The upper half forwards to the entity below it.
                BlockPos hostPos = state.getValue(TOP) ? pos.below() : pos;
                if (level.getBlockEntity(hostPos) instanceof ThaumatoriumEntity entity) {
                    open(player, entity);
                }
            }
            // SUCCESS on the client and CONSUME on the server, so the hand swings only client
            // side.
            return InteractionResult.sidedSuccess(level.isClientSide);
        }

        @Override
        protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                                  Player player, InteractionHand hand, BlockHitResult hit) {
            // Holding an item opens the menu the same way; when sneaking the result passes on so
            // the item's own use can run.
            return useWithoutItem(state, level, pos, player, hit).consumesAction()
                    ? ItemInteractionResult.sidedSuccess(level.isClientSide)
                    : ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }

        @Override
        protected List<ItemStack> getDrops(BlockState state, LootParams.Builder builder) {
            // The loot table is ignored; each half drops one construct, matching the two
            // constructs used to build it.
            return List.of(new ItemStack(AlchemyMachines.CONSTRUCT.get()));
        }

        @Override
        public ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state) {
            return new ItemStack(AlchemyMachines.CONSTRUCT.get());
        }

        @Override
        protected void neighborChanged(BlockState state, Level level, BlockPos pos,
                                       Block neighborBlock, BlockPos neighborPos, boolean movedByPiston) {
            if (level.isClientSide) {
                return;
            }
            // Example: the upper at y=65 holds while 64 is a lower Body; the lower at 64 holds
            // while 65 is an upper Body and 63 a crucible. Removing the crucible reverts 64, and
            // that change then reverts 65 too.
            boolean structure = state.getValue(TOP)
                    ? level.getBlockState(pos.below()).is(this) && !level.getBlockState(pos.below()).getValue(TOP)
                    : level.getBlockState(pos.above()).is(this)
                            && level.getBlockState(pos.above()).getValue(TOP)
                            && level.getBlockState(pos.below()).is(TC4Modern.CRUCIBLE.get());
            if (!structure) {
                // Replacing the block triggers onRemove, which drops the inventory when this is
                // the lower half.
                level.setBlock(pos, AlchemyMachines.CONSTRUCT.get().defaultBlockState(), Block.UPDATE_ALL);
            } else if (level.getBlockEntity(state.getValue(TOP) ? pos.below() : pos) instanceof ThaumatoriumEntity entity) {
                // Any neighbour change to an intact pair makes the host entity recompute its
                // upgrades.
                entity.refreshUpgrades();
            }
        }

        @Override
        protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
            // Only the lower half's entity is emptied, and only when the block itself changes, not
            // just its TOP or FACING state.
            if (!state.is(newState.getBlock()) && !state.getValue(TOP)
                    && level.getBlockEntity(pos) instanceof ThaumatoriumEntity entity) {
                Containers.dropContents(level, pos, entity);
            }
            // The super call removes the block entity, so the drop must come before it.
            super.onRemove(state, level, pos, newState, movedByPiston);
        }
    }

    public static final class Brain extends Block {
        public static final MapCodec<Brain> CODEC = simpleCodec(Brain::new);

        Brain(BlockBehaviour.Properties properties) {
            super(properties);
            // The default points down; placement replaces it.
            registerDefaultState(stateDefinition.any().setValue(FACING, Direction.DOWN));
        }

        @Override
        protected MapCodec<? extends Block> codec() {
            return CODEC;
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(FACING);
        }

        @Override
        public BlockState getStateForPlacement(BlockPlaceContext context) {
            // FACING points back at the block the player clicked against, which the block then
            // relies on.
            return defaultBlockState().setValue(FACING, context.getClickedFace().getOpposite());
        }

        @Override
        protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            return Block.box(3, 3, 3, 13, 13, 13);
        }

        @Override
        protected void neighborChanged(BlockState state, Level level, BlockPos pos,
                                       Block neighborBlock, BlockPos neighborPos, boolean movedByPiston) {
            // Checked only on neighbour updates: when the faced block becomes empty, this block
            // breaks and drops its item.
            if (!level.isClientSide && level.isEmptyBlock(pos.relative(state.getValue(FACING)))) {
                level.destroyBlock(pos, true);
            }
        }
    }
}

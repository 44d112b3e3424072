/*
 * Defines a chest that swallows item entities touching it into its own inventory. It never joins a
 * neighbour into a double chest. When something is swallowed on the server, block event 2 goes
 * out. Tile turns that into a short countdown, the client ticker turns the countdown into a lid
 * angle, and getOpenNess blends that angle into what the renderer shows. The mod-bus handlers
 * register the block, its item, the block entity type and an item-handler capability over the
 * chest inventory.
 */
package dev.dalmetec.tc4modern;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.items.ItemHandlerHelper;
import net.neoforged.neoforge.items.wrapper.InvWrapper;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.RegisterEvent;

@EventBusSubscriber(modid = "tc4modern", bus = EventBusSubscriber.Bus.MOD)
public final class HungryChest extends ChestBlock {
    public static final DeferredHolder<Block, Block> BLOCK = DeferredHolder.create(Registries.BLOCK,
            AlchemyContent.id("hungry_chest"));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<Tile>> TILE = DeferredHolder.create(
            Registries.BLOCK_ENTITY_TYPE, AlchemyContent.id("hungry_chest"));

    HungryChest() {
        super(BlockBehaviour.Properties.of().strength(2.5F).sound(SoundType.WOOD), () -> TILE.get());
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The chest faces the placing player and is waterlogged when placed into water. No
        // neighbouring chest is looked at.
        return defaultBlockState()
                .setValue(FACING, context.getHorizontalDirection().getOpposite())
                .setValue(WATERLOGGED, context.getLevel().getFluidState(context.getClickedPos()).getType()
                        == Fluids.WATER);
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighborState,
                                     LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        // Whatever the parent works out from neighbours, TYPE is forced back to SINGLE. That is
        // what keeps two of these chests from merging.
        return super.updateShape(state, direction, neighborState, level, pos, neighborPos)
                .setValue(TYPE, ChestType.SINGLE);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new Tile(pos, state);
    }

    @Override
    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity) {
        // Runs only on the server, for live item entities, and only when the block entity here is
        // a Tile.
        if (!level.isClientSide && entity instanceof ItemEntity item && item.isAlive() &&
                level.getBlockEntity(pos) instanceof Tile tile) {
            ItemStack original = item.getItem();
            // The insert works on a copy so that original still holds the count from before, for
            // the comparison below. For example, 64 items with room for 10 leaves 54.
            ItemStack left = ItemHandlerHelper.insertItemStacked(new InvWrapper(tile), original.copy(), false);
            // If the chest took nothing, the method stops here, with no sound and no animation.
            if (left.getCount() == original.getCount()) return;

            level.playSound(null, pos, SoundEvents.GENERIC_EAT, SoundSource.BLOCKS, 0.25F, 1.0F);
            // event 2 starts the chewing lid animation on clients
            level.blockEvent(pos, this, 2, 2);
            // The item entity keeps only what is left, and disappears once everything was taken.
            if (left.isEmpty()) item.discard(); else item.setItem(left);
            tile.setChanged();
        }
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                  BlockEntityType<T> type) {
        // Only the client ticks. Each tick runs the normal chest lid animation and then the chew
        // countdown. Event 2 sets chew to 4, which gives four ticks with chewLid at 0.2 followed
        // by 0.1 and then 0. oldChewLid keeps the previous value for interpolation.
        return level.isClientSide ? createTickerHelper(type, TILE.get(), (lvl, pos, blockState, tile) -> {
            ChestBlockEntity.lidAnimateTick(lvl, pos, blockState, tile);
            tile.oldChewLid = tile.chewLid;
            tile.chewLid = tile.chew > 0 ? 0.2F : Math.max(0, tile.chewLid - 0.1F);
            if (tile.chew > 0) tile.chew--;
        }) : null;
    }

    @SubscribeEvent
    static void register(RegisterEvent e) {
        // All three share the id "hungry_chest". The item and the block entity type call
        // BLOCK.get(), so they rely on the block having been registered first.
        e.register(Registries.BLOCK, h -> h.register(BLOCK.getId(), new HungryChest()));
        e.register(Registries.ITEM, h -> h.register(BLOCK.getId(), new BlockItem(BLOCK.get(), new Item.Properties())));
        e.register(Registries.BLOCK_ENTITY_TYPE, h -> h.register(TILE.getId(),
                BlockEntityType.Builder.of(Tile::new, BLOCK.get()).build(null)));
    }

    @SubscribeEvent
    static void capabilities(RegisterCapabilitiesEvent e) {
        // Every side exposes the same wrapper around the whole chest inventory, since side is
        // ignored.
        e.registerBlockEntity(Capabilities.ItemHandler.BLOCK, TILE.get(),
                (blockEntity, side) -> new InvWrapper(blockEntity));
    }

    public static final class Tile extends ChestBlockEntity {
        /**
         * chew is the count of ticks left; chewLid and oldChewLid are the current and previous
         * chew lid openness.
         */
        int chew; public float chewLid; public float oldChewLid;
        Tile(BlockPos pos, BlockState state) { super(TILE.get(), pos, state); }
        @Override protected Component getDefaultName() {
            return Component.translatable("block.tc4modern.hungry_chest");
        }
        @Override public boolean triggerEvent(int id, int value) {
            // Event id 2 starts the chew and is treated as handled. Any other id goes to the
            // normal chest handling.
            if (id == 2) { chew = 4; return true; } return super.triggerEvent(id, value);
        }
        @Override public float getOpenNess(float partial) {
            // Whichever lid is more open wins: the real one or the chew one. A swallow therefore
            // lifts a closed lid to 0.2 without hiding a lid that is open further.
            return Math.max(super.getOpenNess(partial), Mth.lerp(partial, oldChewLid, chewLid));
        }
    }
}

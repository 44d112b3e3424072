/*
 * Registers a downward-facing vis relay as a block, its item and its block entity type, and fills
 * vis into the wand below it. The block keeps the relay behaviour it inherits but always faces
 * down, ignores neighbour updates and has a small hanging shape. On each tick the entity first
 * runs the inherited relay tick. On the server it then moves up to 5 of each primal aspect from
 * itself into the wand held by the block entity directly below. Once vis has moved, the block
 * entity below is marked changed so the new wand contents are saved and seen by clients.
 */
package dev.dalmetec.tc4modern;

import com.mojang.serialization.MapCodec;

import dev.dalmetec.tc4modern.api.TC4Addons;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.RegisterEvent;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.common.lib.vis.VisStorage;

/**
 * A downward-facing vis relay that charges the wand below it: the wand
 * in an Arcane Workbench's wand slot, or a wand held by another block
 * entity.
 */
@EventBusSubscriber(modid = "tc4modern",
        bus = EventBusSubscriber.Bus.MOD)
public final class VisChargeRelay {

    /**
     * Not meant to be instantiated. It only holds the registrations and the nested types.
     */
    private VisChargeRelay() {}

    /**
     * The item and block-entity registrations call BLOCK.get(), which resolves only after the
     * block itself is registered.
     */
    @SubscribeEvent
    static void register(RegisterEvent e) {
        e.register(Registries.BLOCK,
                h -> h.register(BLOCK.getId(),
                        new ChargerBlock(BlockBehaviour.Properties.of()
                                .strength(3.0F, TC4SoundTypes.res(17.0F))
                                .sound(SoundType.METAL)
                                .requiresCorrectToolForDrops()
                                .noOcclusion())));
        e.register(Registries.ITEM,
                h -> h.register(ITEM.getId(),
                        new BlockItem(BLOCK.get(), new Item.Properties())));
        // The null passed to build means the block entity type has no data-fixer type.
        e.register(Registries.BLOCK_ENTITY_TYPE,
                h -> h.register(ENTITY.getId(), BlockEntityType.Builder
                        .of(Entity::new, BLOCK.get()).build(null)));
    }

    /**
     * The block, the item and the block entity type share one id, each in its own registry.
     */
    public static final DeferredHolder<Block, ChargerBlock> BLOCK =
            DeferredHolder.create(Registries.BLOCK,
                    AlchemyContent.id("vis_charge_relay"));
    public static final DeferredHolder<Item, Item> ITEM =
            DeferredHolder.create(Registries.ITEM,
                    AlchemyContent.id("vis_charge_relay"));
    public static final DeferredHolder<BlockEntityType<?>,
            BlockEntityType<Entity>> ENTITY =
            DeferredHolder.create(Registries.BLOCK_ENTITY_TYPE,
                    AlchemyContent.id("vis_charge_relay"));

    public static final class ChargerBlock extends VisRelayBlock {

        public static final MapCodec<ChargerBlock>
                CODEC = simpleCodec(ChargerBlock::new);

        /**
         * Facing down is set as the default state.
         */
        ChargerBlock(BlockBehaviour.Properties p) {
            super(p);
            registerDefaultState(defaultBlockState()
                    .setValue(BlockStateProperties.FACING, Direction.DOWN));
        }

        @Override protected MapCodec<? extends BaseEntityBlock> codec() {
            return CODEC;
        }

        /**
         * Ignores the face that was clicked, so the relay is always placed facing down.
         */
        @Override public BlockState getStateForPlacement(BlockPlaceContext c) {
            return defaultBlockState();
        }

        @Override public BlockEntity newBlockEntity(BlockPos p, BlockState s) {
            return new Entity(p, s);
        }

        /**
         * Does nothing, so neighbour updates never change this block.
         */
        @Override protected void neighborChanged(BlockState s, Level l,
                BlockPos p, Block b, BlockPos from, boolean moving) {}

        @Override protected VoxelShape getShape(BlockState s,
                BlockGetter l, BlockPos p, CollisionContext c) {
            // A 6×8×6-pixel box in the upper half of the block, hanging from the block above.
            return box(5.0, 8.0, 5.0, 11.0, 16.0, 11.0);
        }

        @Override
        public <T extends BlockEntity> BlockEntityTicker<T> getTicker(
                Level l, BlockState s, BlockEntityType<T> type) {
            // createTickerHelper returns a ticker only when the requested type is this relay's
            // entity type, and null for any other type.
            return createTickerHelper(type, ENTITY.get(),
                    (lv, pos, state, t) -> Entity.tick(lv, pos, state, t));
        }
    }

    public static final class Entity extends VisRelayEntity {

        public Entity(BlockPos p, BlockState s) { super(ENTITY.get(), p, s); }

        public static void tick(Level l, BlockPos p, BlockState s, Entity tile) {
            // The inherited relay tick runs on both sides before the server-only transfer.
            VisRelayEntity.tick(l, p, s, tile);
            if (l.isClientSide) return;
            // Only the block directly below is checked. For an Arcane Workbench that is its wand
            // slot, index 9, and for any other block entity it is whatever TC4Addons.heldWand
            // returns, which may be null.
            BlockEntity below = l.getBlockEntity(p.below());
            if (below == null) return;
            // Moves up to 5 of each primal aspect per tick from the
            // relay into the wand below, as far as the wand has room.
            ItemStack wand = below instanceof ArcaneWorkbenchEntity table
                    ? table.inventory.getItem(9) : TC4Addons.heldWand(below);
            if (wand == null || !WandData.isWand(wand)) return;
            boolean moved = false;
            for (Aspect a : Aspect.getPrimalAspects()) {
                // room is capacity minus the amount stored. With a capacity of 25 and 22 stored,
                // room is 3 and take is 3. A full wand gives take 0, so that aspect is skipped.
                int room = WandData.capacity(wand) - WandData.get(wand, a);
                int take = Math.min(5, room);
                if (take <= 0) continue;
                // consumeVis returns how much the relay actually gave up, which may be less than
                // take or 0.
                int took = tile.consumeVis(a, take);
                if (took <= 0) continue;
                // The vis is added to the wand's tag, and the tag is stored back as the stack's
                // custom data so the change stays on the item.
                CompoundTag tag = NoteData.tag(wand);
                VisStorage.addRealVis(tag, a, took, true, WandData.capacity(wand));
                wand.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
                moved = true;
            }
            // The block below is marked changed at most once per tick, however many aspects moved.
            if (moved) {
                if (below instanceof ArcaneWorkbenchEntity table) {
                    // A workbench is updated through its inventory. Any other block entity is
                    // marked changed and a block update with flag 3 is sent, so clients get the
                    // new wand data.
                    table.inventory.setChanged();
                } else {
                    below.setChanged();
                    l.sendBlockUpdated(below.getBlockPos(), below.getBlockState(),
                            below.getBlockState(), 3);
                }
            }
        }
    }
}

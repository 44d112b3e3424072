/*
 * Defines a door, a pressure plate and a glass block that each carry an owner name and an access
 * list in a shared block entity, plus iron and gold keys that pass access on to other players.
 * Registration runs on the mod bus, and the item and block entity registrations call get() on the
 * block holders, so the block registry has to be filled first. Access entries are a player name
 * prefixed with "0" or "1", and allowed and manager read them. A plate rechecks the entities on
 * it, and when its powered state flips it notifies its neighbours, which is how a nearby door
 * opens or closes. While the warded setting is on, the blocks cannot be mined, break events on
 * them are cancelled and they drop nothing.
 */
package dev.dalmetec.tc4modern;

import com.mojang.serialization.MapCodec;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockSetType;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.RegisterEvent;

@EventBusSubscriber(modid = "tc4modern", bus = EventBusSubscriber.Bus.MOD)
public final class WardedArcana {
    /**
     * The holders are created from ids before registration, so get() only works once the matching
     * registry event has run.
     */
    public static final DeferredHolder<Block, ArcaneDoor> DOOR = DeferredHolder.create(Registries.BLOCK, AlchemyContent.id("arcane_door"));
    public static final DeferredHolder<Block, ArcanePlate> PLATE = DeferredHolder.create(Registries.BLOCK, AlchemyContent.id("arcane_pressure_plate"));
    public static final DeferredHolder<Block, WardedGlass> GLASS = DeferredHolder.create(Registries.BLOCK, AlchemyContent.id("warded_glass"));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<Owned>> ENTITY =
            DeferredHolder.create(Registries.BLOCK_ENTITY_TYPE, AlchemyContent.id("owned"));
    /**
     * Each block reports the same value that register passes as its hardness when the warded
     * setting is off.
     */
    public interface Hardened { float cosmeticHardness(); }

    @SubscribeEvent
    static void register(RegisterEvent event) {
        event.register(Registries.BLOCK, helper -> {
            // Hardness -1 makes these blocks unmineable. With warded stone off in the config they
            // take the cosmetic hardness that Hardened reports (door 15, plate 2, glass 5).
            helper.register(DOOR.getId(), new ArcaneDoor(BlockBehaviour.Properties.of().strength(warded() ? -1 : 15, 999).sound(SoundType.METAL).noOcclusion()));
            // The second strength argument, 999, is explosion resistance, and it stays the same
            // whatever the warded setting is.
            helper.register(PLATE.getId(), new ArcanePlate(BlockBehaviour.Properties.of().strength(warded() ? -1 : 2, 999).sound(SoundType.WOOD).noOcclusion()));
            helper.register(GLASS.getId(), new WardedGlass(BlockBehaviour.Properties.of().strength(warded() ? -1 : 5, 999).sound(SoundType.STONE).noOcclusion()));
        });
        event.register(Registries.ITEM, helper -> {
            // DoorItem limits stacks to one, while the plate and glass use plain block items.
            helper.register(DOOR.getId(), new DoorItem());
            helper.register(PLATE.getId(), new BlockItem(PLATE.get(), new Item.Properties()));
            helper.register(GLASS.getId(), new BlockItem(GLASS.get(), new Item.Properties()));
            // Both keys are one Key class, and the boolean picks gold behaviour, which writes a
            // "1" access entry instead of "0".
            helper.register(AlchemyContent.id("iron_key"), new Key(false));
            helper.register(AlchemyContent.id("gold_key"), new Key(true));
        });
        // One block entity type covers all three blocks, so owned() and the access checks work the
        // same on any of them; build(null) passes no data-fixer type.
        event.register(Registries.BLOCK_ENTITY_TYPE, helper -> helper.register(ENTITY.getId(),
                BlockEntityType.Builder.of(Owned::new, DOOR.get(), PLATE.get(), GLASS.get()).build(null)));
    }

    /**
     * The config is read on every call, but register also calls this, so the hardness is fixed
     * when the blocks are registered while drops, wand removal and break cancelling follow the
     * current value.
     */
    static boolean warded() {
        return WarpConfig.wardedStone();
    }

    /**
     * && binds tighter than ||, so this means warded, or the upper half of a door. An unwarded
     * door therefore drops one item, from its lower half only, and the other blocks drop
     * themselves.
     */
    static List<ItemStack> cosmeticDrops(BlockState state) {
        if (warded() || state.is(DOOR.get()) && state.getValue(DoorBlock.HALF) == DoubleBlockHalf.UPPER) return List.of();
        return List.of(new ItemStack(state.getBlock()));
    }

    /**
     * Fetches the key item by the ids registered in register, so a bound copy is the same item
     * kind as the blank one used.
     */
    static Item key(boolean gold) {
        return BuiltInRegistries.ITEM.get(AlchemyContent.id(gold ? "gold_key" : "iron_key"));
    }

    /**
     * Returns null both when there is no block entity and when it is some other type, and every
     * caller checks for that null.
     */
    static Owned owned(BlockGetter level, BlockPos pos) {
        return level.getBlockEntity(pos) instanceof Owned tile ? tile : null;
    }

    /**
     * For a player named N, the owner field N or an entry "0N" or "1N" grants use. manager below
     * accepts only the owner or "1N", so iron-key holders can use a block but not manage it.
     */
    static boolean allowed(Owned tile, String name) {
        return tile != null && (tile.owner.equals(name) || tile.access.contains("0" + name) || tile.access.contains("1" + name));
    }

    static boolean manager(Owned tile, String name) {
        return tile != null && (tile.owner.equals(name) || tile.access.contains("1" + name));
    }

    /**
     * Only players become owners, and the stored value is the profile name. Calling changed()
     * pushes the new owner to clients.
     */
    static void assign(Level level, BlockPos pos, LivingEntity placer) {
        if (placer instanceof Player player && owned(level, pos) instanceof Owned tile) {
            tile.owner = player.getGameProfile().getName();
            tile.changed();
        }
    }

    /**
     * Turns either half of a door into the lower half's position, which is where toggle and the
     * keys work from. Other blocks come back unchanged.
     */
    static BlockPos lower(BlockState state, BlockPos pos) {
        return state.is(DOOR.get()) && state.getValue(DoorBlock.HALF) == DoubleBlockHalf.UPPER ? pos.below() : pos;
    }

    /**
     * Owner stays empty until assign runs. Setting is the plate mode, 0 to 2, and is mirrored in
     * the block state property MODE.
     */
    public static final class Owned extends BlockEntity {
        String owner = "";
        final List<String> access = new ArrayList<>();
        byte setting;

        Owned(BlockPos pos, BlockState state) {
            super(ENTITY.get(), pos, state);
        }

        /**
         * setChanged marks the chunk for saving. Flag 3 notifies neighbours and sends the update
         * to clients, and that update carries the getUpdateTag data.
         */
        void changed() {
            setChanged();
            if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
        }

        @Override
        protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
            // Access is stored as a list of compounds that each hold a "name" string, prefix
            // included.
            super.saveAdditional(tag, registries);
            tag.putString("owner", owner);
            var list = new ListTag();
            for (var name : access) {
                var item = new CompoundTag();
                item.putString("name", name);
                list.add(item);
            }
            tag.put("access", list);
            tag.putByte("setting", setting);
        }

        @Override
        protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
            // Clearing first keeps a reload on an existing entity from adding the entries twice.
            super.loadAdditional(tag, registries);
            owner = tag.getString("owner");
            access.clear();
            for (var item : tag.getList("access", Tag.TAG_COMPOUND)) access.add(((CompoundTag) item).getString("name"));
            setting = tag.getByte("setting");
        }

        @Override
        public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
            var tag = new CompoundTag();
            tag.putString("owner", owner);
            tag.putByte("setting", setting);
            return tag;
        }

        @Override
        public ClientboundBlockEntityDataPacket getUpdatePacket() {
            // create(this) builds the packet from getUpdateTag, so it carries the same two fields.
            return ClientboundBlockEntityDataPacket.create(this);
        }
    }

    /**
     * Returns false, leaving the wand's normal use to go ahead, unless a player uses a wand on a
     * door, glass or an unpowered plate. When warded, only the owner may pick the block up, and
     * access-list holders are refused.
     */
    static boolean removeWithWand(ItemStack stack, UseOnContext context) {
        var level = context.getLevel();
        var pos = context.getClickedPos();
        var state = level.getBlockState(pos);
        var player = context.getPlayer();
        if (player == null || !WandData.isWand(stack)
                || !(state.is(DOOR.get()) || state.is(GLASS.get())
                || state.is(PLATE.get()) && !state.getValue(ArcanePlate.POWERED))) return false;
        var tile = owned(level, pos);
        if (warded() && (tile == null || !tile.owner.equals(player.getGameProfile().getName()))) return false;
        // On the server the block is removed with break particles and sound (level event 2001),
        // and the client only swings. Both sides return true so the use counts as handled.
        if (!level.isClientSide) {
            var base = lower(state, pos);
            level.levelEvent(2001, pos, Block.getId(state));
            // A warded block has no drops, so this branch pops the item by hand. For a door it
            // removes both halves starting from the lower position, so the result is the same
            // whichever half was clicked.
            if (!state.is(DOOR.get()) || warded()) {
                Block.popResource(level, pos, new ItemStack(state.getBlock()));
                if (state.is(DOOR.get())) {
                    level.removeBlock(base.above(), false);
                    level.removeBlock(base, false);
                } else level.removeBlock(pos, false);
            } else {
                // When unwarded, only the clicked half is removed, and the partner turns to air
                // through updateShape, so only a click on the lower half pops an item. A door
                // yields exactly one item either way.
                if (base.equals(pos)) Block.popResource(level, pos, new ItemStack(state.getBlock()));
                level.removeBlock(pos, false);
            }
        } else player.swing(context.getHand());
        return true;
    }
    /**
     * Placement is accepted only on the top face of a block, and clicks on any other face pass to
     * the next handler.
     */
    public static final class DoorItem extends BlockItem {
        DoorItem() { super(DOOR.get(), new Item.Properties().stacksTo(1)); }

        @Override
        public InteractionResult useOn(UseOnContext context) {
            if (context.getClickedFace() != Direction.UP) return InteractionResult.PASS;
            return super.useOn(context);
        }
    }

    public static final class ArcaneDoor extends DoorBlock implements EntityBlock, Hardened {
        static final MapCodec<ArcaneDoor> CODEC = simpleCodec(ArcaneDoor::new);

        @Override public float cosmeticHardness() { return 15; }

        @Override
        protected List<ItemStack> getDrops(BlockState state, LootParams.Builder builder) {
            return cosmeticDrops(state);
        }

        ArcaneDoor(BlockBehaviour.Properties properties) { super(BlockSetType.IRON, properties); }

        @Override public MapCodec<? extends DoorBlock> codec() { return CODEC; }

        @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new Owned(pos, state); }

        /**
         * Forces the new door closed and unpowered whatever redstone is nearby, because its open
         * state is driven only through toggle.
         */
        @Override
        public BlockState getStateForPlacement(BlockPlaceContext context) {
            var state = super.getStateForPlacement(context);
            return state == null ? null : state.setValue(OPEN, false).setValue(POWERED, false);
        }

        @Override
        public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
            super.setPlacedBy(level, pos, state, placer, stack);
            assign(level, pos, placer);
            assign(level, pos.above(), placer);
        }

        @Override
        protected BlockState updateShape(BlockState state, Direction side, BlockState other, LevelAccessor level, BlockPos pos, BlockPos neighbor) {
            if (side.getAxis() == Direction.Axis.Y && state.getValue(HALF) == DoubleBlockHalf.LOWER == (side == Direction.UP)) {
                return other.is(this) ? state.setValue(FACING, other.getValue(FACING)).setValue(OPEN, other.getValue(OPEN)).setValue(HINGE, other.getValue(HINGE)) : Blocks.AIR.defaultBlockState();
            }
            return state;
        }

        @Override
        protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
            if (!level.isClientSide) {
                if (allowed(owned(level, pos), player.getGameProfile().getName())) toggle(level, lower(state, pos), !state.getValue(OPEN));
                else {
                    player.displayClientMessage(Component.literal("The door refuses to budge."), false);
                    ElementalTools.sound(level, pos, "doorfail", 0.66F, 1);
                }
            }
            return InteractionResult.sidedSuccess(level.isClientSide);
        }

        /**
         * Does nothing if the bottom is not this door or is already in the wanted state. Flag 2
         * syncs to clients without neighbour updates, so toggling does not set off neighborChanged
         * on nearby blocks.
         */
        static void toggle(Level level, BlockPos bottom, boolean open) {
            var bottomState = level.getBlockState(bottom);
            if (!bottomState.is(DOOR.get()) || bottomState.getValue(OPEN) == open) return;
            level.setBlock(bottom, bottomState.setValue(OPEN, open), 2);
            if (level.getBlockState(bottom.above()).is(DOOR.get())) {
                level.setBlock(bottom.above(), level.getBlockState(bottom.above()).setValue(OPEN, open), 2);
            }
            // The sound is chosen at random and does not depend on open. Its pitch falls between
            // 0.9 and 1.0.
            level.playSound(null, bottom, level.random.nextBoolean() ? SoundEvents.WOODEN_DOOR_OPEN : SoundEvents.WOODEN_DOOR_CLOSE,
                    SoundSource.BLOCKS, 1, 0.9F + level.random.nextFloat() * 0.1F);
        }

        @Override
        protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block block, BlockPos fromPos, boolean moving) {
            if (level.isClientSide) return;
            // Plates pass their own block as the source when their power changes, which is how
            // this branch tells a plate update apart from any other.
            if (block == PLATE.get()) {
                var tile = owned(level, pos);
                if (tile == null) return;
                var authorized = new ArrayList<String>();
                authorized.add(tile.owner);
                // Strips the one-character prefix, so both iron and gold holders of the door count
                // as authorized names for the plates.
                for (var name : tile.access) authorized.add(name.substring(1));
                int signal = 0;
                find:
                for (var side : Direction.Plane.HORIZONTAL) {
                    var platePos = pos.relative(side);
                    var plate = level.getBlockState(platePos);
                    if (!plate.is(PLATE.get())) continue;
                    var plateTile = owned(level, platePos);
                    if (plateTile == null) continue;
                    for (var name : authorized) {
                        if (allowed(plateTile, name)) {
                            // A powered plate opens at once; an unpowered one only closes unless another plate is powered
                            if (plate.getValue(ArcanePlate.POWERED)) {
                                signal = 1;
                                break find;
                            }
                            signal = -1;
                            break;
                        }
                    }
                }
                if (signal != 0) toggle(level, lower(state, pos), signal == 1);
                return;
            }
            // The upper half removes itself without drops when the lower half is gone. Otherwise
            // it forwards real block changes to the lower half so that half runs its own check.
            if (state.getValue(HALF) == DoubleBlockHalf.UPPER) {
                if (!level.getBlockState(pos.below()).is(this)) level.removeBlock(pos, false);
                else if (block != Blocks.AIR && block != this) neighborChanged(level.getBlockState(pos.below()), level, pos.below(), block, fromPos, moving);
            } else if (!level.getBlockState(pos.above()).is(this)) {
                // Drops come from the lower half through cosmeticDrops, and they are skipped while
                // warded.
                if (!warded()) Block.dropResources(state, level, pos);
                level.removeBlock(pos, false);
            }
        }

        /**
         * Entities cannot break the door, and explosions neither remove it nor drop it.
         */
        @Override public boolean canEntityDestroy(BlockState state, BlockGetter level, BlockPos pos, Entity entity) { return false; }
        @Override public void onBlockExploded(BlockState state, Level level, BlockPos pos, Explosion explosion) {}
        @Override public boolean canDropFromExplosion(BlockState state, BlockGetter level, BlockPos pos, Explosion explosion) { return false; }
    }

    /**
     * POWERED drives the signal and the shape, and MODE holds the same value as Owned.setting in
     * the block state.
     */
    public static final class ArcanePlate extends BaseEntityBlock implements Hardened {
        static final IntegerProperty MODE = IntegerProperty.create("mode", 0, 2);
        static final BooleanProperty POWERED = BooleanProperty.create("powered");
        static final MapCodec<ArcanePlate> CODEC = simpleCodec(ArcanePlate::new);

        @Override public float cosmeticHardness() { return 2; }

        @Override
        protected List<ItemStack> getDrops(BlockState state, LootParams.Builder builder) {
            return cosmeticDrops(state);
        }
        ArcanePlate(BlockBehaviour.Properties properties) {
            super(properties);
            registerDefaultState(stateDefinition.any().setValue(POWERED, false).setValue(MODE, 0));
        }

        @Override protected MapCodec<? extends BaseEntityBlock> codec() { return CODEC; }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(POWERED, MODE);
        }

        @Override protected RenderShape getRenderShape(BlockState state) { return RenderShape.MODEL; }

        @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new Owned(pos, state); }

        @Override
        protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            // The footprint is 14 by 14 pixels, the same as vanilla plates, and the plate is one
            // pixel tall, or half a pixel while pressed.
            return Block.box(1, 0, 1, 15, state.getValue(POWERED) ? 0.5 : 1, 15);
        }

        @Override
        protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            // With no collision, entities stand inside the block space, which is what makes
            // entityInside fire.
            return Shapes.empty();
        }

        @Override
        public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
            assign(level, pos, placer);
        }

        @Override
        protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
            var tile = owned(level, pos);
            if (!level.isClientSide && manager(tile, player.getGameProfile().getName())) {
                tile.setting = (byte) ((tile.setting + 1) % 3);
                // The new MODE is sent to clients with flag 2, and tile.changed() then saves and
                // syncs the byte.
                level.setBlock(pos, state.setValue(MODE, (int) tile.setting), 2);
                player.displayClientMessage(Component.literal(switch (tile.setting) {
                    case 2 -> "It will now trigger on just you.";
                    case 1 -> "It will now trigger on everything except you.";
                    default -> "It will now trigger on everything.";
                }), false);
                level.playSound(null, pos, SoundEvents.STONE_BUTTON_CLICK_ON, SoundSource.BLOCKS, 0.1F, 0.9F);
                tile.changed();
            }
            return InteractionResult.sidedSuccess(level.isClientSide);
        }

        @Override
        protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity) {
            // Contact only starts a check while the plate is unpowered, and the scheduled tick
            // handles checks while it is pressed.
            if (!level.isClientSide && !state.getValue(POWERED)) evaluate(level, pos);
        }

        @Override
        protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
            if (state.getValue(POWERED)) evaluate(level, pos);
        }

        /**
         * Scans a box inset two pixels on each side and four pixels tall. The first entity that
         * passes the mode filter turns the plate on.
         */
        static void evaluate(Level level, BlockPos pos) {
            var tile = owned(level, pos);
            if (tile == null) return;
            var state = level.getBlockState(pos);
            boolean was = state.getValue(POWERED), now = false;
            var box = new AABB(pos.getX() + 0.125, pos.getY(), pos.getZ() + 0.125, pos.getX() + 0.875, pos.getY() + 0.25, pos.getZ() + 0.875);
            for (var entity : level.getEntities(null, box)) {
                if (entity.isIgnoringBlockTriggers()) continue;
                var player = entity instanceof Player candidate && allowed(tile, candidate.getGameProfile().getName());
                // Mode 0 counts any entity. Mode 1 skips anyone allowed. Mode 2 counts only
                // allowed players, since a non-player always has player set to false. Allowed
                // means the owner or any access entry.
                if (tile.setting == 1 && player || tile.setting == 2 && !(entity instanceof Player) || tile.setting == 2 && !player) continue;
                now = true;
                break;
            }
            if (now != was) {
                // After the state changes, both the plate's neighbours and the block beneath it
                // are notified, with this plate as the source, so doors beside the plate or below
                // it run their plate branch.
                level.setBlock(pos, state.setValue(POWERED, now), 2);
                level.updateNeighborsAt(pos, PLATE.get());
                level.updateNeighborsAt(pos.below(), PLATE.get());
                level.playSound(null, pos, now ? SoundEvents.STONE_BUTTON_CLICK_ON : SoundEvents.STONE_BUTTON_CLICK_OFF,
                        SoundSource.BLOCKS, 0.2F, now ? 0.6F : 0.5F);
            }
            // While something is on the plate, it checks again every 20 ticks. Once the plate is
            // empty, a tick turns it off and no new tick is scheduled.
            if (now) level.scheduleTick(pos, PLATE.get(), 20);
        }

        @Override protected boolean isSignalSource(BlockState state) { return true; }
        /**
         * The weak signal is 15 on every side while pressed.
         */
        @Override protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction side) {
            return state.getValue(POWERED) ? 15 : 0;
        }
        /**
         * A strong signal goes out only when the side is UP, which is the side the block below
         * asks from, so like vanilla plates it strongly powers the block it rests on.
         */
        @Override protected int getDirectSignal(BlockState state, BlockGetter level, BlockPos pos, Direction side) {
            return state.getValue(POWERED) && side == Direction.UP ? 15 : 0;
        }
        /**
         * Entities and explosions cannot destroy the plate, and explosions never drop it.
         */
        @Override public boolean canEntityDestroy(BlockState state, BlockGetter level, BlockPos pos, Entity entity) { return false; }
        @Override public void onBlockExploded(BlockState state, Level level, BlockPos pos, Explosion explosion) {}
        @Override public boolean canDropFromExplosion(BlockState state, BlockGetter level, BlockPos pos, Explosion explosion) { return false; }
    }

    public static final class WardedGlass extends BaseEntityBlock implements Hardened {
        static final MapCodec<WardedGlass> CODEC = simpleCodec(WardedGlass::new);

        @Override public float cosmeticHardness() { return 5; }

        @Override
        protected List<ItemStack> getDrops(BlockState state, LootParams.Builder builder) {
            return cosmeticDrops(state);
        }
        WardedGlass(BlockBehaviour.Properties properties) { super(properties); }

        @Override protected MapCodec<? extends BaseEntityBlock> codec() { return CODEC; }

        /**
         * ENTITYBLOCK_ANIMATED keeps the chunk mesh from drawing a model for this block.
         */
        @Override protected RenderShape getRenderShape(BlockState state) { return RenderShape.ENTITYBLOCK_ANIMATED; }

        @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new Owned(pos, state); }

        @Override
        public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
            assign(level, pos, placer);
        }

        /**
         * With an empty occlusion shape, adjacent block faces are never culled against the glass.
         */
        @Override protected VoxelShape getOcclusionShape(BlockState state, BlockGetter level, BlockPos pos) { return Shapes.empty(); }

        /**
         * Entities and explosions cannot destroy the glass, and explosions never drop it.
         */
        @Override public boolean canEntityDestroy(BlockState state, BlockGetter level, BlockPos pos, Entity entity) { return false; }
        @Override public void onBlockExploded(BlockState state, Level level, BlockPos pos, Explosion explosion) {}
        @Override public boolean canDropFromExplosion(BlockState state, BlockGetter level, BlockPos pos, Explosion explosion) { return false; }
    }

    public static final class Key extends Item {
        final boolean gold;

        Key(boolean gold) {
            super(new Item.Properties().rarity(Rarity.UNCOMMON));
            this.gold = gold;
        }

        /**
         * Only bound keys carry custom data, so the glint marks a key that is tied to a location.
         */
        @Override
        public boolean isFoil(ItemStack stack) { return stack.has(DataComponents.CUSTOM_DATA); }

        @Override
        public InteractionResult onItemUseFirst(ItemStack stack, UseOnContext context) {
            var level = context.getLevel();
            var player = context.getPlayer();
            var clicked = context.getClickedPos();
            var state = level.getBlockState(clicked);
            if (player == null || !(state.is(DOOR.get()) || state.is(PLATE.get()))) return InteractionResult.SUCCESS;
            if (level.isClientSide) return InteractionResult.PASS;
            var pos = lower(state, clicked);
            var tile = owned(level, pos);
            if (tile == null) return InteractionResult.SUCCESS;
            var name = player.getGameProfile().getName();
            // The location is taken from the lower half, as "x,y,z", so a key bound from either
            // half of a door matches the same door.
            var location = pos.getX() + "," + pos.getY() + "," + pos.getZ();
            var tag = NoteData.tag(stack);
            var bound = stack.has(DataComponents.CUSTOM_DATA);
            int type = gold ? 1 : 0;
            if (!bound) {
                // A blank key binds when the owner uses it, of either kind, or when a gold holder
                // uses an iron key. The holder gets a new bound copy, into the inventory or
                // dropped if it is full, and the blank one is used up outside creative.
                if (tile.owner.equals(name) || !gold && tile.access.contains("1" + name)) {
                    var key = new ItemStack(key(gold));
                    var data = new CompoundTag();
                    data.putString("location", location);
                    // The stored type byte is 0 for a door and 1 for a plate, and the tooltip uses
                    // it to pick its line.
                    data.putByte("type", (byte) (state.is(DOOR.get()) ? 0 : 1));
                    key.set(DataComponents.CUSTOM_DATA, CustomData.of(data));
                    if (!player.addItem(key)) player.drop(key, false);
                    if (!player.getAbilities().instabuild) stack.shrink(1);
                    message(player, state.is(DOOR.get()) ? "tc.key1" : "tc.key2", null);
                    ElementalTools.sound(level, clicked, "key", 1, 0.9F);
                    player.swing(context.getHand());
                }
            } else if (tile.owner.equals(name) || tile.access.contains(type + name) || tile.access.contains("1" + name) || !location.equals(tag.getString("location"))) {
                message(player, location.equals(tag.getString("location")) ? "tc.key8" : "tc.key7", null);
            } else {
                // Adds the "0" or "1" entry to the lower half and, for a door, also to the upper
                // half, so both halves grant use. The key is then used up outside creative.
                tile.access.add(type + name);
                tile.changed();
                if (state.is(DOOR.get())) {
                    var upper = owned(level, pos.above());
                    if (upper != null) {
                        upper.access.add(type + name);
                        upper.changed();
                    }
                }
                message(player, state.is(DOOR.get()) ? "tc.key3" : "tc.key5", gold ? (state.is(DOOR.get()) ? "tc.key4" : "tc.key6") : null);
                ElementalTools.sound(level, clicked, "key", 1, 1.1F);
                if (!player.getAbilities().instabuild) stack.shrink(1);
                player.swing(context.getHand());
            }
            return InteractionResult.SUCCESS;
        }

        @Override
        public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> lines, TooltipFlag flag) {
            var tag = NoteData.tag(stack);
            if (!tag.contains("location")) return;
            lines.add(Component.translatable("tc.key9").withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC));
            lines.add(Component.translatable(tag.getByte("type") == 0 ? "tc.key10" : "tc.key11").withStyle(ChatFormatting.DARK_PURPLE));
            var parts = tag.getString("location").split(",");
            lines.add(Component.literal(parts.length == 3 ? "x " + parts[0] + ", z " + parts[2] + ", y " + parts[1] : tag.getString("location")));
        }

        /**
         * The second translation is appended straight after the first, and the line goes to chat
         * rather than the action bar.
         */
        static void message(Player player, String first, String second) {
            MutableComponent line = Component.translatable(first);
            if (second != null) line.append(Component.translatable(second));
            player.displayClientMessage(line.withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC), false);
        }
    }

    /**
     * Without a bus argument this listens on the game bus, where break events are posted.
     */
    @EventBusSubscriber(modid = "tc4modern")
    static final class Protection {
        @SubscribeEvent
        static void broken(BlockEvent.BreakEvent event) {
            // While warded, any break of a block holding an Owned entity is cancelled, in creative
            // mode as well.
            if (warded() && event.getLevel().getBlockEntity(event.getPos()) instanceof Owned) event.setCanceled(true);
        }
    }
}

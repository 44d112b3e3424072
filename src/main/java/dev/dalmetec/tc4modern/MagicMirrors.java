/*
 * Links pairs of mirror blocks so that items, or essentia requests, put into one mirror come out
 * at the other, even across dimensions. Item mirrors take in dropped item entities or inserted
 * stacks and append them to the partner's output buffer. The partner's server ticker then spits
 * those items out one at a time, slower as instability rises. Using a mirror item on an unlinked
 * mirror yields a bound item. Placing that item copies the link into the new mirror, and restore()
 * then points both ends at each other. Spawned items carry an exit tag so they are not sent
 * straight back through the mirror they left.
 */
package dev.dalmetec.tc4modern;

import com.mojang.serialization.MapCodec;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Vec3i;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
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
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.items.wrapper.InvWrapper;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.RegisterEvent;

import thaumcraft.api.aspects.Aspect;

/** Linked item and essentia mirrors. Routing and delivery buffers live in the block entities. */
@EventBusSubscriber(modid = "tc4modern", bus = EventBusSubscriber.Bus.MOD)
public final class MagicMirrors {
    /**
     * Both kinds share the MirrorBlock class; MirrorEntity.essentia() tells them apart only by
     * comparing the block against ESSENTIA.
     */
    public static final DeferredHolder<Block, MirrorBlock> ITEM = DeferredHolder.create(
            Registries.BLOCK, AlchemyContent.id("mirror"));
    public static final DeferredHolder<Block, MirrorBlock> ESSENTIA = DeferredHolder.create(
            Registries.BLOCK, AlchemyContent.id("mirror_essentia"));
    /**
     * A single block entity type serves both mirror blocks.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<MirrorEntity>> ENTITY = DeferredHolder
            .create(Registries.BLOCK_ENTITY_TYPE, AlchemyContent.id("mirror"));
    /**
     * Tickets are keyed by block position and expire 100 ticks after they are last added, so
     * keepTicking has to renew them while deliveries are pending.
     */
    static final TicketType<BlockPos> DELIVERY = TicketType.create("tc4_mirror_delivery",
            Vec3i::compareTo, 100);

    @SubscribeEvent
    static void register(RegisterEvent e) {
        // Items and the block entity type below call ITEM.get() and ESSENTIA.get(), so they depend
        // on the block registry being filled before theirs.
        e.register(Registries.BLOCK, h -> {
            h.register(ITEM.getId(), new MirrorBlock(BlockBehaviour.Properties.of()
                    .strength(1F, TC4SoundTypes.res(10F)).sound(TC4SoundTypes.MIRROR).noOcclusion()
                    .noCollission()));
            h.register(ESSENTIA.getId(), new MirrorBlock(BlockBehaviour.Properties.of()
                    .strength(1F, TC4SoundTypes.res(10F)).sound(TC4SoundTypes.MIRROR).noOcclusion()
                    .noCollission()));
        });
        e.register(Registries.ITEM, h -> {
            h.register(ITEM.getId(), new MirrorItem(ITEM.get()));
            h.register(ESSENTIA.getId(), new MirrorItem(ESSENTIA.get()));
        });
        e.register(Registries.BLOCK_ENTITY_TYPE, h -> h.register(ENTITY.getId(),
                BlockEntityType.Builder.of(MirrorEntity::new, ITEM.get(), ESSENTIA.get()).build(null)));
    }

    @SubscribeEvent
    static void capabilities(RegisterCapabilitiesEvent e) {
        // Essentia mirrors expose no item handler. Item mirrors are wrapped over their Container
        // methods, so automated insertion goes through setItem and is forwarded at once.
        e.registerBlockEntity(Capabilities.ItemHandler.BLOCK, ENTITY.get(),
                (be, side) -> be.essentia() ? null : new InvWrapper(be));
    }

    /**
     * Uses the namespaced "linkDimension" string when it is present and parses. Otherwise it maps
     * the numeric "linkDim" value, for example a tag holding only linkDim = 1 resolves to the End,
     * and an unknown number resolves to the Overworld.
     */
    static ResourceKey<Level> dimension(CompoundTag tag) {
        var id = tag.getString("linkDimension").isEmpty() ? null : ResourceLocation.tryParse(tag.getString("linkDimension"));
        return id != null ? ResourceKey.create(Registries.DIMENSION, id) : switch (tag.getInt("linkDim")) {
            case -1 -> Level.NETHER;
            case 1 -> Level.END;
            default -> Level.OVERWORLD;
        };
    }

    /**
     * Missing keys read as 0, so a tag without link data gives BlockPos.ZERO.
     */
    static BlockPos position(CompoundTag tag) {
        return new BlockPos(tag.getInt("linkX"), tag.getInt("linkY"), tag.getInt("linkZ"));
    }

    /**
     * Writes both dimension forms so that either branch of dimension() can read the result. Any
     * dimension other than the Nether and the End gets linkDim 0, and "dimname" is read only by
     * the tooltip.
     */
    static void coordinates(CompoundTag tag, ResourceKey<Level> dim, BlockPos p) {
        tag.putInt("linkX", p.getX());
        tag.putInt("linkY", p.getY());
        tag.putInt("linkZ", p.getZ());
        tag.putString("linkDimension", dim.location().toString());
        tag.putInt("linkDim", dim == Level.NETHER ? -1 : dim == Level.END ? 1 : 0);
        tag.putString("dimname", dim.location().toString());
    }

    /**
     * Reads the stack's tag through NoteData.tag, adds the source mirror's position and dimension,
     * and stores the tag back as custom data.
     */
    static void bind(ItemStack stack, MirrorEntity source) {
        var tag = NoteData.tag(stack);
        coordinates(tag, source.getLevel().dimension(), source.getBlockPos());
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    /**
     * Returns null on a client level, when the dimension is not loaded, or when no mirror stands
     * at the stored position. Unlike target(), it does not compare mirror kinds.
     */
    static MirrorEntity destination(Level origin, CompoundTag tag) {
        if (origin.getServer() == null)
            return null;
        var target = origin.getServer().getLevel(dimension(tag));
        return target != null && target.getBlockEntity(position(tag)) instanceof MirrorEntity m ? m : null;
    }

    static void sound(Player p, String id, float volume, float pitch) {
        // A null player makes the sound reach every nearby player, including the one who triggered
        // it.
        p.level().playSound(null, p.getX(), p.getY(), p.getZ(), InfusionContent.MatrixEntity.sound(id),
                SoundSource.PLAYERS, volume, pitch);
    }

    static void tooltip(ItemStack stack, List<Component> tooltip, String key) {
        var tag = NoteData.tag(stack);
        // Adds a line only for bound stacks. The exact key "Linked to" is shown as literal text,
        // and any other key is translated.
        if (tag.contains("linkX")) {
            tooltip.add((key.equals("Linked to") ? Component.literal(key) : Component.translatable(key)).append(
                    " " + tag.getInt("linkX") + ", " + tag.getInt("linkY") + ", " + tag.getInt("linkZ")
                            + " in " + tag.getString("dimname"))
                    .withStyle(ChatFormatting.DARK_PURPLE));
        }
    }

    public static final class MirrorItem extends BlockItem {
        MirrorItem(Block block) {
            super(block, new Properties().rarity(Rarity.UNCOMMON));
        }

        /**
         * Runs before normal block placement, so clicking an existing mirror binds instead of
         * placing. It passes unless the clicked mirror is of the same kind as this item.
         */
        @Override
        public InteractionResult onItemUseFirst(ItemStack stack, UseOnContext context) {
            if (!(context.getLevel().getBlockEntity(context.getClickedPos()) instanceof MirrorEntity mirror)
                    || mirror.essentia() != (getBlock() == ESSENTIA.get()))
                return InteractionResult.PASS;
            // The client only reports success for the hand swing; all state changes happen on the
            // server.
            if (context.getLevel().isClientSide)
                return InteractionResult.SUCCESS;
            var player = context.getPlayer();
            // valid() also clears a link whose partner no longer points back, so a stale mirror
            // falls through to the binding path below.
            if (mirror.valid()) {
                player.displayClientMessage(
                    Component.literal("That mirror is already linked to a valid destination.")
                        .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC),
                    false);
                return InteractionResult.CONSUME;
            }
            // The bound copy is always a fresh single item, so one unit of the held stack is
            // exchanged for it.
            var linked = new ItemStack(this);
            MagicMirrors.bind(linked, mirror);
            // When the inventory is full, the bound item is dropped at the player instead.
            if (!player.addItem(linked))
                player.drop(linked, false);
            if (!player.getAbilities().instabuild)
                stack.shrink(1);
            MagicMirrors.sound(player, "jar", 1F, 2F);
            return InteractionResult.CONSUME;
        }

        @Override
        protected boolean updateCustomBlockEntityTag(BlockPos pos, Level level, Player player, ItemStack stack, BlockState state) {
            // Only stacks carrying link keys change the new mirror. readLink copies coordinates
            // but leaves linked false, and restore() sets it.
            if (level.getBlockEntity(pos) instanceof MirrorEntity mirror && NoteData.tag(stack).contains("linkX")) {
                mirror.readLink(NoteData.tag(stack));
                // restore() looks up server levels, so it runs only on the server.
                if (!level.isClientSide)
                    mirror.restore();
            }
            return super.updateCustomBlockEntityTag(pos, level, player, stack, state);
        }

        @Override
        public void appendHoverText(ItemStack s, Item.TooltipContext context, List<Component> tip, TooltipFlag flag) {
            MagicMirrors.tooltip(s, tip, "Linked to");
        }
    }

    public static final class MirrorBlock extends BaseEntityBlock {
        static final MapCodec<MirrorBlock> CODEC = simpleCodec(MirrorBlock::new);

        MirrorBlock(BlockBehaviour.Properties properties) {
            super(properties);
            // Facing is the direction the mirror faces away from its support, and the default is
            // UP.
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

        @Override
        protected RenderShape getRenderShape(BlockState state) {
            return RenderShape.ENTITYBLOCK_ANIMATED;
        }

        @Override
        public BlockState getStateForPlacement(BlockPlaceContext context) {
            // Facing the clicked face puts the support on the block that was clicked. Returning
            // null refuses placement when that support is not sturdy.
            var state = defaultBlockState().setValue(BlockStateProperties.FACING, context.getClickedFace());
            return canSurvive(state, context.getLevel(), context.getClickedPos()) ? state : null;
        }

        @Override
        protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
            var facing = state.getValue(BlockStateProperties.FACING);
            // The support is the block opposite the facing, and its face toward the mirror must be
            // sturdy. For example, facing UP checks the block below for a sturdy top face.
            return level.getBlockState(pos.relative(facing.getOpposite())).isFaceSturdy(level,
                    pos.relative(facing.getOpposite()), facing);
        }

        @Override
        protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block block, BlockPos from, boolean moving) {
            if (!level.isClientSide && !canSurvive(state, level, pos)) {
                // Passing the block entity lets getDrops keep the link on the dropped item before
                // the block is removed.
                Block.dropResources(state, level, pos, level.getBlockEntity(pos));
                level.removeBlock(pos, false);
            }
        }

        @Override
        protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            // A one-pixel plate flush against the support. For example, facing UP spans y 0 to 1
            // at the bottom of the cell.
            return switch (state.getValue(BlockStateProperties.FACING)) {
                case DOWN -> Block.box(0, 15, 0, 16, 16, 16);
                case UP -> Block.box(0, 0, 0, 16, 1, 16);
                case NORTH -> Block.box(0, 0, 15, 16, 16, 16);
                case SOUTH -> Block.box(0, 0, 0, 16, 16, 1);
                case WEST -> Block.box(15, 0, 0, 16, 16, 16);
                case EAST -> Block.box(0, 0, 0, 1, 16, 16);
            };
        }

        @Override
        protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            // With no collision, item entities can sit inside the block and reach entityInside.
            return Shapes.empty();
        }

        @Override
        public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
            return new MirrorEntity(pos, state);
        }

        @Override
        public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
            // Delivery, instability and link checks run on the server only; the client gets
            // results through block updates and block events.
            return level.isClientSide ? null : createTickerHelper(type, ENTITY.get(), MirrorEntity::tick);
        }

        @Override
        protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity) {
            // The pickup-delay check skips items this mirror just spawned, which carry a 20-tick
            // delay. transport() still rejects them through the exit tag after that delay ends.
            if (!level.isClientSide && entity instanceof ItemEntity item && !item.isRemoved() && !item.hasPickUpDelay()
                    && level.getBlockEntity(pos) instanceof MirrorEntity mirror && !mirror.essentia())
                mirror.transport(item);
        }

        @Override
        protected List<ItemStack> getDrops(BlockState state, LootParams.Builder params) {
            var drop = new ItemStack(this);
            // A linked mirror drops an item with its link written into a fresh tag, so placing
            // that item reconnects it. An unlinked mirror drops a plain item.
            if (params.getOptionalParameter(LootContextParams.BLOCK_ENTITY) instanceof MirrorEntity mirror
                    && mirror.linked) {
                var tag = new CompoundTag();
                MagicMirrors.coordinates(tag, mirror.linkDimension, mirror.link);
                drop.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
            }
            return List.of(drop);
        }

        @Override
        protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState replacement, boolean moving) {
            // Skipped when only the state changes within the same block, such as facing. Otherwise
            // the same-kind mirror at the link target is told it is unlinked.
            if (!state.is(replacement.getBlock()) && level.getBlockEntity(pos) instanceof MirrorEntity mirror)
                mirror.invalidate();
            super.onRemove(state, level, pos, replacement, moving);
        }

        @Override
        protected boolean triggerEvent(BlockState state, Level level, BlockPos pos, int id, int data) {
            // Event 1 comes from MirrorEntity.event(). Returning true on the server as well lets
            // the event be broadcast to clients, where particles are drawn.
            if (id == 1) {
                if (level.isClientSide)
                    MagicMirrorsClient.particles(level, pos, state.getValue(BlockStateProperties.FACING));
                return true;
            }
            return super.triggerEvent(state, level, pos, id, data);
        }
    }

    public static final class MirrorEntity extends BlockEntity implements Container {
        /**
         * Set only by restore() or by loading; cleared by valid() on this mirror or by a partner's
         * invalidate().
         */
        boolean linked;
        /**
         * Stays at the origin in the Overworld until readLink or loading replaces it.
         */
        BlockPos link = BlockPos.ZERO;
        ResourceKey<Level> linkDimension = Level.OVERWORLD;
        /**
         * Rises by the item count on each send and by 1 per delivered item. Falls by 1 every 20
         * ticks and by any drained Order vis, and slows delivery in tick().
         */
        int instability;
        /**
         * Tick counter that is not saved, so it restarts at 0 after each load.
         */
        int count;
        /**
         * Ticks between link checks. It grows by 20 up to 600 while the link is not mutual, and
         * drops back to 40 once it is.
         */
        int inc = 40;
        /**
         * Pending stacks to spit out at this mirror, saved under "Items".
         */
        final List<ItemStack> output = new ArrayList<>();

        MirrorEntity(BlockPos pos, BlockState state) {
            super(ENTITY.get(), pos, state);
        }

        boolean essentia() {
            return getBlockState().is(ESSENTIA.get());
        }

        Direction facing() {
            return getBlockState().getValue(BlockStateProperties.FACING);
        }

        MirrorEntity target() {
            if (level == null || level.getServer() == null)
                return null;
            var target = level.getServer().getLevel(linkDimension);
            // Only a mirror of the same kind counts as a partner, so an item mirror never feeds an
            // essentia mirror.
            return target != null && target.getBlockEntity(link) instanceof MirrorEntity mirror
                    && mirror.essentia() == essentia() ? mirror : null;
        }

        boolean simple() {
            var other = linked ? target() : null;
            // True only when the link is mutual: the partner is linked and points back at this
            // exact position and dimension.
            return other != null && other.linked && other.link.equals(worldPosition) && other.linkDimension == level.dimension();
        }

        /**
         * Called on the server only, since it uses level.getServer() without a null check.
         */
        boolean valid() {
            if (!linked)
                return false;
            // If the target dimension is unavailable, it reports invalid but keeps the linked
            // flag.
            if (level.getServer().getLevel(linkDimension) == null)
                return false;
            if (simple())
                return true;
            // A one-sided link is cleared and synced, so later callers see it unlinked.
            linked = false;
            changed();
            return false;
        }

        /**
         * Makes the link mutual only if the target exists and is not already validly linked
         * elsewhere. Calling valid() on the target can clear its stale link first and make it
         * eligible. For example, placing A bound to an unlinked B sets B.link to A and marks both
         * linked.
         */
        void restore() {
            var other = target();
            if (other == null || other.valid())
                return;
            other.link = worldPosition;
            other.linkDimension = level.dimension();
            linked = true;
            other.linked = true;
            changed();
            other.changed();
        }

        void invalidate() {
            if (level == null || level.isClientSide)
                return;
            var target = level.getServer().getLevel(linkDimension);
            // Returns without loading the target chunk, so a partner in an unloaded chunk keeps
            // its flag until its own checks clear it.
            if (target == null || !target.hasChunkAt(link))
                return;
            // Clears whichever same-kind mirror sits at the link, without checking where that
            // mirror points.
            if (target.getBlockEntity(link) instanceof MirrorEntity mirror && mirror.essentia() == essentia()) {
                mirror.linked = false;
                mirror.changed();
            }
        }

        void changed() {
            setChanged();
            // Flag 3 sends a block update, which pushes getUpdateTag data to clients.
            if (level != null)
                level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
        }

        void event() {
            level.blockEvent(worldPosition, getBlockState().getBlock(), 1, 0);
        }

        /**
         * Stores a copy, so a caller that later shrinks or reuses its stack cannot change the
         * buffered delivery.
         */
        void add(ItemStack stack) {
            output.add(stack.copy());
            changed();
            keepTicking();
        }

        void keepTicking() {
            // A radius-2 region ticket around this mirror's chunk keeps it ticking while
            // deliveries wait. The tick renews it each time, and it lapses 100 ticks after the
            // buffer empties.
            if (level instanceof ServerLevel server)
                server.getChunkSource().addRegionTicket(DELIVERY, new ChunkPos(worldPosition), 2, worldPosition);
        }

        boolean transport(ItemEntity entity) {
            var data = entity.getPersistentData();
            // Items that just left this same mirror are refused until OutputExit removes their
            // tag.
            if (data.contains("tc4_mirror_exit") && data.getLong("tc4_mirror_exit") == worldPosition.asLong())
                return false;
            if (essentia() || !valid())
                return false;
            var target = target();
            if (target == null)
                return false;
            // The whole stack moves at once; for example, a stack of 16 raises instability by 16
            // before delivery begins.
            target.add(entity.getItem());
            instability += entity.getItem().getCount();
            entity.discard();
            changed();
            event();
            return true;
        }

        boolean spawn(ItemStack stack) {
            var facing = facing();
            // Spawns 0.3 blocks from the centre toward the support and pushes the item outward
            // along the facing. For example, facing UP spawns it at height 0.2 moving up at 0.15.
            var item = new ItemEntity(level, worldPosition.getX() + 0.5 - facing.getStepX() * 0.3,
                    worldPosition.getY() + 0.5 - facing.getStepY() * 0.3,
                    worldPosition.getZ() + 0.5 - facing.getStepZ() * 0.3, stack);
            item.setDeltaMovement(facing.getStepX() * 0.15, facing.getStepY() * 0.15, facing.getStepZ() * 0.15);
            // The delay and the exit tag together stop entityInside from sending the item straight
            // back.
            item.setPickUpDelay(20);
            item.getPersistentData().putLong("tc4_mirror_exit", worldPosition.asLong());
            return level.addFreshEntity(item);
        }

        boolean take(Aspect aspect, int amount) {
            // Handles only requests for at most one unit on a validly linked essentia mirror.
            if (!essentia() || amount > 1 || !valid())
                return false;
            var target = target();
            // The drain is done on the partner, using the partner's facing, and succeeds only if a
            // partner exists and EssentiaSources.drain reports true.
            return target != null && EssentiaSources.drain(target, aspect, target.facing(),
                    8, true);
        }

        static void tick(Level level, BlockPos pos, BlockState state, MirrorEntity mirror) {
            if (!mirror.essentia()) {
                if (!mirror.output.isEmpty()) {
                    mirror.keepTicking();
                    int factor = mirror.instability / 50;
                    // No output for the first 20 ticks after load. Then one item goes out every
                    // tick while instability is below 50, else every factor² ticks; for example,
                    // instability 120 gives factor 2, so every 4th tick, and 260 gives factor 5,
                    // so every 25th.
                    if (mirror.count > 20 && (factor == 0 || mirror.count % (factor * factor) == 0)) {
                        // A random buffered entry is picked, so mixed deliveries come out
                        // interleaved.
                        int index = level.random.nextInt(mirror.output.size());
                        var delivery = mirror.output.get(index);
                        // The buffer shrinks only if the entity was actually added to the world.
                        if (mirror.spawn(delivery.copyWithCount(1))) {
                            delivery.shrink(1);
                            if (delivery.isEmpty())
                                mirror.output.remove(index);
                            mirror.instability++;
                            mirror.changed();
                            mirror.event();
                        }
                    }
                }
                // Natural decay of one point per 20 ticks.
                if (mirror.instability > 0 && mirror.count % 20 == 0) {
                    mirror.instability--;
                    mirror.changed();
                }
                if (mirror.instability > 0) {
                    // The ticker is server-only, so this cast always holds. Each tick while
                    // unstable, it tries to pull 1 Order vis nearby.
                    int drained = VisNetwork.drain((ServerLevel) level, pos,
                            Aspect.ORDER, 1, (n, c) -> {});
                    if (drained > 0) {
                        mirror.instability -= drained;
                        var other = mirror.target();
                        if (other != null) {
                            // Drained vis also calms the partner, which is clamped at zero.
                            other.instability = Math.max(0, other.instability - drained);
                            other.changed();
                        }
                        mirror.changed();
                    }
                }
            }
            // Runs for both kinds, on the first tick and whenever the post-incremented count is a
            // multiple of inc. A one-sided link backs off from 40 to 60, 80 and so on, up to 600,
            // with a restore() attempt at each check.
            if (mirror.count++ % mirror.inc == 0) {
                if (!mirror.simple()) {
                    if (mirror.inc < 600)
                        mirror.inc += 20;
                    mirror.restore();
                } else {
                    mirror.inc = 40;
                }
            }
        }

        @Override
        public void onLoad() {
            super.onLoad();
            // Pending deliveries restore the chunk ticket after a reload, because the ticket
            // itself is not saved.
            if (level != null && !level.isClientSide && !output.isEmpty())
                keepTicking();
        }

        /**
         * Copies only the coordinates and dimension; the linked flag is left as it was.
         */
        void readLink(CompoundTag tag) {
            link = MagicMirrors.position(tag);
            linkDimension = MagicMirrors.dimension(tag);
        }

        @Override
        protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
            super.saveAdditional(tag, registries);
            MagicMirrors.coordinates(tag, linkDimension, link);
            tag.putBoolean("linked", linked);
            tag.putInt("instability", instability);
            var list = new ListTag();
            output.forEach(s -> {
                // Empty stacks are skipped because ItemStack.save rejects them.
                if (!s.isEmpty())
                    list.add(s.save(registries));
            });
            tag.put("Items", list);
        }

        @Override
        protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
            super.loadAdditional(tag, registries);
            readLink(tag);
            linked = tag.getBoolean("linked");
            instability = tag.getInt("instability");
            output.clear();
            // 10 is the NBT compound type id, and entries that fail to parse are dropped.
            var list = tag.getList("Items", 10);
            for (int i = 0; i < list.size(); i++)
                ItemStack.parse(registries, list.getCompound(i)).ifPresent(output::add);
        }

        @Override
        public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
            // The client copy gets only the link and instability, never the output buffer.
            var tag = new CompoundTag();
            MagicMirrors.coordinates(tag, linkDimension, link);
            tag.putBoolean("linked", linked);
            tag.putInt("instability", instability);
            return tag;
        }

        @Override
        public ClientboundBlockEntityDataPacket getUpdatePacket() {
            return ClientboundBlockEntityDataPacket.create(this);
        }

        /**
         * A pass-through sink with one slot that always reads empty, so inserters always see room.
         * Whatever setItem receives leaves immediately, and stillValid false keeps players out of
         * any menu.
         */
        @Override public int getContainerSize() { return essentia() ? 0 : 1; }
        @Override public boolean isEmpty() { return true; }
        @Override public ItemStack getItem(int slot) { return ItemStack.EMPTY; }
        @Override public ItemStack removeItem(int slot, int amount) { return ItemStack.EMPTY; }
        @Override public ItemStack removeItemNoUpdate(int slot) { return ItemStack.EMPTY; }
        @Override public void clearContent() {}
        @Override public boolean stillValid(Player player) { return false; }
        @Override public boolean canPlaceItem(int slot, ItemStack stack) { return !essentia() && valid(); }

        @Override
        public void setItem(int slot, ItemStack stack) {
            // Ignores calls on the client, with empty stacks, and on essentia mirrors.
            if (level == null || level.isClientSide || stack.isEmpty() || essentia())
                return;
            // With a valid partner, the stack joins the partner's buffer and adds its count to
            // instability, as in transport(). Without one, it is dropped here as an item entity so
            // nothing vanishes.
            var target = valid() ? target() : null;
            if (target != null) {
                target.add(stack);
                instability += stack.getCount();
                changed();
                event();
            } else {
                spawn(stack.copy());
            }
        }
    }

    @EventBusSubscriber(modid = "tc4modern")
    public static final class OutputExit {
        @SubscribeEvent
        public static void tick(EntityTickEvent.Post e) {
            if (e.getEntity() instanceof ItemEntity item && !item.level().isClientSide) {
                var n = item.getPersistentData();
                // The exit tag is removed once the item's box no longer overlaps the full block
                // cube of the mirror it came out of, so it can pass through that mirror again
                // later.
                if (n.contains("tc4_mirror_exit")
                        && !item.getBoundingBox().intersects(new AABB(BlockPos.of(n.getLong("tc4_mirror_exit")))))
                    n.remove("tc4_mirror_exit");
            }
        }
    }
}

/*
 * Defines the two-part arcane bore: a base block that draws entropy essentia and passes mined
 * items to a container, and a bore head that mines blocks along a spiral in front of it. The
 * head's block entity holds an excavation focus and a pickaxe or addon tool, and ticks on both
 * sides. Each tick it turns toward the direction it faces, fills a speed buffer from entropy vis
 * and the base's essentia, and, while powered and lined up, alternates between mine, for the
 * pending target, and findNext, which picks the next target and its delay. Pickaxes are repaired
 * from vis stored per aspect and ticked with a fixed fake player, which also stands in as the
 * breaker for break events, drops and ray clips. The menu exposes the two tool slots next to the
 * player inventory.
 */
package dev.dalmetec.tc4modern;

import com.mojang.authlib.GameProfile;
import com.mojang.serialization.MapCodec;

import dev.dalmetec.tc4modern.api.TC4Addons;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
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
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemHandlerHelper;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.RegisterEvent;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.aspects.AspectList;
import thaumcraft.api.aspects.IEssentiaTransport;
import thaumcraft.common.lib.research.ResearchManager;

@EventBusSubscriber(modid = "tc4modern", bus = EventBusSubscriber.Bus.MOD)
public final class ArcaneBore {
    public static final DeferredHolder<Block, BoreBlock> BASE = DeferredHolder.create(Registries.BLOCK, AlchemyContent.id("arcane_bore_base"));
    public static final DeferredHolder<Block, BoreBlock> BORE = DeferredHolder.create(Registries.BLOCK, AlchemyContent.id("arcane_bore"));
    /**
     * Both block entity types and the menu reuse the block ids, so each registry entry shares the
     * name of the block it belongs to.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<BaseEntity>> BASE_ENTITY = DeferredHolder.create(Registries.BLOCK_ENTITY_TYPE, BASE.getId());
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<BoreEntity>> BORE_ENTITY = DeferredHolder.create(Registries.BLOCK_ENTITY_TYPE, BORE.getId());
    public static final DeferredHolder<MenuType<?>, MenuType<Menu>> MENU = DeferredHolder.create(Registries.MENU, BORE.getId());
    /**
     * Client-side hook run on every client tick while the bore is powered, loaded and aligned; by
     * default it does nothing, and it is a mutable static so other code can install visuals.
     */
    static Consumer<BoreEntity> effects = entity -> {
    };

    /**
     * Runs on the mod event bus for each registry; the item and block entity lambdas call
     * BASE.get() and BORE.get(), so they depend on the block registry having been filled first.
     */
    @SubscribeEvent
    static void register(RegisterEvent event) {
        event.register(Registries.BLOCK, helper -> {
            helper.register(BASE.getId(), new BoreBlock(false, BlockBehaviour.Properties.of().strength(2.5F, TC4SoundTypes.res(10.0F)).sound(SoundType.WOOD).noOcclusion()));
            helper.register(BORE.getId(), new BoreBlock(true, BlockBehaviour.Properties.of().strength(2.5F, TC4SoundTypes.res(10.0F)).sound(SoundType.WOOD).noOcclusion()));
        });
        event.register(Registries.ITEM, helper -> {
            helper.register(BASE.getId(), new BlockItem(BASE.get(), new Item.Properties()));
            helper.register(BORE.getId(), new BlockItem(BORE.get(), new Item.Properties()));
        });
        event.register(Registries.BLOCK_ENTITY_TYPE, helper -> {
            helper.register(BASE_ENTITY.getId(), BlockEntityType.Builder.of(BaseEntity::new, BASE.get()).build(null));
            helper.register(BORE_ENTITY.getId(), BlockEntityType.Builder.of(BoreEntity::new, BORE.get()).build(null));
        });
        // The client-side factory reads the block position that the server wrote when openMenu was
        // called with the bore's position, and casts whatever block entity is there to BoreEntity.
        event.register(Registries.MENU, helper -> helper.register(MENU.getId(), IMenuTypeExtension.create((id, inv, bytes) -> new Menu(id, inv, (BoreEntity) inv.player.level().getBlockEntity(bytes.readBlockPos())))));
    }

    static final DirectionProperty FACE = BlockStateProperties.FACING;
    /**
     * Placement only ever sets FLOOR or CEILING; any other value is read as floor-mounted by the
     * support check and the mount helpers.
     */
    static final EnumProperty<AttachFace> MOUNT = BlockStateProperties.ATTACH_FACE;

    public static final class BoreBlock extends BaseEntityBlock {
        final boolean bore;
        /**
         * The codec rebuilds from properties alone and always passes true for the head flag.
         */
        static final MapCodec<BoreBlock> CODEC = simpleCodec(props -> new BoreBlock(true, props));

        /**
         * The same class serves both parts; the bore flag chooses head behaviour (ticking, menu,
         * extended shape, support rule) versus base behaviour.
         */
        BoreBlock(boolean bore, Properties props) {
            super(props);
            this.bore = bore;
            registerDefaultState(stateDefinition.any().setValue(FACE, Direction.UP).setValue(MOUNT, AttachFace.FLOOR));
        }

        @Override
        protected MapCodec<? extends BaseEntityBlock> codec() {
            return CODEC;
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(FACE, MOUNT);
        }

        @Override
        protected RenderShape getRenderShape(BlockState state) {
            return RenderShape.ENTITYBLOCK_ANIMATED;
        }

        @Override
        public BlockState getStateForPlacement(BlockPlaceContext context) {
            // The head can only be placed by clicking a top or bottom face; returning null cancels
            // the placement. The base accepts any face.
            if (bore && context.getClickedFace().getAxis() != Direction.Axis.Y) {
                return null;
            }
            // The head takes the opposite of the player's nearest look direction, on any axis, so
            // it points back toward the placer; the base only uses the horizontal direction.
            // Clicking the underside of a block mounts the part on the ceiling.
            return defaultBlockState()
                    .setValue(FACE, bore ? context.getNearestLookingDirection().getOpposite() : context.getHorizontalDirection().getOpposite())
                    .setValue(MOUNT, context.getClickedFace() == Direction.DOWN ? AttachFace.CEILING : AttachFace.FLOOR);
        }

        @Override
        protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            if (!bore) {
                return Shapes.block();
            }
            Direction direction = state.getValue(FACE);
            return Shapes.box(direction.getStepX() < 0 ? -1.0 : 0.0, direction.getStepY() < 0 ? -1.0 : 0.0, direction.getStepZ() < 0 ? -1.0 : 0.0,
                    1 + (direction.getStepX() > 0 ? 1 : 0), 1 + (direction.getStepY() > 0 ? 1 : 0), 1 + (direction.getStepZ() > 0 ? 1 : 0));
        }

        @Override
        public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
            return bore ? new BoreEntity(pos, state) : new BaseEntity(pos, state);
        }

        @Override
        public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
            // Only the head ticks, and the same static tick runs on client and server, splitting
            // work by level.isClientSide.
            return bore ? createTickerHelper(type, BORE_ENTITY.get(), (world, pos, blockState, entity) -> BoreEntity.tick(world, pos, blockState, entity)) : null;
        }

        @Override
        protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
            if (!WandData.isWand(stack)) {
                return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
            }
            if (!level.isClientSide) {
                level.setBlock(pos, state.setValue(FACE, hit.getDirection()), Block.UPDATE_CLIENTS | Block.UPDATE_NEIGHBORS);
            }
            ElementalTools.sound(level, pos, "tool", 0.3F, 1.9F + level.random.nextFloat() * 0.2F);
            player.swing(hand);
            return ItemInteractionResult.sidedSuccess(level.isClientSide);
        }

        @Override
        protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
            if (bore) {
                // The position passed to openMenu is what the client-side menu factory reads back
                // to find the block entity.
                if (player instanceof ServerPlayer serverPlayer && level.getBlockEntity(pos) instanceof BoreEntity entity) {
                    serverPlayer.openMenu(entity, pos);
                }
                return InteractionResult.sidedSuccess(level.isClientSide);
            }
            return InteractionResult.PASS;
        }

        @Override
        protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
            // Contents drop only when the block itself is replaced, not when only its state
            // changes, so a wand re-aim, which rewrites the state of the same block, keeps the
            // focus and tool inside.
            if (!state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof BoreEntity entity) {
                Containers.dropContents(level, pos, entity);
            }
            super.onRemove(state, level, pos, newState, moving);
        }

        @Override
        protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block block, BlockPos source, boolean moving) {
            if (bore && !level.isClientSide) {
                // The support is the block below a floor mount or above a ceiling mount.
                BlockPos support = pos.relative(state.getValue(MOUNT) == AttachFace.CEILING ? Direction.UP : Direction.DOWN);
                // The head stays only on a base part or on greatwood or silverwood planks; any
                // other support destroys it with drops.
                if (!(level.getBlockState(support).getBlock() instanceof BoreBlock base && !base.bore)
                        && !level.getBlockState(support).is(AlchemyContent.GREATWOOD_PLANKS.get())
                        && !level.getBlockState(support).is(AlchemyContent.SILVERWOOD_PLANKS.get())) {
                    level.destroyBlock(pos, true);
                }
            }
        }
    }

    /**
     * Entropy-only essentia sink with no storage: it reports no contents and accepts nothing
     * through addEssentia, and only drawEssentia pulls essentia into it.
     */
    public static final class BaseEntity extends BlockEntity implements IEssentiaTransport {
        BaseEntity(BlockPos pos, BlockState state) {
            super(BASE_ENTITY.get(), pos, state);
        }

        Direction facing() {
            return getBlockState().getValue(FACE);
        }

        /**
         * Scans the six sides and takes one unit of entropy from the first connected source that
         * will give it. A connected source that refuses output toward this side ends the search
         * with false right away. A unit is only taken when the source's suction on that side is
         * lower than this block's, so the facing side, with suction 0, never draws.
         */
        boolean drawEssentia() {
            for (Direction side : Direction.values()) {
                IEssentiaTransport source = EssentiaTransport.connectable(level, worldPosition, side);
                if (source == null) {
                    continue;
                }
                Direction from = side.getOpposite();
                if (!source.canOutputTo(from)) {
                    return false;
                }
                if (source.getSuctionAmount(from) < getSuctionAmount(side)
                        && source.takeEssentia(Aspect.ENTROPY, 1, from) == 1) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public boolean isConnectable(Direction face) {
            return true;
        }

        @Override
        public boolean canOutputTo(Direction face) {
            return false;
        }

        @Override
        public boolean canInputFrom(Direction face) {
            return true;
        }

        @Override
        public Aspect getEssentiaType(Direction face) {
            return null;
        }

        @Override
        public int getEssentiaAmount(Direction face) {
            return 0;
        }

        @Override
        public int takeEssentia(Aspect aspect, int amount, Direction face) {
            return 0;
        }

        @Override
        public int addEssentia(Aspect aspect, int amount, Direction face) {
            return 0;
        }

        @Override
        public void setSuction(Aspect aspect, int amount) {
        }

        @Override
        public Aspect getSuctionType(Direction face) {
            return Aspect.ENTROPY;
        }

        @Override
        public int getSuctionAmount(Direction face) {
            // Every side pulls with 128 except the facing side, which pulls with 0; a base facing
            // NORTH pulls from the other five sides only.
            return face == facing() ? 0 : 128;
        }

        @Override
        public int getMinimumSuction() {
            return 0;
        }

        @Override
        public boolean renderExtendedTube() {
            return true;
        }
    }

    /**
     * Head block entity and its two-slot container: slot 0 holds the excavation focus and slot 1
     * the tool. Mining state (target, delay, spiral) lives here, along with the visual rotation
     * used for alignment.
     */
    public static final class BoreEntity extends BlockEntity implements Container, MenuProvider {
        final NonNullList<ItemStack> items = NonNullList.withSize(2, ItemStack.EMPTY);
        /**
         * Per-aspect vis cost of one repair step, recomputed by repair, set alongside repairVis,
         * the vis buffered toward paying it.
         */
        final AspectList repairCost = new AspectList();
        final AspectList repairVis = new AspectList();
        /**
         * Current spiral angle in degrees, advanced in steps of 2 and wrapped at 360.
         */
        int spiral;
        /**
         * Ticks left before the next mine or search; a result of zero or below triggers the next
         * action.
         */
        int count;
        int fortune;
        int area;
        int speed;
        int repairCounter;
        /**
         * rotX and rotZ are the current turn angles, tarX and tarZ the targets for the facing, and
         * speedX and speedZ the per-tick steps that rotate uses to move between them.
         */
        int rotX;
        int rotZ;
        int tarX;
        int tarZ;
        int speedX;
        int speedZ;
        int topRotation;
        int paused = 100;
        int maxPause = 100;
        int beamLength;
        long soundDelay;
        /**
         * Signed spiral radius that swings between plus and minus (2 + area) by steps of radInc.
         */
        float currentRadius;
        float radInc;
        /**
         * Speed buffer fed by vis and essentia; while it is below 1 every dig delay is four times
         * longer, and each completed dig spends one unit of it.
         */
        float speedyTime;
        float vRadX;
        float vRadZ;
        float tRadX;
        float tRadZ;
        float mRadX;
        float mRadZ;
        /**
         * last is the block picked by the previous spiral step and dig the block chosen to mine;
         * toDig marks that dig is pending.
         */
        BlockPos last = BlockPos.ZERO;
        BlockPos dig = BlockPos.ZERO;
        boolean toDig;
        /**
         * Makes the first tick set up rotation, derived properties and the fake player.
         */
        boolean first = true;
        BlockState digState = Blocks.AIR.defaultBlockState();
        FakePlayer fake;

        BoreEntity(BlockPos pos, BlockState state) {
            super(BORE_ENTITY.get(), pos, state);
        }

        Direction facing() {
            return getBlockState().getValue(FACE);
        }

        /**
         * Direction from the support toward the head: UP for a floor mount, DOWN for a ceiling
         * mount.
         */
        Direction mount() {
            return getBlockState().getValue(MOUNT) == AttachFace.CEILING ? Direction.DOWN : Direction.UP;
        }

        /**
         * The base sits on the support side, below a floor-mounted head or above a ceiling-mounted
         * one; any other block there gives null.
         */
        BaseEntity base() {
            return level.getBlockEntity(worldPosition.relative(mount().getOpposite())) instanceof BaseEntity entity ? entity : null;
        }

        /**
         * Redstone reaching either the head or the block it rests on powers the bore.
         */
        boolean gettingPower() {
            return level.hasNeighborSignal(worldPosition) || level.hasNeighborSignal(worldPosition.relative(mount().getOpposite()));
        }

        /**
         * Requires an excavation focus in slot 0. An addon tool decides for itself; a plain
         * pickaxe must be damageable and keep at least two points left. With max 250, damage 248
         * passes since 249 < 250, but 249 fails, so the one-point wear per dig never breaks it.
         */
        boolean validItems() {
            ItemStack tool = items.get(1);
            TC4Addons.BoreTool boreTool = TC4Addons.boreTool(tool);
            return items.get(0).getItem() instanceof FociWorld.ExcavationFocus
                    && (boreTool != null ? boreTool.canUse(tool) : tool.getItem() instanceof PickaxeItem && tool.isDamageableItem() && tool.getDamageValue() + 1 < tool.getMaxDamage());
        }

        /**
         * Reads the focus upgrade level for the given id, or 0 when slot 0 holds no focus.
         */
        int upgrade(int id) {
            return items.get(0).getItem() instanceof FociContent.Focus focus ? focus.getUpgradeLevel(items.get(0), id) : 0;
        }

        int enchant(ItemStack stack, ResourceKey<Enchantment> id) {
            return stack.getEnchantmentLevel(level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(id));
        }

        /**
         * Fortune is the larger of focus upgrade 2 and the tool's fortune enchantment; speed adds
         * upgrade 0 to the efficiency level, so upgrade level 2 with Efficiency III gives 5.
         * Enchantment reads need registry access from the level, so they count as 0 while level is
         * null, as during loading.
         */
        void properties() {
            fortune = Math.max(upgrade(2), level == null ? 0 : enchant(items.get(1), Enchantments.FORTUNE));
            area = upgrade(3);
            speed = upgrade(0) + (level == null ? 0 : enchant(items.get(1), Enchantments.EFFICIENCY));
        }

        boolean silk() {
            // Used only from mine on the server, where level is set.
            return enchant(items.get(1), Enchantments.SILK_TOUCH) > 0 || upgrade(8) > 0;
        }

        boolean clusters() {
            return items.get(1).getItem() instanceof ElementalTools.Pick || upgrade(20) > 0;
        }

        /**
         * Server-only: makes the chunk resend this entity using getUpdatePacket, which carries the
         * same fields as a save.
         */
        void sync() {
            if (level != null && !level.isClientSide) {
                level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
            }
        }

        /**
         * Any inventory change recomputes fortune, area and speed and pushes the new state to
         * clients.
         */
        @Override
        public void setChanged() {
            super.setChanged();
            properties();
            sync();
        }

        /**
         * Maps the facing to target angles. force snaps the current angles there, as on the first
         * tick; otherwise rotate animates toward them. The pending target and spiral step are also
         * dropped, so a re-aimed bore starts a fresh search.
         */
        void orientation(boolean force) {
            switch (facing()) {
                case DOWN -> {
                    tarX = 0;
                    tarZ = 180;
                }
                case NORTH -> {
                    tarX = 270;
                    tarZ = 90;
                }
                case SOUTH -> {
                    tarX = 90;
                    tarZ = 90;
                }
                case WEST -> {
                    tarX = 0;
                    tarZ = 90;
                }
                case EAST -> {
                    tarX = 180;
                    tarZ = 90;
                }
                case UP -> {
                    tarX = 0;
                    tarZ = 0;
                }
            }
            if (force) {
                rotX = tarX;
                rotZ = tarZ;
            }
            toDig = false;
            radInc = 0;
            last = BlockPos.ZERO;
            paused = 100;
            mRadX = mRadZ = tRadX = tRadZ = vRadX = vRadZ = 0;
            dig = BlockPos.ZERO;
        }

        /**
         * Static ticker shared by client and server; the first-tick setup must come first, since
         * later steps use the fake player and derived properties.
         */
        static void tick(Level level, BlockPos pos, BlockState state, BoreEntity entity) {
            if (entity.first) {
                entity.first = false;
                entity.orientation(true);
                entity.properties();
                if (level instanceof ServerLevel serverLevel) {
                    // The name-based UUID always yields the same fake player for every bore in a
                    // level.
                    entity.fake = FakePlayerFactory.get(serverLevel,
                            new GameProfile(UUID.nameUUIDFromBytes("FakeThaumcraftBore".getBytes(StandardCharsets.UTF_8)), "FakeThaumcraftBore"));
                }
            }
            // Same angle table as orientation; a mismatch means the facing changed since the last
            // tick, usually through a wand.
            int expectedX = entity.facing() == Direction.EAST ? 180 : entity.facing() == Direction.WEST ? 0 : entity.facing() == Direction.NORTH ? 270 : entity.facing() == Direction.SOUTH ? 90 : 0;
            int expectedZ = entity.facing() == Direction.UP ? 0 : entity.facing() == Direction.DOWN ? 180 : 90;
            if (entity.tarX != expectedX || entity.tarZ != expectedZ) {
                entity.orientation(false);
            }
            // Tops up speedyTime only while it is below 20: each 5 vis drained adds 1, then one
            // essentia unit from the base adds 20 if still short. From 0, draining 40 vis gives 8,
            // and one essentia then makes 28; the cap is only checked before adding, so the value
            // can pass 20.
            if (level instanceof ServerLevel serverLevel && entity.speedyTime < 20.0F) {
                entity.speedyTime += VisNetwork.drain(serverLevel, pos, Aspect.ENTROPY, 100, (node, visual) -> {
                }) / 5.0F;
                var base = entity.base();
                if (entity.speedyTime < 20.0F && base != null && base.drawEssentia()) {
                    entity.speedyTime += 20.0F;
                }
            }
            entity.rotate();
            // Mining needs power, valid items and an exact match of current and target angles, so
            // nothing happens until rotate has fully settled.
            if (entity.gettingPower() && entity.validItems() && entity.rotX == entity.tarX && entity.rotZ == entity.tarZ) {
                if (level.isClientSide) {
                    effects.accept(entity);
                } else if (--entity.count <= 0) {
                    boolean dug = entity.toDig;
                    entity.toDig = false;
                    if (dug) {
                        entity.mine();
                    }
                    entity.findNext();
                    // Only a tick that actually dug spends speed buffer, so searches that find
                    // nothing are free.
                    if (dug && entity.speedyTime > 0.0F) {
                        --entity.speedyTime;
                    }
                }
            } else if (level.isClientSide) {
                // When idle, the client eases the top toward the next multiple of 90 by at most 10
                // per tick: from 135 it goes 145, 155, 165, 175, 180.
                if (entity.topRotation % 90 != 0) {
                    entity.topRotation += Math.min(10, 90 - entity.topRotation % 90);
                }
                entity.vRadX *= 0.9F;
                entity.vRadZ *= 0.9F;
            }
            // Repair and tool ticking run only on the server and only for pickaxe items, not addon
            // tools.
            if (level instanceof ServerLevel serverLevel && entity.items.get(1).getItem() instanceof PickaxeItem) {
                // The counter goes up on every call, so a repair is attempted every 40 ticks while
                // the tool is damaged; the vis top-up runs every 5 ticks.
                if (entity.repairCounter++ % 40 == 0 && entity.items.get(1).isDamaged()) {
                    entity.repair();
                }
                if (entity.repairCounter % 5 == 0) {
                    // Tops up each aspect of the last computed cost by draining that aspect's full
                    // cost from the vis network; until repair has computed a cost, the list is
                    // empty and nothing is drained.
                    for (Aspect aspect : entity.repairCost.getAspects()) {
                        if (entity.repairVis.getAmount(aspect) < entity.repairCost.getAmount(aspect)) {
                            entity.repairVis.add(aspect, VisNetwork.drain(serverLevel, pos, aspect,
                                    entity.repairCost.getAmount(aspect), (node, visual) -> {
                                    }));
                        }
                    }
                }
                // The fake player's tick count follows the bore's counter, and the tool gets its
                // held-item tick as if in slot 0 and selected. Any exception thrown by the tool's
                // tick is swallowed.
                entity.fake.tickCount = entity.repairCounter;
                try {
                    entity.items.get(1).inventoryTick(level, entity.fake, 0, true);
                } catch (Exception ignored) {
                }
            }
        }

        /**
         * Speeds up by one per tick toward the target and, after reaching or passing it, cuts the
         * step to a third, truncating. Going from 0 to 90 the angle runs 0, 1, 3, 6, …, 78, 91,
         * then the step falls from 13 to 4 and the angle swings with shrinking overshoots until it
         * equals the target and the step resets to 0.
         */
        void rotate() {
            if (rotX < tarX) {
                rotX += speedX;
                speedX = rotX < tarX ? speedX + 1 : (int) (speedX / 3.0F);
            } else if (rotX > tarX) {
                rotX += speedX;
                speedX = rotX > tarX ? speedX - 1 : (int) (speedX / 3.0F);
            } else {
                speedX = 0;
            }
            if (rotZ < tarZ) {
                rotZ += speedZ;
                speedZ = rotZ < tarZ ? speedZ + 1 : (int) (speedZ / 3.0F);
            } else if (rotZ > tarZ) {
                rotZ += speedZ;
                speedZ = rotZ > tarZ ? speedZ - 1 : (int) (speedZ / 3.0F);
            } else {
                speedZ = 0;
            }
        }

        /**
         * The tool's repair enchantment level, capped at 2, is both the cost multiplier and the
         * damage removed per repair. Tools outside the repairable tag clear the cost so that no
         * vis is buffered.
         */
        void repair() {
            ItemStack stack = items.get(1);
            int steam = Math.min(2, enchant(stack, BasicsEnchantments.REPAIR));
            if (steam <= 0) {
                return;
            }
            if (!stack.is(TagKey.create(Registries.ITEM, AlchemyContent.id("repairable")))) {
                for (Aspect aspect : repairCost.getAspects()) {
                    repairCost.remove(aspect);
                }
                return;
            }
            // The cost comes from the tool's aspects reduced to primals: each primal amount a adds
            // floor(sqrt(2a)) times the level, so 8 at level 2 gives sqrt(16) × 2 = 8. Repair only
            // goes ahead once repairVis covers every aspect, and then pays all of them.
            AspectList parts = DeconstructorEntity.tags(stack, level);
            if (parts.size() == 0) {
                return;
            }
            AspectList primals = ResearchManager.reduceToPrimals(parts);
            for (Aspect aspect : primals.getAspects()) {
                repairCost.merge(aspect, (int) Math.sqrt(primals.getAmount(aspect) * 2) * steam);
            }
            for (Aspect aspect : repairCost.getAspects()) {
                if (repairVis.getAmount(aspect) < repairCost.getAmount(aspect)) {
                    return;
                }
            }
            for (Aspect aspect : repairCost.getAspects()) {
                repairVis.reduce(aspect, repairCost.getAmount(aspect));
            }
            stack.setDamageValue(Math.max(0, stack.getDamageValue() - steam));
            setChanged();
        }

        /**
         * Moves along an Archimedean-style spiral in the plane across the facing, centred one
         * block in front of the head, until the position rounds to a block different from last. It
         * then looks along the facing for the first block to mine.
         */
        void findNext() {
            // The radius step is (2 + area)/360, so at area 0 a sweep from 0 out to radius 2 takes
            // 360 steps of 2 degrees, about two full turns.
            if (radInc == 0) {
                radInc = (2 + area) / 360.0F;
            }
            BlockPos current = last;
            Direction view = facing();
            while (current.equals(last)) {
                spiral = (spiral + 2) % 360;
                currentRadius += radInc;
                if (currentRadius > 2 + area || currentRadius < -(2 + area)) {
                    radInc *= -1;
                }
                double angle = spiral / 180.0F * Math.PI;
                double x = currentRadius * Math.sin(angle);
                double y = currentRadius * Math.cos(angle);
                double z = 0;
                // The yaw and pitch turns are quarter turns set by the facing's x and y step.
                // Facing UP turns the circle into the x–z plane, EAST or WEST into the y–z plane,
                // and NORTH or SOUTH leaves it in x–y, so the spiral always stands across the
                // boring axis.
                double yaw = Math.PI / 2 * view.getStepX();
                double pitch = Math.PI / 2 * view.getStepY();
                double nx = x * Math.cos(yaw) + z * Math.sin(yaw);
                double nz = z * Math.cos(yaw) - x * Math.sin(yaw);
                x = nx;
                z = nz;
                double ny = y * Math.cos(pitch) + z * Math.sin(pitch);
                z = z * Math.cos(pitch) - y * Math.sin(pitch);
                y = ny;
                current = BlockPos.containing(worldPosition.getX() + view.getStepX() + 0.5 + x,
                        worldPosition.getY() + view.getStepY() + 0.5 + y, worldPosition.getZ() + view.getStepZ() + 0.5 + z);
            }
            last = current;
            // The first block checked is two steps past the spiral point, three blocks out from
            // the head along its axis, and the scan covers 64 blocks from there.
            BlockPos target = current.relative(view);
            for (int distance = 0; distance < 64; ++distance) {
                target = target.relative(view);
                // An unloaded chunk or an unbreakable block, with destroy speed below zero, ends
                // the search without a target; air, fluids and blocks with no collision shape are
                // passed over.
                if (!level.hasChunkAt(target)) {
                    return;
                }
                BlockState block = level.getBlockState(target);
                if (block.getDestroySpeed(level, target) < 0) {
                    return;
                }
                if (block.isAir() || !block.getFluidState().isEmpty()
                        || block.getCollisionShape(level, target).isEmpty()) {
                    continue;
                }
                dig = target;
                // A ray from the block in front of the head to the found block switches the target
                // to any breakable solid block that lies closer along the line of sight.
                Vec3 start = Vec3.atCenterOf(worldPosition.relative(view));
                BlockHitResult result = level.clip(new ClipContext(start, Vec3.atCenterOf(target),
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, fake));
                if (result.getType() == HitResult.Type.BLOCK) {
                    BlockState hit = level.getBlockState(result.getBlockPos());
                    if (hit.getDestroySpeed(level, result.getBlockPos()) >= 0
                            && !hit.getCollisionShape(level, result.getBlockPos()).isEmpty()) {
                        dig = result.getBlockPos();
                    }
                }
                digState = level.getBlockState(dig);
                // The delay is the larger of 10 - speed and hardness × 2 - speed × 2. Stone at 1.5
                // with speed 0 gives max(10, 3) = 10 ticks, and speed 3 gives 7. Without speed
                // buffer it is four times longer.
                count = Math.max(10 - speed, (int) (digState.getDestroySpeed(level, dig) * 2.0F) - speed * 2);
                if (speedyTime < 1.0F) {
                    count *= 4;
                }
                toDig = true;
                sync();
                return;
            }
        }

        /**
         * Server-only. A cancelled break event or a failed addon-tool consume aborts before any
         * drops or wear. If the block has already turned to air, there are no drops, but wear,
         * removal, lighting and sync still happen.
         */
        void mine() {
            ServerLevel serverLevel = (ServerLevel) level;
            BlockState state = serverLevel.getBlockState(dig);
            TC4Addons.BoreTool boreTool = TC4Addons.boreTool(items.get(1));
            if (!state.isAir()) {
                BlockEvent.BreakEvent event = new BlockEvent.BreakEvent(serverLevel, dig, state, fake);
                NeoForge.EVENT_BUS.post(event);
                if (event.isCanceled()) {
                    return;
                }
                // The copy taken before consume carries the bore's chosen enchantments instead of
                // the tool's: silk touch alone, or fortune at the bore's fortune level. Loot is
                // rolled with it and the fake player.
                ItemStack drill = items.get(1).copy();
                boolean silk = silk();
                if (boreTool != null && !boreTool.consume(items.get(1), serverLevel, fake)) {
                    return;
                }
                drill.set(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY);
                var enchantments = serverLevel.registryAccess().lookupOrThrow(Registries.ENCHANTMENT);
                if (silk) {
                    drill.enchant(enchantments.getOrThrow(Enchantments.SILK_TOUCH), 1);
                } else if (fortune > 0) {
                    drill.enchant(enchantments.getOrThrow(Enchantments.FORTUNE), fortune);
                }
                List<ItemStack> drops = new ArrayList<>(Block.getDrops(state, serverLevel, dig, serverLevel.getBlockEntity(dig), fake, drill));
                // Item entities within a block of the target are picked up with the drops and
                // removed from the world.
                for (ItemEntity entity : serverLevel.getEntitiesOfClass(ItemEntity.class, new AABB(dig).inflate(1.0))) {
                    drops.add(entity.getItem().copy());
                    entity.discard();
                }
                // block break particles and sound
                serverLevel.levelEvent(2001, dig, Block.getId(state));
                for (ItemStack drop : drops) {
                    // Without silk touch, a drop with a known cluster turns into cluster items
                    // with chance (0.2 + 0.075 × fortune) × the cluster's own chance, so fortune 2
                    // gives 0.35 times that. The result is one item, or the original count if
                    // perBlock is false.
                    if (!silk && clusters()) {
                        var cluster = FociWorld.Dowsing.resolve(drop);
                        if (cluster != null && serverLevel.random.nextFloat() < (0.2F + fortune * 0.075F) * cluster.chance()) {
                            drop = new ItemStack(FociWorld.Dowsing.clusterItem(cluster), cluster.perBlock() ? 1 : drop.getCount());
                        }
                    }
                    output(drop);
                }
            }
            // Addon tools handle wear in consume; plain tools lose one durability per dig.
            if (boreTool == null) {
                items.get(1).hurtAndBreak(1, serverLevel, fake, item -> {
                });
            }
            serverLevel.removeBlock(dig, false);
            placeLight();
            setChanged();
        }

        /**
         * Without a base, items pop out on the mount side of the head. With a base, they go first
         * into the item handler on the horizontal side that the base faces, where the vertical
         * step is ignored, and any remainder is thrown from that side at base height.
         */
        void output(ItemStack stack) {
            BaseEntity base = base();
            if (base == null) {
                Block.popResource(level, worldPosition.relative(mount()), stack);
                return;
            }
            Direction side = base.facing();
            BlockPos inventory = base.getBlockPos().offset(side.getStepX(), 0, side.getStepZ());
            IItemHandler handler = level.getCapability(Capabilities.ItemHandler.BLOCK, inventory,
                    side.getOpposite());
            if (handler != null) {
                stack = ItemHandlerHelper.insertItemStacked(handler, stack, false);
            }
            if (stack.isEmpty()) {
                return;
            }
            ItemEntity entity = new ItemEntity(level, worldPosition.getX() + 0.5 + 0.66 * side.getStepX(),
                    worldPosition.getY() + 0.4 + mount().getOpposite().getStepY(),
                    worldPosition.getZ() + 0.5 + 0.66 * side.getStepZ(), stack.copy());
            entity.setDeltaMovement(0.075F * side.getStepX(), 0.025F,
                    0.075F * side.getStepZ());
            level.addFreshEntity(entity);
        }

        /**
         * Runs only when a lamp stands horizontally next to the base, and only for the first lamp
         * found. The target is 1 + an even offset of up to 62 blocks along the facing, shifted 3
         * blocks sideways for columns 0 and 2 and 2 blocks down for column 3 on horizontal bores.
         * For example, offset 14 gives column 7 % 4 = 3.
         */
        void placeLight() {
            BaseEntity base = base();
            if (base == null) {
                return;
            }
            for (Direction side : Direction.Plane.HORIZONTAL) {
                if (!level.getBlockState(base.getBlockPos().relative(side)).is(ArcaneLamps.LAMP.get())) {
                    continue;
                }
                int offset = level.random.nextInt(32) * 2;
                int column = offset / 2 % 4;
                Direction view = facing();
                BlockPos target = worldPosition.relative(view, 1 + offset);
                if (view.getStepX() != 0) {
                    target = target.offset(0, 0, column == 0 ? 3 : column == 2 ? -3 : 0);
                } else {
                    target = target.offset(column == 0 ? 3 : column == 2 ? -3 : 0, 0, 0);
                }
                if (column == 3 && view.getStepY() == 0) {
                    target = target.below(2);
                }
                // A light is placed only in an empty block whose raw brightness is below 15.
                if (level.isEmptyBlock(target) && level.getMaxLocalRawBrightness(target) < 15) {
                    level.setBlock(target, ArcaneLamps.LIGHT.get().defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_NEIGHBORS);
                }
                break;
            }
        }

        @Override
        public int getContainerSize() {
            return 2;
        }

        @Override
        public boolean isEmpty() {
            return items.stream().allMatch(ItemStack::isEmpty);
        }

        @Override
        public ItemStack getItem(int slot) {
            return items.get(slot);
        }

        @Override
        public ItemStack removeItem(int slot, int amount) {
            ItemStack stack = ContainerHelper.removeItem(items, slot, amount);
            setChanged();
            return stack;
        }

        /**
         * Unlike the other mutators, this skips setChanged, so derived properties and clients are
         * not updated.
         */
        @Override
        public ItemStack removeItemNoUpdate(int slot) {
            return ContainerHelper.takeItem(items, slot);
        }

        @Override
        public void setItem(int slot, ItemStack stack) {
            items.set(slot, stack);
            setChanged();
        }

        @Override
        public boolean stillValid(Player player) {
            return Container.stillValidBlockEntity(this, player);
        }

        @Override
        public void clearContent() {
            items.clear();
            setChanged();
        }

        @Override
        public boolean canPlaceItem(int slot, ItemStack stack) {
            return slot == 0 ? stack.getItem() instanceof FociWorld.ExcavationFocus
                    : stack.getItem() instanceof PickaxeItem || TC4Addons.boreTool(stack) != null;
        }

        @Override
        public int getMaxStackSize() {
            return 1;
        }

        @Override
        public Component getDisplayName() {
            return Component.translatable("block.tc4modern.arcane_bore");
        }

        @Override
        public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
            return new Menu(id, inventory, this);
        }

        @Override
        protected void saveAdditional(CompoundTag tag, HolderLookup.Provider provider) {
            super.saveAdditional(tag, provider);
            ContainerHelper.saveAllItems(tag, items, provider);
            tag.putShort("SpeedyTime", (short) speedyTime);
            tag.putLong("dig", dig.asLong());
            tag.putBoolean("toDig", toDig);
            tag.putInt("count", count);
        }

        @Override
        protected void loadAdditional(CompoundTag tag, HolderLookup.Provider provider) {
            super.loadAdditional(tag, provider);
            // Clearing first makes slots missing from the tag empty instead of keeping old stacks;
            // properties runs with level possibly null, which its guards handle.
            items.clear();
            ContainerHelper.loadAllItems(tag, items, provider);
            speedyTime = tag.getShort("SpeedyTime");
            dig = BlockPos.of(tag.getLong("dig"));
            toDig = tag.getBoolean("toDig");
            count = tag.getInt("count");
            properties();
        }

        @Override
        public CompoundTag getUpdateTag(HolderLookup.Provider provider) {
            return saveWithoutMetadata(provider);
        }

        @Override
        public ClientboundBlockEntityDataPacket getUpdatePacket() {
            return ClientboundBlockEntityDataPacket.create(this);
        }
    }

    /**
     * Slot indices: 0 is the focus, 1 the tool, 2 to 28 the main inventory and 29 to 37 the
     * hotbar.
     */
    public static final class Menu extends AbstractContainerMenu {
        final BoreEntity bore;

        Menu(int id, Inventory inventory, BoreEntity bore) {
            super(MENU.get(), id);
            this.bore = bore;
            addSlot(new Slot(bore, 0, 26, 18) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    return bore.canPlaceItem(0, stack);
                }
            });
            addSlot(new Slot(bore, 1, 74, 18) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    return bore.canPlaceItem(1, stack);
                }
            });
            for (int row = 0; row < 3; ++row) {
                for (int column = 0; column < 9; ++column) {
                    addSlot(new Slot(inventory, 9 + row * 9 + column, 8 + column * 18, 59 + row * 18));
                }
            }
            for (int slot = 0; slot < 9; ++slot) {
                addSlot(new Slot(inventory, slot, 8 + slot * 18, 117));
            }
        }

        @Override
        public boolean stillValid(Player player) {
            return bore.stillValid(player);
        }

        @Override
        public ItemStack quickMoveStack(Player player, int index) {
            Slot slot = slots.get(index);
            if (!slot.hasItem()) {
                return ItemStack.EMPTY;
            }
            ItemStack stack = slot.getItem();
            ItemStack copy = stack.copy();
            boolean changed = index < 2 ? moveItemStackTo(stack, 2, 38, true)
                    : bore.canPlaceItem(0, stack) ? moveItemStackTo(stack, 0, 1, false)
                    : bore.canPlaceItem(1, stack) && moveItemStackTo(stack, 1, 2, false);
            if (!changed) {
                return ItemStack.EMPTY;
            }
            if (stack.isEmpty()) {
                slot.setByPlayer(ItemStack.EMPTY);
            } else {
                slot.setChanged();
            }
            return copy;
        }
    }
}

// Stand-in for net.minecraft.world.level.block.Block (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.level.BlockDropsEvent;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class Block extends BlockBehaviour implements ItemLike {
    public static final MapCodec<Block> CODEC = simpleCodec(Block::new);
    public static final int UPDATE_NEIGHBORS = 1;
    public static final int UPDATE_CLIENTS = 2;
    public static final int UPDATE_INVISIBLE = 4;
    public static final int UPDATE_IMMEDIATE = 8;
    public static final int UPDATE_KNOWN_SHAPE = 16;
    public static final int UPDATE_SUPPRESS_DROPS = 32;
    public static final int UPDATE_MOVE_BY_PISTON = 64;
    public static final int UPDATE_NONE = 4;
    public static final int UPDATE_ALL = 3;
    public static final int UPDATE_ALL_IMMEDIATE = 11;
    public static final int UPDATE_LIMIT = 512;
    /** Every block state ever created, by numeric id (the game's {@code BLOCK_STATE_REGISTRY}). */
    public static final List<BlockState> STATES_BY_ID = new ArrayList<>();
    public static final Map<BlockState, Integer> IDS_BY_STATE = new IdentityHashMap<>();

    public StateDefinition<Block, BlockState> stateDefinition;
    public BlockState defaultBlockState;
    public Item item;

    public Block(Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        createBlockStateDefinition(builder);
        stateDefinition = builder.create(Block::defaultBlockState, BlockState::new);
        // State ids are handed out here as each block is built, in construction order, including
        // blocks that are never registered; the game numbers states only after registration,
        // walking the block registry.
        synchronized (STATES_BY_ID) {
            for (BlockState state : stateDefinition.getPossibleStates()) {
                IDS_BY_STATE.put(state, STATES_BY_ID.size());
                STATES_BY_ID.add(state);
            }
        }
        registerDefaultState(stateDefinition.any());
    }

    /** A codec that builds the block from default properties (the game's codecs are only read for their type here). */
    public static <B extends Block> MapCodec<B> simpleCodec(Function<Properties, B> factory) {
        return MapCodec.unit(() -> factory.apply(Properties.of()));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    public static int getId(BlockState state) {
        if (state == null) {
            return 0;
        }
        Integer id = IDS_BY_STATE.get(state);
        // An unknown state gives -1 here, while the game's getId turns an unknown state into 0.
        return id == null ? -1 : id;
    }

    public static BlockState stateById(int id) {
        return id >= 0 && id < STATES_BY_ID.size() ? STATES_BY_ID.get(id) : Blocks.AIR.defaultBlockState();
    }

    public static Block byItem(Item item) {
        return item instanceof BlockItem blockItem ? blockItem.getBlock() : Blocks.AIR;
    }

    public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) {
        return Shapes.box(x1 / 16.0, y1 / 16.0, z1 / 16.0, x2 / 16.0, y2 / 16.0, z2 / 16.0);
    }

    /** Whether the shape fills the whole cell (judged by its bounds). */
    public static boolean isShapeFullBlock(VoxelShape shape) {
        if (shape.isEmpty()) {
            return false;
        }
        AABB b = shape.bounds();
        double e = 1.0E-7;
        // Judged only by the bounding box, so a hollow or L-shaped shape that touches all six
        // sides counts as full; the game compares the shape itself with a full cube.
        return b.minX <= e && b.minY <= e && b.minZ <= e && b.maxX >= 1 - e && b.maxY >= 1 - e && b.maxZ >= 1 - e;
    }

    public static boolean canSupportRigidBlock(BlockGetter level, BlockPos pos) {
        // The game checks this up face with the RIGID support type and canSupportCenter with the
        // CENTER type; both use the default support type here.
        return level.getBlockState(pos).isFaceSturdy(level, pos, Direction.UP);
    }

    public static boolean canSupportCenter(LevelReader level, BlockPos pos, Direction direction) {
        return level.getBlockState(pos).isFaceSturdy(level, pos, direction);
    }

    public static boolean isFaceFull(VoxelShape shape, Direction direction) {
        // The direction is ignored here and the whole shape must fill the cell; the game tests
        // only the face on the given side.
        return isShapeFullBlock(shape);
    }

    /** The state after every neighbour has had its say through {@code updateShape}. */
    public static BlockState updateFromNeighbourShapes(BlockState state, LevelAccessor level, BlockPos pos) {
        BlockState result = state;
        // Neighbours are visited in Direction.values() order (down, up, north, south, west, east);
        // the game uses west, east, north, south, down, up, which can matter when one update
        // changes what a later one sees.
        for (Direction d : Direction.values()) {
            BlockPos n = pos.relative(d);
            result = result.updateShape(d, level.getBlockState(n), level, pos, n);
        }
        return result;
    }

    public static void updateOrDestroy(BlockState oldState, BlockState newState, LevelAccessor level, BlockPos pos, int flags) {
        updateOrDestroy(oldState, newState, level, pos, flags, UPDATE_LIMIT);
    }

    public static void updateOrDestroy(BlockState oldState, BlockState newState, LevelAccessor level, BlockPos pos, int flags,
            int recursionLeft) {
        if (newState != oldState) {
            if (newState.isAir()) {
                if (!level.isClientSide()) {
                    level.destroyBlock(pos, (flags & UPDATE_SUPPRESS_DROPS) == 0, null, recursionLeft);
                }
            } else {
                level.setBlock(pos, newState, flags & ~UPDATE_SUPPRESS_DROPS, recursionLeft);
            }
        }
    }

    public static List<ItemStack> getDrops(BlockState state, ServerLevel level, BlockPos pos, BlockEntity blockEntity) {
        return getDrops(state, level, pos, blockEntity, null, ItemStack.EMPTY);
    }

    public static List<ItemStack> getDrops(BlockState state, ServerLevel level, BlockPos pos, BlockEntity blockEntity,
                                           Entity entity, ItemStack tool) {
        LootParams.Builder builder = new LootParams.Builder(level)
            .withParameter(LootContextParams.ORIGIN, Vec3.atCenterOf(pos))
            .withParameter(LootContextParams.TOOL, tool == null ? ItemStack.EMPTY : tool)
            .withOptionalParameter(LootContextParams.THIS_ENTITY, entity)
            .withOptionalParameter(LootContextParams.BLOCK_ENTITY, blockEntity);
        return state.getDrops(builder);
    }

    public static void dropResources(BlockState state, Level level, BlockPos pos) {
        dropResources(state, level, pos, null, null, ItemStack.EMPTY);
    }

    public static void dropResources(BlockState state, LevelAccessor level, BlockPos pos, BlockEntity blockEntity) {
        if (level instanceof ServerLevel server) {
            dropResources(state, server, pos, blockEntity, null, ItemStack.EMPTY);
        }
    }

    public static void dropResources(BlockState state, Level level, BlockPos pos, BlockEntity blockEntity, Entity entity, ItemStack tool) {
        dropResources(state, level, pos, blockEntity, entity, tool, true);
    }

    /**
     * Drops what the block drops as item entities, after NeoForge's {@link BlockDropsEvent} (which may change or cancel
     * them and set the experience), then runs the block's {@code spawnAfterBreak}.
     */
    public static void dropResources(BlockState state, Level level, BlockPos pos, BlockEntity blockEntity, Entity entity, ItemStack tool,
                                     boolean dropXp) {
        if (!(level instanceof ServerLevel server)) {
            return;
        }
        List<ItemEntity> items = new ArrayList<>();
        for (ItemStack stack : getDrops(state, server, pos, blockEntity, entity, tool)) {
            ItemEntity item = createPopped(level, pos, stack);
            if (item != null) {
                items.add(item);
            }
        }
        BlockDropsEvent event = new BlockDropsEvent(server, pos, state, blockEntity, items, entity, tool);
        event.setDroppedExperience(dropXp ? state.getExpDrop(level, pos, blockEntity, entity, tool) : 0);
        if (!NeoForge.EVENT_BUS.post(event).isCanceled()) {
            for (ItemEntity item : event.getDrops()) {
                level.addFreshEntity(item);
            }
            if (event.getDroppedExperience() > 0) {
                ExperienceOrb.award(server, Vec3.atCenterOf(pos), event.getDroppedExperience());
            }
        }
        state.spawnAfterBreak(server, pos, tool == null ? ItemStack.EMPTY : tool, false);
    }

    /** Spawns the stack as an item entity near the centre of the cell, with the usual random offset. */
    public static void popResource(Level level, BlockPos pos, ItemStack stack) {
        ItemEntity entity = createPopped(level, pos, stack);
        if (entity != null) {
            level.addFreshEntity(entity);
        }
    }

    public static ItemEntity createPopped(Level level, BlockPos pos, ItemStack stack) {
        if (level.isClientSide || stack.isEmpty() || !level.getGameRules().getBoolean(GameRules.RULE_DOBLOCKDROPS)) {
            return null;
        }
        double x = pos.getX() + 0.5 + nextDouble(level.random, -0.25, 0.25);
        double y = pos.getY() + 0.5 + nextDouble(level.random, -0.25, 0.25) - 0.125;
        double z = pos.getZ() + 0.5 + nextDouble(level.random, -0.25, 0.25);
        ItemEntity entity = new ItemEntity(level, x, y, z, stack);
        entity.setDefaultPickUpDelay();
        return entity;
    }

    public static void popResourceFromFace(Level level, BlockPos pos, Direction direction, ItemStack stack) {
        // The stack spawns centred in the neighbouring cell here; the game spawns it at the given
        // block's face and gives it a push outward.
        BlockPos target = pos.relative(direction);
        popResource(level, target, stack);
    }

    public static double nextDouble(RandomSource random, double min, double max) {
        return min + random.nextDouble() * (max - min);
    }

    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
    }

    public StateDefinition<Block, BlockState> getStateDefinition() {
        return stateDefinition;
    }

    protected void registerDefaultState(BlockState state) {
        this.defaultBlockState = state;
    }

    public BlockState defaultBlockState() {
        return defaultBlockState;
    }

    public BlockState withPropertiesOf(BlockState state) {
        BlockState result = defaultBlockState();
        for (var property : state.getBlock().getStateDefinition().getProperties()) {
            if (result.hasProperty(property)) {
                result = copyProperty(state, result, property);
            }
        }
        return result;
    }

    public static <T extends Comparable<T>> BlockState copyProperty(BlockState from, BlockState to,
            net.minecraft.world.level.block.state.properties.Property<T> property) {
        return to.setValue(property, from.getValue(property));
    }

    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return defaultBlockState();
    }

    public boolean hasDynamicShape() {
        return dynamicShape;
    }

    public Holder<Block> builtInRegistryHolder() {
        return BuiltInRegistries.BLOCK.wrapAsHolder(this);
    }

    @Override
    public Item asItem() {
        if (item == null) {
            item = Item.byBlock(this);
        }
        return item;
    }

    public String getDescriptionId() {
        ResourceLocation id = standinId();
        return id == null ? "block.unregistered" : "block." + id.getNamespace() + "." + id.getPath().replace('/', '.');
    }

    public MutableComponent getName() {
        return Component.translatable(getDescriptionId());
    }

    public float getExplosionResistance() {
        return explosionResistance;
    }

    public float getFriction() {
        return friction;
    }

    public float getSpeedFactor() {
        return speedFactor;
    }

    public float getJumpFactor() {
        return jumpFactor;
    }

    public boolean dropFromExplosion(Explosion explosion) {
        return true;
    }

    public SoundType getSoundType(BlockState state) {
        return soundType;
    }

    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
    }

    public void destroy(LevelAccessor level, BlockPos pos, BlockState state) {
    }

    public void wasExploded(Level level, BlockPos pos, Explosion explosion) {
    }

    public void stepOn(Level level, BlockPos pos, BlockState state, Entity entity) {
    }

    public void fallOn(Level level, BlockState state, BlockPos pos, Entity entity, float fallDistance) {
        entity.causeFallDamage(fallDistance, 1.0F, entity.damageSources().fall());
    }

    public void updateEntityAfterFallOn(BlockGetter level, Entity entity) {
        entity.setDeltaMovement(entity.getDeltaMovement().multiply(1.0, 0.0, 1.0));
    }

    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
    }

    /** A player is about to break the block: its breaking particles and sound (level event 2001). */
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        spawnDestroyParticles(level, player, pos, state);
        return state;
    }

    protected void spawnDestroyParticles(Level level, Player player, BlockPos pos, BlockState state) {
        level.levelEvent(player, 2001, pos, getId(state));
    }

    public void playerDestroy(Level level, Player player, BlockPos pos, BlockState state, BlockEntity blockEntity, ItemStack tool) {
        player.causeFoodExhaustion(0.005F);
        dropResources(state, level, pos, blockEntity, player, tool);
    }

    public ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state) {
        return new ItemStack(this);
    }

    public boolean isPossibleToRespawnInThis(BlockState state) {
        return !state.isSolid() && !state.liquid();
    }

    @Override
    public String toString() {
        ResourceLocation id = standinId();
        return "Block{" + (id == null ? getClass().getSimpleName() : id.toString()) + "}";
    }

    // NeoForge block extension methods.

    public int getLightEmission(BlockState state, BlockGetter level, BlockPos pos) {
        return state.getLightEmission();
    }

    public float getFriction(BlockState state, LevelReader level, BlockPos pos, Entity entity) {
        return getFriction();
    }

    public SoundType getSoundType(BlockState state, LevelReader level, BlockPos pos, Entity entity) {
        return getSoundType(state);
    }

    public float getExplosionResistance(BlockState state, BlockGetter level, BlockPos pos, Explosion explosion) {
        return getExplosionResistance();
    }

    public boolean isLadder(BlockState state, LevelReader level, BlockPos pos, LivingEntity entity) {
        // Only ladders and vines are climbable here; NeoForge's default tests the climbable block
        // tag.
        return this instanceof LadderBlock || this instanceof VineBlock;
    }

    public boolean canHarvestBlock(BlockState state, BlockGetter level, BlockPos pos, Player player) {
        return !state.requiresCorrectToolForDrops() || player.hasCorrectToolForDrops(state);
    }

    public boolean onDestroyedByPlayer(BlockState state, Level level, BlockPos pos, Player player, boolean willHarvest, FluidState fluid) {
        playerWillDestroy(level, pos, state, player);
        return level.setBlock(pos, fluid.createLegacyBlock(), level.isClientSide ? UPDATE_ALL_IMMEDIATE : UPDATE_ALL);
    }

    public void onBlockExploded(BlockState state, Level level, BlockPos pos, Explosion explosion) {
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), UPDATE_ALL);
        wasExploded(level, pos, explosion);
    }

    public boolean canDropFromExplosion(BlockState state, BlockGetter level, BlockPos pos, Explosion explosion) {
        return state.getBlock().dropFromExplosion(explosion);
    }

    public boolean canEntityDestroy(BlockState state, BlockGetter level, BlockPos pos, Entity entity) {
        return true;
    }

    public ItemStack getCloneItemStack(BlockState state, HitResult target, LevelReader level, BlockPos pos, Player player) {
        return getCloneItemStack(level, pos, state);
    }

    public TriState canSustainPlant(BlockState state, BlockGetter level, BlockPos soilPos, Direction facing, BlockState plant) {
        return TriState.DEFAULT;
    }

    public boolean isFertile(BlockState state, BlockGetter level, BlockPos pos) {
        return state.is(Blocks.FARMLAND) && state.getValue(FarmBlock.MOISTURE) > 0;
    }

    public float getEnchantPowerBonus(BlockState state, LevelReader level, BlockPos pos) {
        return state.is(Blocks.BOOKSHELF) ? 1.0F : 0.0F;
    }

    public int getExpDrop(BlockState state, LevelAccessor level, BlockPos pos, BlockEntity blockEntity, Entity breaker, ItemStack tool) {
        return 0;
    }

    public int getFlammability(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        // Lava-ignitable states get 5 here, as does getFireSpreadSpeed below; NeoForge reads the
        // game fire block's per-block burn and ignite odds.
        return state.ignitedByLava() ? 5 : 0;
    }

    public boolean isFlammable(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        return getFlammability(state, level, pos, direction) > 0;
    }

    public int getFireSpreadSpeed(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        return state.ignitedByLava() ? 5 : 0;
    }

    public boolean canConnectRedstone(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        return state.isSignalSource() && direction != null;
    }

    public PathType getBlockPathType(BlockState state, BlockGetter level, BlockPos pos, Mob mob) {
        return null;
    }

    public BlockState rotate(BlockState state, LevelAccessor level, BlockPos pos, Rotation rotation) {
        return state.rotate(rotation);
    }
}

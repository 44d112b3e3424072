// Stand-in for net.minecraft.world.level.Level (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DiodeBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.capabilities.BlockCapability;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

/**
 * A level held in memory. Blocks that were set are kept by position; every other position shows the base terrain of
 * {@link #getBaseState} (air here; the flat world on the server). Block entities, entities, scheduled and random ticks,
 * light, time, weather and biomes are all kept here and shared by the server and client levels.
 */
public class Level implements LevelAccessor, AutoCloseable {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION,
            ResourceLocation.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION,
            ResourceLocation.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_end"));
    public static final int MAX_LEVEL_SIZE = 30000000;
    public static final int TICKS_PER_DAY = 24000;

    public boolean isClientSide;
    public RandomSource random = RandomSource.create();
    public ResourceKey<Level> dimension;
    public DimensionType dimensionType;
    public RegistryAccess registryAccess;
    public long biomeZoomSeed;

    /** Blocks set in this level, by {@link BlockPos#asLong()}; positions not here show the base terrain. */
    public Map<Long, BlockState> blocks = new HashMap<>();
    /** The highest y set to a non-air block, per column ({@link ChunkPos#asLong} of x and z). */
    public Map<Long, Integer> columnTops = new HashMap<>();
    public Map<Long, BlockEntity> blockEntities = new LinkedHashMap<>();
    public Map<BlockEntity, TickerCache> tickers = new IdentityHashMap<>();
    public List<BlockEntity> pendingOnLoad = new ArrayList<>();
    /** Positions of light-emitting blocks, grouped by 16-block section. */
    public Map<Long, Set<Long>> lightEmitters = new HashMap<>();
    public Set<Long> randomTickers = new HashSet<>();
    public PriorityQueue<ScheduledTick> scheduledTicks = new PriorityQueue<>();
    /** Position and block or fluid of each pending tick: as in the game, a second tick for the same pair is not queued. */
    public Set<List<Object>> pendingTicks = new HashSet<>();
    public long nextTickOrder;
    public Map<Long, LevelChunk> chunks = new HashMap<>();
    /** Biomes by quart column ({@link ChunkPos#asLong} of x >> 2 and z >> 2). */
    public Map<Long, Holder<Biome>> biomes = new HashMap<>();
    public Holder<Biome> standinDefaultBiome;

    public Map<Integer, Entity> entities = new LinkedHashMap<>();
    public Map<UUID, Entity> entitiesByUuid = new HashMap<>();

    public long gameTime;
    public long dayTime;
    public boolean raining;
    public boolean thundering;
    public float oRainLevel;
    public float rainLevel;
    public float oThunderLevel;
    public float thunderLevel;
    public int skyDarken;
    public Difficulty difficulty = Difficulty.NORMAL;
    public GameRules gameRules = new GameRules();
    public WorldBorder worldBorder = new WorldBorder();
    public BlockPos sharedSpawnPos;
    public float sharedSpawnAngle;
    public DamageSources damageSources;
    public LevelLightEngine lightEngine = new LevelLightEngine(this);
    public NeighborUpdater neighborUpdater = new NeighborUpdater();
    public ChunkSource standinChunkSource = new ChunkSource() {
        @Override
        public BlockGetter getLevel() {
            return Level.this;
        }
    };

    public Level(ResourceKey<Level> dimension, DimensionType dimensionType, RegistryAccess registryAccess, boolean isClientSide,
            long seed) {
        this.dimension = dimension;
        this.dimensionType = dimensionType == null ? DimensionType.DEFAULT_OVERWORLD : dimensionType;
        this.registryAccess = registryAccess;
        this.isClientSide = isClientSide;
        this.biomeZoomSeed = seed;
        updateSkyBrightness();
    }

    // ---- identity -------------------------------------------------------------------------------------------------

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    @Override
    public DimensionType dimensionType() {
        return dimensionType;
    }

    @Override
    public boolean isClientSide() {
        return isClientSide;
    }

    @Override
    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    @Override
    public FeatureFlagSet enabledFeatures() {
        // This stub always returns the default feature flags. In the game, the enabled features
        // come from the world's settings on the server and from the connection on the client.
        return FeatureFlags.DEFAULT_FLAGS;
    }

    @Override
    public MinecraftServer getServer() {
        return null;
    }

    public RecipeManager getRecipeManager() {
        MinecraftServer server = getServer();
        return server == null ? null : server.getRecipeManager();
    }

    public GameRules getGameRules() {
        return gameRules;
    }

    @Override
    public Difficulty getDifficulty() {
        return difficulty;
    }

    @Override
    public DifficultyInstance getCurrentDifficultyAt(BlockPos pos) {
        // This stub always passes 0 as the inhabited time. The game passes the time players have
        // spent in the chunk at that position, so here the local difficulty never grows with time
        // spent in a chunk.
        return new DifficultyInstance(getDifficulty(), getDayTime(), 0L, getMoonBrightness());
    }

    public DamageSources damageSources() {
        if (damageSources == null) {
            damageSources = new DamageSources(registryAccess());
        }
        return damageSources;
    }

    @Override
    public RandomSource getRandom() {
        return random;
    }

    public WorldBorder getWorldBorder() {
        return worldBorder;
    }

    public BlockPos getSharedSpawnPos() {
        if (sharedSpawnPos == null) {
            // The first call takes the motion-blocking height of column 0, 0 and keeps it. The
            // game instead reads the spawn stored in the level data.
            sharedSpawnPos = new BlockPos(0, getHeight(Heightmap.Types.MOTION_BLOCKING, 0, 0), 0);
        }
        return sharedSpawnPos;
    }

    public float getSharedSpawnAngle() {
        return sharedSpawnAngle;
    }

    public void setDefaultSpawnPos(BlockPos pos, float angle) {
        this.sharedSpawnPos = pos.immutable();
        this.sharedSpawnAngle = angle;
    }

    @Override
    public int getHeight() {
        return dimensionType.height();
    }

    @Override
    public int getMinBuildHeight() {
        return dimensionType.minY();
    }

    @Override
    public int getSeaLevel() {
        return 63;
    }

    public boolean isLoaded(BlockPos pos) {
        // Every position inside the build height counts as loaded in this stub. The game also
        // requires the chunk at that position to be loaded.
        return !isOutsideBuildHeight(pos);
    }

    public boolean isInWorldBounds(BlockPos pos) {
        return !isOutsideBuildHeight(pos) && pos.getX() >= -MAX_LEVEL_SIZE && pos.getZ() >= -MAX_LEVEL_SIZE
            && pos.getX() < MAX_LEVEL_SIZE && pos.getZ() < MAX_LEVEL_SIZE;
    }

    public boolean mayInteract(Player player, BlockPos pos) {
        return true;
    }

    public boolean isDebug() {
        return false;
    }

    @Override
    public void close() {
    }

    // ---- blocks ---------------------------------------------------------------------------------------------------

    /** The block at a position nothing was set at: air in a plain level. */
    public BlockState getBaseState(int x, int y, int z) {
        return Blocks.AIR.defaultBlockState();
    }

    /** The y of the highest non-air block of the base terrain in a column, or one below the floor if there is none. */
    public int getBaseTop(int x, int z) {
        return getMinBuildHeight() - 1;
    }

    /** Called before each read or write of a block, so that a level can prepare the chunk (the server decorates it). */
    public void touchChunk(int chunkX, int chunkZ) {
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        if (isOutsideBuildHeight(pos)) {
            return Blocks.VOID_AIR.defaultBlockState();
        }
        touchChunk(pos.getX() >> 4, pos.getZ() >> 4);
        BlockState state = blocks.get(pos.asLong());
        return state != null ? state : getBaseState(pos.getX(), pos.getY(), pos.getZ());
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return setBlock(pos, state, Block.UPDATE_ALL);
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        return setBlock(pos, state, flags, Block.UPDATE_LIMIT);
    }

    /** Sets a block as the game does: removal and placement hooks, the block entity, client sync and neighbour updates by flags. */
    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        if (isOutsideBuildHeight(pos)) {
            return false;
        }
        pos = pos.immutable();
        BlockState old = setBlockStateInChunk(pos, state, (flags & Block.UPDATE_MOVE_BY_PISTON) != 0);
        if (old == null) {
            return false;
        }
        BlockState now = getBlockState(pos);
        if (now == state) {
            afterBlockChanged(pos, old, now, flags);
            if ((flags & Block.UPDATE_CLIENTS) != 0 && (!isClientSide || (flags & Block.UPDATE_INVISIBLE) == 0)) {
                sendBlockUpdated(pos, old, state, flags);
            }
            if ((flags & Block.UPDATE_NEIGHBORS) != 0) {
                blockUpdated(pos, old.getBlock());
                if (!isClientSide && state.hasAnalogOutputSignal()) {
                    updateNeighbourForOutputSignal(pos, state.getBlock());
                }
            }
            if ((flags & Block.UPDATE_KNOWN_SHAPE) == 0 && recursionLeft > 0) {
                int f = flags & ~(Block.UPDATE_NEIGHBORS | Block.UPDATE_SUPPRESS_DROPS);
                old.updateIndirectNeighbourShapes(this, pos, f);
                state.updateNeighbourShapes(this, pos, f, recursionLeft - 1);
                state.updateIndirectNeighbourShapes(this, pos, f);
            }
        }
        return true;
    }

    /**
     * The chunk part of {@link #setBlock}: stores the state, runs the old block's {@code onRemove} and the new block's
     * {@code onPlace} (server side only) and creates or updates the block entity. Returns the old state, or null if
     * nothing changed.
     */
    public BlockState setBlockStateInChunk(BlockPos pos, BlockState state, boolean moving) {
        BlockState old = getBlockState(pos);
        if (old == state) {
            return null;
        }
        putState(pos, state);
        Block block = state.getBlock();
        boolean hadBlockEntity = old.hasBlockEntity();
        if (!isClientSide) {
            old.onRemove(this, pos, state, moving);
        } else if (!old.is(block) && hadBlockEntity) {
            removeBlockEntity(pos);
        }
        if (!getBlockState(pos).is(block)) {
            return null;
        }
        if (!isClientSide) {
            state.onPlace(this, pos, old, moving);
        }
        if (state.hasBlockEntity()) {
            BlockEntity be = blockEntities.get(pos.asLong());
            if (be != null && !be.getType().isValid(state)) {
                removeBlockEntity(pos);
                be = null;
            }
            if (be == null) {
                be = ((net.minecraft.world.level.block.EntityBlock) block).newBlockEntity(pos, state);
                if (be != null) {
                    setBlockEntity(be);
                }
            } else {
                be.setBlockState(state);
            }
        }
        return old;
    }

    /** Stores a state without any hook, keeping the light, random tick and height indexes. */
    public void putState(BlockPos pos, BlockState state) {
        long key = pos.asLong();
        BlockState old = blocks.put(key, state);
        if (old == null) {
            old = getBaseState(pos.getX(), pos.getY(), pos.getZ());
        }
        long section = sectionKey(pos.getX() >> 4, pos.getY() >> 4, pos.getZ() >> 4);
        if (mayEmitLight(old)) {
            Set<Long> set = lightEmitters.get(section);
            if (set != null) {
                set.remove(key);
            }
        }
        if (mayEmitLight(state)) {
            lightEmitters.computeIfAbsent(section, k -> new HashSet<>()).add(key);
        }
        if (state.isRandomlyTicking()) {
            randomTickers.add(key);
        } else {
            randomTickers.remove(key);
        }
        if (!state.isAir()) {
            columnTops.merge(ChunkPos.asLong(pos.getX(), pos.getZ()), pos.getY(), Math::max);
        }
    }

    /** Blocks whose class computes its light per position (overriding {@code getLightEmission(state, level, pos)}). */
    public static final Map<Class<?>, Boolean> DYNAMIC_LIGHT = new java.util.concurrent.ConcurrentHashMap<>();

    /** Whether a state may give light: a light level in its properties, or a block that works it out per position. */
    public static boolean mayEmitLight(BlockState state) {
        if (state.getLightEmission() > 0) {
            return true;
        }
        return DYNAMIC_LIGHT.computeIfAbsent(state.getBlock().getClass(), c -> {
            try {
                return c.getMethod("getLightEmission", BlockState.class, BlockGetter.class,
                        BlockPos.class).getDeclaringClass() != Block.class;
            } catch (NoSuchMethodException e) {
                return false;
            }
        });
    }

    /** Hook after a block changed (the server copies it to the client level). */
    public void afterBlockChanged(BlockPos pos, BlockState old, BlockState now, int flags) {
    }

    public static long sectionKey(int sx, int sy, int sz) {
        return ((long) sx & 0x3FFFFFL) << 42 | ((long) sy & 0xFFFFFL) << 22 | (long) sz & 0x3FFFFFL;
    }

    @Override
    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        FluidState fluid = getFluidState(pos);
        return setBlock(pos, fluid.createLegacyBlock(), Block.UPDATE_ALL | (isMoving ? Block.UPDATE_MOVE_BY_PISTON : 0));
    }

    @Override
    public boolean destroyBlock(BlockPos pos, boolean dropBlock, Entity entity, int recursionLeft) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) {
            return false;
        }
        FluidState fluid = getFluidState(pos);
        if (!(state.getBlock() instanceof BaseFireBlock)) {
            levelEvent(2001, pos, Block.getId(state));
        }
        if (dropBlock) {
            BlockEntity be = state.hasBlockEntity() ? getBlockEntity(pos) : null;
            Block.dropResources(state, this, pos, be, entity, ItemStack.EMPTY);
        }
        // Unlike the game, no block-destroy game event is sent after the block is replaced, so
        // game event listeners are not told of it.
        return setBlock(pos, fluid.createLegacyBlock(), Block.UPDATE_ALL, recursionLeft);
    }

    /** Tells the client side of a changed block; nothing to do in a level without a client copy. */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    public void setBlocksDirty(BlockPos pos, BlockState oldState, BlockState newState) {
    }

    /**
     * This stub does nothing here. The game marks the chunk at the position as needing a save.
     */
    public void blockEntityChanged(BlockPos pos) {
    }

    @Override
    public void blockUpdated(BlockPos pos, Block block) {
        updateNeighborsAt(pos, block);
    }

    public void updateNeighborsAt(BlockPos pos, Block block) {
        neighborUpdater.add(new MultiNeighborUpdate(pos, block, null));
    }

    public void updateNeighborsAtExceptFromFacing(BlockPos pos, Block block, Direction skip) {
        neighborUpdater.add(new MultiNeighborUpdate(pos, block, skip));
    }

    public void neighborChanged(BlockPos pos, Block block, BlockPos fromPos) {
        BlockState state = getBlockState(pos);
        state.handleNeighborChanged(this, pos, block, fromPos, false);
    }

    public void neighborChanged(BlockState state, BlockPos pos, Block block, BlockPos fromPos, boolean moving) {
        state.handleNeighborChanged(this, pos, block, fromPos, moving);
    }

    /** Tells the comparators around a container block that its contents changed. */
    public void updateNeighbourForOutputSignal(BlockPos pos, Block block) {
        for (Direction d : Direction.Plane.HORIZONTAL) {
            BlockPos n = pos.relative(d);
            BlockState state = getBlockState(n);
            // This stub notifies any diode block, repeaters included. Vanilla notifies only
            // comparators, both next to the block and behind a conducting block.
            if (state.getBlock() instanceof DiodeBlock) {
                neighborChanged(state, n, block, pos, false);
            } else if (state.isRedstoneConductor(this, n)) {
                BlockPos m = n.relative(d);
                BlockState far = getBlockState(m);
                if (far.getBlock() instanceof DiodeBlock) {
                    neighborChanged(far, m, block, pos, false);
                }
            }
        }
    }

    public void blockEvent(BlockPos pos, Block block, int eventId, int param) {
        BlockState state = getBlockState(pos);
        if (state.is(block)) {
            state.triggerEvent(this, pos, eventId, param);
        }
    }

    public void destroyBlockProgress(int breakerId, BlockPos pos, int progress) {
    }

    @Override
    public void levelEvent(Player player, int type, BlockPos pos, int data) {
    }

    public void globalLevelEvent(int type, BlockPos pos, int data) {
    }

    // ---- block entities -------------------------------------------------------------------------------------------

    /** The block entity at a position; created there (as the game does) if the block has one and it does not exist yet. */
    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        if (isOutsideBuildHeight(pos)) {
            return null;
        }
        BlockEntity be = blockEntities.get(pos.asLong());
        if (be == null) {
            BlockState state = getBlockState(pos);
            if (state.getBlock() instanceof net.minecraft.world.level.block.EntityBlock entityBlock) {
                be = entityBlock.newBlockEntity(pos.immutable(), state);
                if (be != null) {
                    setBlockEntity(be);
                }
            }
        }
        return be;
    }

    public void setBlockEntity(BlockEntity be) {
        BlockPos pos = be.getBlockPos();
        if (isOutsideBuildHeight(pos)) {
            return;
        }
        be.setLevel(this);
        be.clearRemoved();
        BlockEntity old = blockEntities.put(pos.asLong(), be);
        if (old != null && old != be) {
            tickers.remove(old);
            old.setRemoved();
        }
        pendingOnLoad.add(be);
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity be = blockEntities.remove(pos.asLong());
        if (be != null) {
            tickers.remove(be);
            pendingOnLoad.remove(be);
            be.setRemoved();
        }
    }

    public List<BlockEntity> standinBlockEntities() {
        return new ArrayList<>(blockEntities.values());
    }

    /** Runs the pending {@code onLoad} calls and every block entity ticker from {@code EntityBlock.getTicker}. */
    public void tickBlockEntities() {
        if (!pendingOnLoad.isEmpty()) {
            List<BlockEntity> fresh = new ArrayList<>(pendingOnLoad);
            pendingOnLoad.clear();
            for (BlockEntity be : fresh) {
                if (!be.isRemoved()) {
                    be.onLoad();
                }
            }
        }
        for (BlockEntity be : new ArrayList<>(blockEntities.values())) {
            if (be.isRemoved() || be.getLevel() != this) {
                continue;
            }
            BlockPos pos = be.getBlockPos();
            BlockState state = getBlockState(pos);
            if (!be.getType().isValid(state)) {
                continue;
            }
            BlockEntityTicker<BlockEntity> ticker = tickerFor(be);
            if (ticker != null) {
                ticker.tick(this, pos, state, be);
            }
        }
    }

    @SuppressWarnings("unchecked")
    public BlockEntityTicker<BlockEntity> tickerFor(BlockEntity be) {
        TickerCache cache = tickers.get(be);
        BlockState state = be.getBlockState();
        if (cache == null || cache.state != state) {
            var type = (net.minecraft.world.level.block.entity.BlockEntityType<BlockEntity>) be.getType();
            cache = new TickerCache(state, state.getTicker(this, type));
            tickers.put(be, cache);
        }
        return (BlockEntityTicker<BlockEntity>) cache.ticker;
    }

    /** The ticker of a block entity and the state it was made for. */
    public static class TickerCache {
        public BlockState state;
        public BlockEntityTicker<?> ticker;

        TickerCache(BlockState state, BlockEntityTicker<?> ticker) {
            this.state = state;
            this.ticker = ticker;
        }
    }

    public <T> T getCapability(BlockCapability<T, Void> capability, BlockPos pos) {
        return capability.getCapability(this, pos, null, null, null);
    }

    public <T, C> T getCapability(BlockCapability<T, C> capability, BlockPos pos, C context) {
        return capability.getCapability(this, pos, null, null, context);
    }

    public <T, C> T getCapability(BlockCapability<T, C> capability, BlockPos pos, BlockState state, BlockEntity blockEntity, C context) {
        return capability.getCapability(this, pos, state, blockEntity, context);
    }

    public void invalidateCapabilities(BlockPos pos) {
    }

    // ---- ticks ----------------------------------------------------------------------------------------------------

    @Override
    public void scheduleTick(BlockPos pos, Block block, int delay) {
        if (pendingTicks.add(List.of(pos.immutable(), block))) {
            scheduledTicks.add(new ScheduledTick(pos.immutable(), block, null, gameTime + delay, nextTickOrder++));
        }
    }

    @Override
    public void scheduleTick(BlockPos pos, Fluid fluid, int delay) {
        if (pendingTicks.add(List.of(pos.immutable(), fluid))) {
            scheduledTicks.add(new ScheduledTick(pos.immutable(), null, fluid, gameTime + delay, nextTickOrder++));
        }
    }

    public boolean hasScheduledTick(BlockPos pos, Block block) {
        return pendingTicks.contains(List.of(pos, block));
    }

    /** Runs the scheduled ticks that are due, in order, on blocks (and fluids) that are still there. */
    public void runScheduledTicks() {
        List<ScheduledTick> due = new ArrayList<>();
        while (!scheduledTicks.isEmpty() && scheduledTicks.peek().time <= gameTime) {
            ScheduledTick t = scheduledTicks.poll();
            pendingTicks.remove(List.of(t.pos, t.block != null ? t.block : t.fluid));
            due.add(t);
        }
        for (ScheduledTick t : due) {
            BlockState state = getBlockState(t.pos);
            if (t.block != null) {
                if (state.is(t.block) && this instanceof net.minecraft.server.level.ServerLevel server) {
                    state.tick(server, t.pos, random);
                }
            } else {
                FluidState fluid = getFluidState(t.pos);
                if (fluid.getType() == t.fluid) {
                    fluid.tick(this, t.pos);
                }
            }
        }
    }

    /**
     * Random ticks: each randomly ticking block that was set gets a tick with chance {@code randomTickSpeed / 4096} per
     * game tick, the rate the game gives a block by picking that many positions per 16x16x16 section.
     */
    public void runRandomTicks() {
        int speed = getGameRules().getInt(GameRules.RULE_RANDOMTICKING);
        if (speed <= 0 || randomTickers.isEmpty() || !(this instanceof net.minecraft.server.level.ServerLevel server)) {
            return;
        }
        for (Long key : new ArrayList<>(randomTickers)) {
            for (int i = 0; i < speed; i++) {
                if (random.nextInt(4096) != 0) {
                    continue;
                }
                BlockPos pos = BlockPos.of(key);
                BlockState state = getBlockState(pos);
                if (state.isRandomlyTicking()) {
                    state.randomTick(server, pos, random);
                }
                FluidState fluid = state.getFluidState();
                if (fluid.isRandomlyTicking()) {
                    fluid.randomTick(this, pos, random);
                }
            }
        }
    }

    /** One scheduled tick; ordered by due time, then by when it was scheduled. */
    public static class ScheduledTick implements Comparable<ScheduledTick> {
        public BlockPos pos;
        public Block block;
        public Fluid fluid;
        public long time;
        public long order;

        public ScheduledTick(BlockPos pos, Block block, Fluid fluid, long time, long order) {
            this.pos = pos;
            this.block = block;
            this.fluid = fluid;
            this.time = time;
            this.order = order;
        }

        @Override
        public int compareTo(ScheduledTick o) {
            int c = Long.compare(time, o.time);
            return c != 0 ? c : Long.compare(order, o.order);
        }
    }

    // ---- time and weather -----------------------------------------------------------------------------------------

    public long getGameTime() {
        return gameTime;
    }

    public long getDayTime() {
        return dayTime;
    }

    @Override
    public long dayTime() {
        return dayTime;
    }

    public void setDayTime(long time) {
        this.dayTime = time;
        updateSkyBrightness();
    }

    public void setGameTime(long time) {
        this.gameTime = time;
    }

    /** Advances game time, and day time while the daylight cycle runs. */
    public void tickTime() {
        gameTime++;
        if (getGameRules().getBoolean(GameRules.RULE_DAYLIGHT)) {
            dayTime++;
        }
    }

    public float getTimeOfDay(float partialTick) {
        return dimensionType.timeOfDay(dayTime);
    }

    public float getSunAngle(float partialTick) {
        return getTimeOfDay(partialTick) * ((float) Math.PI * 2F);
    }

    public int getMoonPhase() {
        return dimensionType.moonPhase(dayTime);
    }

    public float getMoonBrightness() {
        return DimensionType_MOON_BRIGHTNESS[getMoonPhase()];
    }

    public static final float[] DimensionType_MOON_BRIGHTNESS = {1.0F, 0.75F, 0.5F, 0.25F, 0.0F, 0.25F, 0.5F, 0.75F};

    public void updateSkyBrightness() {
        double rain = 1.0 - getRainLevel(1.0F) * 5.0F / 16.0;
        double thunder = 1.0 - getThunderLevel(1.0F) * 5.0F / 16.0;
        double sun = 0.5 + 2.0 * Mth.clamp(Math.cos(getTimeOfDay(1.0F) * (Math.PI * 2)), -0.25, 0.25);
        skyDarken = (int) ((1.0 - sun * rain * thunder) * 11.0);
    }

    @Override
    public int getSkyDarken() {
        return skyDarken;
    }

    public boolean isDay() {
        return !dimensionType.hasFixedTime() && skyDarken < 4;
    }

    public boolean isNight() {
        return !dimensionType.hasFixedTime() && !isDay();
    }

    public float getRainLevel(float partialTick) {
        return Mth.lerp(partialTick, oRainLevel, rainLevel);
    }

    public float getThunderLevel(float partialTick) {
        return Mth.lerp(partialTick, oThunderLevel, thunderLevel) * getRainLevel(partialTick);
    }

    public void setRainLevel(float level) {
        this.oRainLevel = level;
        this.rainLevel = level;
    }

    public void setThunderLevel(float level) {
        this.oThunderLevel = level;
        this.thunderLevel = level;
    }

    public boolean isRaining() {
        return getRainLevel(1.0F) > 0.2F;
    }

    public boolean isThundering() {
        return dimensionType.hasSkyLight() && !dimensionType.hasCeiling() && getThunderLevel(1.0F) > 0.9F;
    }

    public boolean isRainingAt(BlockPos pos) {
        // Unlike the game, this does not check the biome's precipitation. It returns true in
        // deserts and snowy biomes too, whenever the other tests pass.
        return isRaining() && canSeeSky(pos) && getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ()) <= pos.getY();
    }

    /** Moves the rain and thunder levels a step towards the weather, as the game does each tick. */
    public void tickWeather() {
        oRainLevel = rainLevel;
        oThunderLevel = thunderLevel;
        rainLevel = Mth.clamp(rainLevel + (raining ? 0.01F : -0.01F), 0.0F, 1.0F);
        thunderLevel = Mth.clamp(thunderLevel + (thundering ? 0.01F : -0.01F), 0.0F, 1.0F);
    }

    // ---- light ----------------------------------------------------------------------------------------------------

    public LevelLightEngine getLightEngine() {
        return lightEngine;
    }

    /**
     * Block light: the brightest emitter within 15 blocks, less one per block of distance (occlusion on the way is not
     * traced). Sky light: 15 under open sky, otherwise 15 less the horizontal distance to the nearest open column.
     */
    @Override
    public int getBrightness(LightLayer layer, BlockPos pos) {
        if (layer == LightLayer.SKY) {
            return skyLight(pos);
        }
        int best = 0;
        int sx = pos.getX() >> 4;
        int sy = pos.getY() >> 4;
        int sz = pos.getZ() >> 4;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    Set<Long> set = lightEmitters.get(sectionKey(sx + dx, sy + dy, sz + dz));
                    if (set == null) {
                        continue;
                    }
                    for (Long key : set.toArray(new Long[0])) {
                        BlockPos e = BlockPos.of(key);
                        int d = Math.abs(e.getX() - pos.getX()) + Math.abs(e.getY() - pos.getY()) + Math.abs(e.getZ() - pos.getZ());
                        int light = getBlockState(e).getLightEmission(this, e) - d;
                        if (light > best) {
                            best = light;
                        }
                    }
                }
            }
        }
        if (best > 0 && getBlockState(pos).getLightBlock(this, pos) >= 15) {
            BlockState here = getBlockState(pos);
            return here.getLightEmission(this, pos);
        }
        return Math.max(0, Math.min(15, best));
    }

    public int skyLight(BlockPos pos) {
        if (!dimensionType.hasSkyLight()) {
            return 0;
        }
        if (skyOpen(pos.getX(), pos.getY(), pos.getZ())) {
            return 15;
        }
        for (int r = 1; r < 15; r++) {
            for (int i = 0; i < r; i++) {
                int j = r - i;
                if (skyOpen(pos.getX() + i, pos.getY(), pos.getZ() + j) || skyOpen(pos.getX() + j, pos.getY(), pos.getZ() - i)
                    || skyOpen(pos.getX() - i, pos.getY(), pos.getZ() - j) || skyOpen(pos.getX() - j, pos.getY(), pos.getZ() + i)) {
                    return 15 - r;
                }
            }
        }
        return 0;
    }

    /** Whether nothing above the position (nor the position itself) stops sky light. */
    public boolean skyOpen(int x, int y, int z) {
        int top = Math.max(getBaseTop(x, z), columnTops.getOrDefault(ChunkPos.asLong(x, z), Integer.MIN_VALUE));
        for (int yy = y; yy <= top; yy++) {
            BlockPos p = new BlockPos(x, yy, z);
            BlockState state = getBlockState(p);
            if (!state.isAir() && state.getLightBlock(this, p) > 0) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean canSeeSky(BlockPos pos) {
        return skyOpen(pos.getX(), pos.getY(), pos.getZ());
    }

    // ---- height and biomes ----------------------------------------------------------------------------------------

    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        int top = Math.max(getBaseTop(x, z), columnTops.getOrDefault(ChunkPos.asLong(x, z), Integer.MIN_VALUE));
        top = Math.min(top, getMaxBuildHeight() - 1);
        for (int y = top; y >= getMinBuildHeight(); y--) {
            BlockState state = getBlockState(new BlockPos(x, y, z));
            if (countsForHeightmap(type, state)) {
                return y + 1;
            }
        }
        return getMinBuildHeight();
    }

    /** The block test of each heightmap type. */
    public static boolean countsForHeightmap(Heightmap.Types type, BlockState state) {
        return switch (type.name()) {
            case "WORLD_SURFACE", "WORLD_SURFACE_WG" -> !state.isAir();
            case "OCEAN_FLOOR", "OCEAN_FLOOR_WG" -> state.blocksMotion();
            case "MOTION_BLOCKING" -> state.blocksMotion() || !state.getFluidState().isEmpty();
            case "MOTION_BLOCKING_NO_LEAVES" -> (state.blocksMotion() || !state.getFluidState().isEmpty())
                && !(state.getBlock() instanceof LeavesBlock);
            default -> !state.isAir();
        };
    }

    @Override
    public BiomeManager getBiomeManager() {
        return new BiomeManager(this, biomeZoomSeed);
    }

    /** The biome of a quart cell: the one set for its column, else the level's default. */
    @Override
    public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ) {
        // The height quart is ignored: biomes are kept per column here, while in the game they can
        // differ with height.
        Holder<Biome> biome = biomes.get(ChunkPos.asLong(quartX, quartZ));
        return biome != null ? biome : getUncachedNoiseBiome(quartX, quartY, quartZ);
    }

    public Holder<Biome> getUncachedNoiseBiome(int quartX, int quartY, int quartZ) {
        if (standinDefaultBiome == null && registryAccess != null) {
            standinDefaultBiome = registryAccess.registry(Registries.BIOME).flatMap(r -> r.getHolder(Biomes.PLAINS))
                .map(h -> (Holder<Biome>) h).orElse(null);
        }
        return standinDefaultBiome;
    }

    @Override
    public Holder<Biome> getBiome(BlockPos pos) {
        // This stub looks up the position's quart cell directly. The game goes through the biome
        // manager, which shifts the lookup by a seed-based offset, so near a biome edge the two
        // can give different biomes.
        return getNoiseBiome(pos.getX() >> 2, pos.getY() >> 2, pos.getZ() >> 2);
    }

    /** Sets the biome of the quart column that holds the block column x, z. */
    public void setBiome(int blockX, int blockZ, Holder<Biome> biome) {
        setNoiseBiome(blockX >> 2, blockZ >> 2, biome);
    }

    public void setNoiseBiome(int quartX, int quartZ, Holder<Biome> biome) {
        biomes.put(ChunkPos.asLong(quartX, quartZ), biome);
    }

    // ---- chunks ---------------------------------------------------------------------------------------------------

    @Override
    public LevelChunk getChunk(int x, int z) {
        touchChunk(x, z);
        long key = ChunkPos.asLong(x, z);
        LevelChunk chunk = chunks.get(key);
        if (chunk == null) {
            chunk = new LevelChunk(this, new ChunkPos(x, z));
            chunks.put(key, chunk);
            standinChunkMade(chunk);
        }
        return chunk;
    }

    /** Called when a chunk object is made (first use, or use again after an unload). */
    public void standinChunkMade(LevelChunk chunk) {
    }

    @Override
    public LevelChunk getChunk(BlockPos pos) {
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    public LevelChunk getChunkAt(BlockPos pos) {
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    public ChunkSource getChunkSource() {
        return standinChunkSource;
    }

    // ---- entities -------------------------------------------------------------------------------------------------

    /** Adds an entity unless an {@link EntityJoinLevelEvent} listener cancels it. */
    @Override
    public boolean addFreshEntity(Entity entity) {
        if (entity.isRemoved()) {
            return false;
        }
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this)).isCanceled()) {
            return false;
        }
        addEntityDirect(entity);
        return true;
    }

    /** Puts an entity in this level's lists without events (players joining, client copies). */
    public void addEntityDirect(Entity entity) {
        Entity old = entities.put(entity.getId(), entity);
        if (old != null && old != entity) {
            entitiesByUuid.remove(old.getUUID());
        }
        entitiesByUuid.put(entity.getUUID(), entity);
        entity.onAddedToLevel();
    }

    /** Takes an entity out of this level's lists (its {@code setRemoved} runs the removal hooks). */
    public void removeEntityDirect(Entity entity) {
        if (entities.get(entity.getId()) == entity) {
            entities.remove(entity.getId());
        }
        if (entitiesByUuid.get(entity.getUUID()) == entity) {
            entitiesByUuid.remove(entity.getUUID());
        }
    }

    /** Drops removed entities from the lists. */
    public void purgeRemovedEntities() {
        for (Entity e : new ArrayList<>(entities.values())) {
            if (e.isRemoved()) {
                removeEntityDirect(e);
            }
        }
    }

    public Entity getEntity(int id) {
        Entity e = entities.get(id);
        return e != null && !e.isRemoved() ? e : null;
    }

    public Entity getEntity(UUID uuid) {
        Entity e = entitiesByUuid.get(uuid);
        return e != null && !e.isRemoved() ? e : null;
    }

    /** Every live entity of this level, in the order they were added. */
    public List<Entity> standinEntities() {
        List<Entity> list = new ArrayList<>();
        for (Entity e : entities.values()) {
            if (!e.isRemoved()) {
                list.add(e);
            }
        }
        return list;
    }

    public Iterable<Entity> getAllEntities() {
        return standinEntities();
    }

    /** Ticks every entity as the game does, with the NeoForge entity tick events, then drops the removed ones. */
    public void tickEntities() {
        for (Entity entity : standinEntities()) {
            if (entity.isRemoved() || entity.isPassenger()) {
                continue;
            }
            tickNonPassenger(entity);
        }
        purgeRemovedEntities();
    }

    public void tickNonPassenger(Entity entity) {
        entity.setOldPosAndRot();
        entity.tickCount++;
        if (NeoForge.EVENT_BUS.post(new EntityTickEvent.Pre(entity)).isCanceled()) {
            return;
        }
        entity.tick();
        NeoForge.EVENT_BUS.post(new EntityTickEvent.Post(entity));
        for (Entity passenger : entity.getPassengers()) {
            tickPassenger(entity, passenger);
        }
    }

    /** A rider's tick, after its vehicle's: it moves to its seat ({@code rideTick}), then its own riders follow. */
    public void tickPassenger(Entity vehicle, Entity passenger) {
        if (passenger.isRemoved() || passenger.getVehicle() != vehicle) {
            passenger.stopRiding();
            return;
        }
        passenger.setOldPosAndRot();
        passenger.tickCount++;
        if (!NeoForge.EVENT_BUS.post(new EntityTickEvent.Pre(passenger)).isCanceled()) {
            passenger.rideTick();
            NeoForge.EVENT_BUS.post(new EntityTickEvent.Post(passenger));
        }
        for (Entity rider : passenger.getPassengers()) {
            tickPassenger(passenger, rider);
        }
    }

    public List<Entity> getEntities(Entity except, AABB box) {
        return getEntities(except, box, e -> !e.isSpectator());
    }

    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> predicate) {
        List<Entity> list = new ArrayList<>();
        for (Entity e : entities.values()) {
            if (e != except && !e.isRemoved() && e.getBoundingBox().intersects(box) && predicate.test(e)) {
                list.add(e);
            }
        }
        return list;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> predicate) {
        List<T> list = new ArrayList<>();
        for (Entity e : entities.values()) {
            if (!e.isRemoved() && type.isInstance(e) && e.getBoundingBox().intersects(box)) {
                T t = type.cast(e);
                if (predicate.test(t)) {
                    list.add(t);
                }
            }
        }
        return list;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return getEntitiesOfClass(type, box, e -> !e.isSpectator());
    }

    @Override
    public List<? extends Player> players() {
        List<Player> list = new ArrayList<>();
        for (Entity e : entities.values()) {
            if (e instanceof Player p && !p.isRemoved()) {
                list.add(p);
            }
        }
        return list;
    }

    public Player getPlayerByUUID(UUID uuid) {
        for (Player p : players()) {
            if (p.getUUID().equals(uuid)) {
                return p;
            }
        }
        return null;
    }

    public Player getNearestPlayer(double x, double y, double z, double distance, Predicate<Entity> predicate) {
        double best = -1.0;
        Player nearest = null;
        for (Player p : players()) {
            if (predicate != null && !predicate.test(p)) {
                continue;
            }
            double d = p.distanceToSqr(x, y, z);
            if ((distance < 0.0 || d < distance * distance) && (best == -1.0 || d < best)) {
                best = d;
                nearest = p;
            }
        }
        return nearest;
    }

    /** As the game: {@code creativePlayers} true skips creative and spectator players, false only spectators. */
    public Player getNearestPlayer(double x, double y, double z, double distance, boolean creativePlayers) {
        Predicate<Entity> predicate = creativePlayers
            ? e -> !e.isSpectator() && !(e instanceof Player p && p.isCreative())
            : e -> !e.isSpectator();
        return getNearestPlayer(x, y, z, distance, predicate);
    }

    public Player getNearestPlayer(Entity entity, double distance) {
        return getNearestPlayer(entity.getX(), entity.getY(), entity.getZ(), distance, false);
    }

    public boolean hasNearbyAlivePlayer(double x, double y, double z, double distance) {
        for (Player p : players()) {
            if (!p.isSpectator() && p.isAlive() && p.distanceToSqr(x, y, z) < distance * distance) {
                return true;
            }
        }
        return false;
    }

    public void broadcastEntityEvent(Entity entity, byte event) {
    }

    public void broadcastDamageEvent(Entity entity, DamageSource source) {
    }

    // ---- collision ------------------------------------------------------------------------------------------------

    /** The collision shapes of the blocks that meet the box, each moved to its block's position. */
    public List<VoxelShape> getBlockCollisions(Entity entity, AABB box) {
        CollisionContext context = entity == null ? CollisionContext.empty() : CollisionContext.of(entity);
        List<VoxelShape> list = new ArrayList<>();
        int x0 = Mth.floor(box.minX - 1.0E-7) - 1;
        int x1 = Mth.floor(box.maxX + 1.0E-7) + 1;
        int y0 = Mth.floor(box.minY - 1.0E-7) - 1;
        int y1 = Mth.floor(box.maxY + 1.0E-7) + 1;
        int z0 = Mth.floor(box.minZ - 1.0E-7) - 1;
        int z1 = Mth.floor(box.maxZ + 1.0E-7) + 1;
        for (int x = x0; x <= x1; x++) {
            for (int y = Math.max(y0, getMinBuildHeight()); y <= Math.min(y1, getMaxBuildHeight() - 1); y++) {
                for (int z = z0; z <= z1; z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    BlockState state = getBlockState(pos);
                    if (state.isAir()) {
                        continue;
                    }
                    VoxelShape shape = state.getCollisionShape(this, pos, context);
                    if (shape.isEmpty()) {
                        continue;
                    }
                    VoxelShape moved = shape.move(x, y, z);
                    for (AABB part : moved.toAabbs()) {
                        if (part.intersects(box)) {
                            list.add(moved);
                            break;
                        }
                    }
                }
            }
        }
        return list;
    }

    public boolean noBlockCollision(Entity entity, AABB box) {
        return getBlockCollisions(entity, box).isEmpty();
    }

    public boolean noCollision(AABB box) {
        return noCollision(null, box);
    }

    public boolean noCollision(Entity entity) {
        return noCollision(entity, entity.getBoundingBox());
    }

    public boolean noCollision(Entity entity, AABB box) {
        if (!noBlockCollision(entity, box)) {
            return false;
        }
        for (Entity other : getEntities(entity, box.inflate(1.0E-7))) {
            if (other.canBeCollidedWith() && (entity == null || !entity.isPassengerOfSameVehicle(other))) {
                return false;
            }
        }
        return true;
    }

    public boolean isUnobstructed(Entity entity) {
        return isUnobstructed(entity, net.minecraft.world.phys.shapes.Shapes.create(entity.getBoundingBox()));
    }

    public boolean isUnobstructed(Entity entity, VoxelShape shape) {
        if (shape.isEmpty()) {
            return true;
        }
        AABB bounds = shape.bounds();
        for (Entity other : getEntities(entity, bounds)) {
            if (!other.isRemoved() && other.blocksBuilding && (entity == null || !entity.isPassengerOfSameVehicle(other))) {
                for (AABB part : shape.toAabbs()) {
                    if (part.intersects(other.getBoundingBox())) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    public boolean isUnobstructed(BlockState state, BlockPos pos, CollisionContext context) {
        VoxelShape shape = state.getCollisionShape(this, pos, context);
        return shape.isEmpty() || isUnobstructed(null, shape.move(pos.getX(), pos.getY(), pos.getZ()));
    }

    // ---- redstone -------------------------------------------------------------------------------------------------

    public int getDirectSignal(BlockPos pos, Direction direction) {
        return getBlockState(pos).getDirectSignal(this, pos, direction);
    }

    public int getDirectSignalTo(BlockPos pos) {
        int best = 0;
        for (Direction d : Direction.values()) {
            best = Math.max(best, getDirectSignal(pos.relative(d), d));
            if (best >= 15) {
                return best;
            }
        }
        return best;
    }

    public int getSignal(BlockPos pos, Direction direction) {
        BlockState state = getBlockState(pos);
        int signal = state.getSignal(this, pos, direction);
        return state.isRedstoneConductor(this, pos) ? Math.max(signal, getDirectSignalTo(pos)) : signal;
    }

    public boolean hasSignal(BlockPos pos, Direction direction) {
        return getSignal(pos, direction) > 0;
    }

    public boolean hasNeighborSignal(BlockPos pos) {
        for (Direction d : Direction.values()) {
            if (getSignal(pos.relative(d), d) > 0) {
                return true;
            }
        }
        return false;
    }

    public int getBestNeighborSignal(BlockPos pos) {
        int best = 0;
        for (Direction d : Direction.values()) {
            best = Math.max(best, getSignal(pos.relative(d), d));
        }
        return best;
    }

    // ---- explosions, sounds, particles ----------------------------------------------------------------------------

    public Explosion explode(Entity source, double x, double y, double z, float radius, ExplosionInteraction interaction) {
        return explode(source, null, x, y, z, radius, false, interaction, true);
    }

    public Explosion explode(Entity source, double x, double y, double z, float radius, boolean fire, ExplosionInteraction interaction) {
        return explode(source, null, x, y, z, radius, fire, interaction, true);
    }

    public Explosion explode(Entity source, double x, double y, double z, float radius, boolean fire, ExplosionInteraction interaction,
                             boolean spawnParticles) {
        return explode(source, null, x, y, z, radius, fire, interaction, spawnParticles);
    }

    public Explosion explode(Entity source, DamageSource damageSource, ExplosionDamageCalculator damageCalculator, Vec3 pos,
            float radius, boolean fire,
                             ExplosionInteraction interaction) {
        // The damage calculator is dropped here, so explosions always use default block resistance
        // and damage. In the game, the calculator can change which blocks break and how much
        // entities are hurt.
        return explode(source, damageSource, pos.x, pos.y, pos.z, radius, fire, interaction, true);
    }

    public Explosion explode(Entity source, DamageSource damageSource, ExplosionDamageCalculator damageCalculator, double x,
            double y, double z, float radius,
                             boolean fire, ExplosionInteraction interaction) {
        // The damage calculator is ignored here as well, unlike in the game.
        return explode(source, damageSource, x, y, z, radius, fire, interaction, true);
    }

    /** Makes the explosion: block interaction from the kind and the game rules, then {@code explode} and {@code finalizeExplosion}. */
    public Explosion explode(Entity source, DamageSource damageSource, double x, double y, double z, float radius, boolean fire,
                             ExplosionInteraction interaction, boolean spawnParticles) {
        Explosion.BlockInteraction blockInteraction = switch (interaction) {
            case NONE -> Explosion.BlockInteraction.KEEP;
            case BLOCK -> getDestroyType(GameRules.RULE_BLOCK_EXPLOSION_DROP_DECAY);
            case MOB -> getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING)
                ? getDestroyType(GameRules.RULE_MOB_EXPLOSION_DROP_DECAY) : Explosion.BlockInteraction.KEEP;
            case TNT -> getDestroyType(GameRules.RULE_TNT_EXPLOSION_DROP_DECAY);
            case TRIGGER -> Explosion.BlockInteraction.TRIGGER_BLOCK;
        };
        Explosion explosion = new Explosion(this, source, damageSource, x, y, z, radius, fire, blockInteraction);
        explosion.explode();
        explosion.finalizeExplosion(spawnParticles);
        return explosion;
    }

    public Explosion.BlockInteraction getDestroyType(GameRules.Key<GameRules.BooleanValue> rule) {
        return getGameRules().getBoolean(rule) ? Explosion.BlockInteraction.DESTROY_WITH_DECAY : Explosion.BlockInteraction.DESTROY;
    }

    /**
     * This stub drops every sound: each playSound, playSeededSound and playLocalSound body is
     * empty. In the game, server levels send sounds to nearby players and client levels play them.
     */
    @Override
    public void playSound(Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public void playSound(Player player, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public void playSound(Player player, double x, double y, double z, Holder<SoundEvent> sound, SoundSource source, float volume,
                          float pitch) {
    }

    public void playSound(Player player, double x, double y, double z, SoundEvent sound, SoundSource source) {
    }

    public void playSound(Player player, Entity entity, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public void playSeededSound(Player player, double x, double y, double z, Holder<SoundEvent> sound, SoundSource source, float volume,
                                float pitch, long seed) {
    }

    public void playSeededSound(Player player, double x, double y, double z, SoundEvent sound, SoundSource source, float volume,
                                float pitch, long seed) {
    }

    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch,
                               boolean distanceDelay) {
    }

    public void playLocalSound(BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {
    }

    public void playLocalSound(Entity entity, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    @Override
    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
    }

    public void addParticle(ParticleOptions particle, boolean force, double x, double y, double z, double dx, double dy, double dz) {
    }

    public void addAlwaysVisibleParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
    }

    public void addAlwaysVisibleParticle(ParticleOptions particle, boolean force, double x, double y, double z, double dx, double dy,
                                         double dz) {
    }

    public enum ExplosionInteraction {
        NONE,
        BLOCK,
        MOB,
        TNT,
        TRIGGER
    }

    // ---- neighbour updates ----------------------------------------------------------------------------------------

    /** One pending neighbour notification: the six neighbours of a position, one per step. */
    public class MultiNeighborUpdate {
        public static final Direction[] ORDER = {Direction.WEST, Direction.EAST, Direction.DOWN, Direction.UP, Direction.NORTH,
                Direction.SOUTH};
        BlockPos sourcePos;
        Block sourceBlock;
        Direction skip;
        int index;

        MultiNeighborUpdate(BlockPos sourcePos, Block sourceBlock, Direction skip) {
            this.sourcePos = sourcePos;
            this.sourceBlock = sourceBlock;
            this.skip = skip;
            if (ORDER[0] == skip) {
                index = 1;
            }
        }

        /** Notifies the next neighbour; false when all are done. */
        boolean runNext() {
            if (index >= ORDER.length) {
                return false;
            }
            BlockPos target = sourcePos.relative(ORDER[index]);
            BlockState state = getBlockState(target);
            state.handleNeighborChanged(Level.this, target, sourceBlock, sourcePos, false);
            index++;
            if (index < ORDER.length && ORDER[index] == skip) {
                index++;
            }
            return index < ORDER.length;
        }
    }

    /**
     * Runs neighbour notifications depth-first without deep recursion, as the game's collecting updater does: updates
     * queued while one runs are run next, before its remaining neighbours.
     */
    public class NeighborUpdater {
        Deque<MultiNeighborUpdate> stack = new ArrayDeque<>();
        List<MultiNeighborUpdate> addedThisLayer = new ArrayList<>();
        int count;

        void add(MultiNeighborUpdate update) {
            // This stub has no cap on chained updates. The game stops queueing once the chain
            // reaches its configured maximum and logs an error, so a runaway update loop is not
            // cut off here.
            boolean running = count > 0;
            count++;
            if (running) {
                addedThisLayer.add(update);
                return;
            }
            stack.push(update);
            try {
                while (!stack.isEmpty() || !addedThisLayer.isEmpty()) {
                    for (int i = addedThisLayer.size() - 1; i >= 0; i--) {
                        stack.push(addedThisLayer.get(i));
                    }
                    addedThisLayer.clear();
                    MultiNeighborUpdate top = stack.peek();
                    while (addedThisLayer.isEmpty()) {
                        if (!top.runNext()) {
                            stack.pop();
                            break;
                        }
                    }
                }
            } finally {
                stack.clear();
                addedThisLayer.clear();
                count = 0;
            }
        }
    }
}

// Stand-in for net.minecraft.server.level.ServerLevel (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.server.level;

import com.mojang.datafixers.util.Pair;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.FlatLevelSource;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * The server side of a dimension. Base terrain is a flat world: the layers of a {@link FlatLevelSource} generator, or
 * else bedrock, deepslate below y 0, stone up to y 59, dirt to 62 and grass at 63. A chunk is decorated through the generator's
 * {@code applyBiomeDecoration} the first time anything reads or writes it, after the parts of the structures around it
 * that fall inside it are placed. When {@link #standinClient} is set, blocks,
 * block entity update data and entities are copied to that client level.
 */
public class ServerLevel extends Level implements WorldGenLevel {
    public static final int DEFAULT_SURFACE_Y = 63;

    public MinecraftServer server;
    public ChunkGenerator generator;
    public long seed;
    /** The client level of this dimension, or null; set by the launcher. */
    public ClientLevel standinClient;
    /** The client level that has been given this level's contents so far. */
    public ClientLevel linkedClient;
    public Set<Integer> clientCopies = new HashSet<>();
    public DimensionDataStorage dataStorage;
    public StructureManager structureManager;
    public ServerChunkCache chunkSource;
    public Set<Long> decoratedChunks = new HashSet<>();
    /** The structure starts of each chunk worked out so far (see standin.StructureGen). */
    public Map<Long, Map<Structure, StructureStart>> structureStarts = new HashMap<>();
    public Set<Long> forcedChunks = new HashSet<>();
    public int generating;
    public Deque<BlockEventData> blockEvents = new ArrayDeque<>();
    public List<BlockState> flatLayers;
    public int clearWeatherTime;
    public int rainTime;
    public int thunderTime;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, DimensionType dimensionType,
            ChunkGenerator generator, long seed) {
        super(dimension, dimensionType, server == null ? null : server.registryAccess(), false, seed);
        this.server = server;
        this.generator = generator;
        this.seed = seed;
        this.dataStorage = new DimensionDataStorage(registryAccess);
        this.structureManager = new StructureManager(this);
        if (server != null) {
            this.gameRules = server.getGameRules();
        }
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public ServerLevel getLevel() {
        return this;
    }

    @Override
    public long getSeed() {
        return seed;
    }

    @Override
    public RecipeManager getRecipeManager() {
        return server == null ? null : server.getRecipeManager();
    }

    @Override
    public Difficulty getDifficulty() {
        return server == null ? difficulty : server.getDifficulty();
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    public StructureManager structureManager() {
        return structureManager;
    }

    @Override
    public ServerChunkCache getChunkSource() {
        if (chunkSource == null) {
            chunkSource = new ServerChunkCache(this);
        }
        return chunkSource;
    }

    @Override
    public boolean mayInteract(Player player, BlockPos pos) {
        return getWorldBorder().isWithinBounds(pos);
    }

    public boolean isPositionEntityTicking(BlockPos pos) {
        return true;
    }

    public boolean setChunkForced(int x, int z, boolean forced) {
        long key = ChunkPos.asLong(x, z);
        if (forced) {
            getChunk(x, z);
            return forcedChunks.add(key);
        }
        getChunkSource().released.add(key);
        return forcedChunks.remove(key);
    }

    /** A chunk made again after an unload is read back from its saved data. */
    @Override
    public void standinChunkMade(LevelChunk chunk) {
        chunk.getAllStarts().putAll(standin.StructureGen.starts(this, chunk.getPos().x, chunk.getPos().z));
        getChunkSource().loaded(chunk);
    }

    public Set<Long> getForcedChunks() {
        return forcedChunks;
    }

    @Override
    public int getSeaLevel() {
        return generator instanceof FlatLevelSource || generator == null ? DEFAULT_SURFACE_Y : generator.getSeaLevel();
    }

    // ---- terrain --------------------------------------------------------------------------------------------------

    /** The layers of the flat generator, by y from the floor; empty for the default terrain. */
    public List<BlockState> flatLayers() {
        if (flatLayers == null) {
            List<BlockState> layers = null;
            if (generator instanceof FlatLevelSource flat && flat.settings() != null) {
                layers = flat.settings().getLayers();
            }
            flatLayers = layers == null ? List.of() : layers;
        }
        return flatLayers;
    }

    @Override
    public BlockState getBaseState(int x, int y, int z) {
        List<BlockState> layers = flatLayers();
        if (!layers.isEmpty()) {
            int i = y - getMinBuildHeight();
            BlockState state = i >= 0 && i < layers.size() ? layers.get(i) : null;
            return state == null ? Blocks.AIR.defaultBlockState() : state;
        }
        if (y == getMinBuildHeight()) {
            return Blocks.BEDROCK.defaultBlockState();
        }
        if (y < 0) {
            return Blocks.DEEPSLATE.defaultBlockState();
        }
        if (y < DEFAULT_SURFACE_Y - 3) {
            return Blocks.STONE.defaultBlockState();
        }
        if (y < DEFAULT_SURFACE_Y) {
            return Blocks.DIRT.defaultBlockState();
        }
        return y == DEFAULT_SURFACE_Y ? Blocks.GRASS_BLOCK.defaultBlockState() : Blocks.AIR.defaultBlockState();
    }

    @Override
    public int getBaseTop(int x, int z) {
        List<BlockState> layers = flatLayers();
        if (!layers.isEmpty()) {
            for (int i = layers.size() - 1; i >= 0; i--) {
                if (layers.get(i) != null && !layers.get(i).isAir()) {
                    return getMinBuildHeight() + i;
                }
            }
            return getMinBuildHeight() - 1;
        }
        return DEFAULT_SURFACE_Y;
    }

    /**
     * While a chunk is decorated, blocks are written as the game's generation region writes them: no neighbour or shape
     * updates (so generation schedules no block ticks and does not spread into further chunks).
     */
    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        if (generating > 0) {
            flags = (flags | Block.UPDATE_KNOWN_SHAPE) & ~Block.UPDATE_NEIGHBORS;
        }
        return super.setBlock(pos, state, flags, recursionLeft);
    }

    /** Decorates a chunk through the generator the first time it is used (not while another chunk is being decorated). */
    @Override
    public void touchChunk(int chunkX, int chunkZ) {
        if (generator == null || generating > 0 || !decoratedChunks.add(ChunkPos.asLong(chunkX, chunkZ))) {
            return;
        }
        generating++;
        try {
            standin.StructureGen.place(this, getChunk(chunkX, chunkZ));
            generator.applyBiomeDecoration(this, getChunk(chunkX, chunkZ), structureManager);
        } finally {
            generating--;
        }
    }

    @Override
    public Holder<Biome> getUncachedNoiseBiome(int quartX, int quartY, int quartZ) {
        if (standinDefaultBiome == null && generator != null && generator.getBiomeSource() != null) {
            Holder<Biome> biome = generator.getBiomeSource().getNoiseBiome(quartX, quartY, quartZ,
                getChunkSource().randomState().sampler());
            if (biome != null) {
                return biome;
            }
        }
        return super.getUncachedNoiseBiome(quartX, quartY, quartZ);
    }

    /** The nearest column (searched in rings of the given step) whose biome matches, with that biome. */
    public Pair<BlockPos, Holder<Biome>> findClosestBiome3d(Predicate<Holder<Biome>> predicate, BlockPos pos, int radius,
                                                            int horizontalStep, int verticalStep) {
        int step = Math.max(1, horizontalStep);
        for (int r = 0; r <= radius; r += step) {
            for (int dx = -r; dx <= r; dx += step) {
                boolean edge = Math.abs(dx) == r;
                for (int dz = -r; dz <= r; dz += edge ? step : Math.max(step, 2 * r)) {
                    BlockPos at = new BlockPos(pos.getX() + dx, pos.getY(), pos.getZ() + dz);
                    Holder<Biome> biome = getBiome(at);
                    if (biome != null && predicate.test(biome)) {
                        return Pair.of(at, biome);
                    }
                    if (r == 0) {
                        break;
                    }
                }
            }
        }
        return null;
    }

    /** The locate position of the nearest start of a structure in the tag within {@code radius} chunks, or null. */
    public BlockPos findNearestMapStructure(TagKey<Structure> structureTag, BlockPos pos, int radius, boolean skipKnownStructures) {
        return standin.StructureGen.nearest(this, structureTag, pos, radius);
    }

    // ---- ticking --------------------------------------------------------------------------------------------------

    /** One game tick of this level, in the game's order. */
    public void tick(BooleanSupplier hasTimeLeft) {
        ensureClientLinked();
        advanceWeatherCycle();
        tickWeather();
        updateSkyBrightness();
        tickTime();
        runScheduledTicks();
        runRandomTicks();
        runBlockEvents();
        getChunkSource().tick();
        tickEntities();
        tickBlockEntities();
        syncEntitiesToClient();
    }

    public void setWeatherParameters(int clearTime, int weatherTime, boolean raining, boolean thundering) {
        this.clearWeatherTime = clearTime;
        this.rainTime = weatherTime;
        this.thunderTime = weatherTime;
        this.raining = raining;
        this.thundering = thundering;
    }

    public void advanceWeatherCycle() {
        if (!dimensionType.hasSkyLight() || !getGameRules().getBoolean(GameRules.RULE_WEATHER_CYCLE)) {
            return;
        }
        if (clearWeatherTime > 0) {
            clearWeatherTime--;
            thunderTime = thundering ? 0 : 1;
            rainTime = raining ? 0 : 1;
            thundering = false;
            raining = false;
            return;
        }
        if (thunderTime > 0) {
            if (--thunderTime == 0) {
                thundering = !thundering;
            }
        } else {
            thunderTime = thundering ? 3600 + random.nextInt(12000) : 12000 + random.nextInt(168000);
        }
        if (rainTime > 0) {
            if (--rainTime == 0) {
                raining = !raining;
            }
        } else {
            rainTime = raining ? 12000 + random.nextInt(12000) : 12000 + random.nextInt(168000);
        }
    }

    @Override
    public void setDayTime(long time) {
        super.setDayTime(time);
    }

    @Override
    public void blockEvent(BlockPos pos, Block block, int eventId, int param) {
        blockEvents.add(new BlockEventData(pos.immutable(), block, eventId, param));
    }

    /** Runs the queued block events on the blocks still there and repeats those that succeed on the client level. */
    public void runBlockEvents() {
        while (!blockEvents.isEmpty()) {
            BlockEventData e = blockEvents.poll();
            BlockState state = getBlockState(e.pos);
            if (state.is(e.block) && state.triggerEvent(this, e.pos, e.eventId, e.param) && standinClient != null) {
                standinClient.blockEvent(e.pos, e.block, e.eventId, e.param);
            }
        }
    }

    /** A queued block event. */
    public static class BlockEventData {
        public BlockPos pos;
        public Block block;
        public int eventId;
        public int param;

        public BlockEventData(BlockPos pos, Block block, int eventId, int param) {
            this.pos = pos;
            this.block = block;
            this.eventId = eventId;
            this.param = param;
        }
    }

    // ---- entities -------------------------------------------------------------------------------------------------

    @Override
    public boolean addFreshEntity(Entity entity) {
        if (!super.addFreshEntity(entity)) {
            return false;
        }
        copyEntityToClient(entity);
        return true;
    }

    public boolean addWithUUID(Entity entity) {
        return getEntity(entity.getUUID()) == null && addFreshEntity(entity);
    }

    public void addDuringTeleport(Entity entity) {
        if (entity instanceof ServerPlayer player) {
            addPlayer(player);
        } else {
            addFreshEntity(entity);
        }
    }

    public void addNewPlayer(ServerPlayer player) {
        addPlayer(player);
    }

    public void addRespawnedPlayer(ServerPlayer player) {
        addPlayer(player);
    }

    public void addDuringCommandTeleport(ServerPlayer player) {
        addPlayer(player);
    }

    /** Adds a player (replacing a stale entity with its UUID) unless an {@link EntityJoinLevelEvent} listener cancels it. */
    public void addPlayer(ServerPlayer player) {
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(player, this)).isCanceled()) {
            return;
        }
        Entity old = entitiesByUuid.get(player.getUUID());
        if (old instanceof ServerPlayer stale && old != player) {
            removePlayerImmediately(stale, Entity.RemovalReason.DISCARDED);
        }
        addEntityDirect(player);
    }

    public void removePlayerImmediately(ServerPlayer player, Entity.RemovalReason reason) {
        player.setRemoved(reason);
        removeEntityDirect(player);
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<ServerPlayer> players() {
        return (List<ServerPlayer>) (List<?>) super.players();
    }

    public ServerPlayer getRandomPlayer() {
        List<ServerPlayer> list = players();
        return list.isEmpty() ? null : list.get(random.nextInt(list.size()));
    }

    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count, double dx, double dy,
                                                         double dz, double speed) {
        int sent = 0;
        for (ServerPlayer player : players()) {
            if (sendParticles(player, particle, false, x, y, z, count, dx, dy, dz, speed)) {
                sent++;
            }
        }
        return sent;
    }

    /** Whether the player is close enough to be sent the particles (32 blocks, 512 when forced). */
    public <T extends ParticleOptions> boolean sendParticles(ServerPlayer player, T particle, boolean force, double x, double y, double z,
                                                             int count, double dx, double dy, double dz, double speed) {
        if (player.level() != this) {
            return false;
        }
        return player.distanceToSqr(x, y, z) < (force ? 512.0 * 512.0 : 32.0 * 32.0);
    }

    // ---- the client copy ------------------------------------------------------------------------------------------

    /** Gives a newly set client level everything this level has: blocks, block entity data and entities. */
    public void ensureClientLinked() {
        if (standinClient == linkedClient) {
            return;
        }
        linkedClient = standinClient;
        clientCopies.clear();
        if (standinClient == null) {
            return;
        }
        standinClient.standinServer = this;
        for (Map.Entry<Long, BlockState> e : new ArrayList<>(blocks.entrySet())) {
            standinClient.putState(BlockPos.of(e.getKey()), e.getValue());
        }
        for (BlockEntity be : standinBlockEntities()) {
            BlockEntity copy = standinClient.getBlockEntity(be.getBlockPos());
            if (copy != null) {
                copy.handleUpdateTag(be.getUpdateTag(registryAccess()), registryAccess());
            }
        }
        for (Entity entity : standinEntities()) {
            copyEntityToClient(entity);
        }
    }

    @Override
    public void afterBlockChanged(BlockPos pos, BlockState old, BlockState now, int flags) {
        ensureClientLinked();
        if (standinClient != null && standinClient.getBlockState(pos) != now) {
            standinClient.setBlock(pos, now, Block.UPDATE_ALL | Block.UPDATE_KNOWN_SHAPE);
        }
    }

    /** Copies the state to the client level and hands it the block entity's update packet, as the game's block update does. */
    @Override
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        ensureClientLinked();
        if (standinClient == null) {
            return;
        }
        BlockState current = getBlockState(pos);
        if (standinClient.getBlockState(pos) != current) {
            standinClient.setBlock(pos, current, Block.UPDATE_ALL | Block.UPDATE_KNOWN_SHAPE);
        }
        BlockEntity be = blockEntities.get(pos.asLong());
        if (be != null && !be.isRemoved()) {
            Packet<?> packet = be.getUpdatePacket();
            if (packet instanceof ClientboundBlockEntityDataPacket data) {
                BlockEntity copy = standinClient.getBlockEntity(pos);
                if (copy != null && copy.getType() == data.getType()) {
                    copy.onDataPacket(null, data, standinClient.registryAccess());
                }
            }
        }
    }

    /** Hands the event to the entity's client copy (the player's own for a player), as the entity event packet does. */
    @Override
    public void broadcastEntityEvent(Entity entity, byte event) {
        ensureClientLinked();
        Entity copy = standinClient == null ? null : standinClient.getEntity(entity.getId());
        if (copy != null && copy != entity) {
            copy.handleEntityEvent(event);
        }
    }

    /** Makes the client copy of an entity (same id and UUID, position and synched data); players have their own. */
    public void copyEntityToClient(Entity entity) {
        ensureClientLinked();
        if (standinClient == null || entity instanceof Player || entity.isRemoved() || clientCopies.contains(entity.getId())) {
            return;
        }
        Entity copy = entity.getType().create(standinClient);
        if (copy == null) {
            return;
        }
        copy.setId(entity.getId());
        copy.setUUID(entity.getUUID());
        copy.moveTo(entity.getX(), entity.getY(), entity.getZ(), entity.getYRot(), entity.getXRot());
        copy.setYHeadRot(entity.getYHeadRot());
        copy.setDeltaMovement(entity.getDeltaMovement());
        var values = entity.getEntityData().getNonDefaultValues();
        if (values != null) {
            copy.getEntityData().assignValues(values);
        }
        if (entity instanceof net.minecraft.world.entity.LivingEntity living) {
            copyAttributes(living, copy, living.getAttributes().getSyncableAttributes());
        }
        clientCopies.add(entity.getId());
        standinClient.addEntity(copy);
    }

    /** Hands the client copy the given (client-syncable) attributes of the server entity, as the attribute packet does; clears the dirty set. */
    public static void copyAttributes(net.minecraft.world.entity.LivingEntity entity, Entity copy,
            java.util.Collection<net.minecraft.world.entity.ai.attributes.AttributeInstance> attributes) {
        if (copy instanceof net.minecraft.world.entity.LivingEntity target) {
            for (var from : new ArrayList<>(attributes)) {
                var to = target.getAttributes().getInstance(from.getAttribute());
                if (to != null) {
                    to.replaceFrom(from);
                }
            }
        }
        entity.getAttributes().getAttributesToSync().clear();
    }

    /** Moves each client copy to its server entity and hands it the changed synched data; removes copies of gone entities. */
    public void syncEntitiesToClient() {
        ensureClientLinked();
        if (standinClient == null) {
            return;
        }
        for (Entity entity : standinEntities()) {
            if (entity instanceof Player) {
                continue;
            }
            Entity copy = standinClient.entities.get(entity.getId());
            if (copy == null || !clientCopies.contains(entity.getId())) {
                copyEntityToClient(entity);
                continue;
            }
            var dirty = entity.getEntityData().packDirty();
            if (dirty != null) {
                copy.getEntityData().assignValues(dirty);
            }
            if (entity instanceof net.minecraft.world.entity.LivingEntity living) {
                copyAttributes(living, copy, living.getAttributes().getAttributesToSync());
            }
            copy.setPos(entity.getX(), entity.getY(), entity.getZ());
            copy.setYRot(entity.getYRot());
            copy.setXRot(entity.getXRot());
            copy.setYHeadRot(entity.getYHeadRot());
            copy.setDeltaMovement(entity.getDeltaMovement());
            copy.setOnGround(entity.onGround());
        }
        for (Integer id : new ArrayList<>(clientCopies)) {
            Entity server = entities.get(id);
            if (server == null || server.isRemoved()) {
                clientCopies.remove(id);
                standinClient.removeEntity(id, server != null && server.getRemovalReason() != null
                    ? server.getRemovalReason() : Entity.RemovalReason.DISCARDED);
            }
        }
    }
}

/*
 * Registers permission-level-2 /locate structure tc4modern:<id> subcommands for the four ids and
 * runs each request as a Job that advances one stage per server tick. Starting a job checks the
 * structure config, the overworld and a non-flat generator. The Job then replays worldgen seeding
 * over a 201 by 201 chunk square to keep only seed candidates, sorted nearest first. Each later
 * step loads one candidate's 2 by 2 chunk block to FULL status under region tickets, scans its
 * block entities for a structure signature, and either reports the nearest match or moves on. JOBS
 * is the state shared by start, tick and stopped, with at most one job per server.
 */
package dev.dalmetec.tc4modern;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ChunkResult;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.FeatureSorter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.FlatLevelSource;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.XoroshiroRandomSource;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.placement.BiomeFilter;
import net.minecraft.world.level.levelgen.placement.HeightmapPlacement;
import net.minecraft.world.level.levelgen.placement.InSquarePlacement;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.placement.RarityFilter;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Tick-driven search for Thaumcraft structure features, offered as /locate structure tc4modern:&lt;id&gt;.
 */
@EventBusSubscriber(modid = "tc4modern")
final class FeatureLocate {
    /**
     * Each id serves as the command suffix, as the placed-feature key passed to AlchemyContent.id,
     * and as the switch value in matches and in the audit.
     */
    static final List<String> IDS = List.of("mound", "hilltop_stones", "eldritch_ring", "obsidian_totem");
    /**
     * Region ticket keyed by chunk position with a 40-tick lifespan, so a ticket lapses unless
     * step re-adds it.
     */
    private static final TicketType<ChunkPos> TICKET = TicketType.create("tc4modern_locate", Comparator.comparingLong(ChunkPos::toLong), 40);
    /**
     * An identity map compares server instances by reference; one entry per server means one
     * search at a time.
     */
    private static final Map<MinecraftServer, Job> JOBS = new IdentityHashMap<>();

    @SubscribeEvent
    static void register(RegisterCommandsEvent e) {
        var structures = Commands.literal("structure");
        // Each id gets its own fixed literal, so tab completion offers the full tc4modern:<id>
        // text, and each executes lambda captures its own id.
        for (String id : IDS) structures.then(Commands.literal("tc4modern:" + id).executes(c -> start(c.getSource(), id)));
        e.getDispatcher().register(Commands.literal("locate").requires(s -> s.hasPermission(2)).then(structures));
    }

    private static int start(CommandSourceStack source, String id) {
        ServerLevel level = source.getLevel();
        // Each rejection returns 0 before any job is created, so no chunks are scanned or loaded.
        if (!WorldgenConfig.structures() || !level.dimension().equals(Level.OVERWORLD) || level.getChunkSource().getGenerator() instanceof FlatLevelSource) {
            source.sendFailure(Component.literal("Thaumcraft structure generation is disabled or unavailable in this dimension/world."));
            return 0;
        }
        // The check is per server, not per player or dimension, so a second request fails until
        // the running search finishes.
        if (JOBS.containsKey(level.getServer())) {
            source.sendFailure(Component.literal("A Thaumcraft structure search is already running."));
            return 0;
        }
        // The constructor scans and sorts every candidate right here, within this command call,
        // before the job is registered.
        Job job = new Job(source, id);
        // A negative index means the placed feature is absent from the surface-structures step of
        // every possible biome, so its seed cannot be replayed.
        if (job.index < 0) {
            source.sendFailure(Component.literal("This feature is absent from this world's biome generation settings."));
            return 0;
        }
        // The job is registered only after all checks pass; tick picks it up on the next
        // post-tick.
        JOBS.put(level.getServer(), job);
        source.sendSuccess(() -> Component.literal("Searching for tc4modern:" + id + " within 100 chunks (generates candidate chunks; may take a while)…"), false);
        return 1;
    }

    @SubscribeEvent
    static void tick(ServerTickEvent.Post e) {
        Job job = JOBS.get(e.getServer());
        if (job == null) return;
        try {
            // step returns true once the job is finished (found, exhausted or disabled); release
            // runs before the entry is dropped, so the candidate chunks lose their tickets at
            // once.
            if (job.step()) {
                job.release();
                JOBS.remove(e.getServer());
            }
        } catch (RuntimeException ex) {
            job.release();
            JOBS.remove(e.getServer());
            job.source.sendFailure(Component.literal("Thaumcraft search failed: " + ex.getMessage()));
            com.mojang.logging.LogUtils.getLogger().error("Thaumcraft locate failed", ex);
        }
    }

    @SubscribeEvent
    static void stopped(ServerStoppedEvent e) {
        // Drops the server's job on shutdown so the map keeps no entry for a stopped server.
        JOBS.remove(e.getServer());
    }

    /**
     * Holds the per-search state: the sorted candidates, a cursor into them, and the chunk
     * positions and futures of the candidate being loaded; pendingChunks and pending are filled
     * together and cleared together.
     */
    static final class Job {
        final CommandSourceStack source;
        final ServerLevel level;
        final String id;
        final BlockPos from;
        final PlacedFeature feature;
        final int index;
        final List<ChunkPos> chunks = new ArrayList<>();
        /**
         * cursor is the index of the next candidate to load; generated counts the candidates taken
         * so far and feeds the progress and failure messages.
         */
        int cursor, generated;
        final List<ChunkPos> pendingChunks = new ArrayList<>();
        final List<CompletableFuture<ChunkResult<ChunkAccess>>> pending = new ArrayList<>();

        /**
         * Removes the ticket from each chunk of the current candidate; clearing both lists returns
         * step to its idle branch, where it takes the next candidate.
         */
        void release() {
            for (ChunkPos p : pendingChunks) level.getChunkSource().removeRegionTicket(TICKET, p, 0, p);
            pendingChunks.clear();
            pending.clear();
        }

        Job(CommandSourceStack source, String id) {
            this.source = source;
            level = source.getLevel();
            this.id = id;
            from = BlockPos.containing(source.getPosition());
            ChunkGenerator generator = level.getChunkSource().getGenerator();
            // Builds the same per-step ordered feature lists the generator uses, over every biome
            // the biome source can produce; the feature's position in its step's list is part of
            // its random seed.
            var steps = FeatureSorter.buildFeaturesPerStep(List.copyOf(generator.getBiomeSource().possibleBiomes()), b -> generator.getBiomeGenerationSettings(b).features(), true);
            feature = level.registryAccess().registryOrThrow(Registries.PLACED_FEATURE).get(AlchemyContent.id(id));
            int step = GenerationStep.Decoration.SURFACE_STRUCTURES.ordinal();
            // If the step list is missing or the feature is not in it, index is -1 and the
            // constructor returns before scanning.
            index = step < steps.size() ? steps.get(step).features().indexOf(feature) : -1;
            if (index < 0) return;
            // The arithmetic shift floors toward negative infinity, e.g. block x -1 gives chunk -1
            // and block x 31 gives chunk 1.
            int cx = from.getX() >> 4, cz = from.getZ() >> 4;
            // Covers a 201 by 201 chunk square (up to 40401 chunks), keeping a chunk only when its
            // origin block is inside the world border and its replayed seed roll passes.
            for (int x = cx - 100; x <= cx + 100; x++) for (int z = cz - 100; z <= cz + 100; z++)
                if (level.getWorldBorder().isWithinBounds(new BlockPos(x * 16, 64, z * 16)) && candidate(x, z)) chunks.add(new ChunkPos(x, z));
            // Sorts nearest first by squared distance from the command position to each chunk's
            // middle block; for a source at 0,0, chunk 1,1 has its middle at 24,24 and a key of
            // 1152.
            chunks.sort(Comparator.comparingDouble(p -> distance(p.getMiddleBlockX(), p.getMiddleBlockZ())));
        }

        /**
         * Squared horizontal distance computed in doubles, so the products of large coordinates
         * cannot overflow an int; Y is ignored.
         */
        double distance(int x, int z) {
            return (double) (x - from.getX()) * (x - from.getX()) + (double) (z - from.getZ()) * (z - from.getZ());
        }

        boolean candidate(int x, int z) {
            // setDecorationSeed reseeds the random below, so the seed 0 given here has no effect
            // on the rolls.
            WorldgenRandom random = new WorldgenRandom(new XoroshiroRandomSource(0));
            // The decoration seed at the chunk's origin block, followed by the feature seed from
            // index and step ordinal, reproduces the random state this feature's placement starts
            // from during generation.
            long seed = random.setDecorationSeed(level.getSeed(), x * 16, z * 16);
            random.setFeatureSeed(seed, index, GenerationStep.Decoration.SURFACE_STRUCTURES.ordinal());
            // When the first placement modifier is a rarity filter, its roll alone decides; it is
            // called with a null context and a zero origin, so only the random source is consumed.
            if (!feature.placement().isEmpty() && feature.placement().getFirst() instanceof RarityFilter filter)
                return filter.getPositions(null, random, BlockPos.ZERO).findAny().isPresent();
            // Replays the totem placement: two in-square offsets, then the node rarity roll.
            if (id.equals("obsidian_totem") && ((ConfiguredFeature<?, ?>) feature.feature().value()).feature() instanceof ObsidianTotems.TotemFeature
                    && feature.placement().size() == 3 && feature.placement().get(0) instanceof InSquarePlacement
                    && feature.placement().get(1) instanceof HeightmapPlacement
                    && feature.placement().get(2) instanceof BiomeFilter) {
                // These two draws stand for the in-square x and z offsets and must be consumed so
                // the next draw lines up with the generator's sequence; if nodeRarity is 36, the
                // roll is nextInt(576) and passes about once per 576 chunks.
                random.nextInt(16);
                random.nextInt(16);
                return random.nextInt(WorldgenConfig.nodeRarity() * 16) == 0;
            }
            // Unrecognised placement: keep the chunk as a candidate and let block verification decide.
            return true;
        }

        /**
         * Advances one stage per call: with nothing pending it queues the next candidate,
         * otherwise it waits for the loads and then inspects them. Returns true when the job
         * should end.
         */
        boolean step() {
            if (!WorldgenConfig.structures()) {
                source.sendFailure(Component.literal("Thaumcraft structure generation was disabled."));
                return true;
            }
            if (pending.isEmpty()) {
                if (cursor >= chunks.size()) {
                    source.sendFailure(Component.literal("No intact tc4modern:" + id + " found within 100 chunks; checked " + generated + " seed candidates."));
                    return true;
                }
                ChunkPos chunk = chunks.get(cursor++);
                // generated is incremented before the check, so the progress line appears at 25,
                // 50, 75 and so on.
                generated++;
                if (generated % 25 == 0) source.sendSuccess(() -> Component.literal("Still searching for tc4modern:" + id + " (" + generated + "/" + chunks.size() + " seed candidates)…"), false);
                // Loads the candidate chunk and its +x, +z and diagonal neighbours, because a
                // feature placed from this chunk's origin can extend into them.
                for (int dx = 0; dx <= 1; dx++) for (int dz = 0; dz <= 1; dz++) {
                    ChunkPos p = new ChunkPos(chunk.x + dx, chunk.z + dz);
                    pendingChunks.add(p);
                    level.getChunkSource().addRegionTicket(TICKET, p, 0, p);
                    // getChunkFuture is requested from a pool thread and the nested future is
                    // flattened with thenCompose, so each entry completes with the chunk result
                    // itself.
                    pending.add(CompletableFuture.supplyAsync(() -> level.getChunkSource().getChunkFuture(p.x, p.z, ChunkStatus.FULL, true)).thenCompose(f -> f));
                }
                return false;
            }
            // Re-adding the tickets on each waiting tick keeps the 40-tick tickets alive while
            // generation is still running.
            for (ChunkPos p : pendingChunks) level.getChunkSource().addRegionTicket(TICKET, p, 0, p);
            if (pending.stream().anyMatch(f -> !f.isDone())) return false;
            ArrayList<BlockPos> positions = new ArrayList<>();
            // A failed chunk result throws here, and tick turns that into a reported failure.
            for (var f : pending) positions.addAll(f.join().orElseThrow(() -> new IllegalStateException("Candidate chunk unavailable")).getBlockEntitiesPos());
            // Among the block entity positions in the four chunks, keeps those that match this
            // id's signature and picks the one nearest the command position.
            BlockPos found = positions.stream().filter(p -> matches(level, id, p)).min(Comparator.comparingDouble(p -> distance(p.getX(), p.getZ()))).orElse(null);
            release();
            // No match: the next tick finds pending empty and moves on to the next candidate.
            if (found == null) return false;
            // Square root of the squared horizontal distance, truncated to whole blocks.
            int distance = (int) Math.sqrt(distance(found.getX(), found.getZ()));
            // The teleport Y comes from the surface heightmap plus one rather than the found
            // block, which may lie below ground.
            int safeY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, found.getX(), found.getZ()) + 1;
            MutableComponent coords = Component.literal("[" + found.getX() + ", " + found.getY() + ", " + found.getZ() + "]")
                    .withStyle(Style.EMPTY.withColor(ChatFormatting.GREEN).withClickEvent(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, "/tp @s " + found.getX() + " " + safeY + " " + found.getZ())));
            source.sendSuccess(() -> Component.literal("Found tc4modern:" + id + " at ").append(coords).append(" (" + distance + " blocks away; verified generated blocks)"), false);
            return true;
        }
    }

    /**
     * Reads only chunks that are already loaded, via getChunkNow; an unloaded chunk reads as air,
     * so a signature reaching into it fails instead of loading it.
     */
    private static BlockState stateAt(ServerLevel level, BlockPos p) {
        LevelChunk chunk = level.getChunkSource().getChunkNow(p.getX() >> 4, p.getZ() >> 4);
        return chunk == null ? Blocks.AIR.defaultBlockState() : chunk.getBlockState(p);
    }

    /**
     * Checks a fixed block pattern relative to a block entity position; for a mound, a chest needs
     * spawners at six west and four up with z offsets of -5 and +5, plus an aura node one west and
     * seven up. Unknown ids never match.
     */
    static boolean matches(ServerLevel level, String id, BlockPos p) {
        BlockState state = stateAt(level, p);
        return switch (id) {
            case "mound" -> (state.is(Blocks.CHEST) || state.is(Blocks.TRAPPED_CHEST)) && stateAt(level, p.offset(-6, 4, -5)).is(Blocks.SPAWNER) && stateAt(level, p.offset(-6, 4, 5)).is(Blocks.SPAWNER) && stateAt(level, p.offset(-1, 7, 0)).is(TC4Modern.AURA_NODE.get());
            case "hilltop_stones" -> state.is(Blocks.SPAWNER) && stateAt(level, p.above()).is(CrimsonContent.OBSIDIAN_TILE.get()) && stateAt(level, p.above(2)).is(Blocks.CHEST) && stateAt(level, p.offset(3, 1, 1)).is(ObsidianTotems.PLAIN.get());
            case "eldritch_ring" -> state.is(CrimsonContent.ALTAR.get()) && stateAt(level, p.above(2)).is(CrimsonContent.OBELISK.get()) && stateAt(level, p.above(3)).is(CrimsonContent.OBELISK_BODY.get());
            case "obsidian_totem" -> state.is(ObsidianTotems.CHARGED.get()) && stateAt(level, p.below()).is(ObsidianTotems.PLAIN.get());
            default -> false;
        };
    }
}

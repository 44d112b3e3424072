package dev.dalmetec.tc4modern;

import com.mojang.logging.LogUtils;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkType;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.ChunkDataEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

import org.slf4j.Logger;

/**
 * Re-runs Thaumcraft's placed features on chunks loaded from disk that were not saved with the current
 * regen key, while at least one regeneration switch is on.
 */
@EventBusSubscriber(modid = "tc4modern")
public final class Retrogen {
    private Retrogen() {
    }

    // per dimension, queues of chunk positions to regenerate
    static final Map<ResourceKey<Level>, Queue<ChunkPos>> QUEUE = new ConcurrentHashMap<>();
    /**
     * Plain counters; RetrogenAudit reads them and resets them to zero between its stages.
     */
    static final Logger LOGGER = LogUtils.getLogger();
    static int queued;
    static int regenerated;

    /**
     * Each name's list index is the feature index passed to setFeatureSeed, so reordering the list
     * moves where every later feature lands for the same world seed.
     */
    static final List<String> SURFACE = List.of("silverwood", "natural_greatwood", "cinderpearl", "cinnabar_amber",
            "infused_stone", "aura_node", "mound", "hilltop_stones", "eldritch_ring");
    static final List<String> NETHER = List.of("aura_node_nether");

    // Stamps every saved chunk with the current regen key.
    @SubscribeEvent
    static void save(ChunkDataEvent.Save event) {
        // Only server levels are stamped; other levels get no key.
        if (!(event.getLevel() instanceof ServerLevel)) {
            return;
        }
        CompoundTag data = event.getData();
        CompoundTag tc = data.getCompound("Thaumcraft");
        // Only the presence of the key is checked on load, so the stored value does not matter.
        tc.putBoolean(WorldgenConfig.regenKey(), true);
        data.put("Thaumcraft", tc);
    }

    // A chunk needs regeneration when it lacks the current key and some regeneration switch is on.
    static boolean needsRegen(CompoundTag data) {
        // Every save stamps the current key even when nothing was regenerated. A chunk loaded
        // while every switch is off is therefore never queued for that key later.
        return !data.getCompound("Thaumcraft").contains(WorldgenConfig.regenKey()) && WorldgenConfig.anyRegen();
    }

    // Queues chunks read from disk that need regeneration.
    @SubscribeEvent
    static void load(ChunkDataEvent.Load event) {
        // Only fully generated chunks are queued.
        if (event.getType() != ChunkType.LEVELCHUNK || !(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        if (!needsRegen(event.getData())) {
            return;
        }
        ChunkPos pos = event.getChunk().getPos();
        LOGGER.warn("[Thaumcraft] World gen was never run for chunk at {}. Adding to queue for regeneration.", pos);
        QUEUE.computeIfAbsent(level.dimension(), key -> new ConcurrentLinkedQueue<>()).add(pos);
        queued++;
    }

    // Regenerates up to ten queued chunks of the ticking level per tick.
    @SubscribeEvent
    static void tick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        Queue<ChunkPos> queue = QUEUE.get(level.dimension());
        if (queue == null) {
            return;
        }
        // At most ten chunks per level per tick; the rest wait in the queue for later ticks.
        for (int i = 0; i < 10; i++) {
            ChunkPos pos = queue.poll();
            if (pos == null) {
                return;
            }
            regenerate(level, pos);
        }
    }

    static void regenerate(ServerLevel level, ChunkPos pos) {
        // Chunks of this dimension are taken off the queue but not marked unsaved, so they are
        // saved with the key only if something else changes them.
        if (level.dimension().equals(OuterDimension.KEY)) {
            return;
        }
        // The End gets no features.
        List<String> names = level.dimension().equals(Level.NETHER) ? NETHER
                : level.dimension().equals(Level.END) ? List.of() : SURFACE;
        // Loads the chunk if it has been unloaded since it was queued.
        LevelChunk chunk = level.getChunk(pos.x, pos.z);
        ChunkGenerator generator = level.getChunkSource().getGenerator();
        Registry<PlacedFeature> registry = level.registryAccess().registryOrThrow(Registries.PLACED_FEATURE);

        // Seed the random per chunk and per feature the way decoration does.
        WorldgenRandom random = new WorldgenRandom(new LegacyRandomSource(level.getSeed()));
        // The returned decoration seed feeds setFeatureSeed below, so each chunk and feature index
        // get a repeatable random.
        long seed = random.setDecorationSeed(level.getSeed(), pos.getMinBlockX(), pos.getMinBlockZ());
        // The flag limits generation to the switched-on generators. The finally block clears it
        // again so a throwing feature cannot leave ordinary generation restricted.
        WorldgenConfig.REGENERATING.set(true);
        try {
            for (int i = 0; i < names.size(); i++) {
                Optional<Holder.Reference<PlacedFeature>> feature = registry
                        .getHolder(ResourceKey.create(Registries.PLACED_FEATURE, AlchemyContent.id(names.get(i))));
                // A missing feature is skipped, but i still advances, so the seeds of the later
                // features stay the same.
                if (feature.isEmpty()) {
                    continue;
                }
                random.setFeatureSeed(seed, i, GenerationStep.Decoration.TOP_LAYER_MODIFICATION.ordinal());
                feature.get().value().placeWithBiomeCheck(level, generator, random, pos.getWorldPosition());
            }
        } finally {
            WorldgenConfig.REGENERATING.set(false);
        }
        // Mark the chunk dirty so it is saved again, now with the current key.
        chunk.setUnsaved(true);
        // The End, with no names, is still marked unsaved and counted, so it is saved with the
        // key.
        regenerated++;
    }
}

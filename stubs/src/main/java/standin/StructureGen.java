// Part of the stand-in host (not Minecraft or NeoForge code): the game's structure steps of chunk generation. A chunk's
// structure starts are worked out from the seed and the structure sets (the game's "structure starts" status); when a
// chunk is generated, the parts of the starts around it that fall inside it are placed before its features; /locate
// searches the start chunks of the sets.
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.FlatLevelSource;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.XoroshiroRandomSource;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;

public final class StructureGen {
    /** Chunks a structure may reach from its start chunk (the game's limit for jigsaw structures). */
    public static final int REACH = 8;

    private StructureGen() {
    }

    static boolean generates(ServerLevel level) {
        return level.generator != null && !(level.generator instanceof FlatLevelSource) && level.getServer() != null;
    }

    /** The structure starts of a chunk (valid ones only), worked out once per level. */
    public static Map<Structure, StructureStart> starts(ServerLevel level, int chunkX, int chunkZ) {
        if (!generates(level)) return Map.of();
        long key = ChunkPos.asLong(chunkX, chunkZ);
        Map<Structure, StructureStart> known = level.structureStarts.get(key);
        if (known != null) return known;
        Map<Structure, StructureStart> starts = new LinkedHashMap<>();
        Registry<StructureSet> sets = level.registryAccess().registryOrThrow(Registries.STRUCTURE_SET);
        long seed = level.getSeed();
        for (StructureSet set : sets) {
            if (!set.placement().isPlacementChunk(seed, chunkX, chunkZ)) continue;
            List<StructureSet.StructureSelectionEntry> left = new ArrayList<>(set.structures());
            WorldgenRandom random = new WorldgenRandom(new LegacyRandomSource(0L));
            random.setLargeFeatureSeed(seed, chunkX, chunkZ);
            // As the game: structures of the set are tried in weighted random order until one finds a valid start.
            while (!left.isEmpty()) {
                int total = 0;
                for (StructureSet.StructureSelectionEntry e : left) total += e.weight();
                int pick = random.nextInt(Math.max(1, total));
                StructureSet.StructureSelectionEntry chosen = left.get(left.size() - 1);
                for (StructureSet.StructureSelectionEntry e : left) {
                    pick -= e.weight();
                    if (pick < 0) {
                        chosen = e;
                        break;
                    }
                }
                Structure structure = chosen.structure().value();
                HolderSet<net.minecraft.world.level.biome.Biome> biomes = structure.biomes();
                StructureStart start = structure.generate(level.registryAccess(), level.generator, level.generator.getBiomeSource(),
                        level.getChunkSource().randomState(), level.getServer().getStructureManager(), seed,
                        new ChunkPos(chunkX, chunkZ), 0, level, biomes::contains);
                if (start.isValid()) {
                    starts.put(structure, start);
                    break;
                }
                left.remove(chosen);
            }
        }
        level.structureStarts.put(key, starts);
        return starts;
    }

    /** Places the parts of the structures around a chunk that lie inside it. */
    public static void place(ServerLevel level, ChunkAccess chunk) {
        if (!generates(level)) return;
        ChunkPos pos = chunk.getPos();
        BoundingBox box = new BoundingBox(pos.getMinBlockX(), level.getMinBuildHeight(), pos.getMinBlockZ(), pos.getMaxBlockX(),
                level.getMaxBuildHeight() - 1, pos.getMaxBlockZ());
        ChunkGenerator generator = level.generator;
        WorldgenRandom random = new WorldgenRandom(new XoroshiroRandomSource(pos.toLong() ^ level.getSeed()));
        random.setDecorationSeed(level.getSeed(), pos.getMinBlockX(), pos.getMinBlockZ());
        for (int dx = -REACH; dx <= REACH; dx++) {
            for (int dz = -REACH; dz <= REACH; dz++) {
                for (StructureStart start : starts(level, pos.x + dx, pos.z + dz).values()) {
                    if (start.getBoundingBox().intersects(box)) {
                        start.placeInChunk(level, level.structureManager(), generator, random, box, pos);
                    }
                }
            }
        }
    }

    /**
     * The locate position of the nearest start of a structure in the tag, searched over the start chunks of the sets
     * holding them, in rings of regions out to {@code radius} chunks; null when there is none.
     */
    public static BlockPos nearest(ServerLevel level, TagKey<Structure> tag, BlockPos from, int radius) {
        if (!generates(level)) return null;
        Registry<Structure> structures = level.registryAccess().registryOrThrow(Registries.STRUCTURE);
        List<Structure> wanted = new ArrayList<>();
        structures.getTag(tag).ifPresent(set -> set.forEach(h -> wanted.add(h.value())));
        if (wanted.isEmpty()) return null;
        BlockPos best = null;
        double bestDistance = Double.MAX_VALUE;
        long seed = level.getSeed();
        int cx = from.getX() >> 4, cz = from.getZ() >> 4;
        Map<RandomSpreadStructurePlacement, Boolean> placements = new HashMap<>();
        for (StructureSet set : level.registryAccess().registryOrThrow(Registries.STRUCTURE_SET)) {
            if (!(set.placement() instanceof RandomSpreadStructurePlacement spread)) continue;
            if (set.structures().stream().anyMatch(e -> wanted.contains(e.structure().value()))) placements.put(spread, true);
        }
        for (RandomSpreadStructurePlacement spread : placements.keySet()) {
            int spacing = spread.spacing();
            int rings = radius / spacing + 1;
            int rx0 = Math.floorDiv(cx, spacing), rz0 = Math.floorDiv(cz, spacing);
            for (int r = 0; r <= rings; r++) {
                boolean found = false;
                for (int dx = -r; dx <= r; dx++) {
                    for (int dz = -r; dz <= r; dz++) {
                        if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                        ChunkPos candidate = spread.getPotentialStructureChunk(seed, (rx0 + dx) * spacing, (rz0 + dz) * spacing);
                        for (Structure structure : starts(level, candidate.x, candidate.z).keySet()) {
                            if (!wanted.contains(structure)) continue;
                            BlockPos at = spread.getLocatePos(candidate);
                            double distance = from.distSqr(new BlockPos(at.getX(), from.getY(), at.getZ()));
                            if (distance < bestDistance) {
                                bestDistance = distance;
                                best = at;
                            }
                            found = true;
                        }
                    }
                }
                if (found) break;
            }
        }
        return best;
    }
}

/*
 * Runs a one-time check of tainted land world generation when the server starts with the system
 * property tc4modern.taintedLandAudit set to true. It checks the biome's registered colours, spawn
 * lists and aspect types. It then finds a tainted patch through the overworld's real biome source
 * and counts crust, fibres, oak logs and shard ores in the 25 chunks around it. Finally it
 * rebuilds two flat plots, runs the tree feature on each, and writes a summary file only after
 * every check has passed.
 */
package dev.dalmetec.tc4modern;

import com.mojang.datafixers.util.Pair;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

@EventBusSubscriber(modid = "tc4modern")
final class TaintedLandAudit {
    /**
     * Throws on the first false condition, so no later check runs; each passing check prints one
     * line.
     */
    static void check(boolean condition, String message) {
        if (!condition) throw new IllegalStateException("TC4_TAINTED_LAND FAIL " + message);
        System.out.println("TC4_TAINTED_LAND PASS " + message);
    }

    @SubscribeEvent
    static void started(ServerStartedEvent event) {
        // Boolean.getBoolean reads a JVM system property, so the audit is off unless it is set to
        // true; returning here also skips the halt in finally.
        if (!Boolean.getBoolean("tc4modern.taintedLandAudit")) return;
        MinecraftServer server = event.getServer();
        ServerLevel level = server.overworld();
        try {
            Holder.Reference<Biome> biome = level.registryAccess().registryOrThrow(Registries.BIOME).getHolderOrThrow(TaintBiomes.TAINTED_LAND);
            check(biome.value().getGrassColor(0, 0) == 0x6D4189 && biome.value().getFoliageColor() == 0x7C6D87 && biome.value().getWaterColor() == 0xCC1188,
                    "original tainted biome colours");
            check(biome.value().getMobSettings().getMobs(MobCategory.CREATURE).isEmpty(), "original absence of passive animals");
            List<MobSpawnSettings.SpawnerData> monsters = biome.value().getMobSettings().getMobs(MobCategory.MONSTER).unwrap();
            // Both mod monsters must be listed, and any entry in the minecraft namespace fails the
            // check.
            check(monsters.stream().anyMatch(m -> m.type == TaintacleContent.NORMAL.get()) && monsters.stream().anyMatch(m -> m.type == PechContent.PECH.get())
                            && monsters.stream().noneMatch(m -> BuiltInRegistries.ENTITY_TYPE.getKey(m.type).getNamespace().equals("minecraft")),
                    "original tentacle and magical-biome Pech, no vanilla monster list");
            check(BiomeAspectBridge.types(biome).containsAll(List.of("MAGICAL", "WASTELAND")), "original magical and wasteland biome aspect types");

            // Searches the generator's biome source up to 6400 blocks from (0, 70, 0), sampling
            // every 64 blocks horizontally and every 128 vertically; a null result means no patch
            // was found and fails the next check.
            Pair<BlockPos, Holder<Biome>> found = level.findClosestBiome3d(b -> b.is(TaintBiomes.TAINTED_LAND), new BlockPos(0, 70, 0), 6400, 64, 128);
            check(found != null, "tainted land occurs in actual normal-world climate source");
            BlockPos center = found.getFirst();
            int crust = 0, fibres = 0, attached = 0, unsupported = 0, logs = 0, ores = 0;
            Set<Holder<Biome>> changed = level.getChunkSource().getGenerator().getBiomeSource().possibleBiomes();
            check(changed.stream().anyMatch(b -> b.is(MagicalForestContent.BIOME)), "magical forest remains in climate source");
            // Covers chunk offsets -2 to 2 on both axes around the found chunk, 25 chunks in all,
            // each fetched as a full chunk.
            for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) {
                LevelChunk chunk = level.getChunk((center.getX() >> 4) + dx, (center.getZ() >> 4) + dz);
                for (int section = 0; section < chunk.getSections().length; section++) {
                    LevelChunkSection data = chunk.getSection(section);
                    if (data.hasOnlyAir()) continue;
                    for (int x = 0; x < 16; x++) for (int y = 0; y < 16; y++) for (int z = 0; z < 16; z++) {
                        BlockState state = data.getBlockState(x, y, z);
                        if (state.is(TC4Modern.TAINT.get())) crust++;
                        if (state.is(TC4Modern.TAINT_FIBRES.get())) {
                            fibres++;
                            if (TaintFibresBlock.FACES.values().stream().anyMatch(state::getValue)) {
                                attached++;
                            } else {
                                // Converts section-local coordinates to world coordinates; for a
                                // section at section Y -4, local y 5 gives block Y -64 + 5 = -59.
                                BlockPos generatedPos = new BlockPos(
                                        chunk.getPos().getMinBlockX() + x,
                                        chunk.getSectionYFromSectionIndex(section) * 16 + y,
                                        chunk.getPos().getMinBlockZ() + z);
                                // Re-checks a faceless fibre against its current neighbours: if it
                                // would now gain a face, the audit aborts; if it still has none,
                                // it is counted as unsupported and only noted.
                                BlockState evaluated = ((TaintFibresBlock) state.getBlock()).attach(state, level, generatedPos);
                                if (TaintFibresBlock.FACES.values().stream().anyMatch(evaluated::getValue)) {
                                    throw new IllegalStateException("Generated fibre has stale invisible faces at " + generatedPos);
                                }
                                unsupported++;
                                System.out.println("TC4_TAINTED_LAND NOTE unsupported fibre awaiting normal cleanup at " + generatedPos);
                            }
                        }
                        if (state.is(Blocks.OAK_LOG)) logs++;
                        if (state.getBlock() instanceof ShardOreBlock) ores++;
                    }
                }
            }
            // Every fibre must be attached or unsupported, and more than 95 percent must be
            // attached; with 200 fibres, 190 attached fails and 191 passes.
            check(crust > 0 && fibres > 0 && attached + unsupported == fibres && attached > fibres * 0.95,
                    "natural crust blobs and visible attached fibres generate: " + crust + " / " + fibres + " / " + attached);
            check(logs > 0, "ordinary/big oak trees generate in tainted terrain");
            check(ores > 0, "overworld shard ores remain in naturally placed tainted biome");

            // Isolated, deterministic tree scene: one pass over open water, one control pass over grass,
            // so the result does not depend on arbitrary chunk borders.
            ChunkGenerator gen = level.getChunkSource().getGenerator();
            int waterLogs = 0, grassLogs = 0;
            BlockPos pond = new BlockPos(24000, 0, 24000);
            for (int pass = 0; pass < 2; pass++) {
                BlockPos base = pond.offset(pass * 64, 0, 0);
                boolean water = pass == 0;
                for (int x = -8; x < 40; x++) for (int z = -8; z < 40; z++) {
                    level.getChunkAt(base.offset(x, 0, z));
                    // Columns from y 50 to 119 hold stone below 60, then either water from 60 to
                    // 63 or dirt from 60 to 62 with grass at 63, and air from 64 up; flag 2
                    // notifies clients without neighbour updates.
                    for (int y = 50; y < 120; y++) level.setBlock(base.offset(x, y, z), y < 60 ? Blocks.STONE.defaultBlockState() : y < 64 && water ? Blocks.WATER.defaultBlockState() : y == 63 ? Blocks.GRASS_BLOCK.defaultBlockState() : y < 63 ? Blocks.DIRT.defaultBlockState() : Blocks.AIR.defaultBlockState(), 2);
                }
                // Seeds 0 to 39 make the 40 placements repeatable; from the origin (8, 64, 8),
                // Trees samples offsets 0 to 15, so every tree stays inside the rebuilt 48 by 48
                // area.
                for (int seed = 0; seed < 40; seed++) new TaintedLandContent.Trees().place(new FeaturePlaceContext<>(Optional.empty(), level, gen, RandomSource.create(seed), base.offset(8, 64, 8), NoneFeatureConfiguration.INSTANCE));
                int logCount = 0;
                for (int x = -8; x < 40; x++) for (int z = -8; z < 40; z++) for (int y = 60; y < 120; y++) if (level.getBlockState(base.offset(x, y, z)).is(Blocks.OAK_LOG)) logCount++;
                if (water) waterLogs = logCount; else grassLogs = logCount;
            }
            check(waterLogs == 0, "no tainted-land trees placed on open water: " + waterLogs + " logs");
            check(grassLogs > 0, "control: tainted-land trees still grow on grass: " + grassLogs + " logs");
            String summary = "TC4_TAINTED_LAND ALL PASS natural climate/25 chunks at " + center + " crust=" + crust
                    + " fibres=" + fibres + " attached=" + attached + " oakLogs=" + logs + " shardOres=" + ores
                    + " original colours/spawns\n";
            Files.writeString(Path.of("tainted-land-audit.txt"), summary);
            System.out.print(summary);
        } catch (Exception exception) {
            // Wraps any failure, including a failed check; finally still halts the server whether
            // the audit passed or failed.
            throw new IllegalStateException("Natural tainted land audit failed", exception);
        } finally { server.halt(false); }
    }
}

/*
 * Measures how much tainted land the world's biome source produces and checks that generating
 * chunks near a patch does not taint more than predicted, active only when
 * tc4modern.taintAreaAuditOnly is set. At client tick 40 it hands all the work to the integrated
 * server thread. That task samples the biome source directly at quart height 16, first on a dense
 * 4096-block grid for area shares and connected patch sizes, then on a sparse 16384-block grid. It
 * then generates a 31x31 chunk square around a tainted sample and compares the stored chunk biomes
 * with the source's prediction. Finally it prints TC4_TAINT lines and stops the client.
 */
package dev.dalmetec.tc4modern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Measures taint patch sizes with the world's biome source, and checks that chunk
 * generation near a patch does not taint more chunks than the biome source predicts.
 */
@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT)
final class TaintAreaAudit {
    static int ticks;

    @SubscribeEvent
    static void tick(ClientTickEvent.Post event) {
        if (!Boolean.getBoolean("tc4modern.taintAreaAuditOnly")) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;
        // ticks keeps counting after 40, so the audit body runs only once.
        if (++ticks != 40) return;

        IntegratedServer server = mc.getSingleplayerServer();
        server.execute(() -> {
            ServerLevel level = server.overworld();
            ServerChunkCache chunks = level.getChunkSource();
            BiomeSource source = chunks.getGenerator().getBiomeSource();
            Climate.Sampler sampler = chunks.randomState().sampler();

            // These counters cover a 4096-block square at (40000, -40000), sampled every 16 blocks
            // for 256x256 = 65536 samples, so total is never zero.
            int taint = 0, forest = 0, total = 0, land = 0;
            int ox = 40000, oz = -40000;
            for (int x = 0; x < 4096; x += 16)
                for (int z = 0; z < 4096; z += 16) {
                    // Addition binds tighter than the shift, so this is (ox + x) >> 2, the quart
                    // coordinate. For example, block x 40016 becomes quart 10004.
                    Holder<Biome> biome = source.getNoiseBiome(ox + x >> 2, 16, oz + z >> 2, sampler);
                    total++;
                    if (biome.is(TaintBiomes.TAINTED_LAND)) {
                        taint++;
                    } else if (biome.unwrapKey().map(k -> k.location().getPath().equals("magical_forest")).orElse(false)) {
                        forest++;
                    }
                    // A sample counts as land when it has neither the ocean nor the river tag;
                    // land is the base for the "of land" percentage.
                    if (!biome.is(net.minecraft.tags.BiomeTags.IS_OCEAN)
                            && !biome.is(net.minecraft.tags.BiomeTags.IS_RIVER)) {
                        land++;
                    }
                }

            // Connected-patch sizes inside a 4096x4096 area (256px at 16-block res).
            // Track both our taint and, for comparison, vanilla's cherry grove patches.
            for (String key : new String[] {"tc4modern:tainted_land", "minecraft:cherry_grove"}) {
                // Each cell holds one sample per 16-block step, so patch sizes come out in
                // chunk-sized cells.
                boolean[][] grid = new boolean[256][256];
                for (int x = 0; x < 256; x++)
                    for (int z = 0; z < 256; z++) {
                        grid[x][z] = source.getNoiseBiome(ox + x * 16 >> 2, 16, oz + z * 16 >> 2, sampler)
                            .unwrapKey().map(k -> k.location().toString().equals(key)).orElse(false);
                    }
                java.util.ArrayList<Integer> sizes = new java.util.ArrayList<>();
                boolean[][] seen = new boolean[256][256];
                for (int x = 0; x < 256; x++)
                    for (int z = 0; z < 256; z++) {
                        // Flood fills each unseen matching cell with an explicit stack and 4-way
                        // neighbours. Cells are marked seen when pushed, so each cell is counted
                        // once and diagonal touches start separate patches.
                        if (!grid[x][z] || seen[x][z]) continue;
                        int size = 0;
                        java.util.ArrayDeque<int[]> stack = new java.util.ArrayDeque<>();
                        stack.push(new int[] {x, z});
                        seen[x][z] = true;
                        while (!stack.isEmpty()) {
                            int[] cell = stack.pop();
                            size++;
                            for (int[] step : new int[][] {{1,0},{-1,0},{0,1},{0,-1}}) {
                                int nx = cell[0] + step[0], nz = cell[1] + step[1];
                                if (nx >= 0 && nz >= 0 && nx < 256 && nz < 256 && grid[nx][nz] && !seen[nx][nz]) {
                                    seen[nx][nz] = true;
                                    stack.push(new int[] {nx, nz});
                                }
                            }
                        }
                        sizes.add(size);
                    }
                // After the sort, size/2 picks the median, or the upper middle when the count is
                // even, and the last entry is the largest patch.
                sizes.sort(null);
                int sum = sizes.stream().mapToInt(Integer::intValue).sum();
                System.out.printf("TC4_TAINT %s patches=%d total=%d chunks median=%d max=%d chunks%n", key, sizes.size(), sum,
                    sizes.isEmpty() ? 0 : sizes.get(sizes.size() / 2), sizes.isEmpty() ? 0 : sizes.get(sizes.size() - 1));
            }

            // Wide scan: how much of a 16384^2 area is tainted?
            int taintedCount = 0, cherryCount = 0, count = 0;
            // Steps of 64 over a square from -8192 to 8192 give another 256x256 samples, so count
            // is 65536.
            for (int x = 0; x < 16384; x += 64)
                for (int z = 0; z < 16384; z += 64) {
                    Holder<Biome> biome = source.getNoiseBiome(x - 8192 >> 2, 16, z - 8192 >> 2, sampler);
                    count++;
                    if (biome.is(TaintBiomes.TAINTED_LAND)) {
                        taintedCount++;
                    } else if (biome.unwrapKey().map(k -> k.location().getPath().equals("cherry_grove")).orElse(false)) {
                        cherryCount++;
                    }
                }
            System.out.printf("TC4_TAINT wide 16384^2: tainted=%.2f%% cherry_grove=%.2f%%%n",
                100.0 * taintedCount / count, 100.0 * cherryCount / count);

            // The band property is only echoed here. Dividing by Math.max(1, land) keeps an
            // all-water sample from dividing by zero.
            System.out.printf("TC4_TAINT band=%s tainted=%.2f%% of area (%.2f%% of land), magical_forest=%.2f%%%n",
                System.getProperty("tc4modern.taintBand", ".3334"),
                100.0 * taint / total, 100.0 * taint / Math.max(1, land), 100.0 * forest / total);

            // Pick an area far from spawn, likely not generated yet, then compare
            // predicted tainted chunks against the chunks actually produced.
            int fx = 0, fz = 0;
            boolean found = false;
            // The offset changes with the current second, from 200000 up to 200000 + 4999*64 =
            // 519936, so each run tests a different area that is unlikely to be generated yet.
            int base = 200_000 + (int) ((System.currentTimeMillis() / 1000) % 5000) * 64;
            for (int x = 0; x < 16384 && !found; x += 64)
                for (int z = 0; z < 16384 && !found; z += 64) {
                    // Stops at the first tainted sample; fx and fz become its block coordinates.
                    if (source.getNoiseBiome(x + base >> 2, 16, z + base >> 2, sampler).is(TaintBiomes.TAINTED_LAND)) {
                        fx = x + base;
                        fz = z + base;
                        found = true;
                    }
                }
            if (found) {
                int predicted = 0, generated = 0, radius = 15;
                // Shifting right by 4 turns block coordinates into chunk coordinates. The square
                // spans 31x31 = 961 chunks around that chunk.
                int cx0 = fx >> 4, cz0 = fz >> 4;
                for (int cx = -radius; cx <= radius; cx++)
                    for (int cz = -radius; cz <= radius; cz++) {
                        boolean hit = false;
                        for (int qx = 0; qx < 4; qx++)
                            for (int qz = 0; qz < 4; qz++)
                                hit |= source.getNoiseBiome((cx0 + cx << 2) + qx, 16, (cz0 + cz << 2) + qz, sampler)
                                    .is(TaintBiomes.TAINTED_LAND);
                        if (hit) predicted++;
                    }
                for (int cx = -radius; cx <= radius; cx++)
                    for (int cz = -radius; cz <= radius; cz++) {
                        // Loading with status FULL and true generates the chunk if needed, so the
                        // same 16 columns are then read from what generation actually stored.
                        net.minecraft.world.level.chunk.ChunkAccess ch = level.getChunk(cx0 + cx, cz0 + cz,
                            net.minecraft.world.level.chunk.status.ChunkStatus.FULL, true);
                        boolean hit = false;
                        for (int qx = 0; qx < 4; qx++)
                            for (int qz = 0; qz < 4; qz++)
                                hit |= ch.getNoiseBiome((cx0 + cx << 2) + qx, 16, (cz0 + cz << 2) + qz)
                                    .is(TaintBiomes.TAINTED_LAND);
                        if (hit) generated++;
                    }
                System.out.printf("TC4_TAINT generation check near %d,%d: predicted tainted chunks=%d generated=%d of %d -> %s%n",
                    fx, fz, predicted, generated, (2 * radius + 1) * (2 * radius + 1),
                    generated <= predicted * 1.3 + 4 ? "TC4_TAINT PASS no cascade" : "TC4_TAINT FAIL taint cascades");
            } else {
                System.out.println("TC4_TAINT no patch found for the generation check");
            }
            // Hands the stop back to the client thread, because this code runs on the server
            // thread.
            mc.execute(mc::stop);
        });
    }
}

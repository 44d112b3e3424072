/*
 * Runs a one-shot self-test of the worldgen options on server start when the system property
 * tc4modern.worldgenConfigAudit is true. It expects a TOML that disables every switch and sets
 * node rarity 1, special rarity 3 and both biome weights 0. Each check either prints a PASS line
 * or throws, and any exception is rewrapped so the audit fails loudly. The test places real
 * features into a prepared overworld column and briefly flips AURA and STRUCTURES on to observe
 * the random bounds they draw. It halts the server in every case once finished.
 */
package dev.dalmetec.tc4modern;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

@EventBusSubscriber(modid = "tc4modern")
final class WorldgenConfigAudit {
    /**
     * Throws before printing, so a failing condition never produces a PASS line.
     */
    static void check(boolean condition, String message) {
        if (!condition)
            throw new IllegalStateException("TC4_WORLDGEN_CONFIG FAIL " + message);
        System.out.println("TC4_WORLDGEN_CONFIG PASS " + message);
    }

    @SubscribeEvent
    static void started(ServerStartedEvent event) {
        if (!Boolean.getBoolean("tc4modern.worldgenConfigAudit"))
            return;
        MinecraftServer server = event.getServer();
        ServerLevel level = server.overworld();
        try {
            check(!WorldgenConfig.aura() && !WorldgenConfig.structures() && !WorldgenConfig.cinnabar()
                    && !WorldgenConfig.amber() && !WorldgenConfig.infused() && !WorldgenConfig.trees()
                    && !WorldgenConfig.taint(), "all seven generation switches read from isolated TOML");
            check(WorldgenConfig.nodeRarity() == 1 && WorldgenConfig.specialRarity() == 3
                    && WorldgenConfig.forestWeight() == 0 && WorldgenConfig.taintWeight() == 0,
                    "nondefault rarity and zero biome weights loaded");
            check(level.getChunkSource().getGenerator().getBiomeSource().possibleBiomes().stream()
                            .noneMatch(b -> b.is(MagicalForestContent.BIOME) || b.is(TaintBiomes.TAINTED_LAND)),
                    "zero biome weights remove both natural climate regions");
            // Builds a stone floor under eight air blocks at y 180 to 187 so each feature has
            // valid ground; flag 3 updates neighbours and notifies clients.
            BlockPos origin = new BlockPos(320, 180, 320);
            for (int y = -1; y <= 7; ++y)
                level.setBlock(origin.above(y), y == -1 ? Blocks.STONE.defaultBlockState()
                        : Blocks.AIR.defaultBlockState(), 3);
            FeaturePlaceContext<NoneFeatureConfiguration> context = new FeaturePlaceContext<>(Optional.empty(), level,
                    level.getChunkSource().getGenerator(), RandomSource.create(42L), origin,
                    NoneFeatureConfiguration.INSTANCE);
            // Every switch is off, so each feature's place must return false; a true result here
            // means that feature ignores its config gate.
            for (Feature<NoneFeatureConfiguration> feature : List.of(new AuraNodeFeature(),
                    new ObsidianTotems.TotemFeature(), new HilltopStonesFeature(), new MoundFeature(),
                    new CrimsonRingFeature(), new NaturalGreatwoodFeature(), SilverwoodContent.FEATURE.get(),
                    new CinderpearlFeature(), new ShardOreFeature(), new CinnabarAmberFeature()))
                check(!feature.place(context), "actual disabled feature refuses: " + feature.getClass().getSimpleName());
            // Confirms the refusals left the column untouched: air at the origin and the stone
            // floor still below it.
            check(level.isEmptyBlock(origin) && level.getBlockState(origin.below()).is(Blocks.STONE),
                    "disabled features do not modify prepared terrain");
            // Turned on only long enough to show that rarity 1 lets a node spawn, then switched
            // back off.
            WorldgenConfig.AURA.set(true);
            check(new AuraNodeFeature().place(context), "node rarity one generates an actual wild node");
            WorldgenConfig.AURA.set(false);
            // Random sources below record every bound they are asked for.
            HashSet<Integer> bounds = new HashSet<>();
            LegacyRandomSource source = new LegacyRandomSource(42L) { public int nextInt(int bound) { bounds.add(bound); return super.nextInt(bound); } };
            BlockPos nodePos = origin.offset(10, 0, 10);
            level.removeBlock(nodePos, false);
            // With special rarity 3 the generator should ask for nextInt(3) and for the modifier
            // bound floor(3/2) = 1; both must appear among the recorded bounds.
            check(AuraNodeFeature.createRandomNodeAt(level, nodePos, source, false, false, false)
                    && bounds.contains(3) && bounds.contains(1), "actual node generator uses configured special rarity three and modifier divisor one");
            WorldgenConfig.STRUCTURES.set(true);
            boolean totem = false;
            bounds.clear();
            BlockPos totemOrigin = origin.offset(32, 0, 32);
            for (int y = -1; y <= 7; ++y)
                level.setBlock(totemOrigin.above(y), y == -1 ? Blocks.STONE.defaultBlockState()
                        : Blocks.AIR.defaultBlockState(), 3);
            LegacyRandomSource totemSource;
            // Totem placement is random, so up to 100 seeds are tried until one succeeds; bounds
            // accumulates across all attempts, and 10 is ten times node rarity 1.
            for (int seed = 0; seed < 100 && !totem; ++seed) {
                int testSeed = seed;
                totemSource = new LegacyRandomSource(testSeed) { public int nextInt(int bound) { bounds.add(bound); return super.nextInt(bound); } };
                totem = new ObsidianTotems.TotemFeature().place(new FeaturePlaceContext<>(Optional.empty(), level,
                        level.getChunkSource().getGenerator(), totemSource, totemOrigin, NoneFeatureConfiguration.INSTANCE));
            }
            check(totem && bounds.contains(10), "actual totem rarity uses ten times configured node rarity");
            // The End is expected to refuse a totem even with STRUCTURES on.
            ServerLevel end = server.getLevel(Level.END);
            check(!new ObsidianTotems.TotemFeature().place(new FeaturePlaceContext<>(Optional.empty(), end,
                    end.getChunkSource().getGenerator(), RandomSource.create(1L), origin,
                    NoneFeatureConfiguration.INSTANCE)), "End rejects natural totems as original generation dispatcher does");
            // Restores the switch so the disabled state the earlier checks relied on is back.
            WorldgenConfig.STRUCTURES.set(false);
            System.out.println("TC4_WORLDGEN_CONFIG ALL PASS real TOML gates, disabled climate regions, configured node rolls and overworld-only totems");
        } catch (Exception ex) {
            throw new IllegalStateException("Worldgen config audit failed", ex);
        } finally {
            // Runs after success or failure, so an audit run never leaves the server up.
            server.halt(false);
        }
    }
}

/*
 * Runs an integration check at server start when the tc4modern.taintConfigAudit system property is
 * true. It requires a loaded config with zero spread and flux taint off, then builds test sites in
 * the overworld and calls real block ticks with fixed randoms. The first failed check throws and
 * ends the run, and the server halts afterwards either way. The run rewrites live config values
 * and leaves SPREAD at 0 and FROM_FLUX false.
 */
package dev.dalmetec.tc4modern;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

/** Opt-in server start check of the loaded taint configuration and the ticks that read it. */
@EventBusSubscriber(modid = "tc4modern")
final class TaintConfigAudit {
    /**
     * Prints a PASS line or throws, so each later check runs only after all earlier ones have
     * passed.
     */
    static void check(boolean good, String text) {
        if (!good) throw new IllegalStateException("TC4_TAINT_CONFIG FAIL " + text);
        System.out.println("TC4_TAINT_CONFIG PASS " + text);
    }

    /**
     * Gives 1 for bound 3 and for bound 25, and 0 for every other bound; in TaintBlock.tick this
     * puts the target at the same x and z, three blocks down.
     */
    static final RandomSource RANDOM = new LegacyRandomSource(1L) {
        @Override
        public int nextInt(int bound) {
            return bound == 3 ? 1 : bound == 25 ? 1 : 0;
        }
    };

    /**
     * Resets the column at pos to the plains biome through TaintBiomes.setColumn.
     */
    static void plain(ServerLevel level, BlockPos pos) {
        TaintBiomes.setColumn(level, pos, level.registryAccess().registryOrThrow(Registries.BIOME)
                .getHolderOrThrow(Biomes.PLAINS));
    }

    /**
     * Puts stone below pos and on its four sides, with air above; callers then overwrite the north
     * and south sides.
     */
    static void surround(ServerLevel level, BlockPos pos) {
        level.setBlock(pos.below(), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(pos.above(), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        for (Direction d : Direction.Plane.HORIZONTAL)
            level.setBlock(pos.relative(d), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
    }

    @SubscribeEvent
    static void started(ServerStartedEvent event) {
        if (!Boolean.getBoolean("tc4modern.taintConfigAudit")) return;
        MinecraftServer server = event.getServer();
        try {
            // Fails at once unless the loaded file actually set spread to 0 and flux taint off.
            check(WarpConfig.SPEC.isLoaded() && TaintConfig.spreadRate() == 0
                && !TaintConfig.fromFlux(), "actual TOML loaded zero spread and disabled flux taint");
            ServerLevel level = server.overworld();
            BlockPos base = new BlockPos(512, 180, 512);
            // Runs the same spread test on a taint soil block at x 512 and on a fibre block 32
            // blocks east.
            for (boolean fibre : new boolean[]{false, true}) {
                BlockPos pos = base.offset(fibre ? 32 : 0, 0, 0);
                plain(level, pos);
                surround(level, pos);
                // Two inert variant-2 neighbours give the two adjacent taint blocks that biome
                // spread needs, and they do not tick themselves.
                level.setBlock(pos.north(), TC4Modern.TAINT.get().defaultBlockState()
                    .setValue(TaintBlock.VARIANT, 2), Block.UPDATE_ALL);
                level.setBlock(pos.south(), TC4Modern.TAINT.get().defaultBlockState()
                    .setValue(TaintBlock.VARIANT, 2), Block.UPDATE_ALL);
                // The soil case uses variant 1, so TaintBlock.tick skips crustFall.
                BlockState state = fibre ? TC4Modern.TAINT_FIBRES.get().defaultBlockState()
                    : TC4Modern.TAINT.get().defaultBlockState().setValue(TaintBlock.VARIANT, 1);
                level.setBlock(pos, state, Block.UPDATE_ALL);
                TaintConfig.SPREAD.set(0);
                if (fibre) TC4Modern.TAINT_FIBRES.get().tick(state, level, pos, RANDOM);
                else TC4Modern.TAINT.get().tick(state, level, pos, RANDOM);
                check(!TaintBiomes.isTainted(level, pos),
                    "actual " + (fibre ? "fibre" : "soil") + " tick cannot spread biome at zero");
                // Places the block under test again, because the first tick may have replaced it.
                level.setBlock(pos, state, Block.UPDATE_ALL);
                TaintConfig.SPREAD.set(1);
                if (fibre) TC4Modern.TAINT_FIBRES.get().tick(state, level, pos, RANDOM);
                else TC4Modern.TAINT.get().tick(state, level, pos, RANDOM);
                check(TaintBiomes.isTainted(level, pos),
                    "actual " + (fibre ? "fibre" : "soil") + " tick spreads biome when enabled");
            }

            // Spread stays at 0 from here on, so the goo and growth checks run with biome spread
            // off.
            TaintConfig.SPREAD.set(0);
            BlockPos goo = base.offset(64, 0, 0);
            plain(level, goo);
            surround(level, goo);
            // Goo at AMOUNT 8 is expected to stay goo while flux taint is off, and to become
            // fibres in tainted biome once it is on.
            BlockState state = TC4Modern.FLUX_GOO.get().defaultBlockState().setValue(FluxBlock.AMOUNT, 8);
            level.setBlock(goo, state, Block.UPDATE_ALL);
            TC4Modern.FLUX_GOO.get().tick(state, level, goo, RANDOM);
            check(level.getBlockState(goo).is(TC4Modern.FLUX_GOO.get()) && !TaintBiomes.isTainted(level, goo),
                "actual concentrated goo tick preserves goo and plains with flux taint disabled");
            TaintConfig.FROM_FLUX.set(true);
            TC4Modern.FLUX_GOO.get().tick(state, level, goo, RANDOM);
            check(level.getBlockState(goo).is(TC4Modern.TAINT_FIBRES.get()) && TaintBiomes.isTainted(level, goo),
                "actual concentrated goo tick creates fibres and tainted biome when enabled");
            TaintConfig.FROM_FLUX.set(false);

            // The growth site is tainted first; then an oak log under fibres, next to an inert
            // taint block, is expected to become taint even at zero spread.
            BlockPos growth = base.offset(96, 0, 0);
            surround(level, growth);
            TaintBiomes.spread(level, growth);
            level.setBlock(growth, TC4Modern.TAINT_FIBRES.get().defaultBlockState(), Block.UPDATE_ALL);
            level.setBlock(growth.below(), Blocks.OAK_LOG.defaultBlockState(), Block.UPDATE_ALL);
            level.setBlock(growth.below().north(), TC4Modern.TAINT.get().defaultBlockState()
                .setValue(TaintBlock.VARIANT, 2), Block.UPDATE_ALL);
            // Returns 2 for bound 5 and 1 for every other bound.
            LegacyRandomSource growthRandom = new LegacyRandomSource(1L) {
                @Override
                public int nextInt(int bound) {
                    return bound == 3 ? 1 : bound == 5 ? 2 : 1;
                }
            };
            TC4Modern.TAINT_FIBRES.get().tick(level.getBlockState(growth), level, growth, growthRandom);
            check(level.getBlockState(growth.below()).is(TC4Modern.TAINT.get()),
                "zero biome spread retains actual infected-wood conversion inside existing taint");
            System.out.println("TC4_TAINT_CONFIG ALL PASS loaded configuration, real soil/fibre biome ticks, flux goo conversion and existing-biome growth");
        } finally {
            // Halts the server whether the checks passed or threw.
            server.halt(false);
        }
    }
}

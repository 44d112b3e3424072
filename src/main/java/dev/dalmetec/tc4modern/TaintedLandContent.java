/*
 * Adds tainted land to overworld generation through two features and, after common setup, a
 * TerraBlender region that is registered only when the config enables taint with a positive
 * weight. The region either replaces plains, forest and taiga outright under a system property, or
 * copies the vanilla overworld climate table and splits the humidity range of each host entry into
 * three bands, the centre band becoming tainted land. Trees scatters oaks and big oaks.
 * Decorations adds taint rocks and fibres and recolours sampled columns to the tainted biome, and
 * both decorations paths go through placeFibre, which writes only fibres that gain a visible face.
 */
package dev.dalmetec.tc4modern;

import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.data.worldgen.features.TreeFeatures;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.BlockStateConfiguration;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

import terrablender.api.ModifiedVanillaOverworldBuilder;
import terrablender.api.RegionType;
import terrablender.api.Regions;

@EventBusSubscriber(modid = "tc4modern", bus = EventBusSubscriber.Bus.MOD)
final class TaintedLandContent {
    @SubscribeEvent
    static void register(RegisterEvent event) {
        // Trees is also built directly, outside the registry, by the audit's test plots.
        event.register(Registries.FEATURE, registry -> {
            registry.register(AlchemyContent.id("tainted_trees"), new Trees());
            registry.register(AlchemyContent.id("tainted_decorations"), new Decorations());
        });
    }

    @SubscribeEvent
    static void setup(FMLCommonSetupEvent event) {
        // enqueueWork defers region registration until after parallel setup; a zero or negative
        // weight leaves tainted land out of the climate table.
        event.enqueueWork(() -> {
            if (WorldgenConfig.taint() && WorldgenConfig.taintWeight() > 0) Regions.register(new Region());
        });
    }

    static final class Region extends terrablender.api.Region {
        Region() { super(AlchemyContent.id("tainted_land"), RegionType.OVERWORLD, WorldgenConfig.taintWeight()); }

        @Override
        public void addBiomes(Registry<Biome> registry, Consumer<Pair<Climate.ParameterPoint, ResourceKey<Biome>>> mapper) {
            // Legacy route, enabled by system property: wholly replaces these vanilla biomes.
            if (Boolean.getBoolean("tc4modern.taintLegacyRegion")) {
                // Swaps each listed vanilla biome for tainted land at every climate point it
                // occupies in this region.
                addModifiedVanillaOverworldBiomes(mapper, builder -> {
                    builder.replaceBiome(Biomes.PLAINS, TaintBiomes.TAINTED_LAND);
                    builder.replaceBiome(Biomes.FOREST, TaintBiomes.TAINTED_LAND);
                    builder.replaceBiome(Biomes.TAIGA, TaintBiomes.TAINTED_LAND);
                });
                return;
            }
            // Preserve the vanilla base climate and insert Tainted Land as a deterministic
            // centre patch of selected hosts. The two flanking humidity bands retain their
            // original biome identities; the centre band keeps all other climate dimensions.
            Set<ResourceKey<Biome>> hosts = Set.of(Biomes.PLAINS, Biomes.FOREST, Biomes.TAIGA);
            // Entries whose biome is not one of the three hosts pass through unchanged; each host
            // entry is split, and each piece keeps the host biome unless split marks it as the
            // centre.
            new ModifiedVanillaOverworldBuilder().build().forEach(pair -> {
                Climate.ParameterPoint point = pair.getFirst();
                if (!hosts.contains(pair.getSecond())) { mapper.accept(pair); return; }
                for (Pair<Climate.ParameterPoint, Boolean> part : split(point)) {
                    mapper.accept(Pair.of(part.getFirst(), part.getSecond() ? TaintBiomes.TAINTED_LAND : pair.getSecond()));
                }
            });
        }

        /**
         * Slices only humidity; weirdness stays a one-element list, so the loop yields one point
         * when slices leaves the range whole, or three points otherwise.
         */
        static List<Pair<Climate.ParameterPoint, Boolean>> split(Climate.ParameterPoint base) {
            ArrayList<Pair<Climate.ParameterPoint, Boolean>> out = new ArrayList<>();
            // The band fraction comes from the tc4modern.taintBand system property, defaulting to
            // .3334; a non-numeric value makes parseDouble throw.
            List<Climate.Parameter> humidities = slices(base.humidity(), Double.parseDouble(System.getProperty("tc4modern.taintBand", ".3334")));
            List<Climate.Parameter> weirdnesses = List.of(base.weirdness());
            for (int h = 0; h < humidities.size(); h++) for (int w = 0; w < weirdnesses.size(); w++) {
                Climate.ParameterPoint point = new Climate.ParameterPoint(base.temperature(), humidities.get(h),
                        base.continentalness(), base.erosion(), base.depth(), weirdnesses.get(w), base.offset());
                // Only the central humidity band becomes Tainted Land; its neighbours
                // retain their host identity.
                boolean centre = humidities.size() == 3 && h == 1;
                // When slicing returned the range unchanged, the single point is flagged false, so
                // that host keeps its whole humidity range.
                out.add(Pair.of(point, centre));
            }
            return out;
        }

        /**
         * The two outer bands share the width left over by the centre equally; for min 0, max 9000
         * and fraction .3334, each side is (long)(9000 × .6666 / 2) = 2999, so the bands are [0,
         * 2999], [2999, 6001] and [6001, 9000].
         */
        static List<Climate.Parameter> slices(Climate.Parameter range, double fraction) {
            long min = range.min(), max = range.max(), width = max - min;
            long startA = min + (long)(width * (1.0 - fraction) / 2.0);
            long startB = max - (long)(width * (1.0 - fraction) / 2.0);
            // Returns the whole range when it is narrower than 3 units, when the sides leave no
            // centre, or when the lower side would be empty, as happens with a fraction of 1 or
            // more.
            if (width < 3 || startA >= startB || startA <= min) return List.of(range);
            return List.of(new Climate.Parameter(min, startA), new Climate.Parameter(startA, startB), new Climate.Parameter(startB, max));
        }
    }

    static final class Trees extends Feature<NoneFeatureConfiguration> {
        Trees() { super(NoneFeatureConfiguration.CODEC); }
        @Override public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> context) {
            WorldGenLevel level = context.level();
            RandomSource random = context.random();
            boolean placed = false;
            // Two trees per call, with a one in ten chance of a third.
            int count = 2 + (random.nextInt(10) == 0 ? 1 : 0);
            for (int i = 0; i < count; i++) {
                // Ignoring leaves, the heightmap gives the first free block above the ground or
                // any trunks in a random column 0 to 15 blocks from the origin.
                BlockPos top = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                        context.origin().offset(random.nextInt(16), 0, random.nextInt(16)));
                // One try in eight grows a big oak, with no ground or fluid test in this method;
                // otherwise a vanilla oak is placed only on dirt-tagged ground with no fluid at
                // its base.
                if (random.nextInt(8) == 0) placed |= MagicalForestTrees.growBigOak(level, random, top);
                else if (level.getBlockState(top.below()).is(BlockTags.DIRT) && level.getFluidState(top).isEmpty()) {
                    placed |= level.registryAccess().registryOrThrow(Registries.CONFIGURED_FEATURE).getOrThrow(TreeFeatures.OAK)
                            .place(level, context.chunkGenerator(), random, top);
                }
            }
            // True if at least one tree was placed.
            return placed;
        }
    }

    /** Places a fibre only when the current world can accept its visible attachment. */
    static void placeFibre(WorldGenLevel level, BlockPos pos) {
        TaintFibresBlock fibres = TC4Modern.TAINT_FIBRES.get();
        // attach works out which faces the fibre can show at pos; a state with no face set is
        // dropped, so this method never writes a faceless fibre.
        var state = fibres.attach(fibres.defaultBlockState(), level, pos);
        if (TaintFibresBlock.FACES.values().stream().anyMatch(state::getValue)) {
            level.setBlock(pos, state, 2);
        }
    }

    static final class Decorations extends Feature<NoneFeatureConfiguration> {
        Decorations() { super(NoneFeatureConfiguration.CODEC); }
        @Override public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> context) {
            WorldGenLevel level = context.level();
            RandomSource random = context.random();
            BlockPos origin = context.origin();
            // Zero to two taint rocks, each on the surface 8 to 23 blocks from the origin in x and
            // z.
            int stones = random.nextInt(3);
            for (int i = 0; i < stones; i++) {
                BlockPos pos = level.getHeightmapPos(Heightmap.Types.WORLD_SURFACE_WG,
                        origin.offset(random.nextInt(16) + 8, 0, random.nextInt(16) + 8));
                Feature.FOREST_ROCK.place(new BlockStateConfiguration(TC4Modern.TAINT.get().defaultBlockState()),
                        level, context.chunkGenerator(), random, pos);
            }
            // Ten tries: a fibre goes on top of grass, or takes the place of a replaceable block
            // that sits on grass.
            for (int attempt = 0; attempt < 10; attempt++) {
                BlockPos surface = level.getHeightmapPos(Heightmap.Types.WORLD_SURFACE_WG,
                        origin.offset(random.nextInt(16), 0, random.nextInt(16))).below();
                BlockState floor = level.getBlockState(surface);
                if (floor.is(Blocks.GRASS_BLOCK)) {
                    placeFibre(level, surface.above());
                } else if (floor.canBeReplaced() && level.getBlockState(surface.below()).is(Blocks.GRASS_BLOCK)) {
                    placeFibre(level, surface);
                }
            }
            // Recolour sampled columns to Tainted Land and attach fibres to the first
            // air block found above the terrain when it touches a solid block.
            Holder.Reference<Biome> tainted = level.registryAccess().registryOrThrow(Registries.BIOME)
                    .getHolderOrThrow(TaintBiomes.TAINTED_LAND);
            // Eight random columns per call. Each walk starts at y 11, or one block above the
            // build floor if that is higher, and climbs to the first empty block, which can be an
            // underground cavity, or stops one below the build top.
            for (int i = 0; i < 8; i++) {
                int x = origin.getX() + random.nextInt(16), z = origin.getZ() + random.nextInt(16);
                BlockPos column = new BlockPos(x, Math.max(11, level.getMinBuildHeight() + 1), z);
                while ((column.getY() < level.getMaxBuildHeight() - 1) && !level.isEmptyBlock(column)) column = column.above();
                // Runs before the emptiness check, so a column is recoloured even when its walk
                // ended on a filled block at the top.
                if (!level.getBiome(column).is(TaintBiomes.TAINTED_LAND)) TaintBiomes.setColumnInChunk(level, column, tainted);
                if (!level.isEmptyBlock(column)) continue;
                // A fibre is tried only when one of the six neighbours renders as a full solid
                // block, and placeFibre still drops it if no face attaches.
                for (Direction face : Direction.values()) {
                    if (level.getBlockState(column.relative(face)).isSolidRender(level, column.relative(face))) {
                        placeFibre(level, column);
                        break;
                    }
                }
            }
            // Reports success even when nothing was changed.
            return true;
        }
    }
}

// Stand-in for net.minecraft.world.level.levelgen.placement.PlacedFeature (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.level.levelgen.placement;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryFileCodec;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;

/** A configured feature with its placement steps, as a datapack's {@code worldgen/placed_feature} entry gives it. */
public class PlacedFeature {
    public static final Codec<PlacedFeature> DIRECT_CODEC = RecordCodecBuilder.create(i -> i.group(
            ConfiguredFeature.CODEC.fieldOf("feature").forGetter(p -> p.feature),
            PlacementModifier.CODEC.listOf().fieldOf("placement").forGetter(p -> p.placement)
    ).apply(i, PlacedFeature::new));
    public static final Codec<Holder<PlacedFeature>> CODEC = RegistryFileCodec.create(Registries.PLACED_FEATURE, DIRECT_CODEC);
    public static final Codec<List<Holder<PlacedFeature>>> LIST_CODEC = CODEC.listOf();

    public final Holder<ConfiguredFeature<?, ?>> feature;
    public final List<PlacementModifier> placement;

    public PlacedFeature(Holder<ConfiguredFeature<?, ?>> feature, List<PlacementModifier> placement) {
        this.feature = feature;
        // List.copyOf stores an unmodifiable copy, so later changes to the caller's list do not
        // reach this feature, and a null modifier throws NullPointerException. The game's
        // PlacedFeature record keeps the list it is given.
        this.placement = List.copyOf(placement);
    }

    public Holder<ConfiguredFeature<?, ?>> feature() {
        return feature;
    }

    public List<PlacementModifier> placement() {
        return placement;
    }

    public boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos pos) {
        return placeWithContext(new PlacementContext(level, generator, Optional.empty()), random, pos);
    }

    public boolean placeWithBiomeCheck(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos pos) {
        return placeWithContext(new PlacementContext(level, generator, Optional.of(this)), random, pos);
    }

    /** Runs the placement steps from the position, then places the configured feature at every position left. */
    public boolean placeWithContext(PlacementContext context, RandomSource random, BlockPos pos) {
        Stream<BlockPos> positions = Stream.of(pos);
        for (PlacementModifier modifier : placement) {
            Stream<BlockPos> current = positions;
            positions = current.flatMap(p -> modifier.getPositions(context, random, p));
        }
        ConfiguredFeature<?, ?> configured = feature.value();
        AtomicBoolean placed = new AtomicBoolean();
        positions.forEach(p -> {
            if (configured.place(context.getLevel(), context.generator(), random, p)) placed.set(true);
        });
        return placed.get();
    }

    @Override
    public String toString() {
        return "Placed " + feature;
    }
}

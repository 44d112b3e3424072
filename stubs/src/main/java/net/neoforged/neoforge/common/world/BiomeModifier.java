// Stand-in for net.neoforged.neoforge.common.world.BiomeModifier (NeoForge): not the real class; only what tc4modern calls.
package net.neoforged.neoforge.common.world;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.Holder;
import net.minecraft.resources.RegistryFileCodec;
import net.minecraft.world.level.biome.Biome;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * A datapack change to biomes ({@code data/<ns>/neoforge/biome_modifier/<id>.json}), applied to every biome when the
 * server starts, phase by phase.
 */
public interface BiomeModifier {
    Codec<BiomeModifier> DIRECT_CODEC = Codec.lazyInitialized(() -> {
        BiomeModifiers.bootstrap();
        return NeoForgeRegistries.BIOME_MODIFIER_SERIALIZERS.byNameCodec();
    }).dispatch(BiomeModifier::codec, c -> c);
    Codec<Holder<BiomeModifier>> REFERENCE_CODEC = RegistryFileCodec.create(NeoForgeRegistries.Keys.BIOME_MODIFIERS, DIRECT_CODEC);

    void modify(Holder<Biome> biome, Phase phase, ModifiableBiomeInfo.BiomeInfo.Builder builder);

    MapCodec<? extends BiomeModifier> codec();

    enum Phase {
        BEFORE_EVERYTHING, ADD, REMOVE, MODIFY, AFTER_EVERYTHING;
    }
}

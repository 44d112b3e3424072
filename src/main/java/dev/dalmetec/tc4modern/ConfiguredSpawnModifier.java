/*
 * Holds a biome modifier that data files define through CODEC. Its fields are a biome list, one
 * spawner entry, the name of a setting checked with SpawnConfig and an optional halloween flag
 * that defaults to false. modify adds the entry only in the ADD phase, only to listed biomes, and
 * only while the setting is enabled. When the flag is set it also requires the local date to be
 * October 31 at the time modify runs. register puts the codec on the mod bus registry under the
 * configured_spawns id, so data can refer to this modifier type.
 */
package dev.dalmetec.tc4modern;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.time.LocalDate;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.world.BiomeModifier;
import net.neoforged.neoforge.common.world.ModifiableBiomeInfo;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.registries.RegisterEvent;

/** Adds a config-gated spawn entry to the listed biomes. */
@EventBusSubscriber(modid = "tc4modern", bus = EventBusSubscriber.Bus.MOD)
public record ConfiguredSpawnModifier(HolderSet<Biome> biomes,
                                       MobSpawnSettings.SpawnerData spawners,
                                       String setting,
                                       boolean halloween)
        implements BiomeModifier
{
    /**
     * halloween is optional in data, so files that leave it out decode with false and are not tied
     * to the date.
     */
    public static final MapCodec<ConfiguredSpawnModifier> CODEC =
            RecordCodecBuilder.mapCodec(i -> i.group(
                    Biome.LIST_CODEC.fieldOf("biomes").forGetter(
                            ConfiguredSpawnModifier::biomes),
                    MobSpawnSettings.SpawnerData.CODEC.fieldOf("spawners")
                            .forGetter(ConfiguredSpawnModifier::spawners),
                    Codec.STRING.fieldOf("setting").forGetter(
                            ConfiguredSpawnModifier::setting),
                    Codec.BOOL.optionalFieldOf("halloween", false).forGetter(
                            ConfiguredSpawnModifier::halloween)
            ).apply(i, ConfiguredSpawnModifier::new));

    /** True only on October 31. */
    static boolean halloween(LocalDate date)
    {
        return date.getMonthValue() == 10 && date.getDayOfMonth() == 31;
    }

    @Override
    public void modify(Holder<Biome> biome, Phase phase,
                       ModifiableBiomeInfo.BiomeInfo.Builder builder)
    {
        // Acting only in ADD keeps the entry from being added once per phase; when halloween is
        // true, LocalDate.now() uses the system clock and default time zone at the moment biomes
        // are modified.
        if (phase == Phase.ADD && biomes.contains(biome) &&
                SpawnConfig.enabled(setting) && (!halloween || halloween(LocalDate.now()))) {
            // The spawn category is taken from the entity type of the entry, so data does not need
            // to state it.
            builder.getMobSpawnSettings().addSpawn(
                    spawners.type.getCategory(), spawners);
        }
    }

    @Override
    public MapCodec<? extends BiomeModifier> codec()
    {
        return CODEC;
    }

    @SubscribeEvent
    static void register(RegisterEvent event)
    {
        // Registered on the mod bus during RegisterEvent, keyed to the same codec returned by
        // codec().
        event.register(NeoForgeRegistries.Keys.BIOME_MODIFIER_SERIALIZERS,
                helper -> helper.register(
                        AlchemyContent.id("configured_spawns"), CODEC));
    }
}

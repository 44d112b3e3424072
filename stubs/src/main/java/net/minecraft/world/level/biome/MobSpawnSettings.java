// Stand-in for net.minecraft.world.level.biome.MobSpawnSettings (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.level.biome;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.random.Weight;
import net.minecraft.util.random.WeightedEntry;
import net.minecraft.util.random.WeightedRandomList;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

/** The mobs a biome spawns, by category, with weights and group sizes. */
public class MobSpawnSettings {
    public static final MobSpawnSettings EMPTY = new Builder().build();
    /**
     * Reads only creature_spawn_probability and spawners, keyed by lower-cased category name. The
     * spawn_costs field, which the public codec reads, is ignored.
     */
    public static final MapCodec<MobSpawnSettings> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.floatRange(0.0F, 0.9999999F).optionalFieldOf("creature_spawn_probability", 0.1F).forGetter(s -> s.creatureGenerationProbability),
            Codec.unboundedMap(Codec.STRING, SpawnerData.CODEC.listOf()).optionalFieldOf("spawners", Map.of())
                    .forGetter(MobSpawnSettings::spawnersByName)
    ).apply(i, MobSpawnSettings::fromNames));
    public static final Codec<MobSpawnSettings> CODEC = MAP_CODEC.codec();

    public final float creatureGenerationProbability;
    public final Map<MobCategory, WeightedRandomList<SpawnerData>> spawners;

    public MobSpawnSettings(float creatureGenerationProbability, Map<MobCategory, WeightedRandomList<SpawnerData>> spawners) {
        this.creatureGenerationProbability = creatureGenerationProbability;
        this.spawners = spawners;
    }

    private static MobSpawnSettings fromNames(float probability, Map<String, List<SpawnerData>> byName) {
        Builder builder = new Builder();
        builder.creatureGenerationProbability(probability);
        for (MobCategory category : MobCategory.values()) {
            List<SpawnerData> list = byName.get(category.name().toLowerCase(Locale.ROOT));
            if (list != null) for (SpawnerData data : list) builder.addSpawn(category, data);
        }
        return builder.build();
    }

    private Map<String, List<SpawnerData>> spawnersByName() {
        Map<String, List<SpawnerData>> out = new java.util.LinkedHashMap<>();
        spawners.forEach((c, l) -> {
            if (!l.isEmpty()) out.put(c.name().toLowerCase(Locale.ROOT), l.unwrap());
        });
        return out;
    }

    public WeightedRandomList<SpawnerData> getMobs(MobCategory category) {
        return spawners.getOrDefault(category, WeightedRandomList.create());
    }

    public float getCreatureProbability() {
        return creatureGenerationProbability;
    }

    public static class SpawnerData extends WeightedEntry.IntrusiveBase {
        public static final Codec<SpawnerData> CODEC = RecordCodecBuilder.create(i -> i.group(
                BuiltInRegistries.ENTITY_TYPE.byNameCodec().fieldOf("type").forGetter(d -> d.type),
                Weight.CODEC.fieldOf("weight").forGetter(SpawnerData::getWeight),
                Codec.INT.fieldOf("minCount").forGetter(d -> d.minCount),
                Codec.INT.fieldOf("maxCount").forGetter(d -> d.maxCount)
        ).apply(i, SpawnerData::new));

        public final EntityType<?> type;
        public final int minCount;
        public final int maxCount;

        public SpawnerData(EntityType<?> type, int weight, int minCount, int maxCount) {
            this(type, Weight.of(weight), minCount, maxCount);
        }

        /**
         * Keeps the type as given and accepts a minCount above maxCount. The public class turns a
         * type of the MISC category into the pig, and its codec rejects a minCount greater than
         * maxCount.
         */
        public SpawnerData(EntityType<?> type, Weight weight, int minCount, int maxCount) {
            super(weight);
            this.type = type;
            this.minCount = minCount;
            this.maxCount = maxCount;
        }

        @Override
        public String toString() {
            return EntityType.getKey(type) + "*(" + minCount + "-" + maxCount + "):" + getWeight();
        }
    }

    public static class Builder {
        public final Map<MobCategory, List<SpawnerData>> spawners = new EnumMap<>(MobCategory.class);
        public float creatureGenerationProbability = 0.1F;

        public Builder addSpawn(MobCategory category, SpawnerData data) {
            spawners.computeIfAbsent(category, c -> new ArrayList<>()).add(data);
            return this;
        }

        public Builder creatureGenerationProbability(float probability) {
            creatureGenerationProbability = probability;
            return this;
        }

        public List<SpawnerData> getSpawner(MobCategory category) {
            return spawners.computeIfAbsent(category, c -> new ArrayList<>());
        }

        public MobSpawnSettings build() {
            Map<MobCategory, WeightedRandomList<SpawnerData>> map = new EnumMap<>(MobCategory.class);
            spawners.forEach((c, l) -> map.put(c, WeightedRandomList.create(l)));
            return new MobSpawnSettings(creatureGenerationProbability, map);
        }
    }
}

// Part of the stand-in host (not Minecraft or NeoForge code): the loot conditions of the datapack's loot tables, as
// the game's loot predicates read them (on pools, entries and functions).
package standin;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.level.storage.loot.providers.number.NumberProvider;
import net.minecraft.world.level.storage.loot.providers.number.NumberProviders;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * The loot conditions the stand-in reads, by their JSON {@code "condition"}: {@code minecraft:survives_explosion},
 * {@code minecraft:block_state_property} (exact property values) and {@code minecraft:random_chance}.
 */
public final class LootConditions {
    private LootConditions() {
    }

    public interface Condition extends Predicate<LootContext> {
        MapCodec<? extends Condition> codec();
    }

    public static final Map<ResourceLocation, MapCodec<? extends Condition>> TYPES = new LinkedHashMap<>();

    /** Passes unless an explosion broke the block, and then with chance 1 / radius. */
    public record SurvivesExplosion() implements Condition {
        public static final MapCodec<SurvivesExplosion> CODEC = MapCodec.unit(new SurvivesExplosion());

        @Override
        public boolean test(LootContext context) {
            Float radius = context.getParamOrNull(LootContextParams.EXPLOSION_RADIUS);
            return radius == null || context.getRandom().nextFloat() <= 1.0F / radius;
        }

        @Override
        public MapCodec<? extends Condition> codec() {
            return CODEC;
        }
    }

    /** Passes when the broken block is the given one and its properties have the given values. */
    public record BlockStateProperty(Holder<Block> block, Map<String, String> properties) implements Condition {
        public static final MapCodec<BlockStateProperty> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                BuiltInRegistries.BLOCK.holderByNameCodec().fieldOf("block").forGetter(BlockStateProperty::block),
                Codec.unboundedMap(Codec.STRING, Codec.STRING).optionalFieldOf("properties", Map.of())
                        .forGetter(BlockStateProperty::properties)
        ).apply(i, BlockStateProperty::new));

        @Override
        public boolean test(LootContext context) {
            BlockState state = context.getParamOrNull(LootContextParams.BLOCK_STATE);
            if (state == null || !state.is(block)) {
                return false;
            }
            for (Map.Entry<String, String> e : properties.entrySet()) {
                Property<?> property = state.getBlock().getStateDefinition().getProperty(e.getKey());
                if (property == null || !e.getValue().equals(name(state, property))) {
                    return false;
                }
            }
            return true;
        }

        private static <T extends Comparable<T>> String name(BlockState state, Property<T> property) {
            return property.getName(state.getValue(property));
        }

        @Override
        public MapCodec<? extends Condition> codec() {
            return CODEC;
        }
    }

    /** Passes with the given chance. */
    public record RandomChance(NumberProvider chance) implements Condition {
        public static final MapCodec<RandomChance> CODEC = NumberProviders.CODEC.fieldOf("chance")
                .xmap(RandomChance::new, RandomChance::chance);

        @Override
        public boolean test(LootContext context) {
            return context.getRandom().nextFloat() < chance.getFloat(context);
        }

        @Override
        public MapCodec<? extends Condition> codec() {
            return CODEC;
        }
    }

    static {
        TYPES.put(ResourceLocation.withDefaultNamespace("survives_explosion"), SurvivesExplosion.CODEC);
        TYPES.put(ResourceLocation.withDefaultNamespace("block_state_property"), BlockStateProperty.CODEC);
        TYPES.put(ResourceLocation.withDefaultNamespace("random_chance"), RandomChance.CODEC);
    }

    public static final Codec<MapCodec<? extends Condition>> TYPE_CODEC = ResourceLocation.CODEC.comapFlatMap(
            id -> TYPES.containsKey(id) ? DataResult.success(TYPES.get(id)) : DataResult.error(() -> "Unknown loot condition " + id),
            codec -> TYPES.entrySet().stream().filter(e -> e.getValue() == codec).findFirst().orElseThrow().getKey());
    public static final Codec<Condition> CODEC = TYPE_CODEC.dispatch("condition", Condition::codec, c -> c);
    public static final MapCodec<List<Condition>> FIELD = CODEC.listOf().optionalFieldOf("conditions", List.of());

    /** Whether every condition passes. */
    public static boolean all(List<Condition> conditions, LootContext context) {
        for (Condition c : conditions) {
            if (!c.test(context)) {
                return false;
            }
        }
        return true;
    }
}

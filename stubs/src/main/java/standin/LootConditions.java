// Part of the stand-in host (not Minecraft or NeoForge code): the loot conditions of the datapack's loot tables, as
// the game's loot predicates read them (on pools, entries and functions).
package standin;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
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
import java.util.Optional;
import java.util.function.Predicate;

/**
 * The loot conditions the stand-in reads, by their JSON {@code "condition"}: {@code minecraft:survives_explosion},
 * {@code minecraft:block_state_property} (exact property values), {@code minecraft:random_chance} and
 * {@code minecraft:match_tool} (tool items and enchantments).
 */
public final class LootConditions {
    private LootConditions() {
    }

    public interface Condition extends Predicate<LootContext> {
        MapCodec<? extends Condition> codec();
    }

    /**
     * Only the four types put in below can decode; any other condition id, such as the game's
     * inverted or any_of, fails here with an error, unlike the game, which registers those as
     * well.
     */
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
        /**
         * Property values must be exact strings here; a min/max range, which the game accepts for
         * a property, fails to decode.
         */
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

    /**
     * Passes when the tool (item parameter {@code tool}) matches the predicate: its {@code items} (ids or {@code #tags})
     * and the {@code minecraft:enchantments} entries of its {@code predicates} (an enchantment id, {@code #tag} or list,
     * with {@code levels} as a number or {@code min}/{@code max}).
     */
    public record MatchTool(Optional<List<String>> items, List<EnchantmentWanted> enchantments) implements Condition {
        public static final Codec<List<String>> NAMES = Codec.withAlternative(Codec.STRING.listOf(), Codec.STRING, List::of);
        /**
         * Only items and the minecraft:enchantments entry under predicates are read; the item
         * count, components and other predicate entries are skipped and never tested, unlike the
         * game, which checks them. The predicate field is also required here, where the game
         * treats it as optional.
         */
        public static final MapCodec<MatchTool> CODEC = RecordCodecBuilder.<MatchTool>create(i -> i.group(
                NAMES.optionalFieldOf("items").forGetter(MatchTool::items),
                EnchantmentWanted.CODEC.listOf().optionalFieldOf("minecraft:enchantments", List.of()).fieldOf("predicates")
                        .orElse(List.of()).forGetter(MatchTool::enchantments)
        ).apply(i, MatchTool::new)).fieldOf("predicate");

        @Override
        public boolean test(LootContext context) {
            ItemStack tool = context.getParamOrNull(LootContextParams.TOOL);
            if (tool == null) {
                return false;
            }
            if (items.isPresent() && items.get().stream().noneMatch(name -> name.startsWith("#")
                    ? tool.is(TagKey.create(Registries.ITEM, ResourceLocation.parse(name.substring(1))))
                    : BuiltInRegistries.ITEM.getKey(tool.getItem()).equals(ResourceLocation.parse(name)))) {
                return false;
            }
            for (EnchantmentWanted wanted : enchantments) {
                if (tool.getTagEnchantments().entrySet().stream().noneMatch(e -> wanted.test(e.getKey(), e.getIntValue()))) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public MapCodec<? extends Condition> codec() {
            return CODEC;
        }
    }

    /** One enchantment a matched tool must carry, within a level range. */
    public record EnchantmentWanted(Optional<List<String>> enchantments, int min, int max) {
        public static final Codec<int[]> LEVELS = Codec.withAlternative(RecordCodecBuilder.<int[]>create(i -> i.group(
                Codec.INT.optionalFieldOf("min", Integer.MIN_VALUE).forGetter(r -> r[0]),
                Codec.INT.optionalFieldOf("max", Integer.MAX_VALUE).forGetter(r -> r[1])
        ).apply(i, (min, max) -> new int[] {min, max})), Codec.INT, level -> new int[] {level, level});
        public static final Codec<EnchantmentWanted> CODEC = RecordCodecBuilder.create(i -> i.group(
                MatchTool.NAMES.optionalFieldOf("enchantments").forGetter(EnchantmentWanted::enchantments),
                LEVELS.optionalFieldOf("levels", new int[] {Integer.MIN_VALUE, Integer.MAX_VALUE}).forGetter(e -> new int[] {e.min, e.max})
        ).apply(i, (names, levels) -> new EnchantmentWanted(names, levels[0], levels[1])));

        public boolean test(Holder<Enchantment> enchantment, int level) {
            return level >= min && level <= max && (enchantments.isEmpty() || enchantments.get().stream().anyMatch(name ->
                    name.startsWith("#") ? enchantment.is(TagKey.create(Registries.ENCHANTMENT, ResourceLocation.parse(name.substring(1))))
                            : enchantment.is(ResourceLocation.parse(name))));
        }
    }

    static {
        TYPES.put(ResourceLocation.withDefaultNamespace("survives_explosion"), SurvivesExplosion.CODEC);
        TYPES.put(ResourceLocation.withDefaultNamespace("block_state_property"), BlockStateProperty.CODEC);
        TYPES.put(ResourceLocation.withDefaultNamespace("random_chance"), RandomChance.CODEC);
        TYPES.put(ResourceLocation.withDefaultNamespace("match_tool"), MatchTool.CODEC);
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

// Stand-in for net.minecraft.world.level.storage.loot.parameters.LootContextParamSets (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.level.storage.loot.parameters;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import net.minecraft.resources.ResourceLocation;

public class LootContextParamSets {
    /**
     * Only five sets are registered here. Other Minecraft ids, such as fishing or gift, fail to
     * decode in this stub.
     */
    public static final Map<ResourceLocation, LootContextParamSet> REGISTRY = new LinkedHashMap<>();
    public static final LootContextParamSet EMPTY = register("empty", Set.of(), Set.of());
    public static final LootContextParamSet CHEST = register("chest", Set.of(LootContextParams.ORIGIN),
            Set.of(LootContextParams.THIS_ENTITY));
    public static final LootContextParamSet BLOCK = register("block",
            Set.of(LootContextParams.BLOCK_STATE, LootContextParams.ORIGIN, LootContextParams.TOOL),
            Set.of(LootContextParams.THIS_ENTITY, LootContextParams.BLOCK_ENTITY, LootContextParams.EXPLOSION_RADIUS));
    public static final LootContextParamSet ENTITY = register("entity",
            Set.of(LootContextParams.THIS_ENTITY, LootContextParams.ORIGIN, LootContextParams.DAMAGE_SOURCE),
            Set.of(LootContextParams.ATTACKING_ENTITY, LootContextParams.DIRECT_ATTACKING_ENTITY, LootContextParams.LAST_DAMAGE_PLAYER));
    public static final LootContextParamSet ALL_PARAMS = register("generic", Set.of(), Set.of(LootContextParams.THIS_ENTITY,
            LootContextParams.LAST_DAMAGE_PLAYER, LootContextParams.DAMAGE_SOURCE, LootContextParams.ATTACKING_ENTITY,
            LootContextParams.DIRECT_ATTACKING_ENTITY, LootContextParams.ORIGIN, LootContextParams.BLOCK_STATE,
            LootContextParams.BLOCK_ENTITY, LootContextParams.TOOL, LootContextParams.EXPLOSION_RADIUS));
    public static final Codec<LootContextParamSet> CODEC = ResourceLocation.CODEC.comapFlatMap(
            id -> REGISTRY.containsKey(id) ? DataResult.success(REGISTRY.get(id)) : DataResult.error(() -> "No parameter set " + id),
            set -> REGISTRY.entrySet().stream().filter(e -> e.getValue() == set).map(Map.Entry::getKey).findFirst()
                    .orElse(ResourceLocation.withDefaultNamespace("generic")));

    private static LootContextParamSet register(String name, Set<LootContextParam<?>> required, Set<LootContextParam<?>> optional) {
        LootContextParamSet set = new LootContextParamSet(required, optional);
        REGISTRY.put(ResourceLocation.withDefaultNamespace(name), set);
        return set;
    }
}

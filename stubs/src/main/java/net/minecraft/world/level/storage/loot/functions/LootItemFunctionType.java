// Stand-in for net.minecraft.world.level.storage.loot.functions.LootItemFunctionType (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.level.storage.loot.functions;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.serialization.MapCodec;

import net.minecraft.resources.ResourceLocation;

/** A kind of loot function, by its JSON {@code "function"} id. */
public class LootItemFunctionType {
    /**
     * Only two function types are registered in this stub. Minecraft's registry holds every
     * vanilla loot function.
     */
    public static final Map<ResourceLocation, LootItemFunctionType> TYPES = new LinkedHashMap<>();
    public static final LootItemFunctionType SET_COUNT = register("set_count", SetItemCountFunction.CODEC);
    public static final LootItemFunctionType SET_CUSTOM_DATA = register("set_custom_data", SetCustomDataFunction.CODEC);

    public final ResourceLocation id;
    public final MapCodec<? extends LootItemFunction> codec;

    public LootItemFunctionType(ResourceLocation id, MapCodec<? extends LootItemFunction> codec) {
        this.id = id;
        this.codec = codec;
    }

    public MapCodec<? extends LootItemFunction> codec() {
        return codec;
    }

    private static LootItemFunctionType register(String name, MapCodec<? extends LootItemFunction> codec) {
        LootItemFunctionType type = new LootItemFunctionType(ResourceLocation.withDefaultNamespace(name), codec);
        TYPES.put(type.id, type);
        return type;
    }
}

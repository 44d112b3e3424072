// Stand-in for net.minecraft.world.level.storage.loot.functions.LootItemFunctions (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.level.storage.loot.functions;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import net.minecraft.resources.ResourceLocation;

public class LootItemFunctions {
    public static final Codec<LootItemFunctionType> TYPE_CODEC = ResourceLocation.CODEC.comapFlatMap(
            id -> {
                LootItemFunctionType.SET_COUNT.getClass();
                // Any id other than the two stub types fails here, though Minecraft accepts every
                // vanilla function id.
                LootItemFunctionType type = LootItemFunctionType.TYPES.get(id);
                return type != null ? DataResult.success(type) : DataResult.error(() -> "Unknown loot function " + id);
            }, type -> type.id);
    public static final Codec<LootItemFunction> ROOT_CODEC = TYPE_CODEC.dispatch("function", LootItemFunction::getType,
            LootItemFunctionType::codec);
}

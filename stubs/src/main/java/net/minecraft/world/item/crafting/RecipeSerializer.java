// Stand-in for net.minecraft.world.item.crafting.RecipeSerializer (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.item.crafting;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import standin.RecipeJson;

/** Reads a recipe type's JSON ({@link #codec}) and sends it ({@link #streamCodec}). */
public interface RecipeSerializer<T extends Recipe<?>> {
    /**
     * Only these three serializers exist here. Minecraft's interface also registers blasting,
     * smoking, stonecutting, smithing and special crafting serializers.
     */
    RecipeSerializer<ShapedRecipe> SHAPED_RECIPE = register("crafting_shaped", RecipeJson.serializer(RecipeJson::shaped));
    RecipeSerializer<ShapelessRecipe> SHAPELESS_RECIPE = register("crafting_shapeless", RecipeJson.serializer(RecipeJson::shapeless));
    RecipeSerializer<SmeltingRecipe> SMELTING_RECIPE = register("smelting", RecipeJson.serializer(RecipeJson::smelting));

    MapCodec<T> codec();

    StreamCodec<RegistryFriendlyByteBuf, T> streamCodec();

    static <S extends RecipeSerializer<T>, T extends Recipe<?>> S register(String key, S serializer) {
        return Registry.register(BuiltInRegistries.RECIPE_SERIALIZER, ResourceLocation.withDefaultNamespace(key), serializer);
    }
}

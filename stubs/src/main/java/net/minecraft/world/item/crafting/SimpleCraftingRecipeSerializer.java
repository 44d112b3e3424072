// Stand-in for net.minecraft.world.item.crafting.SimpleCraftingRecipeSerializer (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.item.crafting;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/** The serializer of a code-only crafting recipe: its JSON holds just the book category. */
public class SimpleCraftingRecipeSerializer<T extends CraftingRecipe> implements RecipeSerializer<T> {
    public static final Codec<CraftingBookCategory> CATEGORY_CODEC = Codec.STRING.xmap(CraftingBookCategory::byName,
            CraftingBookCategory::getSerializedName);

    public final Factory<T> constructor;
    public final MapCodec<T> codec;
    public final StreamCodec<RegistryFriendlyByteBuf, T> streamCodec;

    public SimpleCraftingRecipeSerializer(Factory<T> factory) {
        this.constructor = factory;
        this.codec = RecordCodecBuilder.mapCodec(instance -> instance.group(
                CATEGORY_CODEC.fieldOf("category").orElse(CraftingBookCategory.MISC).forGetter(CraftingRecipe::category))
                .apply(instance, factory::create));
        // A category index outside the enum throws here. Minecraft's category stream codec maps an
        // out-of-range id to the first category instead.
        this.streamCodec = StreamCodec.of((buf, recipe) -> buf.writeVarInt(recipe.category().ordinal()),
                buf -> factory.create(CraftingBookCategory.values()[buf.readVarInt()]));
    }

    /** Makes a recipe from its category. */
    public T create(CraftingBookCategory category) {
        return constructor.create(category);
    }

    @Override
    public MapCodec<T> codec() {
        return codec;
    }

    @Override
    public StreamCodec<RegistryFriendlyByteBuf, T> streamCodec() {
        return streamCodec;
    }

    @FunctionalInterface
    public interface Factory<T extends CraftingRecipe> {
        T create(CraftingBookCategory category);
    }
}

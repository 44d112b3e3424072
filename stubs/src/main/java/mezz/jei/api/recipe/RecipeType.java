// Stand-in for mezz.jei.api.recipe.RecipeType (JEI): not the real class; only what tc4modern calls.
package mezz.jei.api.recipe;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;

/** Names a recipe category and the class of its recipes; equal when the ids are. */
public class RecipeType<T> {
    /**
     * Public here, whereas JEI keeps both fields private and reachable only through getUid and
     * getRecipeClass.
     */
    public final ResourceLocation uid;
    public final Class<? extends T> recipeClass;

    public RecipeType(ResourceLocation uid, Class<? extends T> recipeClass) {
        this.uid = uid;
        this.recipeClass = recipeClass;
    }

    public static <T> RecipeType<T> create(String nsId, String path, Class<? extends T> recipeClass) {
        return new RecipeType<>(ResourceLocation.fromNamespaceAndPath(nsId, path), recipeClass);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <R extends Recipe<?>> RecipeType<RecipeHolder<R>> createFromVanilla(
            net.minecraft.world.item.crafting.RecipeType<R> vanillaType) {
        ResourceLocation id = net.minecraft.core.registries.BuiltInRegistries.RECIPE_TYPE.getKey(vanillaType);
        if (id == null) {
            id = ResourceLocation.withDefaultNamespace(vanillaType.toString());
        }
        return new RecipeType<>(id, (Class) RecipeHolder.class);
    }

    public ResourceLocation getUid() {
        return uid;
    }

    public Class<? extends T> getRecipeClass() {
        return recipeClass;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RecipeType<?> other && uid.equals(other.uid);
    }

    @Override
    public int hashCode() {
        return uid.hashCode();
    }

    @Override
    public String toString() {
        return "RecipeType[uid=" + uid + ", recipeClass=" + recipeClass + "]";
    }
}

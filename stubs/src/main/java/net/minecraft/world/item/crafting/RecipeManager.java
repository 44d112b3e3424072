// Stand-in for net.minecraft.world.item.crafting.RecipeManager (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import net.minecraft.core.HolderLookup;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import standin.RecipeJson;
import standin.Resources;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/** Every loaded recipe by id and by type; lookups match recipes against an input. */
public class RecipeManager {
    public final HolderLookup.Provider registries;
    public Map<ResourceLocation, RecipeHolder<?>> byName = new LinkedHashMap<>();
    /** Recipes the datapack holds that could not be read, with the reason (the game logs and skips them). */
    public final Map<ResourceLocation, String> errors = new LinkedHashMap<>();

    public RecipeManager(HolderLookup.Provider registries) {
        this.registries = registries;
    }

    /**
     * Reads every {@code data/<ns>/recipe/<path>.json} on the classpath. A recipe whose NeoForge conditions include
     * {@code neoforge:false} is left out; one that fails to read is recorded in {@link #errors} and skipped.
     */
    public void standinLoad() {
        List<RecipeHolder<?>> recipes = new ArrayList<>();
        errors.clear();
        bootstrap();
        HolderLookup.Provider previous = RecipeJson.registries;
        RecipeJson.registries = registries;
        try {
            for (String path : Resources.list("data/", ".json").keySet()) {
                String[] parts = path.split("/", 4);
                if (parts.length < 4 || !parts[2].equals("recipe")) {
                    continue;
                }
                ResourceLocation id = ResourceLocation.fromNamespaceAndPath(parts[1], parts[3].substring(0, parts[3].length() - 5));
                JsonElement json = Resources.json(path);
                try {
                    JsonObject o = json.getAsJsonObject();
                    if (disabled(o)) {
                        continue;
                    }
                    recipes.add(new RecipeHolder<>(id, RecipeJson.recipe(o)));
                } catch (RuntimeException e) {
                    errors.put(id, e.toString());
                }
            }
        } finally {
            RecipeJson.registries = previous;
        }
        replaceRecipes(recipes);
    }

    /** Makes sure the vanilla recipe types and serializers are registered. */
    public static void bootstrap() {
        if (RecipeType.CRAFTING == null || RecipeSerializer.SHAPED_RECIPE == null) {
            throw new IllegalStateException("recipe registries not initialised");
        }
    }

    /**
     * Only a condition whose type is neoforge:false drops a recipe here. NeoForge checks every
     * condition in the list, such as mod_loaded, and drops the recipe when any one of them fails.
     */
    private static boolean disabled(JsonObject o) {
        if (!o.has("neoforge:conditions")) {
            return false;
        }
        for (JsonElement c : o.getAsJsonArray("neoforge:conditions")) {
            if (c.isJsonObject() && "neoforge:false".equals(c.getAsJsonObject().get("type").getAsString())) {
                return true;
            }
        }
        return false;
    }

    public void replaceRecipes(Iterable<RecipeHolder<?>> recipes) {
        Map<ResourceLocation, RecipeHolder<?>> map = new LinkedHashMap<>();
        for (RecipeHolder<?> r : recipes) {
            map.put(r.id(), r);
        }
        byName = map;
    }

    public Optional<RecipeHolder<?>> byKey(ResourceLocation recipeId) {
        return Optional.ofNullable(byName.get(recipeId));
    }

    public Collection<RecipeHolder<?>> getRecipes() {
        return Collections.unmodifiableCollection(byName.values());
    }

    public Collection<ResourceLocation> getRecipeIds() {
        return byName.keySet();
    }

    @SuppressWarnings("unchecked")
    public <I extends RecipeInput, T extends Recipe<I>> List<RecipeHolder<T>> getAllRecipesFor(RecipeType<T> recipeType) {
        List<RecipeHolder<T>> out = new ArrayList<>();
        for (RecipeHolder<?> r : byName.values()) {
            if (r.value().getType() == recipeType) {
                out.add((RecipeHolder<T>) r);
            }
        }
        return out;
    }

    /** The first recipe of the type that matches the input (none for an empty input). */
    public <I extends RecipeInput, T extends Recipe<I>> Optional<RecipeHolder<T>> getRecipeFor(RecipeType<T> recipeType, I input,
            Level level) {
        if (input.isEmpty()) {
            return Optional.empty();
        }
        for (RecipeHolder<T> r : getAllRecipesFor(recipeType)) {
            if (r.value().matches(input, level)) {
                return Optional.of(r);
            }
        }
        return Optional.empty();
    }

    /**
     * This checks lastRecipe before the empty-input test, so an empty input can still return
     * lastRecipe. Minecraft returns nothing for an empty input before it looks at lastRecipe.
     */
    public <I extends RecipeInput, T extends Recipe<I>> Optional<RecipeHolder<T>> getRecipeFor(RecipeType<T> recipeType, I input,
            Level level, RecipeHolder<T> lastRecipe) {
        if (lastRecipe != null && lastRecipe.value().matches(input, level)) {
            return Optional.of(lastRecipe);
        }
        return getRecipeFor(recipeType, input, level);
    }

    /**
     * Matches stay in loading order here, while Minecraft sorts them by the description id of each
     * recipe's result item.
     */
    public <I extends RecipeInput, T extends Recipe<I>> List<RecipeHolder<T>> getRecipesFor(RecipeType<T> recipeType, I input,
            Level level) {
        List<RecipeHolder<T>> out = new ArrayList<>();
        for (RecipeHolder<T> r : getAllRecipesFor(recipeType)) {
            if (r.value().matches(input, level)) {
                out.add(r);
            }
        }
        return out;
    }

    public <I extends RecipeInput, T extends Recipe<I>> net.minecraft.core.NonNullList<net.minecraft.world.item.ItemStack> getRemainingItemsFor(
            RecipeType<T> recipeType, I input, Level level) {
        Optional<RecipeHolder<T>> recipe = getRecipeFor(recipeType, input, level);
        if (recipe.isPresent()) {
            return recipe.get().value().getRemainingItems(input);
        }
        net.minecraft.core.NonNullList<net.minecraft.world.item.ItemStack> list = net.minecraft.core.NonNullList.withSize(input.size(),
                net.minecraft.world.item.ItemStack.EMPTY);
        for (int i = 0; i < list.size(); i++) {
            list.set(i, input.getItem(i));
        }
        return list;
    }
}

// Part of the stand-in host (not Minecraft or NeoForge code): reads the datapack's recipe JSON (shaped, shapeless,
// smelting, and any serializer with a working codec), as the game's recipe loader does.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.MapLike;
import com.mojang.serialization.RecordBuilder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CookingBookCategory;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.ShapelessRecipe;
import net.minecraft.world.item.crafting.SmeltingRecipe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Stream;

public final class RecipeJson {
    private RecipeJson() {
    }

    /** The registries stacks in recipe results are read with (set by the recipe manager while it loads). */
    public static HolderLookup.Provider registries;

    /** A serializer whose JSON is read by {@code parser}; recipes of this kind are not sent as packets here. */
    public static <T extends Recipe<?>> RecipeSerializer<T> serializer(Function<JsonObject, T> parser) {
        MapCodec<T> codec = new MapCodec<>() {
            @Override
            @SuppressWarnings("unchecked")
            public <O> DataResult<T> decode(DynamicOps<O> ops, MapLike<O> input) {
                // Only JSON input is read in this stub. The game's recipe codecs decode from any
                // DynamicOps, such as NBT.
                if (ops != (DynamicOps<?>) JsonOps.INSTANCE) {
                    return DataResult.error(() -> "recipe JSON only");
                }
                JsonObject json = new JsonObject();
                input.entries().forEach(p -> json.add(((JsonElement) p.getFirst()).getAsString(), (JsonElement) p.getSecond()));
                try {
                    return DataResult.success(parser.apply(json));
                } catch (RuntimeException e) {
                    return DataResult.error(e::toString);
                }
            }

            @Override
            public <O> RecordBuilder<O> encode(T input, DynamicOps<O> ops, RecordBuilder<O> prefix) {
                // Encoding always reports an error in this stub, while the game's recipe codecs
                // can also write a recipe back out.
                return prefix.withErrorsFrom(DataResult.error(() -> "recipes are not written back"));
            }

            @Override
            public <O> Stream<O> keys(DynamicOps<O> ops) {
                return Stream.empty();
            }
        };
        return new RecipeSerializer<>() {
            @Override
            public MapCodec<T> codec() {
                return codec;
            }

            @Override
            public StreamCodec<RegistryFriendlyByteBuf, T> streamCodec() {
                // Always throws in this stub, whereas the game's serializers return a stream codec
                // that is used to send recipes to clients.
                throw new UnsupportedOperationException("recipes are not sent over the wire in the stand-in");
            }
        };
    }

    /** Reads any recipe: its {@code type} names a registered serializer, whose codec reads the rest. */
    public static Recipe<?> recipe(JsonObject json) {
        ResourceLocation type = ResourceLocation.parse(json.get("type").getAsString());
        RecipeSerializer<?> serializer = BuiltInRegistries.RECIPE_SERIALIZER.get(type);
        if (serializer == null) {
            throw new IllegalArgumentException("Unknown recipe serializer " + type);
        }
        return serializer.codec().codec().parse(JsonOps.INSTANCE, json).getOrThrow();
    }

    public static ShapedRecipe shaped(JsonObject json) {
        JsonArray rows = json.getAsJsonArray("pattern");
        JsonObject key = json.getAsJsonObject("key");
        Map<Character, Ingredient> keys = new HashMap<>();
        // Key symbols that the pattern never uses are accepted here, while the game rejects a key
        // that defines unused symbols.
        for (String k : key.keySet()) {
            keys.put(k.charAt(0), ingredient(key.get(k)));
        }
        int height = rows.size();
        int width = 0;
        // Rows of unequal length are padded with empty slots on the right in this stub, while the
        // game rejects a pattern whose rows differ in width.
        for (JsonElement row : rows) {
            width = Math.max(width, row.getAsString().length());
        }
        NonNullList<Ingredient> ingredients = NonNullList.withSize(width * height, Ingredient.EMPTY);
        for (int y = 0; y < height; y++) {
            String row = rows.get(y).getAsString();
            for (int x = 0; x < row.length(); x++) {
                char c = row.charAt(x);
                if (c != ' ') {
                    Ingredient ing = keys.get(c);
                    if (ing == null) {
                        throw new IllegalArgumentException("Pattern references symbol '" + c + "' but it's not defined in the key");
                    }
                    ingredients.set(x + y * width, ing);
                }
            }
        }
        return new ShapedRecipe(string(json, "group", ""), CraftingBookCategory.byName(string(json, "category", "misc")), width, height,
                ingredients, result(json.get("result")), !json.has("show_notification") || json.get("show_notification").getAsBoolean());
    }

    public static ShapelessRecipe shapeless(JsonObject json) {
        NonNullList<Ingredient> ingredients = NonNullList.create();
        for (JsonElement e : json.getAsJsonArray("ingredients")) {
            ingredients.add(ingredient(e));
        }
        return new ShapelessRecipe(string(json, "group", ""), CraftingBookCategory.byName(string(json, "category", "misc")),
                result(json.get("result")), ingredients);
    }

    public static SmeltingRecipe smelting(JsonObject json) {
        return new SmeltingRecipe(string(json, "group", ""), CookingBookCategory.byName(string(json, "category", "misc")),
                ingredient(json.get("ingredient")), result(json.get("result")),
                json.has("experience") ? json.get("experience").getAsFloat() : 0.0F,
                json.has("cookingtime") ? json.get("cookingtime").getAsInt() : 200);
    }

    /** {@code {"item": id}}, {@code {"tag": id}}, or an array of them (any one matches). */
    public static Ingredient ingredient(JsonElement e) {
        List<Ingredient.Value> values = new ArrayList<>();
        addValues(e, values);
        return values.isEmpty() ? Ingredient.EMPTY : new Ingredient(values.toArray(Ingredient.Value[]::new));
    }

    private static void addValues(JsonElement e, List<Ingredient.Value> out) {
        if (e.isJsonArray()) {
            for (JsonElement x : e.getAsJsonArray()) {
                addValues(x, out);
            }
            return;
        }
        if (e.isJsonPrimitive()) {
            String s = e.getAsString();
            if (s.startsWith("#")) {
                out.add(new Ingredient.TagValue(TagKey.create(Registries.ITEM, ResourceLocation.parse(s.substring(1)))));
            } else {
                out.add(new Ingredient.ItemValue(new ItemStack(item(s))));
            }
            return;
        }
        JsonObject o = e.getAsJsonObject();
        if (o.has("tag")) {
            out.add(new Ingredient.TagValue(TagKey.create(Registries.ITEM, ResourceLocation.parse(o.get("tag").getAsString()))));
        } else if (o.has("item")) {
            out.add(new Ingredient.ItemValue(new ItemStack(item(o.get("item").getAsString()))));
        } else if (o.has("items")) {
            addValues(o.get("items"), out);
        } else {
            throw new IllegalArgumentException("Unsupported ingredient " + o);
        }
    }

    /** {@code {"id": item, "count": n, "components": {...}}} (or a bare item id). */
    public static ItemStack result(JsonElement e) {
        if (e.isJsonPrimitive()) {
            return new ItemStack(item(e.getAsString()));
        }
        JsonObject o = e.getAsJsonObject();
        String id = o.has("id") ? o.get("id").getAsString() : o.get("item").getAsString();
        ItemStack stack = new ItemStack(item(id), o.has("count") ? o.get("count").getAsInt() : 1);
        if (o.has("components")) {
            stack.applyComponents(ItemComponentsNbt.load((CompoundTag) nbt(o.get("components")), registries));
        }
        return stack;
    }

    private static Item item(String id) {
        ResourceLocation rl = ResourceLocation.parse(id);
        if (!BuiltInRegistries.ITEM.containsKey(rl)) {
            throw new IllegalArgumentException("Unknown item '" + id + "'");
        }
        return BuiltInRegistries.ITEM.get(rl);
    }

    private static String string(JsonObject json, String key, String fallback) {
        return json.has(key) ? json.get(key).getAsString() : fallback;
    }

    /** JSON to NBT: objects to compounds, arrays to lists, whole numbers to ints, booleans to bytes. */
    public static Tag nbt(JsonElement e) {
        if (e.isJsonObject()) {
            CompoundTag c = new CompoundTag();
            for (Map.Entry<String, JsonElement> x : e.getAsJsonObject().entrySet()) {
                c.put(x.getKey(), nbt(x.getValue()));
            }
            return c;
        }
        if (e.isJsonArray()) {
            ListTag l = new ListTag();
            for (JsonElement x : e.getAsJsonArray()) {
                l.add(nbt(x));
            }
            return l;
        }
        var p = e.getAsJsonPrimitive();
        if (p.isBoolean()) {
            return ByteTag.valueOf(p.getAsBoolean());
        }
        if (p.isNumber()) {
            double d = p.getAsDouble();
            return d == Math.rint(d) && Math.abs(d) < Integer.MAX_VALUE ? IntTag.valueOf((int) d) : DoubleTag.valueOf(d);
        }
        return StringTag.valueOf(p.getAsString());
    }
}

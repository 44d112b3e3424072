// Stand-in for net.minecraft.world.item.crafting.Ingredient (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.item.crafting;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.neoforged.neoforge.common.crafting.ICustomIngredient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Stream;

/**
 * What a recipe slot accepts: any of some items, of the items in a tag, or a custom test. The empty ingredient
 * accepts only the empty stack.
 */
public class Ingredient implements Predicate<ItemStack> {
    public static final Ingredient EMPTY = new Ingredient(new Value[0]);

    public final Value[] values;
    public final ICustomIngredient customIngredient;

    public Ingredient(Value[] values) {
        this.values = values;
        this.customIngredient = null;
    }

    public Ingredient(ICustomIngredient customIngredient) {
        this.values = new Value[0];
        this.customIngredient = customIngredient;
    }

    public static Ingredient fromValues(Stream<? extends Value> stream) {
        Value[] values = stream.toArray(Value[]::new);
        return values.length == 0 ? EMPTY : new Ingredient(values);
    }

    public static Ingredient of() {
        return EMPTY;
    }

    public static Ingredient of(ItemLike... items) {
        return of(Arrays.stream(items).map(ItemStack::new));
    }

    public static Ingredient of(ItemStack... stacks) {
        return of(Arrays.stream(stacks));
    }

    public static Ingredient of(Stream<ItemStack> stacks) {
        return fromValues(stacks.filter(s -> !s.isEmpty()).map(ItemValue::new));
    }

    public static Ingredient of(TagKey<Item> tag) {
        return fromValues(Stream.of(new TagValue(tag)));
    }

    /** The stacks this ingredient stands for (tags resolved against the current tag contents). */
    public ItemStack[] getItems() {
        if (customIngredient != null) {
            return customIngredient.getItems().toArray(ItemStack[]::new);
        }
        List<ItemStack> out = new ArrayList<>();
        for (Value v : values) {
            out.addAll(v.getItems());
        }
        return out.toArray(ItemStack[]::new);
    }

    @Override
    public boolean test(ItemStack stack) {
        if (stack == null) {
            return false;
        }
        if (customIngredient != null) {
            return customIngredient.test(stack);
        }
        if (isEmpty()) {
            return stack.isEmpty();
        }
        for (Value v : values) {
            if (v.test(stack)) {
                return true;
            }
        }
        return false;
    }

    public boolean isEmpty() {
        return customIngredient == null && values.length == 0;
    }

    public boolean hasNoItems() {
        return getItems().length == 0;
    }

    public boolean isCustom() {
        return customIngredient != null;
    }

    public ICustomIngredient getCustomIngredient() {
        return customIngredient;
    }

    public Value[] getValues() {
        return values;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Ingredient i && Arrays.equals(values, i.values) && Objects.equals(customIngredient, i.customIngredient);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(values);
    }

    /** One alternative of an ingredient. */
    public interface Value {
        Collection<ItemStack> getItems();

        default boolean test(ItemStack stack) {
            for (ItemStack s : getItems()) {
                if (stack.is(s.getItem())) {
                    return true;
                }
            }
            return false;
        }
    }

    public static class ItemValue implements Value {
        public final ItemStack item;

        public ItemValue(ItemStack item) {
            this.item = item;
        }

        public ItemStack item() {
            return item;
        }

        @Override
        public Collection<ItemStack> getItems() {
            return List.of(item);
        }

        @Override
        public boolean test(ItemStack stack) {
            return stack.is(item.getItem());
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof ItemValue v && v.item.getItem() == item.getItem() && v.item.getCount() == item.getCount();
        }

        @Override
        public int hashCode() {
            return item.getItem().hashCode();
        }
    }

    public static class TagValue implements Value {
        public final TagKey<Item> tag;

        public TagValue(TagKey<Item> tag) {
            this.tag = tag;
        }

        public TagKey<Item> tag() {
            return tag;
        }

        @Override
        public Collection<ItemStack> getItems() {
            // An empty or unknown tag gives an empty collection in this stub. Minecraft's TagValue
            // instead returns a single barrier stack whose name marks the tag as empty, so
            // getItems and anything that displays an ingredient differ for such tags.
            LinkedHashSet<ItemStack> out = new LinkedHashSet<>();
            for (Holder<Item> holder : BuiltInRegistries.ITEM.getTagOrEmpty(tag)) {
                out.add(new ItemStack(holder));
            }
            return out;
        }

        @Override
        public boolean test(ItemStack stack) {
            return !stack.isEmpty() && stack.is(tag);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof TagValue v && v.tag.equals(tag);
        }

        @Override
        public int hashCode() {
            return tag.hashCode();
        }
    }
}

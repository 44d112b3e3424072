// Stand-in for net.minecraft.world.item.crafting.RecipeHolder (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.item.crafting;

import net.minecraft.resources.ResourceLocation;

/** A loaded recipe with its id; equal when the ids are. */
public class RecipeHolder<T extends Recipe<?>> {
    public final ResourceLocation id;
    public final T value;

    public RecipeHolder(ResourceLocation id, T value) {
        this.id = id;
        this.value = value;
    }

    public ResourceLocation id() {
        return id;
    }

    public T value() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof RecipeHolder<?> h && id.equals(h.id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id.toString();
    }
}

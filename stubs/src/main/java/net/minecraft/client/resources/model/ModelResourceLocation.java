// Stand-in for net.minecraft.client.resources.model.ModelResourceLocation (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.client.resources.model;

import net.minecraft.resources.ResourceLocation;

/** A model id with its variant: a block state string, {@code inventory} for items, or {@code standalone}. */
public class ModelResourceLocation {
    public static final String INVENTORY_VARIANT = "inventory";
    public static final String STANDALONE_VARIANT = "standalone";
    public final ResourceLocation id;
    public final String variant;

    public ModelResourceLocation(ResourceLocation id, String variant) {
        this.id = id;
        this.variant = variant;
    }

    public static ModelResourceLocation vanilla(String path, String variant) {
        return new ModelResourceLocation(ResourceLocation.withDefaultNamespace(path), variant);
    }

    public static ModelResourceLocation inventory(ResourceLocation id) {
        return new ModelResourceLocation(id, INVENTORY_VARIANT);
    }

    public static ModelResourceLocation standalone(ResourceLocation id) {
        return new ModelResourceLocation(id, STANDALONE_VARIANT);
    }

    public ResourceLocation id() {
        return id;
    }

    public String variant() {
        return variant;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ModelResourceLocation m && id.equals(m.id) && variant.equals(m.variant);
    }

    @Override
    public int hashCode() {
        return 31 * id.hashCode() + variant.hashCode();
    }

    @Override
    public String toString() {
        return id + "#" + variant;
    }
}

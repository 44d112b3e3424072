// Stand-in for net.minecraft.world.item.crafting.CraftingBookCategory (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.item.crafting;

import java.util.Locale;

public enum CraftingBookCategory {
    BUILDING, REDSTONE, EQUIPMENT, MISC;

    public String getSerializedName() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** The category with this JSON name; unknown names give MISC. */
    public static CraftingBookCategory byName(String name) {
        for (CraftingBookCategory c : values()) {
            if (c.getSerializedName().equals(name)) {
                return c;
            }
        }
        return MISC;
    }
}

// Stand-in for net.minecraft.world.item.crafting.CookingBookCategory (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.item.crafting;

import java.util.Locale;

public enum CookingBookCategory {
    FOOD, BLOCKS, MISC;

    public static CookingBookCategory byName(String name) {
        for (CookingBookCategory c : values()) {
            if (c.name().toLowerCase(Locale.ROOT).equals(name)) {
                return c;
            }
        }
        return MISC;
    }
}

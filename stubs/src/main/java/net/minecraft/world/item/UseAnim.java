// Stand-in for net.minecraft.world.item.UseAnim (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.item;

public enum UseAnim {
    NONE, EAT, DRINK, BLOCK, BOW, SPEAR, CROSSBOW, SPYGLASS, TOOT_HORN, BRUSH, CUSTOM
}

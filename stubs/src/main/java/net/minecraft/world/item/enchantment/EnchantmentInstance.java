// Stand-in for net.minecraft.world.item.enchantment.EnchantmentInstance (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.Holder;

/** An enchantment at a level, as the enchanting table offers it. */
public class EnchantmentInstance {
    public final Holder<Enchantment> enchantment;
    public final int level;

    public EnchantmentInstance(Holder<Enchantment> enchantment, int level) {
        this.enchantment = enchantment;
        this.level = level;
    }
}

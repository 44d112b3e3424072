// Stand-in for net.minecraft.world.level.storage.loot.providers.number.NumberProvider (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.level.storage.loot.providers.number;

import net.minecraft.world.level.storage.loot.LootContext;

/** A number drawn for a loot roll (a count, a number of rolls). */
public interface NumberProvider {
    float getFloat(LootContext context);

    default int getInt(LootContext context) {
        return Math.round(getFloat(context));
    }
}

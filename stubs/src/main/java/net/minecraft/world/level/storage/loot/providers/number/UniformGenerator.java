// Stand-in for net.minecraft.world.level.storage.loot.providers.number.UniformGenerator (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.level.storage.loot.providers.number;

import net.minecraft.world.level.storage.loot.LootContext;

/** A number drawn uniformly between min and max (inclusive, for whole numbers). */
public class UniformGenerator implements NumberProvider {
    public final NumberProvider min;
    public final NumberProvider max;

    public UniformGenerator(NumberProvider min, NumberProvider max) {
        this.min = min;
        this.max = max;
    }

    public static UniformGenerator between(float min, float max) {
        return new UniformGenerator(ConstantValue.exactly(min), ConstantValue.exactly(max));
    }

    @Override
    public int getInt(LootContext context) {
        int lo = min.getInt(context), hi = max.getInt(context);
        return hi <= lo ? lo : lo + context.getRandom().nextInt(hi - lo + 1);
    }

    @Override
    public float getFloat(LootContext context) {
        float lo = min.getFloat(context), hi = max.getFloat(context);
        return hi <= lo ? lo : lo + context.getRandom().nextFloat() * (hi - lo);
    }
}

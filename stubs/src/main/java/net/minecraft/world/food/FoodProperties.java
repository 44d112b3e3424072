// Stand-in for net.minecraft.world.food.FoodProperties (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.food;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

/** What eating an item gives: nutrition, saturation, eating time and the chance effects. */
public class FoodProperties {
    /**
     * The game's FoodProperties is a record with codecs. This class has no codecs and does not
     * override equals or hashCode, so two instances with the same values still compare unequal.
     */
    public final int nutrition;
    public final float saturation;
    public final boolean canAlwaysEat;
    public final float eatSeconds;
    public final Optional<ItemStack> usingConvertsTo;
    public final List<PossibleEffect> effects;

    public FoodProperties(int nutrition, float saturation, boolean canAlwaysEat, float eatSeconds,
            Optional<ItemStack> usingConvertsTo, List<PossibleEffect> effects) {
        this.nutrition = nutrition;
        this.saturation = saturation;
        this.canAlwaysEat = canAlwaysEat;
        this.eatSeconds = eatSeconds;
        this.usingConvertsTo = usingConvertsTo;
        this.effects = List.copyOf(effects);
    }

    public int nutrition() {
        return nutrition;
    }

    public float saturation() {
        return saturation;
    }

    public boolean canAlwaysEat() {
        return canAlwaysEat;
    }

    public float eatSeconds() {
        return eatSeconds;
    }

    public int eatDurationTicks() {
        return (int) (eatSeconds * 20.0F);
    }

    public Optional<ItemStack> usingConvertsTo() {
        return usingConvertsTo;
    }

    public List<PossibleEffect> effects() {
        return effects;
    }

    /** An effect given with a probability when the food is eaten. */
    public static class PossibleEffect {
        /**
         * PossibleEffect is also a record in the game, but here it compares by identity, not by
         * value.
         */
        public final Supplier<MobEffectInstance> effectSupplier;
        public final float probability;

        public PossibleEffect(Supplier<MobEffectInstance> effectSupplier, float probability) {
            this.effectSupplier = effectSupplier;
            this.probability = probability;
        }

        public MobEffectInstance effect() {
            return new MobEffectInstance(effectSupplier.get());
        }

        public float probability() {
            return probability;
        }
    }

    public static class Builder {
        public int nutrition;
        public float saturationModifier;
        public boolean canAlwaysEat;
        public float eatSeconds = 1.6F;
        public Optional<ItemStack> usingConvertsTo = Optional.empty();
        public final List<PossibleEffect> effects = new ArrayList<>();

        public Builder() {
        }

        public Builder nutrition(int nutrition) {
            this.nutrition = nutrition;
            return this;
        }

        public Builder saturationModifier(float saturationModifier) {
            this.saturationModifier = saturationModifier;
            return this;
        }

        public Builder alwaysEdible() {
            this.canAlwaysEat = true;
            return this;
        }

        public Builder fast() {
            this.eatSeconds = 0.8F;
            return this;
        }

        public Builder effect(Supplier<MobEffectInstance> effect, float probability) {
            effects.add(new PossibleEffect(effect, probability));
            return this;
        }

        public Builder usingConvertsTo(ItemLike item) {
            this.usingConvertsTo = Optional.of(new ItemStack(item));
            return this;
        }

        /** Saturation is nutrition × modifier × 2, as in the game. */
        public FoodProperties build() {
            return new FoodProperties(nutrition, nutrition * saturationModifier * 2.0F, canAlwaysEat, eatSeconds,
                    usingConvertsTo, effects);
        }
    }
}

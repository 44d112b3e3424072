package thaumcraft.common.items;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;

/**
 * The triple meat treat: a filling meal that can be eaten
 * even when full and usually heals a little (its aspects are healing, not hunger).
 */
public class ItemTripleMeatTreat extends Item {
    public ItemTripleMeatTreat() {
        super(new Properties().food(new FoodProperties.Builder()
                .nutrition(6).saturationModifier(0.8F).alwaysEdible()
                .effect(() -> new MobEffectInstance(MobEffects.REGENERATION, 100, 0), 0.66F)
                .build()));
    }
}

/*
 * A harmful mob effect with its cure set left empty, so cure-based removal never clears it.
 */
package thaumcraft.api.potions;

import java.util.Set;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.neoforged.neoforge.common.EffectCure;

public final class PotionVisExhaust extends MobEffect {

    public PotionVisExhaust() {
        super(MobEffectCategory.HARMFUL, 0x664477);
    }

    @Override
    public void fillEffectCures(Set<EffectCure> cures, MobEffectInstance effect) {
        // no cures: the effect cannot be removed early
    }
}

// Stand-in for net.minecraft.world.item.alchemy.Potion (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.item.alchemy;

import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffectInstance;

import java.util.List;
import java.util.Optional;

/** A potion kind: the effects a bottle of it gives. */
public class Potion {
    public final String name;
    public final List<MobEffectInstance> effects;

    public Potion(MobEffectInstance... effects) {
        this(null, effects);
    }

    public Potion(String name, MobEffectInstance... effects) {
        this.name = name;
        this.effects = List.of(effects);
    }

    public List<MobEffectInstance> getEffects() {
        return effects;
    }

    public boolean hasInstantEffects() {
        for (MobEffectInstance e : effects) {
            if (e.getEffect().value().isInstantenous()) {
                return true;
            }
        }
        return false;
    }

    /** The translation key {@code prefix + name}, the name being the potion's base name. */
    public static String getName(Optional<Holder<Potion>> potion, String prefix) {
        if (potion.isPresent()) {
            String name = potion.get().value().name;
            if (name != null) {
                return prefix + name;
            }
            return prefix + potion.get().unwrapKey().map(k -> k.location().getPath()).orElse("empty");
        }
        return prefix + "empty";
    }
}

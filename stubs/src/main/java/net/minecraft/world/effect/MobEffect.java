// Stand-in for net.minecraft.world.effect.MobEffect (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.effect;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.neoforged.neoforge.common.EffectCure;

public class MobEffect {
    public final MobEffectCategory category;
    public final int color;
    /** Attribute modifiers applied while the effect is active, each scaled by (amplifier + 1). */
    public final List<AttributeTemplate> attributeModifiers = new ArrayList<>();

    public MobEffect(MobEffectCategory category, int color) {
        this.category = category;
        this.color = color;
    }

    /** Called when {@link #shouldApplyEffectTickThisTick} says so; returning false removes the effect. */
    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        return true;
    }

    public void applyInstantenousEffect(@Nullable Entity source, @Nullable Entity indirectSource, LivingEntity entity,
            int amplifier, double health) {
        applyEffectTick(entity, amplifier);
    }

    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        return false;
    }

    public void onEffectStarted(LivingEntity entity, int amplifier) {
    }

    public void onEffectAdded(LivingEntity entity, int amplifier) {
    }

    public boolean isInstantenous() {
        return false;
    }

    public MobEffectCategory getCategory() {
        return category;
    }

    public int getColor() {
        return color;
    }

    public boolean isBeneficial() {
        return category == MobEffectCategory.BENEFICIAL;
    }

    public MobEffect addAttributeModifier(Holder<Attribute> attribute, ResourceLocation id, double amount,
            AttributeModifier.Operation operation) {
        attributeModifiers.add(new AttributeTemplate(attribute, id, amount, operation));
        return this;
    }

    /** Puts this effect's attribute modifiers on the entity (called when the effect starts or its level changes). */
    public void addAttributeModifiers(LivingEntity entity, int amplifier) {
        for (AttributeTemplate t : attributeModifiers) {
            AttributeInstance instance = entity.getAttribute(t.attribute());
            if (instance != null) {
                instance.removeModifier(t.id());
                instance.addTransientModifier(new AttributeModifier(t.id(), t.amount() * (amplifier + 1), t.operation()));
            }
        }
    }

    public void removeAttributeModifiers(LivingEntity entity) {
        for (AttributeTemplate t : attributeModifiers) {
            AttributeInstance instance = entity.getAttribute(t.attribute());
            if (instance != null) instance.removeModifier(t.id());
        }
    }

    /** NeoForge: the cures that remove this effect; vanilla effects are cured by milk and the protection of a totem. */
    public void fillEffectCures(Set<EffectCure> cures, MobEffectInstance effectInstance) {
        cures.add(EffectCure.get("milk"));
        if (category != MobEffectCategory.BENEFICIAL) cures.add(EffectCure.get("protected_by_totem"));
    }

    public record AttributeTemplate(Holder<Attribute> attribute, ResourceLocation id, double amount,
            AttributeModifier.Operation operation) {
    }
}

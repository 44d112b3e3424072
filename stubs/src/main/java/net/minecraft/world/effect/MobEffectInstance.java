// Stand-in for net.minecraft.world.effect.MobEffectInstance (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.effect;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.common.EffectCure;

public class MobEffectInstance implements Comparable<MobEffectInstance> {
    public static final int INFINITE_DURATION = -1;

    public final Holder<MobEffect> effect;
    public int duration;
    public int amplifier;
    public boolean ambient;
    public boolean visible;
    public boolean showIcon;
    public final Set<EffectCure> cures = new HashSet<>();

    public MobEffectInstance(Holder<MobEffect> effect) {
        this(effect, 0, 0);
    }

    public MobEffectInstance(Holder<MobEffect> effect, int duration) {
        this(effect, duration, 0);
    }

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier) {
        this(effect, duration, amplifier, false, true);
    }

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier, boolean ambient, boolean visible) {
        this(effect, duration, amplifier, ambient, visible, visible);
    }

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier, boolean ambient, boolean visible,
            boolean showIcon) {
        this.effect = effect;
        this.duration = duration;
        // The game clamps the amplifier to 0..255 here; this stub stores it unchecked.
        this.amplifier = amplifier;
        this.ambient = ambient;
        this.visible = visible;
        this.showIcon = showIcon;
        effect.value().fillEffectCures(cures, this);
    }

    public MobEffectInstance(MobEffectInstance other) {
        this(other.effect, other.duration, other.amplifier, other.ambient, other.visible, other.showIcon);
        cures.clear();
        cures.addAll(other.cures);
    }

    public Holder<MobEffect> getEffect() {
        return effect;
    }

    public int getDuration() {
        return duration;
    }

    public int getAmplifier() {
        return amplifier;
    }

    public boolean isAmbient() {
        return ambient;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean showIcon() {
        return showIcon;
    }

    public Set<EffectCure> getCures() {
        return cures;
    }

    public boolean is(Holder<MobEffect> other) {
        return effect.equals(other) || effect.value() == other.value();
    }

    public Optional<ResourceKey<MobEffect>> unwrapKey() {
        return effect.unwrapKey();
    }

    public boolean isInfiniteDuration() {
        return duration == INFINITE_DURATION;
    }

    public boolean endsWithin(int ticks) {
        return !isInfiniteDuration() && duration <= ticks;
    }

    public boolean hasRemainingDuration() {
        return isInfiniteDuration() || duration > 0;
    }

    /** Merges a newly added instance of the same effect: a higher level wins, and a longer duration at the same level. */
    public boolean update(MobEffectInstance other) {
        // The game keeps a weaker, longer instance as a hidden effect resumed later, and takes the
        // new ambient flag only when it is false or level or duration changed; this stub drops the
        // weaker instance and copies any differing ambient flag.
        boolean changed = false;
        if (other.amplifier > amplifier) {
            amplifier = other.amplifier;
            duration = other.duration;
            changed = true;
        } else if (other.amplifier == amplifier && (other.isInfiniteDuration()
                || !isInfiniteDuration() && other.duration > duration)) {
            duration = other.duration;
            changed = true;
        }
        if (other.ambient != ambient) {
            ambient = other.ambient;
            changed = true;
        }
        if (other.visible != visible) {
            visible = other.visible;
            changed = true;
        }
        if (other.showIcon != showIcon) {
            showIcon = other.showIcon;
            changed = true;
        }
        return changed;
    }

    public void onEffectStarted(LivingEntity entity) {
        effect.value().onEffectStarted(entity, amplifier);
    }

    public void onEffectAdded(LivingEntity entity) {
        effect.value().onEffectAdded(entity, amplifier);
    }

    /**
     * One game tick of the effect on the entity: applies the effect tick when the effect asks for it at the remaining
     * duration, then counts down. Returns whether the effect is still active.
     */
    public boolean tick(LivingEntity entity, Runnable onExpired) {
        // The stub never runs onExpired; the game runs it when a hidden effect takes over.
        if (!hasRemainingDuration()) return false;
        int left = isInfiniteDuration() ? entity.tickCount : duration;
        if (effect.value().shouldApplyEffectTickThisTick(left, amplifier)
                && !effect.value().applyEffectTick(entity, amplifier)) {
            entity.removeEffect(effect);
        }
        if (!isInfiniteDuration()) --duration;
        return hasRemainingDuration();
    }

    public String getDescriptionId() {
        return effect.unwrapKey().map(k -> "effect." + k.location().getNamespace() + "." + k.location().getPath())
                .orElse("effect.unknown");
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putString("id", effect.unwrapKey().map(k -> k.location().toString()).orElse(""));
        tag.putByte("amplifier", (byte) amplifier);
        tag.putInt("duration", duration);
        tag.putBoolean("ambient", ambient);
        tag.putBoolean("show_particles", visible);
        tag.putBoolean("show_icon", showIcon);
        return tag;
    }

    public static MobEffectInstance load(CompoundTag tag) {
        ResourceLocation id = ResourceLocation.tryParse(tag.getString("id"));
        if (id == null) return null;
        MobEffects.bootstrap();
        Optional<? extends Holder<MobEffect>> holder = BuiltInRegistries.MOB_EFFECT.getHolder(id);
        if (holder.isEmpty()) return null;
        return new MobEffectInstance(holder.get(), tag.getInt("duration"), tag.getByte("amplifier"),
                tag.getBoolean("ambient"), tag.getBoolean("show_particles"), tag.getBoolean("show_icon"));
    }

    @Override
    public int compareTo(MobEffectInstance other) {
        // The game otherwise sorts non-ambient first, finite before infinite, shorter duration
        // first, then by effect colour, and breaks ties by colour in this branch too; this stub
        // sorts only by duration, longest first.
        if (duration > 32147 && other.duration > 32147 || ambient && other.ambient) {
            return Boolean.compare(ambient, other.ambient);
        }
        return Integer.compare(other.duration, duration);
    }

    @Override
    public String toString() {
        return getDescriptionId() + (amplifier > 0 ? " x " + (amplifier + 1) : "") + ", Duration: " + duration;
    }
}

// Stand-in for net.minecraft.world.item.alchemy.PotionContents (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.item.alchemy;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/** A potion item's contents: the potion kind, a custom colour and extra effects. */
public class PotionContents {
    public static final PotionContents EMPTY = new PotionContents(Optional.empty(), Optional.empty(), List.of());
    public static final int BASE_POTION_COLOR = -13083194;

    public final Optional<Holder<Potion>> potion;
    public final Optional<Integer> customColor;
    public final List<MobEffectInstance> customEffects;

    public PotionContents(Optional<Holder<Potion>> potion, Optional<Integer> customColor, List<MobEffectInstance> customEffects) {
        this.potion = potion;
        this.customColor = customColor;
        this.customEffects = List.copyOf(customEffects);
    }

    public PotionContents(Holder<Potion> potion) {
        this(Optional.of(potion), Optional.empty(), List.of());
    }

    public static ItemStack createItemStack(Item item, Holder<Potion> potion) {
        ItemStack stack = new ItemStack(item);
        stack.set(DataComponents.POTION_CONTENTS, new PotionContents(potion));
        return stack;
    }

    public Optional<Holder<Potion>> potion() {
        return potion;
    }

    public Optional<Integer> customColor() {
        return customColor;
    }

    public List<MobEffectInstance> customEffects() {
        return customEffects;
    }

    public boolean is(Holder<Potion> potion) {
        return this.potion.isPresent() && this.potion.get().equals(potion);
    }

    /** The potion's effects followed by the custom ones. */
    public Iterable<MobEffectInstance> getAllEffects() {
        List<MobEffectInstance> all = new ArrayList<>();
        potion.ifPresent(p -> all.addAll(p.value().getEffects()));
        all.addAll(customEffects);
        return all;
    }

    public boolean hasEffects() {
        return !customEffects.isEmpty() || potion.isPresent() && !potion.get().value().getEffects().isEmpty();
    }

    public PotionContents withPotion(Holder<Potion> potion) {
        return new PotionContents(Optional.of(potion), customColor, customEffects);
    }

    public PotionContents withEffectAdded(MobEffectInstance effect) {
        List<MobEffectInstance> list = new ArrayList<>(customEffects);
        list.add(effect);
        return new PotionContents(potion, customColor, list);
    }

    /** The custom colour, else the effects' colours averaged by amplifier, else the water colour. */
    public int getColor() {
        if (customColor.isPresent()) {
            return customColor.get();
        }
        int r = 0;
        int g = 0;
        int b = 0;
        int weight = 0;
        for (MobEffectInstance e : getAllEffects()) {
            if (e.isVisible()) {
                int color = e.getEffect().value().getColor();
                int w = e.getAmplifier() + 1;
                r += w * (color >> 16 & 255);
                g += w * (color >> 8 & 255);
                b += w * (color & 255);
                weight += w;
            }
        }
        // With no potion and no visible effect, this stub gives -1, while Minecraft's
        // PotionContents gives BASE_POTION_COLOR in that case too.
        if (weight == 0) {
            return potion.isPresent() ? BASE_POTION_COLOR : -1;
        }
        return 0xFF000000 | (r / weight) << 16 | (g / weight) << 8 | b / weight;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PotionContents p && p.potion.equals(potion) && p.customColor.equals(customColor)
                && p.customEffects.equals(customEffects);
    }

    /**
     * Leaves customColor out of the hash, unlike Minecraft's record-generated hashCode; contents
     * differing only in colour share a hash, though equals still tells them apart.
     */
    @Override
    public int hashCode() {
        return potion.hashCode() * 31 + customEffects.hashCode();
    }
}

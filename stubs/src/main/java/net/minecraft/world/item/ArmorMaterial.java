// Stand-in for net.minecraft.world.item.ArmorMaterial (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.item;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.item.crafting.Ingredient;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/** An armour material: defence per piece, enchantability, equip sound, repair item, texture layers, toughness. */
public class ArmorMaterial {
    /**
     * Minecraft declares ArmorMaterial as a record, so there two materials with equal components
     * are equal and share a hash code; this stub is a plain class and keeps Object's
     * identity-based equals, hashCode and toString.
     */
    public final Map<ArmorItem.Type, Integer> defense;
    public final int enchantmentValue;
    public final Holder<SoundEvent> equipSound;
    public final Supplier<Ingredient> repairIngredient;
    public final List<Layer> layers;
    public final float toughness;
    public final float knockbackResistance;

    public ArmorMaterial(Map<ArmorItem.Type, Integer> defense, int enchantmentValue, Holder<SoundEvent> equipSound,
            Supplier<Ingredient> repairIngredient, List<Layer> layers, float toughness, float knockbackResistance) {
        this.defense = defense;
        this.enchantmentValue = enchantmentValue;
        this.equipSound = equipSound;
        this.repairIngredient = repairIngredient;
        this.layers = layers;
        this.toughness = toughness;
        this.knockbackResistance = knockbackResistance;
    }

    public int getDefense(ArmorItem.Type type) {
        return defense.getOrDefault(type, 0);
    }

    public Map<ArmorItem.Type, Integer> defense() {
        return defense;
    }

    public int enchantmentValue() {
        return enchantmentValue;
    }

    public Holder<SoundEvent> equipSound() {
        return equipSound;
    }

    public Supplier<Ingredient> repairIngredient() {
        return repairIngredient;
    }

    public List<Layer> layers() {
        return layers;
    }

    public float toughness() {
        return toughness;
    }

    public float knockbackResistance() {
        return knockbackResistance;
    }

    /** One texture layer of the worn armour ({@code textures/models/armor/<name>_layer_<1|2><suffix>.png}). */
    public static class Layer {
        public final ResourceLocation assetName;
        public final String suffix;
        public final boolean dyeable;

        public Layer(ResourceLocation assetName, String suffix, boolean dyeable) {
            this.assetName = assetName;
            this.suffix = suffix;
            this.dyeable = dyeable;
        }

        public Layer(ResourceLocation assetName) {
            this(assetName, "", false);
        }

        public ResourceLocation texture(boolean innerTexture) {
            return assetName.withPath("textures/models/armor/" + assetName.getPath() + "_layer_" + (innerTexture ? 2 : 1) + suffix + ".png");
        }

        public boolean dyeable() {
            return dyeable;
        }

        public ResourceLocation assetName() {
            return assetName;
        }

        public String suffix() {
            return suffix;
        }
    }
}

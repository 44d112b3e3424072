// Stand-in for net.neoforged.neoforge.common.SimpleTier (NeoForge): not the real class; only what tc4modern calls.
package net.neoforged.neoforge.common;

import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.block.Block;

import java.util.function.Supplier;

/** A tool tier from plain values; the repair ingredient is made when first asked for. */
public class SimpleTier implements Tier {
    public TagKey<Block> incorrectBlocksForDrops;
    public int uses;
    public float speed;
    public float attackDamageBonus;
    public int enchantmentValue;
    public Supplier<Ingredient> repairIngredient;
    public Ingredient repairIngredientValue;

    public SimpleTier(TagKey<Block> incorrectBlocksForDrops, int uses, float speed, float attackDamageBonus, int enchantmentValue,
                      Supplier<Ingredient> repairIngredient) {
        this.incorrectBlocksForDrops = incorrectBlocksForDrops;
        this.uses = uses;
        this.speed = speed;
        this.attackDamageBonus = attackDamageBonus;
        this.enchantmentValue = enchantmentValue;
        this.repairIngredient = repairIngredient;
    }

    @Override
    public int getUses() {
        return uses;
    }

    @Override
    public float getSpeed() {
        return speed;
    }

    @Override
    public float getAttackDamageBonus() {
        return attackDamageBonus;
    }

    @Override
    public TagKey<Block> getIncorrectBlocksForDrops() {
        return incorrectBlocksForDrops;
    }

    @Override
    public int getEnchantmentValue() {
        return enchantmentValue;
    }

    @Override
    public Ingredient getRepairIngredient() {
        if (repairIngredientValue == null) {
            repairIngredientValue = repairIngredient.get();
        }
        return repairIngredientValue;
    }

    @Override
    public String toString() {
        return "SimpleTier[uses=" + uses + ", speed=" + speed + ", attackDamageBonus=" + attackDamageBonus + "]";
    }
}

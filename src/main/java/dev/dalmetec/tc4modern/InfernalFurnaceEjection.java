/*
 * Spawns a smelt's output on the server at the outlet side of the furnace. The output is the
 * result stack, an optional bonus stack sized by InfernalFurnaceOutput.bonusCount from a base
 * count and the bellows value, and experience split into orbs. Item motion and the bonus count
 * come from InfernalFurnaceOutput, fed by a java.util.Random view over the level's random source.
 */
package dev.dalmetec.tc4modern;

import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import thaumcraft.common.tiles.InfernalFurnaceOutput;

public final class InfernalFurnaceEjection {
    private InfernalFurnaceEjection() {}

    public static void eject(Level level, BlockPos center, Direction outlet,
                             ItemStack result, ItemStack bonus, int bonusBaseCount, int bellows, float recipeExperience) {
        if (level.isClientSide || result.isEmpty()) return;
        // The anonymous Random forwards nextInt(int) and nextFloat to level.random, so
        // InfernalFurnaceOutput, which takes a java.util.Random, draws from the level's generator.
        Random random = new Random() {
            @Override public int nextInt(int bound) { return level.random.nextInt(bound); }
            @Override public float nextFloat() { return level.random.nextFloat(); }
        };
        int fx = outlet.getStepX();
        int fz = outlet.getStepZ();
        // Items and orbs spawn 1.2 blocks past the center toward the outlet and 0.4 up; an east
        // outlet (fx 1, fz 0) gives x = center + 1.7 and z = center + 0.5.
        double x = center.getX() + 0.5f + 1.2f * fx;
        double y = center.getY() + 0.4f;
        double z = center.getZ() + 0.5f + 1.2f * fz;
        float mx = InfernalFurnaceOutput.horizontalVelocity(fx, random, false);
        float mz = InfernalFurnaceOutput.horizontalVelocity(fz, random, false);
        // The copy keeps the spawned entity from sharing the caller's result stack.
        var item = new ItemEntity(level, x, y, z, result.copy());
        item.setDeltaMovement(mx, 0.0d, mz);
        level.addFreshEntity(item);
        if (!bonus.isEmpty()) {
            int count = InfernalFurnaceOutput.bonusCount(bonusBaseCount, bellows, random);
            // A bonus count of zero or less spawns no bonus entity.
            if (count > 0) {
                mx = InfernalFurnaceOutput.horizontalVelocity(fx, random, false);
                mz = InfernalFurnaceOutput.horizontalVelocity(fz, random, false);
                var extra = new ItemEntity(level, x, y, z, bonus.copyWithCount(count));
                extra.setDeltaMovement(mx, 0.0d, mz);
                level.addFreshEntity(extra);
            }
        }
        // Experience depends on the result count and the recipe value, with Math.random() as its
        // random input rather than the level source.
        int exp = InfernalFurnaceOutput.experience(result.getCount(), recipeExperience, Math.random());
        while (exp > 0) {
            // getExperienceValue takes the largest standard orb size not above what remains, so 10
            // splits into an orb of 7 and then one of 3.
            int value = ExperienceOrb.getExperienceValue(exp);
            exp -= value;
            var orb = new ExperienceOrb(level, x, y, z, value);
            orb.setDeltaMovement(InfernalFurnaceOutput.horizontalVelocity(fx, random, true), 0.0d,
                    InfernalFurnaceOutput.horizontalVelocity(fz, random, true));
            level.addFreshEntity(orb);
        }
    }
}

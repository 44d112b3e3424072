package dev.dalmetec.tc4modern;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/**
 * The older ratio-based armour model the fortress armour and the void robe were balanced for.
 * Each worn piece claims a share of the incoming damage; pieces of a higher priority absorb
 * first, shares within one priority are scaled down when they add up to more than the whole, and
 * no piece absorbs more than its remaining durability allows. Every piece that absorbed anything
 * loses durability for it.
 *
 * <p>Damage is worked in 1/25 units, so one point of durability absorbs 1/25 of a health point.
 */
public final class LegacyFortressProtection {
    private LegacyFortressProtection() {
    }

    /**
     * The protection one worn piece offers against one hit.
     *
     * @param priority   higher priorities absorb before lower ones
     * @param ratio      share of the damage the piece absorbs, 0.32 for 32 percent
     * @param absorbMax  the most it can absorb, in 1/25 damage units
     */
    public static final class Property {
        final int priority;
        double ratio;
        final int absorbMax;
        final ItemStack stack;
        final EquipmentSlot slot;

        public Property(int priority, double ratio, int absorbMax, ItemStack stack, EquipmentSlot slot) {
            this.priority = priority;
            this.ratio = ratio;
            this.absorbMax = absorbMax;
            this.stack = stack;
            this.slot = slot;
        }
    }

    /**
     * Returns the damage that gets through the pieces. The first group is the highest priority;
     * inside a group, a piece with less absorption room per share comes first.
     */
    public static float apply(LivingEntity wearer, DamageSource source, float damage, ArrayList<Property> pieces) {
        double left = damage * 25.0;
        if (pieces.isEmpty()) return damage;
        List<Property> sorted = new ArrayList<>(pieces);
        sorted.sort((a, b) -> a.priority != b.priority ? b.priority - a.priority
                : Double.compare(room(a), room(b)));
        standardize(sorted, left);
        int level = sorted.get(0).priority;
        double ratio = 0.0;
        for (Property piece : sorted) {
            // Each lower priority only sees what the groups above let through.
            if (piece.priority != level) {
                left -= left * ratio;
                ratio = 0.0;
                level = piece.priority;
            }
            ratio += piece.ratio;
            double absorbed = left * piece.ratio;
            if (absorbed > 0.0 && !piece.stack.isEmpty()) {
                // At least one point of wear for any absorbed share.
                int wear = (int) Math.max(1.0, absorbed / 25.0);
                piece.stack.hurtAndBreak(wear, wearer, piece.slot);
            }
        }
        left -= left * ratio;
        return (float) (left / 25.0);
    }

    /** Absorption room per unit of share; 0 for a piece that takes no share. */
    private static double room(Property piece) {
        return piece.ratio == 0.0 ? 0.0 : piece.absorbMax * 100.0 / piece.ratio;
    }

    /**
     * Within each priority group, shares adding up to more than 1 are scaled to sum to 1, and every
     * share is capped so the piece never absorbs more than its absorbMax of this damage.
     */
    private static void standardize(List<Property> sorted, double damage) {
        int start = 0;
        while (start < sorted.size()) {
            int end = start;
            double total = 0.0;
            while (end < sorted.size() && sorted.get(end).priority == sorted.get(start).priority) {
                total += sorted.get(end).ratio;
                end++;
            }
            for (int i = start; i < end; i++) {
                Property piece = sorted.get(i);
                if (total > 1.0) piece.ratio /= total;
                if (damage > 0.0 && damage * piece.ratio > piece.absorbMax) piece.ratio = piece.absorbMax / damage;
            }
            start = end;
        }
    }
}

// Stand-in for net.minecraft.world.item.enchantment.EnchantmentHelper (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import standin.EnchantmentData;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

/** Enchantment levels on stacks and entities, and random enchanting as the enchanting table does it. */
public class EnchantmentHelper {
    public static int getItemEnchantmentLevel(Holder<Enchantment> enchantment, ItemStack stack) {
        return stack.getEnchantmentLevel(enchantment);
    }

    /** The highest level of the enchantment on the entity's equipment in the slots it works in. */
    public static int getEnchantmentLevel(Holder<Enchantment> enchantment, LivingEntity entity) {
        int best = 0;
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (enchantment.value().matchingSlot(slot)) {
                best = Math.max(best, getItemEnchantmentLevel(enchantment, entity.getItemBySlot(slot)));
            }
        }
        return best;
    }

    /** Stored enchantments of a book, else the stack's own. */
    public static ItemEnchantments getEnchantmentsForCrafting(ItemStack stack) {
        return stack.getOrDefault(getComponentType(stack), ItemEnchantments.EMPTY);
    }

    public static DataComponentType<ItemEnchantments> getComponentType(ItemStack stack) {
        return stack.is(Items.ENCHANTED_BOOK) ? DataComponents.STORED_ENCHANTMENTS : DataComponents.ENCHANTMENTS;
    }

    public static ItemEnchantments updateEnchantments(ItemStack stack, java.util.function.Consumer<ItemEnchantments.Mutable> updater) {
        DataComponentType<ItemEnchantments> type = getComponentType(stack);
        ItemEnchantments.Mutable mutable = new ItemEnchantments.Mutable(stack.getOrDefault(type, ItemEnchantments.EMPTY));
        updater.accept(mutable);
        ItemEnchantments result = mutable.toImmutable();
        stack.set(type, result);
        return result;
    }

    /** Whether any enchantment on the stack carries the effect. */
    public static boolean has(ItemStack stack, DataComponentType<?> componentType) {
        for (Holder<Enchantment> e : stack.getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY).keySet()) {
            if (e.value().hasEffect(componentType)) {
                return true;
            }
        }
        return false;
    }

    /** Points of durability loss left after Unbreaking: each point is ignored with chance level/(level+1). */
    public static int processDurabilityChange(ServerLevel level, ItemStack stack, int damage) {
        // Only Unbreaking is read here, with the same chance for every item. Minecraft runs the
        // item-damage effects of every enchantment on the stack, and vanilla Unbreaking lets more
        // damage through on armour.
        int unbreaking = EnchantmentData.levelOf(stack, Enchantments.UNBREAKING);
        if (unbreaking <= 0) {
            return damage;
        }
        RandomSource random = level.getRandom();
        int kept = 0;
        for (int i = 0; i < damage; i++) {
            if (random.nextInt(unbreaking + 1) == 0) {
                kept++;
            }
        }
        return kept;
    }

    /** The post-attack effects of the attacker's equipment (and {@code itemSource}): Fire Aspect sets the target alight. */
    public static void doPostAttackEffectsWithItemSource(ServerLevel level, Entity entity, DamageSource damageSource,
            ItemStack itemSource) {
        // Only Fire Aspect is applied here. Minecraft runs every post-attack effect of both the
        // attacker's and the victim's enchantments, such as Thorns or Bane of Arthropods'
        // slowness.
        int fire = 0;
        if (damageSource.getEntity() instanceof LivingEntity attacker) {
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                ItemStack stack = attacker.getItemBySlot(slot);
                if (stack != itemSource) {
                    fire = Math.max(fire, EnchantmentData.levelOf(stack, Enchantments.FIRE_ASPECT, slot));
                }
            }
        }
        if (itemSource != null) {
            fire = Math.max(fire, EnchantmentData.levelOf(itemSource, Enchantments.FIRE_ASPECT));
        }
        if (fire > 0) {
            entity.igniteForSeconds(4.0F * fire);
        }
    }

    /**
     * Enchants a copy of the stack at an enchanting-table level (books become enchanted books), choosing among
     * {@code possibleEnchantments} or, when empty, every enchantment the registry offers that fits the item.
     */
    public static ItemStack enchantItem(RandomSource random, ItemStack stack, int level, RegistryAccess registryAccess,
            Optional<? extends HolderSet<Enchantment>> possibleEnchantments) {
        Stream<Holder<Enchantment>> pool = possibleEnchantments
                .map(set -> set.stream().map(h -> (Holder<Enchantment>) h))
                .orElseGet(() -> EnchantmentData.enchantingTable(registryAccess.lookupOrThrow(Registries.ENCHANTMENT)));
        return enchantItem(random, stack, level, pool);
    }

    public static ItemStack enchantItem(RandomSource random, ItemStack stack, int level, Stream<Holder<Enchantment>> possible) {
        List<EnchantmentInstance> chosen = selectEnchantment(random, stack, level, possible);
        if (stack.is(Items.BOOK)) {
            stack = stack.transmuteCopy(Items.ENCHANTED_BOOK, stack.getCount());
        }
        for (EnchantmentInstance e : chosen) {
            if (stack.is(Items.ENCHANTED_BOOK)) {
                ItemEnchantments.Mutable m = new ItemEnchantments.Mutable(stack.getOrDefault(DataComponents.STORED_ENCHANTMENTS, ItemEnchantments.EMPTY));
                m.upgrade(e.enchantment, e.level);
                stack.set(DataComponents.STORED_ENCHANTMENTS, m.toImmutable());
            } else {
                stack.enchant(e.enchantment, e.level);
            }
        }
        return stack;
    }

    /** The enchanting table's pick: a cost from level and item enchantability, then weighted picks that stay compatible. */
    public static List<EnchantmentInstance> selectEnchantment(RandomSource random, ItemStack stack, int level,
            Stream<Holder<Enchantment>> possible) {
        List<EnchantmentInstance> out = new ArrayList<>();
        int enchantability = stack.getEnchantmentValue();
        // Here a book with no enchantability is still treated as 1. Minecraft returns an empty
        // list for any item whose enchantment value is 0 or less.
        if (enchantability <= 0 && !stack.is(Items.BOOK)) {
            return out;
        }
        enchantability = Math.max(enchantability, 1);
        level += 1 + random.nextInt(enchantability / 4 + 1) + random.nextInt(enchantability / 4 + 1);
        float bonus = (random.nextFloat() + random.nextFloat() - 1.0F) * 0.15F;
        level = Math.max(1, Math.round(level + level * bonus));
        List<EnchantmentInstance> available = getAvailableEnchantmentResults(level, stack, possible);
        if (available.isEmpty()) {
            return out;
        }
        EnchantmentInstance first = pickWeighted(random, available);
        out.add(first);
        while (random.nextInt(50) <= level) {
            EnchantmentInstance last = out.getLast();
            available.removeIf(e -> !Enchantment.areCompatible(last.enchantment, e.enchantment));
            if (available.isEmpty()) {
                break;
            }
            out.add(pickWeighted(random, available));
            level /= 2;
        }
        return out;
    }

    public static List<EnchantmentInstance> getAvailableEnchantmentResults(int level, ItemStack stack,
            Stream<Holder<Enchantment>> possible) {
        List<EnchantmentInstance> out = new ArrayList<>();
        boolean book = stack.is(Items.BOOK);
        possible.filter(h -> book || h.value().isPrimaryItem(stack)).forEach(h -> {
            Enchantment e = h.value();
            for (int l = e.getMaxLevel(); l >= e.getMinLevel(); l--) {
                if (level >= e.getMinCost(l) && level <= e.getMaxCost(l)) {
                    out.add(new EnchantmentInstance(h, l));
                    break;
                }
            }
        });
        return out;
    }

    public static EnchantmentInstance pickWeighted(RandomSource random, List<EnchantmentInstance> list) {
        int total = 0;
        for (EnchantmentInstance e : list) {
            total += e.enchantment.value().getWeight();
        }
        // When every weight is zero, this stub still returns the first entry. Minecraft's weighted
        // pick returns nothing in that case, so no enchantment is added.
        int roll = random.nextInt(Math.max(1, total));
        for (EnchantmentInstance e : list) {
            roll -= e.enchantment.value().getWeight();
            if (roll < 0) {
                return e;
            }
        }
        return list.getFirst();
    }
}

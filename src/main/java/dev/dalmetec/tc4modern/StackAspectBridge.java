/*
 * Derives the Thaumcraft aspect list for an item stack. It starts from a base list and layers on
 * aspects read from the stack's item class and data components. apply copies the base and adds
 * item-specific aspects for mana beans, wands, potions, essentia holders, tools and armor. It then
 * adds enchantment aspects and finally passes the list to RecipeAspectMath.capAspects with a limit
 * of 64. The private helpers map vanilla effects and enchantments by id path only, while
 * StackAspectRules receives the full namespaced ids. scanKey builds a separate lookup key that
 * tells potions apart by their potion id.
 */
package dev.dalmetec.tc4modern;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.DiggerItem;
import net.minecraft.world.item.EnchantedBookItem;
import net.minecraft.world.item.HoeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.LingeringPotionItem;
import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.item.PotionItem;
import net.minecraft.world.item.ShearsItem;
import net.minecraft.world.item.SplashPotionItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.item.TippedArrowItem;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.aspects.AspectList;
import thaumcraft.common.lib.crafting.RecipeAspectMath;
import thaumcraft.common.lib.crafting.StackAspectRules;

final class StackAspectBridge {
    /**
     * Works on a copy of the base so the caller's list is left alone; a null base starts from an
     * empty list.
     */
    static AspectList apply(ItemStack stack, AspectList base) {
        AspectList tags = base == null ? new AspectList() : base.copy();
        Item item = stack.getItem();
        if (item instanceof ManaBeanItem) {
            Aspect aspect = ManaBeanItem.aspect(stack);
            if (aspect != null) {
                tags.add(aspect, 1);
            }
        }
        if (item instanceof BasicWandItem) {
            // Wand aspects are derived from the craft costs of the rod and cap read from the
            // stack.
            StackAspectRules.wand(tags, WandParts.rod(stack).craftCost(), WandParts.cap(stack).craftCost());
        }
        if (item instanceof PotionItem || item instanceof TippedArrowItem) {
            if (item instanceof PotionItem) {
                // Potion bottles throw away everything gathered so far, including the base and any
                // bean or wand aspects, and restart from a single water aspect; tipped arrows keep
                // their existing list.
                tags = new AspectList().add(Aspect.WATER, 1);
            }
            PotionContents contents = stack.getOrDefault(DataComponents.POTION_CONTENTS, PotionContents.EMPTY);
            // Only splash and lingering potions that actually carry effects gain the extra
            // entropy.
            if ((item instanceof SplashPotionItem || item instanceof LingeringPotionItem) && contents.hasEffects()) {
                tags.merge(Aspect.ENTROPY, 2);
            }
            // Each effect is handled twice: the shared rules get the namespaced id and the
            // zero-based amplifier, while modernEffect gets only the path and a one-based power,
            // so Levitation II (amplifier 1) gives power 2 and FLIGHT 6.
            for (MobEffectInstance effect : contents.getAllEffects()) {
                ResourceKey<MobEffect> key = effect.getEffect().unwrapKey().orElse(null);
                if (key != null) {
                    StackAspectRules.effect(tags, key.location().toString(), effect.getAmplifier());
                }
                if (key != null) {
                    modernEffect(tags, key.location().getPath(), effect.getAmplifier() + 1);
                }
            }
        }
        if (item instanceof EssentiaItems.Phial || item instanceof WispEssenceItem || stack.is(LiquidDeath.CRYSTAL.get())) {
            AspectList contents = EssentiaItems.getAspects(stack);
            if (contents != null) {
                tags.add(contents);
            }
        }
        // Only the first matching branch applies, and PickaxeItem and HoeItem are tested before
        // the general DiggerItem case, so pickaxes get MINE and hoes get HARVEST instead of TOOL.
        if (item instanceof ArmorItem armor) {
            tags.merge(Aspect.ARMOR, armor.getDefense());
        } else if (item instanceof SwordItem sword) {
            // The tier's attack bonus plus one, truncated to an int: a bonus of 2.0 gives WEAPON
            // 3.
            tags.merge(Aspect.WEAPON, (int)(sword.getTier().getAttackDamageBonus() + 1.0F));
        } else if (item instanceof BowItem || item instanceof CrossbowItem) {
            tags.merge(Aspect.WEAPON, 3).merge(Aspect.FLIGHT, 1);
        } else if (item instanceof PickaxeItem pick) {
            tags.merge(Aspect.MINE, harvestLevel(pick.getTier()) + 1);
        } else if (item instanceof HoeItem || item instanceof ShearsItem) {
            int durability = stack.getMaxDamage();
            // Max durability is bucketed into levels 1 to 4; a durability of 200 passes the first
            // two tests and lands on 3.
            tags.merge(Aspect.HARVEST, durability <= 59 ? 1 : durability <= 131 ? 2 : durability <= 250 ? 3 : 4);
        } else if (item instanceof DiggerItem tool) {
            tags.merge(Aspect.TOOL, harvestLevel(tool.getTier()) + 1);
        }
        // Enchanted books keep their enchantments in the stored component, so reading the normal
        // component would find none on a book.
        ItemEnchantments enchantments = stack.getOrDefault(
                item instanceof EnchantedBookItem ? DataComponents.STORED_ENCHANTMENTS : DataComponents.ENCHANTMENTS,
                ItemEnchantments.EMPTY);
        // Levels are summed across all enchantments into one MAGIC entry, so Sharpness 5 plus
        // Unbreaking 3 merges MAGIC 8; with no enchantments no MAGIC is added.
        int total = 0;
        for (Object2IntMap.Entry<Holder<Enchantment>> entry : enchantments.entrySet()) {
            int level = entry.getIntValue();
            total += level;
            ResourceKey<Enchantment> key = entry.getKey().unwrapKey().orElse(null);
            if (key != null) {
                StackAspectRules.enchantment(tags, key.location().toString(), level);
            }
            if (key != null) {
                modernEnchantment(tags, key.location().getPath(), level);
            }
        }
        if (total > 0) {
            tags.merge(Aspect.MAGIC, total);
        }
        return RecipeAspectMath.capAspects(tags, 64);
    }

    /**
     * Compares tiers by identity; wood, gold and any other tier fall through to 0, so a wooden
     * pickaxe gets MINE 1 and a diamond one MINE 4.
     */
    private static int harvestLevel(Tier tier) {
        if (tier == Tiers.NETHERITE) return 4;
        if (tier == Tiers.DIAMOND) return 3;
        if (tier == Tiers.IRON) return 2;
        if (tier == Tiers.STONE) return 1;
        return 0;
    }

    /**
     * Matches on the id path alone, so any namespace with a listed path counts; each listed effect
     * adds three times its power, and unknown ids add nothing.
     */
    private static void modernEffect(AspectList tags, String id, int power) {
        switch (id) {
            case "levitation", "slow_falling" -> tags.merge(Aspect.FLIGHT, power * 3);
            // Glowing and darkness share a case and choose LIGHT or DARKNESS by re-checking the
            // id.
            case "glowing", "darkness" -> tags.merge(id.equals("glowing") ? Aspect.LIGHT : Aspect.DARKNESS, power * 3);
            case "absorption", "health_boost" -> tags.merge(Aspect.HEAL, power * 3);
            case "luck", "unluck" -> tags.merge(Aspect.GREED, power * 3);
            case "wither" -> tags.merge(Aspect.DEATH, power * 3);
            case "wind_charged" -> tags.merge(Aspect.AIR, power * 3);
            case "weaving" -> tags.merge(Aspect.TRAP, power * 3);
            case "oozing" -> tags.merge(Aspect.SLIME, power * 3);
            case "infested" -> tags.merge(Aspect.BEAST, power * 3);
            case "bad_omen", "raid_omen", "trial_omen" -> tags.merge(Aspect.ELDRITCH, power * 3);
            case "dolphins_grace", "conduit_power" -> tags.merge(Aspect.WATER, power * 3);
            default -> {}
        }
    }

    /**
     * Adds aspects equal to the enchantment level, keyed by path; soul speed is the only entry
     * that adds two aspects, and unlisted ids add nothing.
     */
    private static void modernEnchantment(AspectList tags, String id, int level) {
        switch (id) {
            case "mending" -> tags.merge(Aspect.TOOL, level);
            case "frost_walker" -> tags.merge(Aspect.COLD, level);
            case "depth_strider", "impaling" -> tags.merge(Aspect.WATER, level);
            case "soul_speed" -> tags.merge(Aspect.SOUL, level).merge(Aspect.MOTION, level);
            case "swift_sneak" -> tags.merge(Aspect.MOTION, level);
            case "binding_curse" -> tags.merge(Aspect.TRAP, level);
            case "vanishing_curse" -> tags.merge(Aspect.ENTROPY, level);
            case "sweeping_edge", "piercing", "density", "breach" -> tags.merge(Aspect.WEAPON, level);
            case "loyalty", "multishot" -> tags.merge(Aspect.FLIGHT, level);
            case "riptide", "wind_burst" -> tags.merge(Aspect.AIR, level);
            case "channeling" -> tags.merge(Aspect.ENERGY, level);
            case "quick_charge" -> tags.merge(Aspect.MOTION, level);
            default -> {}
        }
    }

    /**
     * Non-potion stacks keep the plain id; potions and tipped arrows get the potion's registry id
     * appended after a hash, or the word empty when there is no potion or key, giving for example
     * minecraft:potion#minecraft:swiftness.
     */
    static String scanKey(ItemStack stack, String id) {
        if (!(stack.getItem() instanceof PotionItem) && !(stack.getItem() instanceof TippedArrowItem)) {
            return id;
        }
        PotionContents contents = stack.getOrDefault(DataComponents.POTION_CONTENTS, PotionContents.EMPTY);
        String potion = contents.potion()
                .flatMap(Holder::unwrapKey)
                .map(key -> key.location().toString())
                .orElse("empty");
        return id + "#" + potion;
    }
}

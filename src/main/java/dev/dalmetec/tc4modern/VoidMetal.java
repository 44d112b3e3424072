/*
 * Registers the void metal content when the mod bus fires RegisterEvent. The armour material goes
 * into the ARMOR holder, and the items are registered in their own pass. Each tool class and the
 * armour class overrides inventoryTick to run the vanilla tick and then the shared repair, so all
 * void gear mends at the same pace. The sword also weakens what it hits.
 */
package dev.dalmetec.tc4modern;

import java.util.EnumMap;
import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.DiggerItem;
import net.minecraft.world.item.HoeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.ShovelItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * The void metal ingot, the void seed it is made from, the void metal tools and armour, and the
 * self-repair shared by gear made of void metal.
 */
@EventBusSubscriber(modid = "tc4modern", bus = EventBusSubscriber.Bus.MOD)
public final class VoidMetal {
    /**
     * Holds only static members and is never created.
     */
    private VoidMetal() {
    }

    /**
     * Declared by id before registration, so the armour items can hold the material now and have
     * it resolve once the material registry is filled.
     */
    public static final DeferredHolder<ArmorMaterial, ArmorMaterial> ARMOR =
            DeferredHolder.create(Registries.ARMOR_MATERIAL, AlchemyContent.id("void"));

    /** The ingot, the seed and the gear; the nuggets are registered with the wand parts. */
    @SubscribeEvent
    static void register(RegisterEvent event) {
        // Defence 3, 8, 6 and 3, enchantability 10, repaired with void ingots; the texture layer
        // uses the void id.
        event.register(Registries.ARMOR_MATERIAL, helper -> {
            // An EnumMap keyed by armour type gives the defence for each slot the material is
            // asked about.
            EnumMap<ArmorItem.Type, Integer> defense = new EnumMap<>(ArmorItem.Type.class);
            defense.put(ArmorItem.Type.HELMET, 3);
            defense.put(ArmorItem.Type.CHESTPLATE, 8);
            defense.put(ArmorItem.Type.LEGGINGS, 6);
            defense.put(ArmorItem.Type.BOOTS, 3);
            // The body slot gets the chestplate's 8, though this class builds no body-slot item.
            defense.put(ArmorItem.Type.BODY, 8);
            // The repair ingredient is a supplier, so the void ingot is looked up only when an
            // anvil asks for it, after the item pass has run.
            helper.register(ARMOR.getId(), new ArmorMaterial(defense, 10, SoundEvents.ARMOR_EQUIP_IRON,
                    () -> Ingredient.of(LeaderGear.item("void_ingot")), List.of(new ArmorMaterial.Layer(ARMOR.getId())), 0.0F, 0.0F));
        });
        // Both items are plain with no behaviour; the ingot is also the repair material named
        // above.
        event.register(Registries.ITEM, helper -> {
            helper.register(AlchemyContent.id("void_ingot"), new Item(new Item.Properties()));
            helper.register(AlchemyContent.id("void_seed"), new Item(new Item.Properties().rarity(Rarity.UNCOMMON)));
            // The tools share the crimson blade's void metal tier, with the attack values of the
            // thaumium tools.
            helper.register(AlchemyContent.id("void_sword"), new Sword());
            // Each tool passes its attack values through tool(), so rarity and tier stay the same
            // across the set.
            helper.register(AlchemyContent.id("void_pickaxe"), new Pickaxe());
            helper.register(AlchemyContent.id("void_axe"), new Axe());
            helper.register(AlchemyContent.id("void_shovel"), new Shovel());
            helper.register(AlchemyContent.id("void_hoe"), new Hoe());
            helper.register(AlchemyContent.id("void_helmet"), new Armor(ArmorItem.Type.HELMET));
            helper.register(AlchemyContent.id("void_chestplate"), new Armor(ArmorItem.Type.CHESTPLATE));
            helper.register(AlchemyContent.id("void_leggings"), new Armor(ArmorItem.Type.LEGGINGS));
            helper.register(AlchemyContent.id("void_boots"), new Armor(ArmorItem.Type.BOOTS));
        });
    }

    /** Ticks between the one-point repairs. */
    static final int REPAIR_INTERVAL = 20;

    /**
     * Void metal mends itself: called from inventoryTick, it takes one point of damage off the
     * stack every second while its holder carries or wears it. Server only.
     */
    public static void repair(ItemStack stack, Level level, Entity holder) {
        // The guard has three conditions. The client is skipped so that only the server changes
        // damage. Undamaged stacks are skipped, so damage never drops below zero. Only ticks where
        // the holder's tickCount is a multiple of 20 pass. For example, a pickaxe with 5 damage
        // held through tickCount 40 drops to 4, and it reaches 0 by tickCount 120.
        if (!level.isClientSide && stack.isDamaged() && holder.tickCount % REPAIR_INTERVAL == 0) {
            // Because inventoryTick runs once per tick for each stack, every damaged void item in
            // an inventory mends one point on the same tick.
            stack.setDamageValue(stack.getDamageValue() - 1);
        }
    }

    /**
     * The speed is added to the vanilla base of 4 attacks per second. The pickaxe's -2.8 gives 1.2
     * hits per second; the axe and shovel's -3.0 gives 1.0.
     */
    private static Item.Properties tool(float damage, float speed) {
        return new Item.Properties().rarity(Rarity.UNCOMMON).attributes(DiggerItem.createAttributes(LeaderGear.TIER, damage, speed));
    }

    /** The void sword; a hit weakens the target for three seconds. */
    public static final class Sword extends SwordItem {
        Sword() {
            // The sword's -2.4 gives 1.6 hits per second. Its damage of 4 is added to the tier's
            // bonus.
            super(LeaderGear.TIER, new Item.Properties().rarity(Rarity.UNCOMMON).attributes(SwordItem.createAttributes(LeaderGear.TIER, 4, -2.4F)));
        }

        @Override
        public boolean hurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) {
            // The effect is added only on the server. 60 ticks is the three seconds of weakness.
            if (!target.level().isClientSide) {
                target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 60));
            }
            return super.hurtEnemy(stack, target, attacker);
        }

        @Override
        public void inventoryTick(ItemStack stack, Level level, Entity holder, int slot, boolean selected) {
            // Vanilla ticking runs first and the repair after it, the same order in every void
            // item.
            super.inventoryTick(stack, level, holder, slot, selected);
            repair(stack, level, holder);
        }
    }

    public static final class Pickaxe extends PickaxeItem {
        Pickaxe() {
            super(LeaderGear.TIER, tool(2.0F, -2.8F));
        }

        @Override
        public void inventoryTick(ItemStack stack, Level level, Entity holder, int slot, boolean selected) {
            super.inventoryTick(stack, level, holder, slot, selected);
            repair(stack, level, holder);
        }
    }

    public static final class Axe extends AxeItem {
        Axe() {
            super(LeaderGear.TIER, tool(3.0F, -3.0F));
        }

        @Override
        public void inventoryTick(ItemStack stack, Level level, Entity holder, int slot, boolean selected) {
            super.inventoryTick(stack, level, holder, slot, selected);
            repair(stack, level, holder);
        }
    }

    public static final class Shovel extends ShovelItem {
        Shovel() {
            super(LeaderGear.TIER, tool(1.0F, -3.0F));
        }

        @Override
        public void inventoryTick(ItemStack stack, Level level, Entity holder, int slot, boolean selected) {
            super.inventoryTick(stack, level, holder, slot, selected);
            repair(stack, level, holder);
        }
    }

    public static final class Hoe extends HoeItem {
        Hoe() {
            // A speed of 0 leaves the full base of 4 hits per second, and the damage of -2 lowers
            // the tier's bonus.
            super(LeaderGear.TIER, tool(-2.0F, 0.0F));
        }

        @Override
        public void inventoryTick(ItemStack stack, Level level, Entity holder, int slot, boolean selected) {
            super.inventoryTick(stack, level, holder, slot, selected);
            repair(stack, level, holder);
        }
    }

    /** A piece of void metal armour; durability is the type's base times 18, as the void robe's. */
    public static final class Armor extends ArmorItem {
        Armor(Type type) {
            // Using the vanilla per-type base, a helmet gets 11 × 18 = 198 durability and a
            // chestplate 16 × 18 = 288.
            super(ARMOR, type, new Item.Properties().rarity(Rarity.UNCOMMON).durability(type.getDurability(18)));
        }

        @Override
        public void inventoryTick(ItemStack stack, Level level, Entity holder, int slot, boolean selected) {
            super.inventoryTick(stack, level, holder, slot, selected);
            repair(stack, level, holder);
        }
    }
}

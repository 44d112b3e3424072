package dev.dalmetec.tc4modern;

import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.RegisterEvent;

import thaumcraft.api.IGoggles;
import thaumcraft.api.IRepairable;
import thaumcraft.api.IRunicArmor;
import thaumcraft.api.IVisDiscountGear;
import thaumcraft.api.IWarpingGear;
import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.nodes.IRevealer;

/**
 * The void robe: hood, robe and leggings woven with void metal. They are dyed like the traveller's
 * robe, mend themselves like all void metal, lower vis costs, carry warp, and the hood shows
 * aura nodes. {@link FortressArmor#absorb} gives them their magic protection.
 */
@EventBusSubscriber(modid = "tc4modern", bus = EventBusSubscriber.Bus.MOD)
public final class VoidRobe {
    private VoidRobe() {
    }

    public static final DeferredHolder<ArmorMaterial, ArmorMaterial> MATERIAL =
            DeferredHolder.create(Registries.ARMOR_MATERIAL, AlchemyContent.id("void_robe"));
    public static final DeferredHolder<Item, Item> HELM = DeferredHolder.create(Registries.ITEM, AlchemyContent.id("void_robe_helm"));
    public static final DeferredHolder<Item, Item> CHEST = DeferredHolder.create(Registries.ITEM, AlchemyContent.id("void_robe_chest"));
    public static final DeferredHolder<Item, Item> LEGS = DeferredHolder.create(Registries.ITEM, AlchemyContent.id("void_robe_legs"));

    /** Vis discount of each piece, in percent. */
    static final int DISCOUNT = 5;
    /** Warp each worn piece carries. */
    static final int WARP = 2;

    @SubscribeEvent
    static void register(RegisterEvent event) {
        // Defence 3, 7 and 6 for the three pieces, 16 in all. The first layer takes the dye colour
        // and the overlay stays undyed, as on the traveller's robe.
        event.register(Registries.ARMOR_MATERIAL, helper -> helper.register(MATERIAL.getId(), new ArmorMaterial(
                Map.of(ArmorItem.Type.HELMET, 3, ArmorItem.Type.CHESTPLATE, 7, ArmorItem.Type.LEGGINGS, 6, ArmorItem.Type.BOOTS, 3), 10,
                SoundEvents.ARMOR_EQUIP_LEATHER, () -> Ingredient.of(TC4Modern.ENCHANTED_FABRIC.get()),
                List.of(new ArmorMaterial.Layer(AlchemyContent.id("void_robe"), "", true),
                        new ArmorMaterial.Layer(AlchemyContent.id("void_robe"), "_overlay", false)),
                1.0F, 0.0F)));
        event.register(Registries.ITEM, helper -> {
            helper.register(HELM.getId(), new Piece(ArmorItem.Type.HELMET));
            helper.register(CHEST.getId(), new Piece(ArmorItem.Type.CHESTPLATE));
            helper.register(LEGS.getId(), new Piece(ArmorItem.Type.LEGGINGS));
        });
    }

    /** Whether the stack is one of the void robe pieces. */
    public static boolean piece(ItemStack stack) {
        return stack.getItem() instanceof Piece;
    }

    /** One piece of the void robe. */
    public static final class Piece extends ArmorItem
            implements IRepairable, IRunicArmor, IGoggles, IRevealer, IVisDiscountGear, IWarpingGear {
        Piece(Type type) {
            super(MATERIAL, type, new Item.Properties().durability(type.getDurability(18)).rarity(Rarity.EPIC));
        }

        /** The robe carries no runic shielding of its own; augmentation can add some. */
        @Override
        public int getRunicCharge(ItemStack stack) {
            return 0;
        }

        /** Only the hood shows nodes. */
        @Override
        public boolean showNodes(ItemStack stack, LivingEntity wearer) {
            return getType() == Type.HELMET;
        }

        @Override
        public boolean showIngamePopups(ItemStack stack, LivingEntity wearer) {
            return showNodes(stack, wearer);
        }

        @Override
        public int getVisDiscount(ItemStack stack, Player player, Aspect aspect) {
            return DISCOUNT;
        }

        @Override
        public int getWarp(ItemStack stack, Player player) {
            return WARP;
        }

        @Override
        public boolean isValidRepairItem(ItemStack stack, ItemStack material) {
            return material.is(TC4Modern.ENCHANTED_FABRIC.get());
        }

        /** Worn or carried, the piece mends itself. */
        @Override
        public void inventoryTick(ItemStack stack, Level level, Entity holder, int slot, boolean selected) {
            super.inventoryTick(stack, level, holder, slot, selected);
            VoidMetal.repair(stack, level, holder);
        }
    }
}

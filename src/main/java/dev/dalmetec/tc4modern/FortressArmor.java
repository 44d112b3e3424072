/*
 * Defines the fortress armor material and three armor pieces, and how worn pieces change combat.
 * Each piece can carry goggles and mask flags in custom data read through NoteData.tag. Goggles
 * turn on node display and add a tooltip line, and the mask number picks an on-hit effect in
 * masks. absorb builds one protection entry per worn armor slot: fortress pieces use damage-type
 * ratios scaled by the set multiplier, void robe pieces use their own ratios. It passes the list
 * to LegacyFortressProtection.apply for the final damage.
 */
package dev.dalmetec.tc4modern;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.crafting.Ingredient;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.RegisterEvent;

import thaumcraft.api.IGoggles;
import thaumcraft.api.IRepairable;
import thaumcraft.api.IRunicArmor;
import thaumcraft.api.nodes.IRevealer;

@EventBusSubscriber(modid = "tc4modern")
public final class FortressArmor {
    /**
     * The holder is built from its id alone so Piece constructors can reference the material
     * before it exists; Registration supplies the real ArmorMaterial under that same id.
     */
    public static final DeferredHolder<ArmorMaterial, ArmorMaterial> MATERIAL = DeferredHolder.create(
            Registries.ARMOR_MATERIAL, AlchemyContent.id("fortress"));

    public static final class Piece extends ArmorItem implements IRepairable, IRunicArmor, IGoggles, IRevealer {
        Piece(Type type, int durability) {
            super(MATERIAL, type, new Item.Properties().durability(durability).rarity(Rarity.RARE));
        }

        @Override public int getRunicCharge(ItemStack stack) { return 0; }
        /**
         * Nodes and in-game popups both show only when the stack's tag holds a goggles key.
         */
        @Override public boolean showNodes(ItemStack stack, LivingEntity entity) {
            return NoteData.tag(stack).contains("goggles");
        }
        @Override public boolean showIngamePopups(ItemStack stack, LivingEntity entity) {
            return showNodes(stack, entity);
        }
        @Override public boolean isValidRepairItem(ItemStack stack, ItemStack material) {
            return material.is(ThaumiumContent.ingot());
        }
        public ResourceLocation getArmorTexture(ItemStack stack, Entity entity,
                EquipmentSlot slot, ArmorMaterial.Layer layer, boolean inner) {
            return AlchemyContent.id("textures/models/fortress_armor.png");
        }
        @Override public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> lines, TooltipFlag flag) {
            CompoundTag tag = NoteData.tag(stack);
            if (tag.contains("goggles")) lines.add(Component.translatable("item.ItemGoggles.name").withStyle(ChatFormatting.DARK_PURPLE));
            // The mask number picks the translation key, so mask 1 reads
            // item.HelmetFortress.mask.1.
            if (tag.contains("mask")) lines.add(Component.translatable("item.HelmetFortress.mask." + tag.getInt("mask"))
                    .withStyle(ChatFormatting.GOLD));
            super.appendHoverText(stack, context, lines, flag);
        }
    }

    @EventBusSubscriber(modid = "tc4modern", bus = EventBusSubscriber.Bus.MOD)
    static final class Registration {
        @SubscribeEvent
        static void register(RegisterEvent event) {
            // Defense is 3/7/6/3 by armor type, with enchantability 25 and toughness and knockback
            // resistance 0; repairs use a thaumium ingot.
            event.register(Registries.ARMOR_MATERIAL, helper -> helper.register(MATERIAL.getId(), new ArmorMaterial(
                    Map.of(ArmorItem.Type.HELMET, 3, ArmorItem.Type.CHESTPLATE, 7, ArmorItem.Type.LEGGINGS, 6, ArmorItem.Type.BOOTS, 3), 25,
                    SoundEvents.ARMOR_EQUIP_IRON, () -> Ingredient.of(ThaumiumContent.ingot()),
                    List.of(new ArmorMaterial.Layer(AlchemyContent.id("fortress"))), 0, 0)));
            // Durabilities here are 440, 640 and 600 for helmet, chestplate and leggings.
            event.register(Registries.ITEM, helper -> {
                helper.register(AlchemyContent.id("fortress_helmet"), new Piece(ArmorItem.Type.HELMET, 440));
                helper.register(AlchemyContent.id("fortress_chestplate"), new Piece(ArmorItem.Type.CHESTPLATE, 640));
                helper.register(AlchemyContent.id("fortress_leggings"), new Piece(ArmorItem.Type.LEGGINGS, 600));
            });
        }
    }

    public static Item item(String name) { return BuiltInRegistries.ITEM.get(AlchemyContent.id("fortress_" + name)); }
    public static int mask(LivingEntity entity) {
        ItemStack head = entity.getItemBySlot(EquipmentSlot.HEAD);
        // Gives -1 when the helmet is not a fortress piece or has no mask key, so no mask
        // behaviour in masks can fire.
        return head.getItem() instanceof Piece && NoteData.tag(head).contains("mask") ? NoteData.tag(head).getInt("mask") : -1;
    }
    static ItemStack withGoggles(ItemStack stack) {
        CompoundTag tag = NoteData.tag(stack);
        tag.putByte("goggles", (byte) 1);
        // Writes the edited tag back as the stack's custom data so the goggles flag is stored on
        // the stack.
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        return stack;
    }

    /**
     * Non-players always get 1. A player starts at 0.875 and gains 0.125 per fortress piece on
     * legs, chest or head, plus 0.05 for each such piece with a mask. Boots are not counted. Three
     * pieces with a masked helmet give 0.875 + 0.375 + 0.05 = 1.3; one unmasked piece gives 1.0.
     */
    static double multiplier(LivingEntity entity) {
        double amount = 0.875;
        if (!(entity instanceof Player)) return 1;
        for (EquipmentSlot slot : List.of(EquipmentSlot.LEGS, EquipmentSlot.CHEST, EquipmentSlot.HEAD)) {
            ItemStack stack = entity.getItemBySlot(slot);
            if (stack.getItem() instanceof Piece) {
                amount += 0.125;
                if (NoteData.tag(stack).contains("mask")) amount += 0.05;
            }
        }
        return amount;
    }

    @SubscribeEvent
    static void masks(LivingIncomingDamageEvent event) {
        LivingEntity target = event.getEntity();
        // The random rolls and effects below run on the server only.
        if (target.level().isClientSide) return;
        float amount = event.getAmount();
        // A mask-2 attacker heals 1 with chance amount/12: a 6-damage hit gives 50%, and 12 or
        // more always heals.
        if (event.getSource().getEntity() instanceof Player attacker && mask(attacker) == 2
                && attacker.level().random.nextFloat() < amount / 12f) attacker.heal(1f);
        if (target instanceof Player defender && event.getSource().getEntity() instanceof LivingEntity attacker
                && mask(defender) == 1 && defender.level().random.nextFloat() < amount / 10f)
            attacker.addEffect(new MobEffectInstance(MobEffects.WITHER, 80, 0));
    }

    public static boolean equipped(LivingEntity entity) {
        for (ItemStack stack : entity.getArmorSlots())
            if (stack.getItem() instanceof Piece || VoidRobe.piece(stack)) return true;
        return false;
    }

    static boolean magic(DamageSource source) {
        return source.is(DamageTypes.MAGIC) || source.is(DamageTypes.INDIRECT_MAGIC) || source.is(DamageTypes.WITHER)
                || source.is(DamageTypes.THORNS) || source.is(DamageTypes.DRAGON_BREATH);
    }

    public static float absorb(LivingEntity entity, DamageSource source, float amount) {
        var protections = new ArrayList<LegacyFortressProtection.Property>();
        // Set bonus: each worn fortress piece (and mask) raises the protection ratio of fortress pieces.
        double mod = multiplier(entity);
        for (EquipmentSlot slot : List.of(EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST, EquipmentSlot.HEAD)) {
            ItemStack stack = entity.getItemBySlot(slot);
            if (!(stack.getItem() instanceof ArmorItem armor)) continue;
            // The default ratio is defense / 25 with rules 0; armor that is not fortress or void
            // robe keeps it unless the damage bypasses armor.
            int rules = 0; double per = armor.getDefense() / 25.0;
            if (armor instanceof Piece) {
                // Magic is checked first, so a magic source that also bypasses armor keeps the
                // defense / 35 ratio instead of dropping to 0.
                if (magic(source)) { rules = 1; per = armor.getDefense() / 35.0; }
                else if (source.is(DamageTypeTags.IS_FIRE) || source.is(DamageTypeTags.IS_EXPLOSION)) {
                    // Fire and explosions use defense / 20: a chestplate of defense 7 gives 0.35,
                    // and with a set multiplier of 1.3 it becomes 0.455.
                    rules = 1; per = armor.getDefense() / 20.0;
                } else if (source.is(DamageTypeTags.BYPASSES_ARMOR)) per = 0;
                per *= mod;
            } else if (armor instanceof VoidRobe.Piece) {
                if (magic(source)) { rules = 1; per = armor.getDefense() / 35.0; }
                else if (source.is(DamageTypeTags.BYPASSES_ARMOR)) per = 0;
            } else if (source.is(DamageTypeTags.BYPASSES_ARMOR)) continue;
            // The durability argument is remaining uses plus one: max 440 with 40 damage gives
            // 401.
            protections.add(new LegacyFortressProtection.Property(rules, per,
                    stack.getMaxDamage() + 1 - stack.getDamageValue(), stack, slot));
        }
        return LegacyFortressProtection.apply(entity, source, amount, protections);
    }
}

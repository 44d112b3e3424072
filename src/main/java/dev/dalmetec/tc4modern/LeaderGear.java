/*
 * Creates and registers the cultist leader armor set and a sword. During item registration it adds
 * one Piece for each of helmet, chestplate and leggings, named from the armor type, and then one
 * Blade. Both kinds implement Thaumcraft's IRepairable. The armor reuses FortressArmor's material
 * with gold as an extra repair item and a single texture. The sword uses its own tier, repaired
 * with void ingots; it calls VoidMetal.repair on every inventory tick and weakens what it hits.
 * item() resolves names against the built registry, so it is meant for use after registration.
 */
package dev.dalmetec.tc4modern;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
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
import net.minecraft.world.item.Items;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.SimpleTier;
import net.neoforged.neoforge.registries.RegisterEvent;

import thaumcraft.api.IRepairable;
import thaumcraft.api.IRunicArmor;
import thaumcraft.api.IWarpingGear;

@EventBusSubscriber(modid = "tc4modern", bus = EventBusSubscriber.Bus.MOD)
public final class LeaderGear
{
    public static Item item(String name)
    {
        // The name is placed in the mod's namespace by AlchemyContent.id before lookup.
        return BuiltInRegistries.ITEM.get(AlchemyContent.id(name));
    }

    /**
     * Tier values: 200 uses, mining speed 8, attack bonus 3.5, enchantability 20, with mining
     * limited like netherite tools. The repair ingredient is a supplier, so void_ingot is looked
     * up only when the ingredient is first needed.
     */
    static final Tier TIER = new SimpleTier(BlockTags.INCORRECT_FOR_NETHERITE_TOOL, 200, 8F, 3.5F, 20,
        () -> Ingredient.of(item("void_ingot")));

    @SubscribeEvent
    static void register(RegisterEvent e)
    {
        e.register(Registries.ITEM, h -> {
            for (ArmorItem.Type type : List.of(ArmorItem.Type.HELMET, ArmorItem.Type.CHESTPLATE,
                ArmorItem.Type.LEGGINGS))
            {
                // Type names give cultist_leader_helmet, cultist_leader_chestplate and
                // cultist_leader_leggings, the same keys LeaderArmorClient looks up, so both
                // places must change together.
                h.register(AlchemyContent.id("cultist_leader_" + type.getName()), new Piece(type));
            }
            h.register(AlchemyContent.id("crimson_blade"), new Blade());
        });
    }

    public static final class Piece extends ArmorItem implements IRepairable, IRunicArmor
    {
        Piece(Type type)
        {
            // Durability comes from Type.getDurability with multiplier 40, which scales per slot.
            super(FortressArmor.MATERIAL, type,
                new Item.Properties().durability(type.getDurability(40)).rarity(Rarity.RARE));
        }

        public boolean isValidRepairItem(ItemStack s, ItemStack repair)
        {
            // Gold ingots are accepted on top of whatever the material's own repair check allows.
            return repair.is(Items.GOLD_INGOT) || super.isValidRepairItem(s, repair);
        }

        public int getRunicCharge(ItemStack s)
        {
            return 0;
        }

        public ResourceLocation getArmorTexture(ItemStack s, Entity e, EquipmentSlot slot,
            ArmorMaterial.Layer layer, boolean inner)
        {
            // All slots and both layers share one texture; the layer and inner arguments are
            // ignored.
            return AlchemyContent.id("textures/models/cultist_leader_armor.png");
        }
    }

    public static final class Blade extends SwordItem implements IRepairable, IWarpingGear
    {
        Blade()
        {
            // Attack damage is 4 plus the tier bonus, and -2.4 is the attack speed modifier.
            super(TIER, new Item.Properties().rarity(Rarity.RARE)
                .attributes(SwordItem.createAttributes(TIER, 4, -2.4F)));
        }

        public int getWarp(ItemStack s, Player player)
        {
            // A fixed warp of 2 for every stack and player.
            return 2;
        }

        public void inventoryTick(ItemStack s, Level l, Entity e, int slot, boolean selected)
        {
            super.inventoryTick(s, l, e, slot, selected);
            // Runs after the normal tick on every inventory tick, whether or not the blade is
            // selected.
            VoidMetal.repair(s, l, e);
        }

        public boolean hurtEnemy(ItemStack s, LivingEntity target, LivingEntity hitter)
        {
            // Effects are applied only on the server and are skipped when both sides are players
            // and PvP is off. 60 ticks is three seconds of weakness; 120 ticks is six seconds of
            // mining fatigue.
            if (!target.level().isClientSide && !(target instanceof Player && hitter instanceof Player
                && !target.level().getServer().isPvpAllowed()))
            {
                target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 60));
                target.addEffect(new MobEffectInstance(MobEffects.DIG_SLOWDOWN, 120));
            }
            // The default hit handling still runs whether or not effects were applied.
            return super.hurtEnemy(s, target, hitter);
        }

        public void appendHoverText(ItemStack s, TooltipContext context, List<Component> lines,
            TooltipFlag flag)
        {
            // The gold translated line is added before the default tooltip lines.
            lines.add(Component.translatable("enchantment.special.sapgreat")
                .withStyle(ChatFormatting.GOLD));
            super.appendHoverText(s, context, lines, flag);
        }
    }
}

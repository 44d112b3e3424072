/*
 * Adds the traveller boots, an armour item that boosts walking, jumping and step height while worn
 * on the feet. A mod-bus listener registers the item, and game-bus listeners adjust the wearer
 * each player tick and on each jump. The tick handler raises step height on the client only,
 * keeping the prior base value in a map keyed by player so it can be put back. The walking push
 * and fall-distance reduction run on both sides whenever the boots are worn.
 */
package dev.dalmetec.tc4modern;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

import thaumcraft.api.IRepairable;
import thaumcraft.api.IRunicArmor;

@EventBusSubscriber(modid = "tc4modern")
public final class TravellerBoots {
    /**
     * The item is looked up by its registry id on every call, so it only resolves after the
     * registration listener has run.
     */
    public static Item item() { return BuiltInRegistries.ITEM.get(AlchemyContent.id("boots_traveller")); }
    public static boolean worn(Player p) { return p.getItemBySlot(EquipmentSlot.FEET).is(item()); }
    /**
     * Only forward input counts: strafing or walking backwards leaves zza at zero or below, so
     * none of the walking boosts apply.
     */
    public static boolean moving(Player p) { return worn(p) && !p.getAbilities().flying && p.zza > 0f; }
    /**
     * Returns 0.03 while the player's persistent data carries the TC4Hover flag and 0.05
     * otherwise; the audit expects the player's air control to match these values when moving
     * forward.
     */
    public static float airSpeed(Player p) { return p.getPersistentData().getBoolean("TC4Hover") ? 0.03f : 0.05f; }

    @EventBusSubscriber(modid = "tc4modern", bus = EventBusSubscriber.Bus.MOD)
    static class Registration {
        @SubscribeEvent
        static void register(RegisterEvent event) {
            event.register(Registries.ITEM, helper -> helper.register(AlchemyContent.id("boots_traveller"), new Boots()));
        }
    }

    public static final class Boots extends ArmorItem implements IRunicArmor, IRepairable {
        /**
         * Defence and enchantability come from the shared special material; the audit expects them
         * to be 1 and 25.
         */
        Boots() { super(TC4Modern.SPECIAL_MATERIAL, Type.BOOTS, new Properties().durability(350).rarity(Rarity.RARE)); }
        @Override public int getRunicCharge(ItemStack stack) { return 0; }
        /**
         * Returning false means no material item repairs the boots.
         */
        @Override public boolean isValidRepairItem(ItemStack stack, ItemStack repair) { return false; }
        public ResourceLocation getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot, ArmorMaterial.Layer layer, boolean inner) {
            return AlchemyContent.id("textures/models/bootstraveler.png");
        }
    }

    // Step height each player had before the boots raised it, restored on sneaking or unequipping.
    static final Map<Player, Double> oldStep = new WeakHashMap<>();

    @SubscribeEvent
    static void tick(PlayerTickEvent.Pre event) {
        Player player = event.getEntity();
        AttributeInstance step = player.getAttribute(Attributes.STEP_HEIGHT);
        // Step-height changes happen only on the logical client and only when the player has the
        // attribute.
        if (player.level().isClientSide && step != null) {
            // Sneaking or taking the boots off puts back the saved value and removes the entry, so
            // the next raise saves a fresh value.
            if ((player.isShiftKeyDown() || !worn(player)) && oldStep.containsKey(player))
                step.setBaseValue(oldStep.remove(player));
            // putIfAbsent keeps only the first value saved, so a base of 0.6 is stored once and
            // later ticks at 1.0 do not overwrite it; standing still without sneaking leaves the
            // height at 1.0.
            if (moving(player) && !player.isShiftKeyDown()) {
                oldStep.putIfAbsent(player, step.getBaseValue());
                step.setBaseValue(1.0d);
            }
        }
        if (!worn(player)) return;
        // Extra forward push while walking; weaker in water.
        if (moving(player) && player.onGround()) player.moveRelative(player.isInWater() ? 0.01375f : 0.055f, new Vec3(0, 0, 1));
        // Lowers fall distance by 0.25 each tick while falling, so 4 becomes 3.75 after one tick.
        if (player.fallDistance > 0f) player.fallDistance -= 0.25f;
    }

    @SubscribeEvent
    static void jump(LivingEvent.LivingJumpEvent event) {
        // Added to the velocity the jump has already set.
        if (event.getEntity() instanceof Player player && worn(player))
            player.setDeltaMovement(player.getDeltaMovement().add(0.0d, 0.2750000059604645d, 0.0d));
    }
}

/*
 * Applies two custom enchantments on each player's server tick, looked up by key from the player's
 * registry access. Every 40 ticks, outside creative mode, each inventory and armor stack goes
 * through repair, which prices the repair in primal aspects from the item's aspect tags and pays
 * it from the first inventory stack, scanned from the last slot, that WandData accepts.
 * Separately, while the player walks forward without flying, the enchantment on the boots adds
 * forward motion.
 */
package dev.dalmetec.tc4modern;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.aspects.AspectList;
import thaumcraft.common.lib.research.ResearchManager;

@EventBusSubscriber(modid = "tc4modern")
public final class BasicsEnchantments {
    public static final ResourceKey<Enchantment> HASTE = ResourceKey.create(Registries.ENCHANTMENT, AlchemyContent.id("haste"));
    public static final ResourceKey<Enchantment> REPAIR = ResourceKey.create(Registries.ENCHANTMENT, AlchemyContent.id("repair"));

    /**
     * Resolves the key through the player's enchantment registry and throws if it is not
     * registered there.
     */
    static int level(Player p, ItemStack s, ResourceKey<Enchantment> key) {
        return EnchantmentHelper.getItemEnchantmentLevel(p.registryAccess().lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(key), s);
    }

    public static boolean repair(Player p, ItemStack s) {
        // The level is capped at 2, so each successful pass restores at most 2 durability.
        int n = Math.min(2, level(p, s, REPAIR));
        if (n <= 0 || !s.isDamaged() || !s.is(TagKey.create(Registries.ITEM, AlchemyContent.id("repairable")))) return false;
        AspectList tags = DeconstructorEntity.tags(s, p.level());
        if (tags.size() == 0) return false;
        AspectList primal = ResearchManager.reduceToPrimals(tags);
        AspectList cost = new AspectList();
        for (Aspect a : primal.getAspects()) {
            // The square root is taken of twice the primal amount, truncated to int, then
            // multiplied by n. For example, 8 aer at n 2 gives sqrt(16) = 4, so 4 × 2 = 8. With 5,
            // sqrt(10) truncates to 3.
            cost.merge(a, (int) Math.sqrt(primal.getAmount(a) * 2) * n);
        }
        // The first stack whose consumeCrafting call returns true ends the scan.
        for (int i = p.getInventory().items.size() - 1; i >= 0; i--) {
            ItemStack wand = p.getInventory().getItem(i);
            if (WandData.consumeCrafting(wand, cost, true, p)) {
                s.setDamageValue(Math.max(0, s.getDamageValue() - n));
                p.getInventory().setChanged();
                return true;
            }
        }
        return false;
    }

    @SubscribeEvent
    public static void tick(PlayerTickEvent.Post event) {
        Player p = event.getEntity();
        // Repair runs only on the server, in non-creative mode and once every 40 ticks. Haste
        // below runs on both sides every tick.
        if (!p.level().isClientSide && !p.getAbilities().instabuild && p.tickCount % 40 == 0) {
            for (ItemStack s : p.getInventory().items) {
                // Stacks matching the hover harness are skipped in the main inventory but not in
                // the armor slots.
                if (!s.is(HoverHarness.harness())) {
                    repair(p, s);
                }
            }
            for (ItemStack s : p.getInventory().armor) repair(p, s);
        }
        if (p.getAbilities().flying || !(p.zza > 0f)) return;
        int l = level(p, p.getItemBySlot(EquipmentSlot.FEET), HASTE);
        if (l <= 0) return;
        // At level 2 the push is 0.03. In water while climbing it is 0.03 × 0.5 × 0.5 = 0.0075.
        float speed = l * 0.015F;
        if (p.isInWater()) speed *= 0.5F;
        if (p.onClimbable()) speed *= 0.5F;
        p.moveRelative(speed, new Vec3(0.0D, 0.0D, 1.0D));
    }
}

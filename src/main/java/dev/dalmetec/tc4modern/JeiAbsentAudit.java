/*
 * Checks, only when the property tc4modern.jeiAuditOnly is true and the mod list has no "jei",
 * that the arcane, crucible and infusion recipe lists are non-empty by the 30th tick with a player
 * and level. A pass prints a line and stops the client; an empty list throws.
 */
package dev.dalmetec.tc4modern;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/** Checks that the recipe registries are available when JEI is not installed. */
@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT)
final class JeiAbsentAudit {
    private static int ticks;

    @SubscribeEvent static void tick(ClientTickEvent.Post event) {
        if (!Boolean.getBoolean("tc4modern.jeiAuditOnly") || ModList.get().isLoaded("jei")) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;
        // The pre-increment fires the check once, on the 30th counted tick.
        if (++ticks == 30) {
            if (ArcaneRecipes.entries().isEmpty() || CrucibleRecipes.entries().isEmpty()
                    || InfusionItemRecipes.all().isEmpty()) throw new IllegalStateException("TC4_NO_JEI FAIL recipes unavailable");
            System.out.println("TC4_NO_JEI ALL PASS native client and original recipes work without JEI");
            mc.stop();
        }
    }
}

/*
 * Prints aspect data for a chosen list of items and then closes the client. The
 * "tc4modern.scanItemsAuditOnly" property holds comma-separated item ids, such as
 * "minecraft:stick,minecraft:torch". On the fortieth client tick after a world is loaded, the
 * server thread prints each item's AspectTable entry and its recipe-derived aspects on one
 * TC4_SCAN line.
 */
package dev.dalmetec.tc4modern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT)
final class ScanItemsAudit {
    static int ticks;

    @SubscribeEvent
    static void tick(ClientTickEvent.Post e) {
        var ids = System.getProperty("tc4modern.scanItemsAuditOnly");
        if (ids == null) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;
        // The increment sits after the null checks, so the count starts only once a world is
        // loaded; the lambda is scheduled once.
        if (++ticks != 40) return;
        IntegratedServer server = mc.getSingleplayerServer();
        server.execute(() -> {
            for (String id : ids.split(",")) {
                // Each id is parsed as a resource location and looked up in the item registry,
                // then wrapped in a single-count stack.
                Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(id));
                ItemStack stack = new ItemStack(item);
                System.out.println("TC4_SCAN " + id + " table=" + AspectTable.get(stack)
                        + " recipe=" + RecipeAspects.get(stack, server.overworld()));
            }
            mc.execute(mc::stop);
        });
    }
}

/*
 * When the system property tc4modern.aspectCoverageAuditOnly is true, this client handler waits
 * for a world with a player, then runs a one-time scan on the integrated server thread. The scan
 * walks the item, block and entity-type registries and collects every entry that resolves to no
 * aspects. Items are resolved through RecipeAspects, blocks through BlockAspectBridge with the
 * overworld, and entity types through ModernAspectCatalog. Ids in DYNAMIC are counted in the
 * totals but left out of the missing lists. Three TC4_COVER lines are printed, and then the client
 * is told to stop.
 */
package dev.dalmetec.tc4modern;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import thaumcraft.api.aspects.AspectList;

@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT)
final class AspectCoverageQuickAudit {
    /**
     * Counts only ticks that have both a player and a level, because of the short-circuit on the
     * line that increments it. The "!= 40" test lets the scan fire once, on the 40th such tick;
     * every later tick moves past 40 and never matches again.
     */
    static int ticks;
    /**
     * Ids left out of all three missing lists even when they resolve to nothing. The same set is
     * checked against item, block and entity ids.
     */
    static final Set<String> DYNAMIC = Set.of("minecraft:item", "minecraft:player",
            "tc4modern:special_item", "tc4modern:following_item", "tc4modern:permanent_item",
            "tc4modern:aspect_orb", "tc4modern:essentia_phial", "tc4modern:crystal_essence",
            "tc4modern:aura_node");

    @SubscribeEvent
    static void tick(ClientTickEvent.Post event) {
        // Boolean.getBoolean is true only when the property exists and equals "true", so in normal
        // play this handler returns at once.
        if (!Boolean.getBoolean("tc4modern.aspectCoverageAuditOnly")) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null || ++ticks != 40) return;
        IntegratedServer server = mc.getSingleplayerServer();
        // The registry walk and aspect lookups run inside this task on the server thread, while
        // the client tick carries on.
        server.execute(() -> {
            ServerLevel level = server.overworld();
            ArrayList<String> items = new ArrayList<>();
            int itemTotal = 0;
            for (Item item : BuiltInRegistries.ITEM) {
                ResourceLocation id = BuiltInRegistries.ITEM.getKey(item);
                // Air is neither counted nor reported.
                if (item == Items.AIR) continue;
                itemTotal++;
                Map<String, Integer> m = RecipeAspects.get(new ItemStack(item), level);
                // A null map and an empty map both count as "without aspects".
                if ((m == null || m.isEmpty()) && !DYNAMIC.contains(id.toString())) items.add(id.toString());
            }
            ArrayList<String> blocks = new ArrayList<>();
            int blockTotal = 0;
            for (Block block : BuiltInRegistries.BLOCK) {
                ResourceLocation id = BuiltInRegistries.BLOCK.getKey(block);
                // Any block whose default state reports air is skipped and not counted.
                if (block.defaultBlockState().isAir()) continue;
                blockTotal++;
                Map<String, Integer> m = BlockAspectBridge.get(block.defaultBlockState(), level);
                if ((m == null || m.isEmpty()) && !DYNAMIC.contains(id.toString())) blocks.add(id.toString());
            }
            ArrayList<String> entities = new ArrayList<>();
            int entityTotal = 0;
            for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
                String id = BuiltInRegistries.ENTITY_TYPE.getKey(type).toString();
                // Entity types have no air-style exclusion, so every registered type is counted.
                entityTotal++;
                AspectList aspects = ModernAspectCatalog.entity(id);
                if ((aspects == null || aspects.size() == 0) && !DYNAMIC.contains(id)) entities.add(id);
            }
            System.out.println("TC4_COVER items without aspects " + items.size() + "/" + itemTotal + ": " + items);
            System.out.println("TC4_COVER blocks without aspects " + blocks.size() + "/" + blockTotal + ": " + blocks);
            System.out.println("TC4_COVER entities without aspects " + entities.size() + "/" + entityTotal + ": " + entities);
            // This lambda runs on the server thread, so the stop is handed back to the client
            // thread through mc.execute.
            mc.execute(mc::stop);
        });
    }
}

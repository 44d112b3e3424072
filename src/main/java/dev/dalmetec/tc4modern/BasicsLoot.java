/*
 * Adds this mod's items to a fixed set of vanilla chest loot tables as they load. Tables are
 * sorted into three groups by path. Dungeons, jungle temples and desert pyramids get slightly
 * higher weights than mineshaft and stronghold chests, and the weaponsmith chest gets only
 * thaumium ingots. Each item becomes a weighted entry built by add and appended to a copy of the
 * first non-empty pool. That copy then replaces the pool's entry list.
 */
package dev.dalmetec.tc4modern;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.storage.loot.LootPool;
import net.minecraft.world.level.storage.loot.entries.LootItem;
import net.minecraft.world.level.storage.loot.entries.LootPoolEntryContainer;
import net.minecraft.world.level.storage.loot.entries.LootPoolSingletonContainer;
import net.minecraft.world.level.storage.loot.functions.SetCustomDataFunction;
import net.minecraft.world.level.storage.loot.functions.SetItemCountFunction;
import net.minecraft.world.level.storage.loot.providers.number.UniformGenerator;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.LootTableLoadEvent;

import thaumcraft.api.aspects.Aspect;

@EventBusSubscriber(modid = "tc4modern")
public final class BasicsLoot {
    /**
     * Only the stack's item type and its custom data reach the entry. The count rolls uniformly
     * between min and max, and the stack's own count and other components are not used.
     */
    static void add(List<LootPoolEntryContainer> entries, ItemStack s, int min, int max, int weight) {
        LootPoolSingletonContainer.Builder<?> builder = LootItem.lootTableItem(s.getItem()).setWeight(weight).apply(SetItemCountFunction.setCount(UniformGenerator.between(min, max)));
        CustomData data = s.get(DataComponents.CUSTOM_DATA);
        if (data != null) builder.apply(SetCustomDataFunction.setCustomData(data.copyTag()));
        entries.add(builder.build());
    }

    @SubscribeEvent
    public static void load(LootTableLoadEvent event) {
        ResourceLocation id = event.getName();
        // Tables from any other namespace are left unchanged, even if their paths match.
        if (!id.getNamespace().equals("minecraft")) return;
        boolean nearby = switch (id.getPath()) {
            case "chests/simple_dungeon", "chests/jungle_temple", "chests/desert_pyramid" -> true;
            default -> false;
        };
        boolean other = switch (id.getPath()) {
            case "chests/abandoned_mineshaft", "chests/stronghold_corridor", "chests/stronghold_crossing", "chests/stronghold_library" -> true;
            default -> false;
        };
        boolean blacksmith = id.getPath().equals("chests/village/village_weaponsmith");
        if (!nearby && !other && !blacksmith) return;
        // Entries go into the first non-empty pool only
        for (LootPool pool : event.getTable().pools) {
            if (pool.entries.isEmpty()) continue;
            // The pool's list is copied because entries are appended here. At the end the copy is
            // stored back as an immutable list.
            ArrayList<LootPoolEntryContainer> entries = new ArrayList<>(pool.entries);
            if (blacksmith) {
                add(entries, VillageTrades.mod("thaumium_ingot", 1), 1, 3, 10);
            } else {
                for (String s : List.of("loot_bag_common", "thaumium_ingot", "amber")) {
                    // Weight 5 applies to the dungeon, temple and pyramid group and weight 4 to
                    // mineshaft and stronghold chests. Entries below with weight 1 do not depend
                    // on the group.
                    add(entries, VillageTrades.mod(s, 1), 1, 3, nearby ? 5 : 4);
                }
                for (String s : List.of("loot_bag_uncommon", "mundane_amulet", "mundane_ring", "mundane_belt", "knowledge_fragment")) {
                    add(entries, VillageTrades.mod(s, 1), 1, 2, nearby ? 4 : 3);
                }
                if (id.getPath().equals("chests/stronghold_library")) {
                    // The stronghold library gets a second knowledge fragment entry with weight 20
                    // and 3 to 6 items. This sits alongside the weight-3 one added above.
                    add(entries, VillageTrades.mod("knowledge_fragment", 1), 3, 6, 20);
                }
                for (String s : List.of("loot_bag_rare", "thaumonomicon", "thaumium_sword", "thaumium_pickaxe", "thaumium_axe", "thaumium_hoe", "runic_ring")) {
                    add(entries, VillageTrades.mod(s, 1), 1, 1, 1);
                }
                // One ring entry is added for each primal aspect, named by appending the aspect's
                // tag.
                for (Aspect aspect : Aspect.getPrimalAspects()) add(entries, VillageTrades.mod("primal_ring_" + aspect.getTag(), 1), 1, 1, 1);
                add(entries, LootBags.chestAmulet(), 1, 1, 1);
            }
            pool.entries = List.copyOf(entries);
            // Stopping here keeps the entries from being added to later pools too.
            break;
        }
    }
}

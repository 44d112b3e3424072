/*
 * Checks the mod's additions to eight vanilla chest loot tables once the server has started, but
 * only when the tc4modern.chestLootAudit system property is true. For each table it serializes
 * every entry of the first non-empty pool to count the mod's entries and sum their weights. It
 * then rolls the table 8000 times to confirm which mod items are actually generated and that
 * amulet charges are valid. The finally block halts the server whether every check passes or one
 * throws.
 */
package dev.dalmetec.tc4modern;

import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.entries.LootPoolEntries;
import net.minecraft.world.level.storage.loot.entries.LootPoolEntryContainer;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

import thaumcraft.api.aspects.Aspect;

@EventBusSubscriber(modid = "tc4modern")
final class ChestLootAudit {
    static void check(boolean condition, String message) {
        if (!condition) throw new IllegalStateException("TC4_CHEST_LOOT FAIL " + message);
        System.out.println("TC4_CHEST_LOOT PASS " + message);
    }

    @SubscribeEvent
    static void started(ServerStartedEvent event) {
        if (!Boolean.getBoolean("tc4modern.chestLootAudit")) return;
        MinecraftServer server = event.getServer();
        try {
            ServerLevel level = server.overworld();
            // Every roll uses the CHEST parameter set with the origin at (0, 180, 0) in the
            // overworld.
            LootParams params = new LootParams.Builder(level)
                    .withParameter(LootContextParams.ORIGIN, new Vec3(0.0, 180.0, 0.0))
                    .create(LootContextParamSets.CHEST);
            for (String name : List.of("simple_dungeon", "jungle_temple", "desert_pyramid",
                    "abandoned_mineshaft", "stronghold_corridor", "stronghold_crossing",
                    "stronghold_library", "village/village_weaponsmith")) {
                var key = ResourceKey.create(Registries.LOOT_TABLE,
                        ResourceLocation.withDefaultNamespace("chests/" + name));
                var table = server.reloadableRegistries().getLootTable(key);
                // Only the first pool that has entries is inspected; a table without one throws
                // from orElseThrow.
                var pool = table.pools.stream().filter(p -> !p.entries.isEmpty())
                        .findFirst().orElseThrow();
                Set<String> found = new HashSet<>();
                int sawAmulet = 0;
                int tc4Entries = 0;
                int tc4Weight = 0;
                // Entries added by this mod are recognised by their serialized form
                for (LootPoolEntryContainer entry : pool.entries) {
                    // An entry counts as this mod's if its JSON mentions "tc4modern:" anywhere,
                    // and a missing "weight" field counts as 1; for example, weights 10 and 5 plus
                    // one entry without a weight sum to 16.
                    String json = LootPoolEntries.CODEC.encodeStart(server.registryAccess()
                            .createSerializationContext(JsonOps.INSTANCE), entry).getOrThrow()
                            .toString();
                    if (json.contains("tc4modern:")) {
                        tc4Entries++;
                        var object = JsonParser.parseString(json).getAsJsonObject();
                        tc4Weight += object.has("weight") ? object.get("weight").getAsInt() : 1;
                    }
                }
                // The expected figures are fixed per table: weaponsmith 1 entry and weight 10,
                // stronghold_library 23 and 61, simple_dungeon, jungle_temple and desert_pyramid
                // 22 and 49, and the remaining three tables 22 and 41.
                int expectedEntries;
                int expectedWeight;
                if (name.contains("weaponsmith")) {
                    expectedEntries = 1;
                    expectedWeight = 10;
                } else if (name.equals("stronghold_library")) {
                    expectedEntries = 23;
                    expectedWeight = 61;
                } else {
                    expectedEntries = 22;
                    expectedWeight = Set.of("simple_dungeon", "jungle_temple", "desert_pyramid")
                            .contains(name) ? 49 : 41;
                }
                check(tc4Entries == expectedEntries, name
                        + " exact original added entry count " + tc4Entries);
                check(tc4Weight == expectedWeight, name
                        + " original total added weight " + tc4Weight);
                boolean libraryStack = false;
                // Rolling 8000 times makes low-weight entries very likely to appear; only items in
                // the tc4modern namespace are recorded, by path.
                for (int i = 0; i < 8000; i++) {
                    for (var stack : table.getRandomItems(params)) {
                        var key1 = BuiltInRegistries.ITEM.getKey(stack.getItem());
                        if (!key1.getNamespace().equals("tc4modern")) continue;
                        found.add(key1.getPath());
                        if (key1.getPath().equals("vis_amulet_lesser")) {
                            sawAmulet++;
                            // For each primal aspect, the int stored under its tag in the amulet's
                            // NoteData root must pass checkCharge.
                            var root = NoteData.tag(stack);
                            for (Aspect a : Aspect.getPrimalAspects())
                                checkCharge(root.getInt(a.getTag()));
                        }
                        // The library check passes as soon as any single generated
                        // knowledge_fragment stack holds three or more.
                        if (key1.getPath().equals("knowledge_fragment") && stack.getCount() >= 3)
                            libraryStack = true;
                    }
                }
                // The weaponsmith table is only required to yield thaumium_ingot, so continue
                // skips the bag, amulet and library checks.
                if (name.contains("weaponsmith")) {
                    check(found.contains("thaumium_ingot"),
                            "actual weaponsmith loot includes original thaumium");
                    continue;
                }
                check(found.containsAll(Set.of("loot_bag_common", "loot_bag_uncommon",
                        "loot_bag_rare", "thaumium_ingot", "amber", "knowledge_fragment",
                        "thaumonomicon", "runic_ring")) && sawAmulet > 0,
                        name + " actual generated common/uncommon/rare items and charged amulet");
                if (name.equals("stronghold_library")) {
                    check(libraryStack, "actual library generates original extra three-to-six fragments");
                }
            }
            System.out.println("TC4_CHEST_LOOT ALL PASS eight real vanilla tables, "
                    + "original entry counts, actual generated items and charged amulet NBT");
        } finally {
            server.halt(false);
        }
    }

    /**
     * Accepts 0 to 400 in steps of 100; for example, 300 passes while 250 or 500 throws.
     * CompoundTag.getInt gives 0 for a missing key, so an aspect that is absent also passes.
     */
    static void checkCharge(int centivis) {
        if (centivis < 0 || centivis > 400 || centivis % 100 != 0) {
            throw new IllegalStateException(
                    "TC4_CHEST_LOOT FAIL original amulet centivis " + centivis);
        }
    }
}

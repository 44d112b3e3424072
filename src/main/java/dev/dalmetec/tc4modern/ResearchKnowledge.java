/*
 * Keeps a player's TC4 aspect knowledge in the KEY compound of a player data tag and converts it
 * to and from a PlayerKnowledge filed under the single name PLAYER. Each mutating call loads a
 * fresh PlayerKnowledge, checks and changes it, then saves it back, so the tag is the only state
 * shared between calls. Scans are recorded in a "scanned" sub-compound. Combining, copying,
 * purchasing and note placement spend pool points, and some of them fall back on a bonus list.
 */
package dev.dalmetec.tc4modern;

import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.aspects.AspectList;
import thaumcraft.api.research.ResearchItem;
import thaumcraft.common.lib.research.PlayerKnowledge;
import thaumcraft.common.lib.research.ResearchManager;
import thaumcraft.common.lib.research.ResearchNoteData;
import thaumcraft.common.lib.research.ScanManager;

/** TC4 player research state stored in player data. */
public final class ResearchKnowledge {
    public static final String KEY = "tc4modern_knowledge";
    /**
     * Fixed name for every PlayerKnowledge lookup; which player is meant comes from the data tag
     * passed in.
     */
    private static final String PLAYER = "current";
    private ResearchKnowledge() {}

    /**
     * A missing KEY gives an empty list. The "Aspects" list format is preferred; without it,
     * amounts come from the per-aspect integer entries that save also writes.
     */
    public static PlayerKnowledge load(CompoundTag data) {
        PlayerKnowledge player = new PlayerKnowledge();
        CompoundTag knowledge = data.getCompound(KEY);
        AspectList known = new AspectList();
        if (knowledge.contains("Aspects")) {
            known.readFromNBT(knowledge);
        } else {
            for (Aspect aspect : Aspect.aspects.values()) {
                if (knowledge.contains(aspect.getTag()))
                    known.add(aspect, knowledge.getInt(aspect.getTag()));
            }
        }
        player.aspectsDiscovered.put(PLAYER, known);
        player.addDiscoveredPrimalAspects(PLAYER);
        return player;
    }

    /**
     * getCompound returns the stored compound when KEY exists, so entries such as "scanned"
     * survive; when KEY is absent it returns a detached tag, which is why the final put is needed.
     */
    public static void save(CompoundTag data, PlayerKnowledge player) {
        CompoundTag knowledge = data.getCompound(KEY);
        AspectList aspects = player.getAspectsDiscovered(PLAYER);
        aspects.writeToNBT(knowledge);
        // Also stores each amount under its aspect tag, which load falls back to.
        for (Aspect aspect : aspects.getAspects())
            knowledge.putInt(aspect.getTag(), aspects.getAmount(aspect));
        knowledge.putInt("schema", 3);
        data.put(KEY, knowledge);
    }

    public static void grantAll(CompoundTag data) {
        PlayerKnowledge player = load(data);
        AspectList known = player.getAspectsDiscovered(PLAYER);
        for (Aspect aspect : Aspect.aspects.values())
            known.aspects.put(aspect, Math.max(ResearchConfig.aspectCap(), known.getAmount(aspect)));
        save(data, player);
    }

    /** Discovers every aspect without awarding research points. */
    public static int discoverAll(CompoundTag data) {
        PlayerKnowledge player = load(data);
        AspectList known = player.getAspectsDiscovered(PLAYER);
        int added = 0;
        for (Aspect aspect : Aspect.aspects.values()) {
            // Newly discovered aspects start with an empty pool.
            if (!player.hasDiscoveredAspect(PLAYER, aspect)) { known.add(aspect, 0); added++; }
        }
        save(data, player);
        return added;
    }

    /**
     * A load and save round trip that rewrites the stored knowledge with both the list and per-tag
     * entries plus the schema marker.
     */
    public static void initialize(CompoundTag data) { save(data, load(data)); }

    /** Whether the key was scanned; the debug flag covers every key except entity and node scans. */
    public static boolean isScanned(CompoundTag knowledge, String key) {
        // Takes the KEY compound itself, not the whole player data tag.
        return knowledge.getCompound("scanned").getBoolean(key)
                || knowledge.getBoolean("debugAllItemScans") && !key.startsWith("entity:") && !key.startsWith("node:");
    }

    /** Marks every item as scanned. Entity and node scans are not covered. */
    public static void grantAllItemScans(CompoundTag data) {
        CompoundTag knowledge = data.getCompound(KEY);
        CompoundTag scanned = knowledge.getCompound("scanned");
        for (Item item : BuiltInRegistries.ITEM) {
            if (item == Items.AIR) continue;
            ItemStack stack = new ItemStack(item);
            String id = BuiltInRegistries.ITEM.getKey(item).toString();
            scanned.putBoolean(StackAspectBridge.scanKey(stack, id), true);
        }
        knowledge.put("scanned", scanned);
        // The flag makes isScanned true for any later key that is not an entity or node key,
        // including keys this loop never produced.
        knowledge.putBoolean("debugAllItemScans", true);
        data.put(KEY, knowledge);
    }

    /** aspectTag -> award. Already-scanned objects grant nothing and do not mutate save data. */
    public static String scan(CompoundTag data, String objectId, Map<String, Integer> entries) {
        return scan(data, objectId, entries, awarded -> {});
    }

    /** Validates, scans, grants points, and reports the actual points added to the knowledge pool. */
    public static String scan(CompoundTag data, String objectId, Map<String, Integer> entries, Consumer<AspectList> onAwarded) {
        CompoundTag knowledge = data.getCompound(KEY);
        CompoundTag scanned = knowledge.getCompound("scanned");
        // The already-scanned check comes first, so a repeat scan reports "already" even with
        // empty or invalid entries; nothing is written until validation passes.
        if (isScanned(knowledge, objectId)) return "already";
        if (entries.isEmpty()) return "unknown";
        AspectList aspects = new AspectList();
        for (var entry : entries.entrySet()) {
            Aspect aspect = Aspect.getAspect(entry.getKey());
            // One unrecognised aspect tag rejects the whole scan.
            if (aspect == null) return "unknown";
            aspects.add(aspect, entry.getValue());
        }

        PlayerKnowledge player = load(data);
        if (!ScanManager.validScan(aspects, player, PLAYER)) {
            // For an invalid scan, reports the first undiscovered component of the first aspect,
            // in sorted order, whose parents are not all discovered; otherwise plain "unknown".
            for (Aspect aspect : aspects.getAspectsSorted()) {
                if (!player.hasDiscoveredParentAspects(PLAYER, aspect)) {
                    for (Aspect parent : aspect.getComponents()) {
                        if (!player.hasDiscoveredAspect(PLAYER, parent)) return "missing:" + parent.getTag();
                    }
                }
            }
            return "unknown";
        }
        AspectList awarded = new AspectList();
        for (Aspect aspect : aspects.getAspectsSorted()) {
            // Returns the points actually added under the cap; only positive amounts enter the
            // list passed to the callback.
            int amount = ScanManager.checkAndSyncAspectKnowledge(
                    player, PLAYER, aspect, aspects.getAmount(aspect), ResearchConfig.aspectCap());
            if (amount > 0) awarded.add(aspect, amount);
        }
        scanned.putBoolean(objectId, true);
        knowledge.put("scanned", scanned);
        // KEY must be stored before save. save re-reads KEY and writes the aspects into this same
        // compound, keeping the new scanned flag. A put after save would replace the saved aspects
        // whenever KEY was absent at the start.
        data.put(KEY, knowledge);
        save(data, player);
        onAwarded.accept(awarded);
        return "scanned";
    }

    public static boolean discover(CompoundTag data, String id, String aspect) {
        return discover(data, id, Map.of(aspect, 1));
    }

    public static boolean discover(CompoundTag data, String id, Map<String, Integer> aspects) {
        return scan(data, id, aspects).equals("scanned");
    }

    /** Combines two discovered aspects and awards the resulting aspect to the knowledge pool. */
    public static String combine(CompoundTag data, String first, String second) {
        return combine(data, first, second, new AspectList());
    }

    /** Uses pool points first, then bonus amounts, for each combined aspect. */
    public static String combine(CompoundTag data, String first, String second, AspectList bonus) {
        Aspect a = Aspect.getAspect(first), b = Aspect.getAspect(second);
        if (a == null || b == null) return "unknown";
        PlayerKnowledge player = load(data);
        if (!player.hasDiscoveredAspect(PLAYER, a) || !player.hasDiscoveredAspect(PLAYER, b)) return "unknown";
        // Combining an aspect with itself needs two points from pool plus bonus, otherwise one of
        // each. For example, pool 1 and bonus 1 for the same aspect pass, and the two spend calls
        // take the pool point and then the bonus point.
        if (player.getAspectPoolFor(PLAYER, a) + bonus.getAmount(a) < (a == b ? 2 : 1)
                || player.getAspectPoolFor(PLAYER, b) + bonus.getAmount(b) < 1)
            return "insufficient";
        spend(player, a, bonus);
        spend(player, b, bonus);
        // The spent points are saved even when there is no result and "no_combination" is
        // returned; a result aspect gains one point, limited by the cap.
        Aspect result = ResearchManager.getCombinationResult(a, b);
        if (result != null)
            ScanManager.checkAndSyncAspectKnowledge(player, PLAYER, result, 1, ResearchConfig.aspectCap());
        save(data, player);
        return result == null ? "no_combination" : "combined:" + result.getTag();
    }

    /** Pays the aspect cost of copying research, plus one point per aspect for each copy. */
    public static boolean payCopy(CompoundTag data, AspectList tags, int copies) {
        // Each aspect costs its amount plus copies, so amount 3 with 2 copies needs and spends 5.
        // Every aspect is checked before any is deducted, so a shortfall changes nothing.
        if (copies < 0 || copies > 10000) return false;
        PlayerKnowledge player = load(data);
        for (Aspect a : tags.getAspects()) {
            if (player.getAspectPoolFor(PLAYER, a) < tags.getAmount(a) + copies) return false;
        }
        for (Aspect a : tags.getAspects()) player.addAspectPool(PLAYER, a, (short) -(tags.getAmount(a) + copies));
        save(data, player);
        return true;
    }

    /** Buys research with aspect points. */
    public static boolean purchase(CompoundTag data, ResearchItem research) {
        PlayerKnowledge player = load(data);
        // Needs research.tags to be non-null. Every aspect must be discovered and affordable
        // before any points are taken.
        for (Aspect aspect : research.tags.getAspects()) {
            if (!player.hasDiscoveredAspect(PLAYER, aspect) || player.getAspectPoolFor(PLAYER, aspect) < research.tags.getAmount(aspect)) return false;
        }
        for (Aspect aspect : research.tags.getAspects()) player.addAspectPool(PLAYER, aspect, (short) -research.tags.getAmount(aspect));
        save(data, player);
        return true;
    }

    /** Places or clears an aspect on a research note hex following the TC4 note rules. */
    public static String place(CompoundTag data, ResearchNoteData note, int q, int r, Aspect aspect, float chance) {
        return place(data, note, q, r, aspect, chance, new AspectList());
    }

    /** Places an aspect (or clears one when aspect is null), spending pool points before bonus amounts. */
    public static String place(CompoundTag data, ResearchNoteData note, int q, int r, Aspect aspect, float chance, AspectList bonus) {
        String cell = q + ":" + r;
        ResearchManager.HexEntry entry = note.hexEntries.get(cell);
        // Cells are keyed "q:r"; completed notes, missing cells and type 1 entries are never
        // changed. The note is edited in place, and only the aspect pools are saved to data.
        if (note.complete || entry == null || entry.type == 1) return "unknown";
        PlayerKnowledge player = load(data);
        Set<String> research = ResearchProgress.completed(data);
        if (aspect != null) {
            // Placing needs a type 0 hex, the type a cleared hex gets, and a discovered aspect;
            // placed aspects become type 2.
            if (entry.type != 0 || !player.hasDiscoveredAspect(PLAYER, aspect)) return "unknown";
            // A free placement needs RESEARCHER2 and skips both the point check and the spend.
            boolean free = research.contains("RESEARCHER2") && chance < 0.1F;
            if (!free && player.getAspectPoolFor(PLAYER, aspect) + bonus.getAmount(aspect) < 1) return "insufficient";
            if (!free) spend(player, aspect, bonus);
            note.hexEntries.put(cell, new ResearchManager.HexEntry(aspect, 2));
        } else {
            // Only type 2 hexes can be cleared. The refund threshold is 0.5 with RESEARCHER2,
            // otherwise 0.25 with RESEARCHER1: a chance of 0.3 refunds for RESEARCHER2 but not for
            // RESEARCHER1 alone.
            if (entry.type != 2) return "unknown";
            boolean refund = research.contains("RESEARCHER2") ? chance < 0.5F : research.contains("RESEARCHER1") && chance < 0.25F;
            if (refund && entry.aspect != null) player.addAspectPool(PLAYER, entry.aspect, (short) 1);
            note.hexEntries.put(cell, new ResearchManager.HexEntry(null, 0));
        }
        save(data, player);
        return "placed";
    }

    /** Consumes a pool point if one is available, otherwise one bonus point. */
    private static void spend(PlayerKnowledge player, Aspect aspect, AspectList bonus) {
        // Does not check that bonus holds the aspect; callers first confirm that pool plus bonus
        // covers the cost.
        if (player.getAspectPoolFor(PLAYER, aspect) > 0) player.addAspectPool(PLAYER, aspect, (short) -1);
        else bonus.remove(aspect, 1);
    }

    public static int points(CompoundTag data, String aspect) {
        Aspect key = Aspect.getAspect(aspect);
        return key == null ? 0 : load(data).getAspectPoolFor(PLAYER, key);
    }

    public static void copy(CompoundTag original, CompoundTag replacement) {
        // Deep-copies the knowledge compound; when original lacks KEY, replacement keeps whatever
        // it had.
        if (original.contains(KEY)) replacement.put(KEY, original.getCompound(KEY).copy());
    }
}

/*
 * Checks the research rules as plain calls on player data held in a CompoundTag, with no running
 * game. Each test builds pools or a note, acts through ResearchKnowledge, ResearchProgress,
 * ResearchConfig, ResearchClues, ResearchManager or DeconstructionState, and asserts the returned
 * status strings and booleans and the points left behind. The research entries are loaded once
 * before any test, because purchases, notes and completions look entries up by key. Two helpers,
 * one for pools and one for a three-cell note, give later tests a known starting state.
 */
package dev.dalmetec.tc4modern;

import static dev.dalmetec.tc4modern.ResearchKnowledge.combine;
import static dev.dalmetec.tc4modern.ResearchKnowledge.payCopy;
import static dev.dalmetec.tc4modern.ResearchKnowledge.place;
import static dev.dalmetec.tc4modern.ResearchKnowledge.points;
import static dev.dalmetec.tc4modern.ResearchKnowledge.purchase;
import static dev.dalmetec.tc4modern.ResearchKnowledge.scan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.aspects.AspectList;
import thaumcraft.api.research.ResearchCategories;
import thaumcraft.common.config.ConfigResearchData;
import thaumcraft.common.lib.research.PlayerKnowledge;
import thaumcraft.common.lib.research.ResearchManager;
import thaumcraft.common.lib.research.ResearchManager.HexEntry;
import thaumcraft.common.lib.research.ResearchNoteData;
import thaumcraft.common.lib.research.ScanManager;
import thaumcraft.common.lib.utils.HexUtils;
import thaumcraft.common.tiles.DeconstructionState;

/** The rules under research: scans, aspect spending, notes, completion, purchase, clues and deconstruction. */
class ResearchRulesTest {
    @BeforeAll
    static void research() {
        // Runs once for the class; every getResearch and createNote lookup by key below relies on
        // the entries it registers.
        ConfigResearchData.init();
    }

    /** Player data whose pools hold the given aspect/amount pairs (primals are known anyway). */
    static CompoundTag data(Object... pairs) {
        CompoundTag data = new CompoundTag();
        // An empty tag loads as starting knowledge, and each pair below then sets one aspect's
        // current pool.
        PlayerKnowledge knowledge = ResearchKnowledge.load(data);
        for (int i = 0; i < pairs.length; i += 2) {
            // Pairs alternate a String aspect name and an Integer amount, unboxed and narrowed to
            // short: an odd count throws ArrayIndexOutOfBoundsException, and amounts above 32767
            // wrap.
            knowledge.setAspectPool("current", Aspect.getAspect((String) pairs[i]), (short) (int) (Integer) pairs[i + 1]);
        }
        // Written back because the static helpers under test take the tag, not this knowledge
        // object.
        ResearchKnowledge.save(data, knowledge);
        return data;
    }

    @Test
    void scansRewardOnceAndShrinkPastTheSoftCap() {
        CompoundTag data = data();
        assertEquals("scanned", scan(data, "thing", Map.of("lux", 4)));
        // The scan's 4 points plus 2 for a newly discovered aspect give 6.
        assertEquals(6, points(data, "lux"), "a new aspect brings 2 more");
        // The same scan key a second time is refused and adds nothing.
        assertEquals("already", scan(data, "thing", Map.of("lux", 4)));
        assertEquals(6, points(data, "lux"));
        // The status names the aspect the player still lacks before cognitio can be taken in.
        assertEquals("missing:spiritus", scan(data, "mind", Map.of("cognitio", 1)));
        assertEquals("unknown", scan(data, "odd", Map.of("nosuch", 1)));

        PlayerKnowledge knowledge = ResearchKnowledge.load(data("aer", 100, "terra", 125));
        // Arguments are the gained amount 9 and the cap 100; with the pool at 100, the gain
        // shrinks to the square root, 3.
        assertEquals(3, ScanManager.checkAndSyncAspectKnowledge(knowledge, "current", Aspect.AIR, 9, 100), "at the cap: square root");
        // With the pool at 125, a quarter past the cap, the same 9 points shrink to 1.
        assertEquals(1, ScanManager.checkAndSyncAspectKnowledge(knowledge, "current", Aspect.EARTH, 9, 100), "a quarter past it: one");
    }

    @Test
    void combiningSpendsPoolThenBonus() {
        CompoundTag data = data("aer", 1, "terra", 1, "ignis", 0);
        // Combining aer with itself needs two aer, and the pool holds one.
        assertEquals("insufficient", combine(data, "aer", "aer"), "an aspect with itself needs two");
        assertEquals("no_combination", combine(data, "aer", "terra"));
        // The attempt with terra took aer from 1 to 0 even though no aspect resulted.
        assertEquals(0, points(data, "aer"), "a failed combination still costs");
        assertEquals("insufficient", combine(data, "aer", "ignis"));
        AspectList bonus = new AspectList().add(Aspect.AIR, 1).add(Aspect.FIRE, 1);
        // Both pools are now empty, so each input is paid from the bonus list, which the call
        // empties.
        assertEquals("combined:lux", combine(data, "aer", "ignis", bonus));
        assertEquals(0, bonus.size(), "the table's bonus paid");
        assertEquals(3, points(data, "lux"));
        assertEquals("unknown", combine(data, "spiritus", "aer"), "only discovered aspects combine");
    }

    /**
     * The third payCopy argument adds to each cost: at 2, each of the 3-point costs becomes 5, and
     * sensus holds 4.
     */
    @Test
    void buyingIsAllOrNothingAndFollowsDifficulty() {
        AspectList cost = new AspectList().add(Aspect.MIND, 3).add(Aspect.SENSES, 3);
        CompoundTag data = data("cognitio", 5, "sensus", 4);
        assertFalse(payCopy(data, cost, 2), "sensus short by one");
        // A refused payment leaves every pool untouched.
        assertEquals(5, points(data, "cognitio"));
        assertTrue(payCopy(data, cost, 1));
        // At 1, each cost is 4, so cognitio drops from 5 to 1 and sensus from 4 to 0.
        assertEquals(1, points(data, "cognitio"));
        assertEquals(0, points(data, "sensus"));

        var researcher = ResearchCategories.getResearch("RESEARCHER1");
        CompoundTag poor = data("cognitio", 3, "sensus", 3, "ordo", 2);
        // One ordo short fails the whole purchase, and cognitio stays at 3.
        assertFalse(purchase(poor, researcher));
        assertEquals(3, points(poor, "cognitio"));
        CompoundTag rich = data("cognitio", 3, "sensus", 3, "ordo", 3);
        assertTrue(purchase(rich, researcher));
        assertEquals(0, points(rich, "ordo"));

        var secondary = ResearchCategories.getResearch("NODEPRESERVE");
        // The number decides which entries are bought outright: RESEARCHER1 at -1 only,
        // NODEPRESERVE at 0 as well, neither at 1.
        assertTrue(ResearchConfig.purchaseMode(researcher, -1));
        assertFalse(ResearchConfig.purchaseMode(researcher, 0));
        assertTrue(ResearchConfig.purchaseMode(secondary, 0));
        assertFalse(ResearchConfig.purchaseMode(secondary, 1));
        // ASPECTS has no cost, so it is never bought, even at -1.
        assertFalse(ResearchConfig.purchaseMode(ResearchCategories.getResearch("ASPECTS"), -1), "nothing to pay");
    }

    /** A note of three cells in a row: given aer and ignis at the ends, an empty cell between. */
    static ResearchNoteData row() {
        ResearchNoteData note = new ResearchNoteData();
        note.key = "RESEARCHER1";
        for (int q = 0; q < 3; q++) {
            HexUtils.Hex hex = new HexUtils.Hex(q, 0);
            note.hexes.put(hex.toString(), hex);
            // Type 1 marks a given cell (aer at q 0, ignis at q 2) and type 0 the empty middle;
            // later tests address that middle as "1:0".
            note.hexEntries.put(hex.toString(), new HexEntry(q == 0 ? Aspect.AIR : q == 2 ? Aspect.FIRE : null, q == 1 ? 0 : 1));
        }
        return note;
    }

    @Test
    void placingFollowsCellKindsAndResearcherRefunds() {
        ResearchNoteData note = row();
        CompoundTag data = data("lux", 0, "terra", 2);
        // Cell 0:0 holds a given aspect, so placing there is refused.
        assertEquals("unknown", place(data, note, 0, 0, Aspect.EARTH, 0.5F), "given cells stay");
        // Lux is known but its pool is at 0.
        assertEquals("insufficient", place(data, note, 1, 0, Aspect.LIGHT, 0.5F));
        assertEquals("unknown", place(data, note, 1, 0, Aspect.MIND, 0.5F), "undiscovered aspect");
        assertEquals("placed", place(data, note, 1, 0, Aspect.EARTH, 0.5F));
        assertEquals(1, points(data, "terra"));
        assertEquals("unknown", place(data, note, 1, 0, Aspect.EARTH, 0.5F), "a filled cell is cleared first");
        // A null aspect clears the cell; the float is the roll checked against the refund and
        // free-placement thresholds.
        assertEquals("placed", place(data, note, 1, 0, null, 0.2F));
        assertEquals(1, points(data, "terra"), "no refund without RESEARCHER1");

        ResearchProgress.add(data, "RESEARCHER1");
        // Placing costs terra 1 again, and clearing at roll 0.2 (below 0.25) pays it back.
        place(data, note, 1, 0, Aspect.EARTH, 0.5F);
        place(data, note, 1, 0, null, 0.2F);
        assertEquals(1, points(data, "terra"), "RESEARCHER1 refunds below 0.25");
        ResearchProgress.add(data, "RESEARCHER2");
        // Roll 0.05 is below 0.1, so the placement costs nothing and terra stays at 1.
        assertEquals("placed", place(data, note, 1, 0, Aspect.EARTH, 0.05F));
        assertEquals(1, points(data, "terra"), "RESEARCHER2 places free below 0.1");
    }

    @Test
    void noteIsSolvedByAChainOfKnownLinkedAspects() {
        ResearchNoteData note = row();
        CompoundTag tag = new CompoundTag();
        PlayerKnowledge knowledge = ResearchKnowledge.load(data());
        // Type 2 is a player-placed cell.
        note.hexEntries.put("1:0", new HexEntry(Aspect.EARTH, 2));
        ResearchManager.checkResearchCompletion(tag, note, "current", knowledge);
        assertFalse(note.complete, "terra links neither");
        // Lux links aer and ignis, as the combination test built lux from them.
        note.hexEntries.put("1:0", new HexEntry(Aspect.LIGHT, 2));
        ResearchManager.checkResearchCompletion(tag, note, "current", knowledge);
        assertFalse(note.complete, "lux is not known yet");
        // Adding zero points still makes lux known, which is all the check needs.
        knowledge.addAspectPool("current", Aspect.LIGHT, (short) 0);
        ResearchManager.checkResearchCompletion(tag, note, "current", knowledge);
        assertTrue(note.complete);
        // Reading the note back from the tag shows that the check writes its result into the tag.
        var stored = ResearchManager.getData(tag);
        assertTrue(stored.complete, "the tag is updated");
        assertEquals(Aspect.LIGHT, stored.hexEntries.get("1:0").aspect);

        // A seeded Random makes the generated layout repeatable.
        var fresh = ResearchManager.getData(ResearchManager.createNote(new CompoundTag(), "RESEARCHER2", new Random(5)));
        var given = fresh.hexEntries.entrySet().stream().filter(e -> e.getValue().type == 1).toList();
        assertEquals(Set.of(Aspect.MIND, Aspect.SENSES, Aspect.EXCHANGE), Set.copyOf(given.stream().map(e -> e.getValue().aspect).toList()));
        for (var cell : given) {
            // Each given cell lies at hex distance 3 from the centre 0:0.
            assertEquals(3, fresh.hexes.get(cell.getKey()).distance(new HexUtils.Hex(0, 0)), "given aspects sit on the rim");
        }
        // An unknown key yields no note.
        assertNull(ResearchManager.createNote(new CompoundTag(), "NOSUCH", new Random()));
    }

    @Test
    void completionNeedsRequisitesAndBringsSiblings() {
        CompoundTag data = new CompoundTag();
        // THAUMIUM requires CRUCIBLE, which this data has not completed.
        assertFalse(ResearchProgress.complete(data, "THAUMIUM"), "CRUCIBLE first");
        assertTrue(ResearchProgress.complete(new CompoundTag(), "NITOR"), "a novice may start on nitor (the progression run does)");
        assertTrue(ResearchProgress.complete(data, "CRUCIBLE"));
        assertTrue(ResearchProgress.complete(data, "PHIAL"));
        assertTrue(ResearchProgress.complete(data, "DISTILESSENTIA"));
        // Completing DISTILESSENTIA also recorded JARLABEL.
        assertTrue(ResearchProgress.completed(data).contains("JARLABEL"), "sibling whose parent was just completed");
        assertFalse(ResearchProgress.complete(data, "PHIAL"), "already known");

        var pearl = ResearchCategories.getResearch("PRIMPEARL");
        assertFalse(ResearchProgress.visible(ResearchProgress.completed(data), pearl), "lost research is hidden");
        // A key prefixed with "@" is a found clue for that research.
        assertTrue(ResearchProgress.visible(Set.of("@PRIMPEARL"), pearl), "until its clue is found");
        var primNode = ResearchCategories.getResearch("PRIMNODE");
        // PRIMNODE needs both NODEJAR and PRIMPEARL done before it shows.
        assertFalse(ResearchProgress.visible(Set.of("NODEJAR"), primNode), "concealed until every requisite is done");
        assertTrue(ResearchProgress.visible(Set.of("NODEJAR", "PRIMPEARL"), primNode));
    }

    @Test
    void cluesOfferEachHiddenResearchOnce() {
        for (Set<String> known : List.of(Set.<String>of(), Set.of("@BONEBOW"), Set.of("BONEBOW"))) {
            // Only with nothing known is BONEBOW offered; a held clue ("@BONEBOW") or the finished
            // research removes it.
            assertEquals(known.isEmpty(), ResearchClues.candidates(known, null, "minecraft:bone", null).contains("BONEBOW"), known.toString());
        }
        assertTrue(ResearchClues.candidates(Set.of(), null, "minecraft:lime_wool", null).contains("TINYFEZ"));
        // The "CHILD" suffix on a young firebat maps to the same clue as an adult.
        String clue = new ScanTarget("entity:7", "entity:tc4modern:firebatCHILD", Map.of()).entityClue();
        assertTrue(ResearchClues.candidates(Set.of(), clue, null, null).contains("FOCUSHELLBAT"), "young ones give their kind's clue");
    }

    @Test
    void deconstructionBreaksOneItemAfterTheDelay() {
        DeconstructionState state = new DeconstructionState();
        AspectList dirt = new AspectList().add(Aspect.EARTH, 1).add(Aspect.ENTROPY, 3);
        // One tick short of BREAK_TIME, nothing breaks yet.
        for (int i = 1; i < DeconstructionState.BREAK_TIME; i++) {
            assertFalse(state.tick(dirt, bound -> 0, () -> { }));
        }
        // An empty aspect list resets the count, so a full BREAK_TIME is needed again below.
        assertFalse(state.tick(new AspectList(), bound -> 0, () -> { }), "taking the item out restarts");
        for (int i = 1; i < DeconstructionState.BREAK_TIME; i++) {
            assertFalse(state.tick(dirt, bound -> 0, () -> { }));
        }
        // Dirt holds 4 points: roll 0 would land on terra's single point, roll 1 falls on entropy.
        assertTrue(state.tick(dirt, bound -> 1, () -> { }));
        assertEquals(Aspect.ENTROPY, state.aspect, "roll 1 of 4 falls past terra's single point");
        // Until the broken aspect is taken, further ticks never break another item.
        for (int i = 0; i < 2 * DeconstructionState.BREAK_TIME; i++) {
            assertFalse(state.tick(dirt, bound -> 0, () -> { }), "a pending aspect blocks the table");
        }
    }
}

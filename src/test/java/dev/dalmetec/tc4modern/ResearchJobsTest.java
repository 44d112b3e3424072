/*
 * Drives the research and book features end to end in a started game. Each test acts as the single
 * player through Play, using commands, clicks, key presses and payloads, then reads the player's
 * persistent research data or the client's copy of it. The game starts once for the class, and the
 * per-test reset wipes knowledge, inventory and screens so each test begins from nothing. Changes
 * to game state run through Launcher.onServerThread, and many actions are followed by ticks so
 * server and client catch up before the assertions. solve works out an aspect placement for a
 * research note, which the table test then sends hex by hex.
 */
package dev.dalmetec.tc4modern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Launcher;
import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.research.ResearchCategories;
import thaumcraft.common.lib.research.ResearchManager;
import thaumcraft.common.lib.research.ResearchNoteData;

/** The research and book jobs, done as the player does them. */
class ResearchJobsTest {
    @BeforeAll
    static void start() {
        // Runs once for the class, so every test shares this one world and player.
        Launcher.start(true);
    }

    /** Every test starts with a player who knows nothing, holds nothing and has no menu or screen open. */
    @BeforeEach
    void reset() {
        // Knowledge is wiped first, then the thaumometer sync runs against the emptied player, and
        // a tick passes before the test acts.
        Play.forgetAll();
        Launcher.onServerThread(() -> ThaumometerItem.sync(Play.player(), ""));
        Play.tick(1);
    }

    static CompoundTag knowledge() {
        // getCompound gives an empty compound when the key is absent, so after a reset this reads
        // as knowing nothing rather than failing.
        return Play.player().getPersistentData().getCompound(ResearchKnowledge.KEY);
    }

    static int points(String aspect) {
        return ResearchKnowledge.points(Play.player().getPersistentData(), aspect);
    }

    static Set<String> completed() {
        return ResearchProgress.completed(Play.player().getPersistentData());
    }

    /** Stands the player on a stone floor block at the position, looking the given way. */
    static void stand(BlockPos floor, float yRot, float xRot) {
        // The floor is set before the teleport so the player lands on it, feet on top at the block
        // centre; the rotations are set directly afterwards.
        Play.set(floor, Blocks.STONE.defaultBlockState());
        Launcher.onServerThread(() -> Play.player().teleportTo(floor.getX() + 0.5, floor.getY() + 1, floor.getZ() + 0.5));
        Play.player().setYRot(yRot);
        Play.player().setXRot(xRot);
    }

    /** Holding use on a block with the thaumometer for a second records it, adds its aspects and may give a clue. */
    @Test
    void thaumometerScansBlockAndFindsClue() {
        BlockPos floor = new BlockPos(40, 120, 40);
        // A pitch of 90 looks straight down at the floor block, which is then swapped for glyphed
        // stone, so the held scan aims at that block.
        stand(floor, 0, 90);
        Play.set(floor, OuterContent.GLYPHED.get().defaultBlockState());
        Play.hold(new ItemStack(TC4Modern.THAUMOMETER.get()));
        // 25 ticks of held use is a little more than the one-second hold the scan needs.
        Play.holdUse(25);
        assertFalse(ResearchKnowledge.isScanned(knowledge(), "tc4modern:glyphed_stone"), "alienis needs its parts known first");
        // The first hold records nothing because the aspects are unknown; after the command
        // discovers them, the same hold succeeds and gives 2 alienis.
        Launcher.command("tc4 discover_aspects");
        Play.holdUse(25);
        assertTrue(ResearchKnowledge.isScanned(knowledge(), "tc4modern:glyphed_stone"));
        assertEquals(2, points("alienis"));
        assertTrue(completed().contains("@OUTERREV"), "the glyphs reveal the lost research");
    }

    /** With the thaumometer on the cursor, hovering an inventory slot for a second scans its item. */
    @Test
    void hoverScansInventoryItem() {
        var inventory = Play.player().getInventory();
        // Inventory indices 9 and 10 open the main inventory, and the player's inventory menu
        // numbers those slots 9 and 10 as well, so the same numbers find them on screen.
        inventory.setItem(9, new ItemStack(TC4Modern.THAUMOMETER.get()));
        inventory.setItem(10, new ItemStack(Items.DIRT));
        Play.tick(1);
        // A click on the inventory key opens the screen, which appears after the next tick.
        KeyMapping.click(Launcher.client().options.keyInventory.getKey());
        Play.tick(1);
        var screen = (AbstractContainerScreen<?>) Launcher.client().screen;
        double[] at = Play.mouseOver(screen.getMenu().getSlot(9));
        // A left click on the thaumometer's slot lifts it onto the cursor, which is what makes
        // hovering scan.
        screen.mouseClicked(at[0], at[1], 0);
        Play.tick(1);
        assertTrue(Play.player().containerMenu.getCarried().is(TC4Modern.THAUMOMETER.get()), "thaumometer picked up");
        Play.mouseOver(screen.getMenu().getSlot(10));
        Play.tick(30);
        assertTrue(ResearchKnowledge.isScanned(knowledge(), "minecraft:dirt"));
        // Checks both the server's record and the client's copy, so the sync is tested too.
        assertTrue(ResearchKnowledge.isScanned(ClientKnowledge.knowledge, "minecraft:dirt"), "client told");
        // Bread has no aspects of its own: they come from its recipe.
        inventory.setItem(11, new ItemStack(Items.BREAD));
        // Aspects are discovered before the bread is hovered; dirt was scanned without this step.
        Launcher.command("tc4 discover_aspects");
        Play.mouseOver(screen.getMenu().getSlot(11));
        Play.tick(30);
        assertTrue(ResearchKnowledge.isScanned(knowledge(), "minecraft:bread"), "bread scanned by its recipe's aspects");
        Launcher.client().setScreen(null);
        // Vanilla items whose legacy name differs from their modern id have aspects too.
        assertFalse(AspectTable.get("minecraft:music_disc_cat").isEmpty(), "music disc");
        assertFalse(AspectTable.get("minecraft:cobweb").isEmpty(), "cobweb");
    }

    /** Whether one aspect is a component of the other (the note's link rule). */
    static boolean linked(Aspect a, Aspect b) {
        // && binds tighter than ||, so a pair is linked when either aspect is compound and lists
        // the other among its components. Two primals are never linked.
        return !a.isPrimal() && List.of(a.getComponents()).contains(b) || !b.isPrimal() && List.of(b.getComponents()).contains(a);
    }

    /** Cells and aspects that join every given aspect of the note: a breadth-first search over (cell, aspect) states. */
    static Map<String, Aspect> solve(ResearchNoteData note) {
        // board starts with the note's fixed aspects, its type 1 entries, and grows as paths are
        // laid. placed keeps only the aspects this method adds, in the order they are added.
        Map<String, Aspect> board = new HashMap<>(), placed = new LinkedHashMap<>();
        note.hexEntries.forEach((cell, entry) -> {
            if (entry.type == 1) board.put(cell, entry.aspect);
        });
        // The first root seeds the reached set, and each later root becomes a target joined to
        // anything already reached, so in the end all roots form one connected group. Root order
        // follows HashMap iteration.
        List<String> roots = List.copyOf(board.keySet());
        Set<String> reached = new HashSet<>(List.of(roots.get(0)));
        for (String target : roots.subList(1, roots.size())) {
            Map<String, String> from = new HashMap<>();
            Deque<String> queue = new ArrayDeque<>();
            // A search state is a "cell=tag" string. Every reached cell with its current aspect is
            // a start with no predecessor, and that null is what ends the walk back.
            reached.forEach(cell -> from.put(cell + "=" + board.get(cell).getTag(), null));
            queue.addAll(from.keySet());
            String end = null;
            // If no path exists, the queue empties and remove throws, so the test fails instead of
            // looping.
            while (end == null) {
                String state = queue.remove();
                String[] at = state.split("=");
                Aspect aspect = Aspect.getAspect(at[1]);
                for (int side = 0; side < 6; side++) {
                    // All six hex sides are tried. A side outside the note is neither the target
                    // nor in hexEntries, so it is skipped.
                    String next = note.hexes.get(at[0]).getNeighbour(side).toString();
                    // Otherwise a free cell, one in the note but not yet on the board, spreads to
                    // every aspect linked to the current one. from records each new state once and
                    // so also serves as the visited set, and breadth-first order gives a shortest
                    // chain.
                    if (next.equals(target) && linked(aspect, board.get(target))) end = state;
                    else if (note.hexEntries.containsKey(next) && !board.containsKey(next))
                        for (Aspect a : Aspect.aspects.values())
                            if (linked(aspect, a) && !from.containsKey(next + "=" + a.getTag())) {
                                from.put(next + "=" + a.getTag(), state);
                                queue.add(next + "=" + a.getTag());
                            }
                }
            }
            // Walks back from the state beside the target until it reaches a start. Only new cells
            // are written: to board, so later searches treat them as fixed, and to reached, so
            // later paths can start from them.
            for (String state = end; from.get(state) != null; state = from.get(state)) {
                String[] at = state.split("=");
                board.put(at[0], Aspect.getAspect(at[1]));
                placed.put(at[0], Aspect.getAspect(at[1]));
                reached.add(at[0]);
            }
            reached.add(target);
        }
        return placed;
    }

    /** Scribing tools join two tables; a note in the table is solved hex by hex, copied, and used to complete its research. */
    @Test
    void researchTableSolvesNote() {
        // Two tables side by side. Using the scribing tools on the first should join them, turning
        // the second block into the research table.
        BlockPos first = new BlockPos(60, 121, 60), second = first.east();
        stand(new BlockPos(60, 120, 62), 180, 30);
        Play.set(first, TC4Modern.TABLE.get().defaultBlockState());
        Play.set(second, TC4Modern.TABLE.get().defaultBlockState());
        Play.hold(new ItemStack(TC4Modern.SCRIBING_TOOLS.get()));
        Play.useOn(first, Direction.UP);
        assertTrue(Play.level().getBlockState(second).is(TC4Modern.RESEARCH_TABLE.get()));
        var table = (ResearchTableEntity) Play.level().getBlockEntity(first);
        assertTrue(table.inventory.getItem(0).is(TC4Modern.SCRIBING_TOOLS.get()), "tools go in the ink slot");

        Launcher.command("tc4dev research RESEARCHDUPE");
        Launcher.command("tc4 give_aspects");
        ItemStack notes = new ItemStack(TC4Modern.RESEARCH_NOTES.get());
        // The fixed Random(3) gives the same note board on every run, so solve follows the same
        // path each time.
        notes.set(DataComponents.CUSTOM_DATA, CustomData.of(ResearchManager.createNote(new CompoundTag(), "DECONSTRUCTOR", new Random(3))));
        Play.hold(ItemStack.EMPTY);
        var inventory = Play.player().getInventory();
        inventory.setItem(9, notes);
        inventory.setItem(10, new ItemStack(Items.PAPER));
        inventory.setItem(11, new ItemStack(Items.INK_SAC));
        // The hand is emptied before this use of the table, which the test expects to open its
        // menu.
        Play.useOn(first, Direction.UP);
        var menu = (ResearchTableMenu) Play.player().containerMenu;
        // QUICK_MOVE on menu slot 2 is a shift-click; the assertion shows it carries the notes
        // into table slot 1.
        Launcher.onServerThread(() -> menu.clicked(2, 0, ClickType.QUICK_MOVE, Play.player()));
        assertTrue(table.inventory.getItem(1).is(TC4Modern.RESEARCH_NOTES.get()), "notes go in the note slot");
        Play.tick(1);

        PacketDistributor.sendToServer(new CombinePayload(menu.containerId, "aer", "ignis"));
        Play.tick(1);
        // Combining aer and ignis leaves aer at 99 and lifts lux to 101, one above the 100 the
        // command granted.
        assertEquals(99, points("aer"));
        assertEquals(101, points("lux"), "one point, past the cap");
        // Cell keys are "q:r". Each placement gets its own tick so the server applies it before
        // the next payload.
        solve(NoteData.read(table.inventory.getItem(1))).forEach((cell, aspect) -> {
            String[] qr = cell.split(":");
            PacketDistributor.sendToServer(new PlaceAspectPayload(menu.containerId, Integer.parseInt(qr[0]), Integer.parseInt(qr[1]), aspect.getTag()));
            Play.tick(1);
        });
        assertTrue(NoteData.read(table.inventory.getItem(1)).complete, "note solved");
        assertTrue(table.inventory.getItem(0).getDamageValue() > 0, "ink used");
        // Button 5 of the table menu copies the note: the stack grows to 2, and the paper and ink
        // are gone.
        Launcher.client().gameMode.handleInventoryButtonClick(menu.containerId, 5);
        Play.tick(1);
        assertEquals(2, table.inventory.getItem(1).getCount(), "copied");
        assertTrue(inventory.countItem(Items.PAPER) == 0 && inventory.countItem(Items.INK_SAC) == 0, "for paper and ink");

        // A shift-click on slot 1 sends both notes back to the player. takeInHand then picks up
        // that stack, and using it completes the research and uses up one of the two.
        Launcher.onServerThread(() -> menu.clicked(1, 0, ClickType.QUICK_MOVE, Play.player()));
        Play.player().closeContainer();
        Play.takeInHand(TC4Modern.RESEARCH_NOTES.get());
        Play.use();
        assertTrue(completed().contains("DECONSTRUCTOR"));
        assertEquals(1, inventory.countItem(TC4Modern.RESEARCH_NOTES.get()), "one note used up, the copy kept");
    }

    /** A wand turns a bookshelf into the book; the book's research map requests notes for an available entry. */
    @Test
    void bookFromShelfRequestsNotes() {
        BlockPos shelf = new BlockPos(80, 121, 60);
        stand(new BlockPos(80, 120, 61), 180, 0);
        Play.set(shelf, Blocks.BOOKSHELF.defaultBlockState());
        Play.hold(new ItemStack(TC4Modern.BASIC_WAND.get()));
        Play.useOn(shelf, Direction.SOUTH);
        // The shelf block is removed at once; the 40 ticks that follow come before the book is
        // looked for, and takeInHand throws if it is missing.
        assertTrue(Play.level().getBlockState(shelf).isAir(), "shelf taken");
        Play.tick(40);
        var inventory = Play.player().getInventory();
        // Two paper and a set of scribing tools are added for the notes request, and the test
        // later expects one paper to be used.
        inventory.add(new ItemStack(Items.PAPER, 2));
        inventory.add(new ItemStack(TC4Modern.SCRIBING_TOOLS.get()));
        Play.takeInHand(TC4Modern.THAUMONOMICON.get());
        Play.use();
        Play.tick(2);
        var screen = assertInstanceOf(ThaumonomiconScreen.class, Launcher.client().screen);
        screen.mouseClicked(screen.getGuiLeft() - 12, screen.getGuiTop() + 12, 0);
        for (int i = 0; i < 4; i++) {
            screen.keyPressed(264, 0, 0);
        }
        // RESEARCHER1 sits at column 0, row 4: the map now shows it at (140, 51 + 4 * 24) from the book's corner.
        screen.mouseClicked(screen.getGuiLeft() + 148, screen.getGuiTop() + 155, 0);
        Play.tick(2);
        assertEquals("RESEARCHER1", NoteData.read(Play.takeInHand(TC4Modern.RESEARCH_NOTES.get())).key);
        assertEquals(1, inventory.countItem(Items.PAPER), "one paper used");
    }

    /** The cheat sheet grants every research and aspect only while the server allows it; otherwise it is the plain book. */
    @Test
    void cheatSheetGrantsAllWhenAllowed() {
        // Total number of research entries across all categories, for comparison after the grant.
        int all = ResearchCategories.researchCategories.values().stream().mapToInt(c -> c.research.size()).sum();
        Play.hold(new ItemStack(TC4Modern.THAUMONOMICON_CHEAT.get()));
        Play.use();
        Play.tick(2);
        assertInstanceOf(ThaumonomiconScreen.class, Launcher.client().screen, "opens as the book");
        assertTrue(completed().size() < all, "nothing granted while not allowed");
        Launcher.client().setScreen(null);
        Play.player().closeContainer();
        // The flag is on only around the one use; finally turns it off again even if use throws,
        // so later tests see it off.
        ResearchConfig.CHEAT_SHEET.set(true);
        try {
            Play.use();
        } finally {
            ResearchConfig.CHEAT_SHEET.set(false);
        }
        assertEquals(all, completed().size());
        // The sheet leaves 50 alienis, while aer stays 0 because primals were already known.
        assertEquals(50, points("alienis"));
        assertEquals(0, points("aer"), "primals were already known");
    }

    /** An item in the deconstruction table turns into one aspect, which a click on the screen claims as a point. */
    @Test
    void deconstructorBreaksItemIntoPoint() {
        BlockPos table = new BlockPos(100, 121, 60);
        stand(new BlockPos(100, 120, 61), 180, 0);
        Play.set(table, BasicsContent.DECONSTRUCTOR.get().defaultBlockState());
        // Two dirt go into inventory slot 9; the assertion shows that a shift-click on menu slot 1
        // moves both into the table.
        Play.player().getInventory().setItem(9, new ItemStack(Items.DIRT, 2));
        Play.useOn(table, Direction.SOUTH);
        var menu = (DeconstructorMenu) Play.player().containerMenu;
        Launcher.onServerThread(() -> menu.clicked(1, 0, ClickType.QUICK_MOVE, Play.player()));
        var entity = (DeconstructorEntity) Play.level().getBlockEntity(table);
        assertEquals(2, entity.getItem(0).getCount(), "dirt in the table");
        // After 45 ticks the dirt has become terra and one item is used up.
        Play.tick(45);
        assertEquals("terra", entity.state.aspect.getTag());
        assertEquals(1, entity.getItem(0).getCount(), "one item used up");
        var screen = assertInstanceOf(DeconstructorScreen.class, Launcher.client().screen);
        // A click on the screen claims the aspect as one terra point and clears it, so it cannot
        // be claimed twice.
        screen.mouseClicked(screen.getGuiLeft() + 72, screen.getGuiTop() + 56, 0);
        Play.tick(1);
        assertEquals(1, points("terra"));
        assertNull(entity.state.aspect, "claimed once");
    }

    /** Knowledge fragments give primal points, research pages give notes for a hidden topic, the rites complete CRIMSON. */
    @Test
    void knowledgeItemsTeach() {
        // Using one of three fragments gives each primal 1 or 2 points.
        Play.hold(new ItemStack(BasicsContent.KNOWLEDGE_FRAGMENT.get(), 3));
        Play.use();
        assertEquals(2, Play.player().getMainHandItem().getCount(), "one fragment used");
        for (Aspect primal : Aspect.getPrimalAspects()) {
            int points = points(primal.getTag());
            assertTrue(points == 1 || points == 2, primal.getTag() + " " + points);
        }
        // hold replaces the two leftover fragments, so the 7 to 9 fragments counted come only from
        // the notes.
        Play.hold(new ItemStack(BasicsContent.FRAGMENT_NOTES.get()));
        Play.use();
        int fragments = Play.player().getInventory().countItem(BasicsContent.KNOWLEDGE_FRAGMENT.get());
        assertTrue(fragments >= 7 && fragments <= 9, "no topic open yet: fragments instead, " + fragments);
        // Once BASICARTIFACE is researched, the notes give research notes for a hidden topic
        // instead of fragments.
        Launcher.command("tc4dev research BASICARTIFACE");
        Play.hold(new ItemStack(BasicsContent.FRAGMENT_NOTES.get()));
        Play.use();
        String topic = NoteData.read(Play.takeInHand(TC4Modern.RESEARCH_NOTES.get())).key;
        assertTrue(ResearchCategories.getResearch(topic).isHidden(), topic);
        assertFalse(completed().contains("CRIMSON"));
        Play.hold(new ItemStack(BasicsContent.CRIMSON_RITES.get()));
        Play.use();
        assertTrue(completed().contains("CRIMSON"));
    }

    /**
     * A joining player's client is told the player's knowledge; research and aspects survive death, and the
     * respawned player's client is told them again.
     */
    @Test
    void knowledgeSurvivesDeath() {
        // The client copy is cleared and the game started again, so matching the server snapshot
        // shows the login sync filled it.
        ClientKnowledge.knowledge = new CompoundTag();
        Launcher.start(true);
        assertEquals(ResearchConfig.snapshot(knowledge()), ClientKnowledge.knowledge, "the client knows at login what the server knows");
        Launcher.command("tc4dev research RESEARCHER1");
        Launcher.command("tc4 give_aspects");
        Play.tick(1);
        assertTrue(ClientKnowledge.knowledge.getCompound("Rules").contains("aspectTotalCap"), "rules sent with the knowledge");
        // Cleared again so the final check passes only if the respawn resends the knowledge.
        ClientKnowledge.knowledge = new CompoundTag();
        Launcher.onServerThread(() -> Play.player().kill());
        Play.tick(2);
        Launcher.client().player.respawn();
        Play.tick(2);
        assertTrue(Play.player().isAlive());
        assertTrue(completed().contains("RESEARCHER1"));
        // The 100 alienis from give_aspects are kept through death and respawn.
        assertEquals(100, points("alienis"));
        assertEquals(100, ClientKnowledge.knowledge.getInt("alienis"), "client resynced");
    }
}

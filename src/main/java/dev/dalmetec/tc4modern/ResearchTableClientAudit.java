/*
 * When the tc4modern.tableAudit system property is true, replaces the title screen once with a
 * scripted screen that drives the research table without a server. Audit.init builds a knowledge
 * tag, a table menu holding scribing tools and a seeded note, and a TestTable whose place and
 * combine hooks apply actions to that tag and copy it into ClientKnowledge through sync. Every
 * sixteenth frame, render saves a screenshot and runs the next stage, and each stage depends on
 * the state the earlier stages left. The last stage checks the recorded sounds, writes result.txt
 * and stops the game.
 */
package dev.dalmetec.tc4modern;

import com.mojang.blaze3d.platform.NativeImage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.ItemLike;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.common.config.ConfigResearchData;
import thaumcraft.common.lib.research.PlayerKnowledge;
import thaumcraft.common.lib.research.ResearchManager;
import thaumcraft.common.lib.research.ResearchNoteData;
import thaumcraft.common.lib.utils.HexUtils;

/** Scripted client-side audit of the research table, enabled by the tc4modern.tableAudit system property. */
@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT)
final class ResearchTableClientAudit {

    /**
     * Set before the audit screen opens and never cleared, so later ticks on the title screen
     * cannot start a second audit.
     */
    private static boolean started;

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        // Boolean.getBoolean is true only when the property equals "true", ignoring case;
        // requiring the title screen with no overlay delays the swap until loading has finished.
        if (!Boolean.getBoolean("tc4modern.tableAudit")
                || started
                || !(minecraft.screen instanceof TitleScreen)
                || minecraft.getOverlay() != null) {
            return;
        }
        started = true;
        minecraft.setScreen(new Audit());
    }

    private static final class Audit extends Screen {

        /**
         * Its place and combine hooks act directly on the audit's data tag, and a refused action
         * fails the audit with an AssertionError that carries the result string.
         */
        private final class TestTable extends ResearchTableScreen {

            TestTable(ResearchTableMenu menu, Inventory inventory) {
                super(menu, inventory, Component.empty());
            }

            @Override
            protected void sound(String sound, float pitch, boolean silent) {
                // The sound name is kept before delegating, so the final stage can check that each
                // expected effect was requested.
                sounds.add(sound);
                super.sound(sound, pitch, silent);
            }

            @Override
            protected void place(HexUtils.Hex hex, Aspect aspect) {
                // The note is read from slot 1, edited by place, and written back to the same
                // stack, so later reads of slot 1 see the new hex.
                ResearchNoteData note = NoteData.read(menu.table.getItem(1));
                String place = ResearchKnowledge.place(data, note, hex.q, hex.r, aspect, 0.9F, menu.bonus);
                if (!place.equals("placed")) {
                    throw new AssertionError(place);
                }
                NoteData.write(menu.table.getItem(1), note);
                sync();
            }

            @Override
            protected void combine(Aspect left, Aspect right) {
                String combine = ResearchKnowledge.combine(data, left.getTag(), right.getTag(), menu.bonus);
                if (!combine.startsWith("combined:")) {
                    throw new AssertionError(combine);
                }
                sync();
            }
        }

        private TestTable screen;
        private ResearchTableMenu menu;
        private Path path;
        private int frame;
        private int stage;
        /**
         * The scripted cursor passed to auditDraw; it starts above and left of the screen and then
         * follows each drag destination.
         */
        private int mx = -100;
        private int my = -100;
        private HexUtils.Hex target;
        private final List<String> sounds = new ArrayList<>();
        /**
         * Knowledge lives under the tc4modern_knowledge compound and reaches ClientKnowledge only
         * through sync.
         */
        private final CompoundTag data = new CompoundTag();

        Audit() {
            super(Component.literal("TC4 research-table audit"));
        }

        private void sync() {
            // Copies the compound, so ClientKnowledge is a snapshot and every later edit to data
            // needs another sync.
            ClientKnowledge.knowledge = data.getCompound("tc4modern_knowledge").copy();
        }

        @Override
        protected void init() {
            ConfigResearchData.init();
            ResearchKnowledge.grantAll(data);
            ListTag known = new ListTag();
            for (String key : List.of("RESEARCHER1", "RESEARCHER2", "RESEARCHDUPE")) {
                known.add(StringTag.valueOf(key));
            }
            // Set after grantAll, this replaces any stored Research list with exactly these three
            // keys.
            data.getCompound("tc4modern_knowledge").put("Research", known);
            sync();

            Inventory inventory = new Inventory(null);
            menu = new ResearchTableMenu(0, inventory);
            menu.table.setItem(0, new ItemStack((ItemLike) TC4Modern.SCRIBING_TOOLS.get()));
            ItemStack note = new ItemStack((ItemLike) TC4Modern.RESEARCH_NOTES.get());
            // Seed 123 makes the note, and so target and the screenshots, the same on every run.
            CompoundTag noteTag = ResearchManager.createNote(new CompoundTag(), "NODETAPPER1", new Random(123));
            note.set(DataComponents.CUSTOM_DATA, CustomData.of(noteTag));
            menu.table.setItem(1, note);
            // This one bonus AIR is the reserve that stage 5 expects to be spent once the AIR pool
            // is empty.
            menu.bonus.add(Aspect.AIR, 1);

            // First blank hex of the generated note.
            target = NoteData.read(note).hexes.values().stream()
                    .filter(hex -> NoteData.read(note).hexEntries.get(hex.toString()).type == 0)
                    .findFirst().orElseThrow();
            screen = new TestTable(menu, inventory);
            // Uses this screen's size so that the audit* coordinates match what is drawn.
            screen.init(minecraft, width, height);
            path = minecraft.gameDirectory.toPath().resolve("table-audit");
            try {
                Files.createDirectories(path);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        /**
         * Presses on the aspect's palette position and drags to destination, with deltas measured
         * from the press point; mx and my follow, so later right-clicks land on the drop point.
         * With finish false the drag stays held, which is what stage 0 relies on.
         */
        private void drag(Aspect aspect, int[] destination, boolean finish) {
            int[] start = screen.auditAspect(aspect);
            screen.mouseClicked(start[0], start[1], 0);
            mx = destination[0];
            my = destination[1];
            screen.mouseDragged(mx, my, 0, mx - start[0], my - start[1]);
            if (finish) {
                screen.mouseReleased(mx, my, 0);
            }
        }

        @Override
        public void render(GuiGraphics graphics, int ignoredX, int ignoredY, float partialTick) {
            // The real mouse is ignored; mx and my drive the drawing, so the captures are
            // reproducible.
            graphics.fill(0, 0, width, height, 0xFF252525);
            screen.auditDraw(graphics, mx, my);
            // Frames 1 to 15 only draw; the 16th resets the counter, captures, and runs one stage.
            if (++frame < 16) {
                return;
            }
            frame = 0;
            graphics.flush();
            try (NativeImage screenshot = Screenshot.takeScreenshot(minecraft.getMainRenderTarget())) {
                // The file name uses the stage number before it is advanced, so stage-N.png shows
                // what stage N-1 did and stage-0 shows the untouched table.
                screenshot.writeToFile(path.resolve("stage-" + stage + ".png"));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            // The default branch stops the game, so it runs once, after stage 8.
            switch (stage++) {
                case 0 -> {
                    if (ResearchTableScreen.lastOrbShade != 1.0F) {
                        throw new AssertionError("Default orb shade");
                    }
                    WarpClientConfig.COLOR_BLIND.set(true);
                    // The drag is left held over target, so the frames before the next capture
                    // draw it with colour-blind mode on.
                    drag(Aspect.AIR, screen.auditCell(target), false);
                }
                case 1 -> {
                    // Colour-blind mode must give a shade of 5/9; the 1e-6 tolerance allows for
                    // float rounding.
                    if (Math.abs(ResearchTableScreen.lastOrbShade - 5.0F / 9.0F) > 1.0e-6) {
                        throw new AssertionError("color_blind orb shade " + ResearchTableScreen.lastOrbShade);
                    }
                    WarpClientConfig.COLOR_BLIND.set(false);
                    // Releasing ends the drag held since stage 0 and goes through place; the hex
                    // must now hold AIR, and the AIR pool must read 99.
                    screen.mouseReleased(mx, my, 0);
                    if (NoteData.read(menu.table.getItem(1)).hexEntries.get(target.toString()).aspect != Aspect.AIR) {
                        throw new AssertionError("Drop not placed");
                    }
                    if (ResearchKnowledge.points(data, Aspect.AIR.getTag()) != 99) {
                        throw new AssertionError("Point spending");
                    }
                }
                case 2 -> {
                    // A right-click at the drop point, which is still over target, must return the
                    // hex to type 0.
                    screen.mouseClicked(mx, my, 1);
                    if (NoteData.read(menu.table.getItem(1)).hexEntries.get(target.toString()).type != 0) {
                        throw new AssertionError("Erase failed");
                    }
                }
                case 3 -> {
                    // Fills the left and right combine slots; stage 4 then presses the button, and
                    // the combine hook asserts the outcome.
                    drag(Aspect.AIR, screen.auditCombineSlot(false), true);
                    drag(Aspect.FIRE, screen.auditCombineSlot(true), true);
                }
                case 4 -> {
                    int[] combine = screen.auditCombineButton();
                    screen.mouseClicked(combine[0], combine[1], 0);
                }
                case 5 -> {
                    PlayerKnowledge knowledge = ResearchKnowledge.load(data);
                    // With the pool emptied and synced, the bonus AIR is the only source, so this
                    // drop must leave the bonus and the pool at 0 and put AIR on target.
                    knowledge.setAspectPool("current", Aspect.AIR, (short) 0);
                    ResearchKnowledge.save(data, knowledge);
                    sync();
                    drag(Aspect.AIR, screen.auditCell(target), true);
                    if (menu.bonus.getAmount(Aspect.AIR) != 0
                            || ResearchKnowledge.points(data, "aer") != 0
                            || NoteData.read(menu.table.getItem(1)).hexEntries.get(target.toString()).aspect != Aspect.AIR) {
                        throw new AssertionError("Reserve spending");
                    }
                }
                case 6 -> {
                    ItemStack ink = menu.table.getItem(0);
                    // Maximum damage empties the scribing tools, so the right-click must be
                    // refused and the hex must keep type 2.
                    ink.setDamageValue(ink.getMaxDamage());
                    screen.mouseClicked(mx, my, 1);
                    if (NoteData.read(menu.table.getItem(1)).hexEntries.get(target.toString()).type != 2) {
                        throw new AssertionError("Erasing without ink");
                    }
                }
                case 7 -> {
                    ResearchNoteData note = NoteData.read(menu.table.getItem(1));
                    note.hexes.clear();
                    note.hexEntries.clear();
                    HexUtils.Hex root = new HexUtils.Hex(0, 0);
                    HexUtils.Hex middle = root.getNeighbour(0);
                    HexUtils.Hex end = middle.getNeighbour(0);
                    int index = 0;
                    // Builds a line of three hexes along side 0. Arguments evaluate left to right,
                    // so the array reads index before index++ compares the old value with 0; only
                    // the root gets type 1.
                    for (HexUtils.Hex hex : List.of(root, middle, end)) {
                        note.hexes.put(hex.toString(), hex);
                        note.hexEntries.put(hex.toString(), new ResearchManager.HexEntry(
                                (new Aspect[]{Aspect.AIR, Aspect.LIGHT, Aspect.FIRE})[index],
                                index++ == 0 ? 1 : 2));
                    }
                    NoteData.write(menu.table.getItem(1), note);
                    // Two edges, root to middle and middle to end, are possible only if LIGHT
                    // links with both AIR and FIRE.
                    if (ResearchTableGraph.connected(note, ResearchKnowledge.load(data).getAspectsDiscovered("current"))
                            .edges().size() != 2) {
                        throw new AssertionError("Connected-chain highlight");
                    }
                }
                case 8 -> {
                    ResearchNoteData note = NoteData.read(menu.table.getItem(1));
                    note.complete = true;
                    note.copies = 2;
                    NoteData.write(menu.table.getItem(1), note);
                    // The cursor is moved over the copy button without a click, so the next
                    // capture shows it hovered.
                    int[] copy = screen.auditCopyButton();
                    mx = copy[0];
                    my = copy[1];
                }
                default -> {
                    // Each of the five names must have been requested at least once; order and
                    // repeats don't matter.
                    if (!sounds.containsAll(List.of("hhoff", "hhon", "write", "erase", "cameraclack"))) {
                        throw new AssertionError("Missing SFX: " + sounds);
                    }
                    try {
                        Files.writeString(path.resolve("result.txt"), "PASS: native render; color_blind orb shade; drag/drop; point spending; erase; combine slots; combine; reserve spending; no-ink refusal; original SFX requests\n" + sounds);
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                    minecraft.stop();
                }
            }
        }
    }
}

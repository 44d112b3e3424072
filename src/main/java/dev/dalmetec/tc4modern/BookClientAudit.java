/*
 * Once the tc4modern.bookAudit property is set and the title screen is showing with no loading
 * overlay, replaces it with a screen that draws the research book and saves screenshots. The
 * screen first takes three shots of the browser with different sets of completed research. It then
 * opens every entry of the category named by TC4_BOOK_CATEGORY (default BASICS) and saves one shot
 * per two-page spread. Each save happens after eight rendered frames. At the end it writes
 * result.txt listing every shot and stops the client.
 */
package dev.dalmetec.tc4modern;

import com.mojang.blaze3d.platform.NativeImage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import thaumcraft.api.research.ResearchCategories;
import thaumcraft.api.research.ResearchItem;
import thaumcraft.common.config.ConfigResearchData;

/** Opens the original Thaumonomicon in real client rendering for every entry. */
@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT)
final class BookClientAudit {
    /**
     * Keeps the audit screen from being opened a second time.
     */
    private static boolean started;

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        if (!Boolean.getBoolean("tc4modern.bookAudit") || started) return;
        Minecraft mc = Minecraft.getInstance();
        // Waits until loading has finished and the title screen is current.
        if (!(mc.screen instanceof TitleScreen) || mc.getOverlay() != null) return;
        started = true;
        mc.setScreen(new AuditScreen());
    }

    private static final class AuditScreen extends Screen {
        private ThaumonomiconScreen book;
        private final List<ResearchItem> research = new ArrayList<>();
        private final List<String> report = new ArrayList<>();
        /**
         * Starting at -3 yields three browser shots, named 00-browser-effects-0 to -2, before
         * entry 0.
         */
        private int entry = -3;
        /**
         * Index of the left page of the current spread, advanced two at a time.
         */
        private int page;
        private int frames;
        private Path directory;

        AuditScreen() { super(Component.literal("TC4 book audit")); }

        @Override protected void init() {
            // init runs again when the window is resized; in that case only the existing book is
            // laid out again, and research data is not reloaded.
            if (book != null) { book.init(minecraft, width, height); return; }
            ConfigResearchData.init();
            research.addAll(ResearchCategories.getResearchList(
                System.getenv().getOrDefault("TC4_BOOK_CATEGORY", "BASICS")).research.values());
            var data = new CompoundTag();
            // grantAll fills the knowledge compound; only its Research list is then replaced for
            // this audit.
            ResearchKnowledge.grantAll(data);
            var all = new ListTag();
            for (ResearchItem item : research) all.add(StringTag.valueOf(item.key));
            data.getCompound("tc4modern_knowledge").put("Research", all);
            ClientKnowledge.knowledge = data.getCompound("tc4modern_knowledge");
            // Emptied so the first browser shot shows no completed research.
            ClientKnowledge.knowledge.put("Research", new ListTag());
            // Highlight the RESEARCH and BASICS popups for the browser screenshots.
            ResearchPopup.highlighted.add("RESEARCH");
            ResearchPopup.highlighted.add("BASICS");
            var inventory = new Inventory(null);
            book = new ThaumonomiconScreen(new ThaumonomiconMenu(0, inventory), inventory, Component.empty());
            book.init(minecraft, width, height);
            directory = minecraft.gameDirectory.toPath().resolve("book-audit");
            try { Files.createDirectories(directory); } catch (Exception e) { throw new IllegalStateException(e); }
        }

        @Override public void render(GuiGraphics gui, int mx, int my, float partial) {
            gui.fill(0, 0, width, height, 0xFF252525);
            // A mouse position outside the window is passed to the book's background rendering.
            book.renderBg(gui, partial, -100, -100);
            // Eight frames pass between shots, giving each newly opened page time to render.
            if (++frames < 8) return;
            frames = 0;
            // Flushes pending GUI draws so the screenshot captures this frame.
            gui.flush();
            // Example: entry 0 with key RESEARCH at page 2 is saved as 01-RESEARCH-02.
            String name = entry < 0 ? "00-browser-effects-" + (entry + 3)
                : String.format(Locale.ROOT, "%02d-%s-%02d",
                    entry + 1, research.get(entry).key, page);
            try (NativeImage image = Screenshot.takeScreenshot(minecraft.getMainRenderTarget())) {
                image.writeToFile(directory.resolve(name + ".png"));
            } catch (Exception e) { throw new IllegalStateException(e); }
            report.add(name);
            // Browser stage: after shot 0 nothing is completed except two keys, after shot 1 every
            // category entry is completed, and after shot 2 the loop falls through to open entry 0
            // with the highlights cleared.
            if (entry < 0) {
                entry++; page = 0;
                var completed = new ListTag();
                if (entry == -2) {
                    completed.add(StringTag.valueOf("NODETAPPER1"));
                    completed.add(StringTag.valueOf("RESEARCHER1"));
                }
                if (entry >= -1) for (ResearchItem item : research)
                    completed.add(StringTag.valueOf(item.key));
                ClientKnowledge.knowledge.put("Research", completed);
                if (entry < 0) return;
                ResearchPopup.highlighted.clear();
            } else {
                page += 2;
                // After the last spread of an entry, moves on to the first spread of the next.
                if (page >= book.auditPageCount()) { entry++; page = 0; }
            }
            // Runs after the final entry's last spread; the report records how many entries and
            // shots there were.
            if (entry >= research.size()) {
                try {
                    Files.writeString(directory.resolve("result.txt"), "PASS: " + research.size()
                        + " original BASICS entries; " + report.size()
                        + " native rendered spreads\n" + String.join("\n", report));
                } catch (Exception e) { throw new IllegalStateException(e); }
                minecraft.stop();
                return;
            }
            // Opens the entry at this spread; its screenshot is taken eight frames later.
            book.auditOpen(research.get(entry), page);
            // Click the page buttons once on the first spread of multi-page entries.
            if (page == 0 && book.auditPageCount() > 2) {
                // Top-left corner of a 256 by 181 book centred in the screen.
                int x = (width - 256) / 2, y = (height - 181) / 2;
                // Outer page buttons: next then previous.
                book.mouseClicked(x + 266, y + 194, 0);
                book.mouseClicked(x - 12, y + 194, 0);
            }
        }

        @Override public boolean isPauseScreen() { return false; }
    }
}

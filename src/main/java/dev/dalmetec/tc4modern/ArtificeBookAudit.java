/*
 * Runs a timed client-side check of the ARTIFICE research book and saves screenshots along the
 * way, active only when the tc4modern.artificeBookAuditOnly system property is true. Once a player
 * is in a world, tick counts client ticks and fires each step at a fixed tick. The steps are:
 * grant every research on the integrated server, validate icons, translations and page counts,
 * show the icon Grid, screenshot the book browser twice, and then step through every page spread
 * of every entry before closing the game. The static fields carry state between ticks, and
 * validate fills entries, pages and recipes before Grid and the page walk read them.
 */
package dev.dalmetec.tc4modern;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import thaumcraft.api.research.ResearchCategories;
import thaumcraft.api.research.ResearchItem;
import thaumcraft.api.research.ResearchPage;

/**
 * Automated client audit for ARTIFICE pages, recipe pages, icons, translations
 * and browser geometry. Runs only with the tc4modern.artificeBookAuditOnly property.
 */
@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT)
final class ArtificeBookAudit {
    /**
     * Counts client ticks only while a player and level exist, so every step is timed from the
     * moment the world is joined.
     */
    static int ticks;
    /**
     * The page walk reads index as the position in entries of the research being shot, and spread
     * as the left page of the spread currently open, which moves up by 2 at each step.
     */
    static int index;
    static int spread;
    static int bookStart;
    /**
     * Written on the server thread inside the grant task and read on the client thread at tick
     * 120, which is why it is volatile.
     */
    static volatile boolean ready;
    static List<ResearchItem> entries;
    static ThaumonomiconScreen book;
    /**
     * Running totals filled by validate, which runs once at tick 120, so they are not reset
     * between calls.
     */
    static int recipes;
    static int pages;

    /**
     * A failure throws instead of returning, so the first failed condition stops the audit there;
     * each pass prints one line to stdout.
     */
    static void check(boolean ok, String msg) {
        if (!ok) throw new IllegalStateException("TC4_ARTIFICE_BOOK FAIL " + msg);
        System.out.println("TC4_ARTIFICE_BOOK PASS " + msg);
    }

    /**
     * Builds entries from the ARTIFICE category, in the order the research map yields them; Grid
     * and the page walk rely on that order.
     */
    static void validate(Minecraft mc) {
        entries = new ArrayList<>(ResearchCategories.getResearchList("ARTIFICE").research.values());
        // Grid places 8 icons per row over 7 rows, so this exact count of 50 fills six full rows
        // plus two cells.
        check(entries.size() == 50, "all50original researches");
        for (var r : entries) {
            var icon = BasicsBookRecipes.researchIcon(r.key);
            if (icon != null) {
                check(!icon.stack().isEmpty() || icon.texture() != null || icon.model() != null, "nonempty icon " + r.key);
                // A custom icon may name a block model, an item stack or a sprite texture. A model
                // is checked whenever present, and then a stack wins over a texture. Resolving to
                // the missing model counts as a failure.
                if (icon.model() != null)
                    check(mc.getModelManager().getModel(BookDisplayModels.id(icon.model())) != mc.getModelManager().getMissingModel(),
                            "actual block model " + r.key);
                if (!icon.stack().isEmpty())
                    check(mc.getItemRenderer().getModel(icon.stack(), mc.level, mc.player, 0) != mc.getModelManager().getMissingModel(),
                            "actual item model " + r.key);
                else if (icon.texture() != null)
                    check(mc.getResourceManager().getResource(AlchemyContent.id(icon.texture())).isPresent(), "sprite icon " + r.key);
            } else {
                // Without a custom icon, the research's own icon_resource must exist, must resolve
                // in the resource manager and must not be a placeholder path containing
                // "_unknown".
                check(r.icon_resource != null && !r.icon_resource.getPath().contains("_unknown")
                        && mc.getResourceManager().getResource(r.icon_resource).isPresent(), "original research icon " + r.key);
            }
            // An untranslated key comes back as the key itself, so a string that still starts with
            // the key prefix means there is no translation.
            check(!Component.translatable("tc.research_name." + r.key).getString().startsWith("tc.research_name."),
                    "translated name " + r.key);
            for (var page : r.getPages()) {
                pages++;
                // Recipe pages are counted but their text is not checked, and aspect pages are
                // skipped. Every other page must translate.
                if (page.recipeKey != null) recipes++;
                else if (page.type != ResearchPage.PageType.ASPECTS)
                    check(!page.getTranslatedText().startsWith("tc.research_page."), "translated page " + r.key);
            }
        }
        check(recipes > 70, "actual recipe pages count=" + recipes);
    }

    @SubscribeEvent
    static void tick(ClientTickEvent.Post event) {
        // System property gate: without -Dtc4modern.artificeBookAuditOnly=true this handler does
        // nothing.
        if (!Boolean.getBoolean("tc4modern.artificeBookAuditOnly")) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;
        ticks++;
        if (ticks == 80) {
            var server = mc.getSingleplayerServer();
            UUID id = mc.player.getUUID();
            // Granting runs on the server thread because it writes the server player's persistent
            // data. ThaumometerItem.sync then sends the result to the client, and ready signals
            // completion 40 ticks before it is checked.
            server.execute(() -> {
                var p = server.getPlayerList().getPlayer(id);
                for (var cat : ResearchCategories.researchCategories.values())
                    for (var r : cat.research.values())
                        DevCommands.grant(p.getPersistentData(), r.key, new HashSet<>());
                ThaumometerItem.sync(p, "");
                ready = true;
            });
        }
        if (ticks == 120) {
            check(ready, "all research granted server side");
            validate(mc);
            mc.setScreen(new Grid());
        }
        if (ticks == 130) LiquidDeathAudit.shot(mc, "artifice-all50-icons.png");
        if (ticks == 140) {
            var inv = mc.player.getInventory();
            // The book screen is built directly around a menu with container id 0 on the player's
            // own inventory, instead of being opened through the server.
            book = new ThaumonomiconScreen(new ThaumonomiconMenu(0, inv), inv, Component.empty());
            book.auditBrowser("ARTIFICE", -3, 1);
            mc.setScreen(book);
        }
        if (ticks == 150) LiquidDeathAudit.shot(mc, "artifice-browser-top.png");
        if (ticks == 160) book.auditBrowser("ARTIFICE", -2, 7);
        if (ticks == 170) LiquidDeathAudit.shot(mc, "artifice-browser-bottom.png");
        // Opens the first entry at spread 0 at tick 180. The page walk then reopens the book at
        // ticks ending in 0 and screenshots at ticks ending in 5, so each render gets five ticks.
        if (ticks == 180) {
            bookStart = ticks;
            book.auditOpen(entries.get(0), 0);
        }
        if (ticks >= 180 && (ticks - 180) % 10 == 5) {
            ResearchItem research = entries.get(index);
            LiquidDeathAudit.shot(mc, String.format(Locale.ROOT, "artifice-page-%02d-%s-%02d.png", index, research.key, spread));
            spread += 2;
            // Example: with an auditPageCount of 5, spreads 0, 2 and 4 are shot; after the third
            // shot spread becomes 6 ≥ 5, so the walk moves to the next entry at spread 0.
            if (spread >= book.auditPageCount()) {
                System.out.println("TC4_ARTIFICE_BOOK RENDERED " + research.key + " pages=" + book.auditPageCount());
                spread = 0;
                index++;
                if (index >= entries.size()) {
                    System.out.println("TC4_ARTIFICE_BOOK ALL50 PASS pages=" + pages + " recipes=" + recipes);
                    mc.stop();
                    return;
                }
            }
            // Opens either the next spread of the same research or the first spread of the next
            // one, ready for the screenshot five ticks later.
            book.auditOpen(entries.get(index), spread);
        }
    }

    /**
     * A non-pausing screen that draws every entry's icon and truncated name in an 8-column grid,
     * for the tick-130 screenshot.
     */
    static final class Grid extends Screen {
        Grid() { super(Component.literal("ARTIFICE")); }
        @Override public boolean isPauseScreen() { return false; }

        @Override public void render(GuiGraphics gui, int mouseX, int mouseY, float partial) {
            gui.fill(0, 0, width, height, 0xff1d1724);
            gui.drawCenteredString(font, "Изобретения — 50 исследований", width / 2, 8, 0xffffff);
            BasicsBookRecipes.begin();
            for (int i = 0; i < entries.size(); i++) {
                var r = entries.get(i);
                // Evaluated left to right as (i%8)*(width-16)/8. For example, with width 400 entry
                // 9 falls in column 1 at x = 8 + 384/8 = 56, and in row 1 at y = 28 +
                // (height-35)/7.
                int x = 8 + i % 8 * (width - 16) / 8;
                int y = 28 + i / 8 * (height - 35) / 7;
                var icon = BasicsBookRecipes.researchIcon(r.key);
                if (icon != null) BasicsBookRecipes.icon(gui, icon, x + 20, y);
                else gui.blit(r.icon_resource, x + 20, y, 0, 0, 16, 16, 16, 16);
                String name = Component.translatable("tc.research_name." + r.key).getString();
                // The name is cut to one column's width minus 2 pixels so neighbouring labels do
                // not overlap.
                gui.drawString(font, font.plainSubstrByWidth(name, (width - 20) / 8 - 2), x, y + 19, 0xd5c6e7, false);
            }
        }
    }
}

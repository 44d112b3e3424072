/*
 * Drives a scripted client-side audit of one research category's book, run only when the
 * tc4modern.golemancyBookAuditOnly system property is true. The tick handler counts client ticks
 * once a player and level exist. It grants every research on the integrated server and runs
 * validate to check icons, translations and recipe-page counts. It then shows the Grid icon
 * overview, opens a ThaumonomiconScreen, and screenshots the browser and every two-page spread of
 * each entry. check either throws or, outside GOLEMANCY, records a soft failure in missing, and
 * the last check throws if anything was recorded before the game is stopped.
 */
package dev.dalmetec.tc4modern;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import thaumcraft.api.research.ResearchCategories;
import thaumcraft.api.research.ResearchCategoryList;
import thaumcraft.api.research.ResearchItem;
import thaumcraft.api.research.ResearchPage;
import thaumcraft.common.config.ConfigResearchData;

/** Audit of every research, icon, text, and recipe page in one book category (GOLEMANCY by default). */
@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT)
final class GolemancyBookAudit {
    /**
     * Category key read from the tc4modern.bookCategory system property; only the GOLEMANCY value
     * gets the exact count checks and hard failures, any other value gets looser checks.
     */
    static final String CATEGORY = System.getProperty("tc4modern.bookCategory", "GOLEMANCY");
    static int ticks;
    /**
     * Position in entries of the research whose spreads are being photographed.
     */
    static int index;
    /**
     * First page index of the spread currently shown; it advances by two per screenshot.
     */
    static int spread;
    static int bookStart;
    /**
     * Written on the server thread inside server.execute and read on the client thread at tick
     * 120, hence volatile.
     */
    static volatile boolean ready;
    /**
     * Filled once by validate at tick 120; the tick handler and Grid index into it afterwards, so
     * Grid must only be shown after validate has run.
     */
    static List<ResearchItem> entries;
    static ThaumonomiconScreen book;
    static int recipes;
    static int pages;
    /**
     * Sorted set of research/recipe pairs and CHECK: soft-failure messages; any entry makes the
     * final "no missing" check throw.
     */
    static final Set<String> missing = new TreeSet<>();

    /**
     * Records the pair and returns true only while the audit property is set; otherwise it records
     * nothing and returns false.
     */
    static boolean missing(String research, String recipe) {
        if (!Boolean.getBoolean("tc4modern.golemancyBookAuditOnly")) return false;
        missing.add(research + "/" + recipe);
        return true;
    }

    /**
     * Three outcomes: a failure outside GOLEMANCY whose message does not start with "no missing"
     * is logged as SOFTFAIL and kept in missing; any other failure throws; a pass prints PASS. The
     * final summary message starts with "no missing", so it always throws when soft failures were
     * collected.
     */
    static void check(boolean value, String message) {
        if (!value && !CATEGORY.equals("GOLEMANCY") && !message.startsWith("no missing")) {
            missing.add("CHECK:" + message);
            System.out.println("TC4_GOLEMANCY_BOOK SOFTFAIL " + message);
        } else if (!value) {
            throw new IllegalStateException("TC4_GOLEMANCY_BOOK FAIL " + message);
        } else System.out.println("TC4_GOLEMANCY_BOOK PASS " + message);
    }

    static void validate(Minecraft mc) {
        ConfigResearchData.init();
        // Copies the category's research values into a list so entries can be addressed by
        // position.
        entries = new ArrayList<>(ResearchCategories.getResearchList(CATEGORY).research.values());
        if (CATEGORY.equals("GOLEMANCY")) check(entries.size() == 39, "all 39 original golemancy researches count=" + entries.size());
        else System.out.println("TC4_GOLEMANCY_BOOK category " + CATEGORY + " entries=" + entries.size());
        for (ResearchItem research : entries) {
            // Research with a registered custom icon are checked through it; the rest fall back to
            // their own icon_resource, which must exist and must not point at an _unknown path.
            BasicsBookRecipes.Icon icon = BasicsBookRecipes.researchIcon(research.key);
            if (icon != null) {
                check(!icon.stack().isEmpty() || icon.texture() != null || icon.model() != null, "nonempty icon " + research.key);
                // A lookup that returns the missing-model instance counts as a failure; a
                // non-empty stack is checked as an item model, and the texture is checked only
                // when the stack is empty.
                if (icon.model() != null) check(mc.getModelManager().getModel(BookDisplayModels.id(icon.model())) != mc.getModelManager().getMissingModel(), "actual block model " + research.key);
                if (!icon.stack().isEmpty()) check(mc.getItemRenderer().getModel(icon.stack(), mc.level, mc.player, 0) != mc.getModelManager().getMissingModel(), "actual item model " + research.key);
                else if (icon.texture() != null) check(mc.getResourceManager().getResource(AlchemyContent.id(icon.texture())).isPresent(), "sprite icon " + research.key);
            } else check(research.icon_resource != null && !research.icon_resource.getPath().contains("_unknown") && mc.getResourceManager().getResource(research.icon_resource).isPresent(), "original research icon " + research.key);
            // A translation that comes back starting with its own key means no translation was
            // found.
            check(!Component.translatable("tc.research_name." + research.key).getString().startsWith("tc.research_name."), "translated name " + research.key);
            for (ResearchPage page : research.getPages()) {
                pages++;
                // Pages with a recipe key are counted as recipe pages; every other non-aspect page
                // must have translated text.
                if (page.recipeKey != null) recipes++;
                else if (page.type != ResearchPage.PageType.ASPECTS) check(!page.getTranslatedText().startsWith("tc.research_page."), "translated page " + research.key);
            }
        }
        check(CATEGORY.equals("GOLEMANCY") ? recipes >= 36 : recipes > 0, "actual recipe pages count=" + recipes);
    }

    @SubscribeEvent
    static void tick(ClientTickEvent.Post event) {
        if (!Boolean.getBoolean("tc4modern.golemancyBookAuditOnly")) return;
        Minecraft mc = Minecraft.getInstance();
        // Ticks only count once a player and level exist, so every stage time below is measured
        // from world join.
        if (mc.player == null || mc.level == null) return;
        ticks++;
        if (ticks == 80) {
            IntegratedServer server = mc.getSingleplayerServer();
            UUID id = mc.player.getUUID();
            // Runs on the server thread: every research of every category is granted in the server
            // player's persistent data, then synced to the client before ready is set.
            server.execute(() -> {
                ServerPlayer player = server.getPlayerList().getPlayer(id);
                for (ResearchCategoryList cat : ResearchCategories.researchCategories.values())
                    for (ResearchItem research : cat.research.values()) DevCommands.grant(player.getPersistentData(), research.key, new HashSet<>());
                ThaumometerItem.sync(player, "");
                ready = true;
            });
        }
        if (ticks == 120) {
            // Forty ticks after the grant was queued; if the server task has not finished by now,
            // this throws.
            check(ready, "all research granted server side");
            validate(mc);
            mc.setScreen(new Grid());
        }
        if (ticks == 130) LiquidDeathAudit.shot(mc, CATEGORY.toLowerCase(Locale.ROOT) + "-all-icons.png");
        if (ticks == 140) {
            Inventory inv = mc.player.getInventory();
            book = new ThaumonomiconScreen(new ThaumonomiconMenu(0, inv), inv, Component.empty());
            // Positions the research browser for the first browser screenshot ten ticks later.
            book.auditBrowser(CATEGORY, -3, 1);
            mc.setScreen(book);
        }
        if (ticks == 150) LiquidDeathAudit.shot(mc, "golemancy-browser-top.png");
        if (ticks == 160) book.auditBrowser(CATEGORY, -2, 7);
        if (ticks == 170) LiquidDeathAudit.shot(mc, "golemancy-browser-bottom.png");
        if (ticks == 180) {
            bookStart = ticks;
            // Opens the first entry at spread 0; its screenshot comes at tick 185.
            book.auditOpen(entries.get(0), 0);
        }
        // From tick 185, every ten ticks (185, 195, ...), the open spread is photographed and the
        // next one is opened, giving each spread ten ticks on screen before its shot. Example: an
        // entry with 5 pages is shot at spreads 0, 2 and 4; spread then becomes 6, which is at
        // least 5, so it resets to 0 and index moves on.
        if (ticks >= 180 && (ticks - 180) % 10 == 5) {
            var r = entries.get(index);
            LiquidDeathAudit.shot(mc, String.format(Locale.ROOT, CATEGORY.toLowerCase(Locale.ROOT) + "-page-%02d-%s-%02d.png", index, r.key, spread));
            spread += 2;
            if (spread >= book.auditPageCount()) {
                System.out.println("TC4_GOLEMANCY_BOOK RENDERED " + r.key + " pages=" + book.auditPageCount());
                spread = 0;
                index++;
                if (index >= entries.size()) {
                    // Last entry done: soft failures gathered in missing turn into a thrown
                    // failure here.
                    check(missing.isEmpty(), "no missing recipe pages " + missing);
                    System.out.println("TC4_GOLEMANCY_BOOK ALL PASS pages=" + pages + " recipes=" + recipes);
                    mc.stop();
                    return;
                }
            }
            // Opens either the next spread of the same entry or spread 0 of the next entry.
            book.auditOpen(entries.get(index), spread);
        }
    }

    /**
     * Non-pausing full-screen grid of every entry's icon and translated name, eight columns wide.
     */
    static final class Grid extends Screen {
        Grid() { super(Component.literal("GOLEMANCY")); }
        @Override public boolean isPauseScreen() { return false; }
        @Override public void render(GuiGraphics gui, int mouseX, int mouseY, float partial) {
            gui.fill(0, 0, width, height, 0xff1d1724);
            gui.drawCenteredString(font, "Големостроение — все исследования", width / 2, 8, 0xffffff);
            BasicsBookRecipes.begin();
            for (int i = 0; i < entries.size(); ++i) {
                var r = entries.get(i);
                // Column is i % 8 and row is i / 8, spread over the width minus 16 and seven rows
                // over the height minus 35; multiplying before dividing keeps the fraction.
                // Example: width 336 and i = 9 give column 1 at x = 8 + 1 * 320 / 8 = 48, in row
                // 1.
                int x = 8 + i % 8 * (width - 16) / 8, y = 28 + i / 8 * (height - 35) / 7;
                BasicsBookRecipes.Icon icon = BasicsBookRecipes.researchIcon(r.key);
                // Same fallback as validate: the custom icon when one is registered, else a 16x16
                // blit of icon_resource.
                if (icon != null) BasicsBookRecipes.icon(gui, icon, x + 20, y);
                else gui.blit(r.icon_resource, x + 20, y, 0.0F, 0.0F, 16, 16, 16, 16);
                String name = Component.translatable("tc.research_name." + r.key).getString();
                // Names are clipped to the column width so neighbouring cells don't overlap.
                gui.drawString(font, font.plainSubstrByWidth(name, (width - 20) / 8 - 2), x, y + 19, 0xd5c6e7, false);
            }
        }
    }
}

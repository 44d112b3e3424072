/*
 * Shows the research browser: a tab per research category, a pannable map of that category's
 * visible entries, and a two-page book view that replaces the map once a completed entry is
 * opened. renderBg draws one mode or the other depending on whether `opened` is set, and render
 * layers tooltips and a status line on top. The mouse and key handlers only change the category,
 * pan, page, opened entry and back-history, and the next frame reads them. Completion is rebuilt
 * from ClientKnowledge whenever it is needed. The chosen category and pan outlive the screen
 * through static fields written in removed and read back by the constructor.
 */
package dev.dalmetec.tc4modern;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.dalmetec.tc4modern.api.TC4Addons;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.aspects.AspectList;
import thaumcraft.api.research.ResearchCategories;
import thaumcraft.api.research.ResearchCategoryList;
import thaumcraft.api.research.ResearchItem;
import thaumcraft.api.research.ResearchPage;
import thaumcraft.common.config.ConfigResearchData;

public class ThaumonomiconScreen extends AbstractContainerScreen<ThaumonomiconMenu> {
    private static final ResourceLocation FRAME = texture("textures/gui/gui_research.png");
    private static final ResourceLocation BOOK = texture("textures/gui/gui_researchbook.png");
    private static final ResourceLocation HIGHLIGHT = texture("textures/misc/particles.png");
    /**
     * Category keys in registry order; ELDRITCH is left out unless ELDRITCHMINOR is completed.
     * `category` indexes into this list.
     */
    private final List<String> categories;
    private int category;
    /**
     * Index of the left-hand book page. The click handlers keep it even, and the right-hand page
     * is page + 1.
     */
    private int page;
    /**
     * Static, so the next screen can restore the last category and pan. The constructor restores
     * them only if that category is still in the filtered list.
     */
    private static String lastCategory;
    private static double lastPanX = 140, lastPanY = 115;
    /**
     * Map offset in pixels, added to every entry position in x() and y(). The default (140, 115)
     * is also what a tab click resets to.
     */
    private double panX = 140, panY = 115;
    /**
     * Null means the map is showing. Non-null means the book view is showing this entry.
     */
    private ResearchItem opened;
    /**
     * System.nanoTime deadline; research requests are not sent before it.
     */
    private long nextRequest;
    private boolean panning;
    private double dragX, dragY;
    /**
     * Fixed at class load, so animationTicks keeps counting across screen instances.
     */
    private static final long ANIMATION_START = System.nanoTime();

    public ThaumonomiconScreen(ThaumonomiconMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // The research data must be registered before the category keys are read on the next line.
        ConfigResearchData.init();
        categories = new ArrayList<>(ResearchCategories.researchCategories.keySet().stream()
                .filter(c -> !c.equals("ELDRITCH") || completed().contains("ELDRITCHMINOR")).toList());
        imageWidth = 256;
        imageHeight = 230;
        // indexOf returns -1 when lastCategory is null or was filtered out, and then the defaults
        // stay.
        int last = categories.indexOf(lastCategory);
        if (last >= 0) {
            category = last;
            panX = lastPanX;
            panY = lastPanY;
        }
    }

    private static ResourceLocation texture(String path) {
        return ResourceLocation.fromNamespaceAndPath("tc4modern", path);
    }

    /**
     * Wraps a copy of the client knowledge under the tag key ResearchProgress.completed reads, so
     * that helper never touches the live ClientKnowledge tag.
     */
    private Set<String> completed() {
        CompoundTag data = new CompoundTag();
        data.put("tc4modern_knowledge", ClientKnowledge.knowledge.copy());
        return ResearchProgress.completed(data);
    }

    /**
     * Only entries of the current category that ResearchProgress.visible accepts for the current
     * completion set. Drawing, hover and click all use this list.
     */
    private List<ResearchItem> visible() {
        Set<String> done = completed();
        return ResearchCategories.getResearchList(categories.get(category)).research.values().stream()
                .filter(r -> ResearchProgress.visible(done, r)).toList();
    }

    /**
     * Columns and rows are 24 px apart. With leftPos 100, panX 140 and column 2, the entry's x is
     * 100 + 140 + 48 = 288.
     */
    private int x(ResearchItem item) {
        return leftPos + (int) panX + item.displayColumn * 24;
    }

    private int y(ResearchItem item) {
        return topPos + (int) panY + item.displayRow * 24;
    }

    /**
     * Builds a page with empty text that carries only a page type and recipe key. The renderer
     * then draws the recipe rather than text.
     */
    private static ResearchPage recipePage(ResearchPage.PageType type, String recipeKey) {
        ResearchPage recipe = new ResearchPage("");
        recipe.type = type;
        recipe.recipeKey = recipeKey;
        return recipe;
    }

    /**
     * Builds the page list the book shows and pages through. Concealed text pages appear only once
     * their own research key is completed, and a few entries get synthetic recipe or aspect pages
     * added.
     */
    List<ResearchPage> readablePages() {
        ArrayList<ResearchPage> result = new ArrayList<>();
        if (opened == null || opened.getPages() == null) return result;
        for (ResearchPage entry : opened.getPages()) {
            if (entry.type != ResearchPage.PageType.TEXT_CONCEALED || completed().contains(entry.research))
                result.add(entry);
        }
        // min(1, size) puts the infusion page second, or first if every page was concealed.
        if (opened.key.equals("RUNICAUGMENTATION")) result.add(Math.min(1, result.size()), recipePage(ResearchPage.PageType.INFUSION_CRAFTING, "RunicAugmentation"));
        if (opened.key.equals("SCEPTRE")) result.add(recipePage(ResearchPage.PageType.ARCANE_CRAFTING, "Sceptre"));
        if (opened.key.equals("ASPECTS")) {
            CompoundTag data = new CompoundTag();
            data.put("tc4modern_knowledge", ClientKnowledge.knowledge.copy());
            // Known aspects are grouped four per page. Ten aspects give pages of 4, 4 and 2,
            // matching the 50 px rows drawAspects lays out.
            Aspect[] known = ResearchKnowledge.load(data).getAspectsDiscovered("current").getAspectsSorted();
            for (int i = 0; i < known.length; i += 4) {
                AspectList aspects = new AspectList();
                for (int j = i; j < Math.min(i + 4, known.length); j++) aspects.add(known[j], 0);
                result.add(new ResearchPage(aspects));
            }
        }
        return result;
    }

    /**
     * Page content is placed on an unscaled 256x181 book centered on screen. The book texture
     * itself is drawn 1.3x larger around that same center.
     */
    private int bookX() {
        return (width - 256) / 2;
    }

    private int bookY() {
        return (height - 181) / 2;
    }

    @Override
    protected void renderBg(GuiGraphics gui, float partial, int mouseX, int mouseY) {
        // Called before anything is drawn, once per frame. BasicsBookRecipes.tooltip is called
        // after all pages are drawn.
        BasicsBookRecipes.begin();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        if (opened != null) {
            int sw = bookX(), sh = bookY();
            gui.pose().pushPose();
            // Centers the scaled texture: the 256x181 image becomes about 333x235 after scaling by
            // 1.3.
            gui.pose().translate((width - 256f * 1.3f) / 2f, (height - 181f * 1.3f) / 2f, 0);
            gui.pose().scale(1.3f, 1.3f, 1);
            gui.blit(BOOK, 0, 0, 0, 0, 256, 181, 256, 256);
            gui.pose().popPose();
            List<ResearchPage> pages = readablePages();
            // Draws the spread: side 0 is page and side 1 is page + 1. A missing right page is
            // skipped, so odd-length lists end on a single page.
            for (int side = 0; side < 2; side++) {
                if (page + side >= pages.size()) continue;
                ResearchPage entry = pages.get(page + side);
                int y = sh;
                // Only the very first page gets the title banner. Its content is pushed 25 px down
                // to make room.
                if (page == 0 && side == 0) {
                    gui.blit(BOOK, sw + 4, y - 13, 24, 184, 96, 4, 256, 256);
                    gui.blit(BOOK, sw + 4, y + 4, 24, 184, 96, 4, 256, 256);
                    MutableComponent title = Component.literal(opened.getName());
                    // Shrinks titles wider than 130 px. A 200 px title gets scale 0.65 and is
                    // centered on sw + 52.
                    float scale = Math.min(1f, 130f / font.width(title));
                    gui.pose().pushPose();
                    gui.pose().translate(sw + 52 - font.width(title) * scale / 2, y - 6 * scale, 0);
                    gui.pose().scale(scale, scale, 1);
                    gui.drawString(font, title, 0, 0, 0x303030, false);
                    gui.pose().popPose();
                    y += 25;
                }
                // Recipe pages are tried first with BasicsBookRecipes and then with
                // RecipeBookBridge. Aspect pages go to drawAspects, and anything else is drawn as
                // wrapped text.
                if (entry.recipeKey != null) {
                    int x = sw - 4 + side * 152;
                    // audit runs fail loudly on book recipes that cannot be drawn
                    if (!BasicsBookRecipes.draw(gui, entry.recipeKey, x, y - 8)
                            && !RecipeBookBridge.draw(gui, entry.recipeKey, x, y - 8)
                            && !GolemancyBookAudit.missing(opened.key, entry.recipeKey)
                            && (Boolean.getBoolean("tc4modern.artificeBookAuditOnly")
                            || Boolean.getBoolean("tc4modern.furnaceAuditOnly")
                            || Boolean.getBoolean("tc4modern.fortressAuditOnly")
                            || Boolean.getBoolean("tc4modern.arcanaAuditOnly")
                            || Boolean.getBoolean("tc4modern.boreAuditOnly")
                            || Boolean.getBoolean("tc4modern.earthAuditOnly")
                            || Boolean.getBoolean("tc4modern.swordAuditOnly")
                            || Boolean.getBoolean("tc4modern.elementalAuditOnly")
                            || Boolean.getBoolean("tc4modern.bowAuditOnly")
                            || Boolean.getBoolean("tc4modern.bannerAuditOnly")
                            || Boolean.getBoolean("tc4modern.mirrorAuditOnly")
                            || Boolean.getBoolean("tc4modern.hoverAuditOnly")
                            || Boolean.getBoolean("tc4modern.bootsAuditOnly")
                            || Boolean.getBoolean("tc4modern.runicAuditOnly")
                            || Boolean.getBoolean("tc4modern.enchantAuditOnly")
                            || Boolean.getBoolean("tc4modern.thaumaturgyBookAuditOnly")
                            || Boolean.getBoolean("tc4modern.alchemyStarterAuditOnly")
                            || Boolean.getBoolean("tc4modern.alchemyBookAuditOnly")))
                        throw new IllegalStateException("Missing book recipe: " + opened.key + " / " + entry.recipeKey);
                } else if (entry.type == ResearchPage.PageType.ASPECTS) drawAspects(gui, entry.aspects, sw - 8 + side * 152, y - 8, mouseX, mouseY);
                else ResearchBookText.page(gui, entry.getTranslatedText(), sw - 15 + side * 152, y - 10, sh + 186 - (y - 10));
            }
            // The back arrow appears only when past the first spread. The forward arrow appears
            // only when a page exists beyond the current pair: with 5 pages the spreads are 0, 2
            // and 4.
            if (page > 0) arrow(gui, sw - 16, sh + 190, 0, mouseX, mouseY);
            if (page + 2 < pages.size()) arrow(gui, sw + 262, sh + 190, 12, mouseX, mouseY);
            // The return button appears only when a cross-reference jump has filled the history.
            if (!history.isEmpty()) gui.blit(BOOK, sw + 118, sh + 189, 38, 202, 20, 12, 256, 256);
            BasicsBookRecipes.tooltip(gui, mouseX, mouseY);
            // The book view replaces the map entirely, so nothing below is drawn while an entry is
            // open.
            return;
        }
        ResearchCategoryList categoryData = ResearchCategories.getResearchList(categories.get(category));
        // Bounds of the background scroll in map coordinates, derived from the category's extreme
        // rows and columns. clampPan uses the same formulas, and the two must stay in step.
        double minX = categoryData.minDisplayColumn * 24 - 85, maxX = categoryData.maxDisplayColumn * 24 - 112;
        double minY = categoryData.minDisplayRow * 24 - 112, maxY = categoryData.maxDisplayRow * 24 - 61;
        // mapX is the map position shown at the panel's left edge (leftPos + 16). For example,
        // panX 140 gives -124.
        double mapX = 16 - panX;
        double mapY = 17 - panY;
        // Scales the scroll position into a texture offset. With columns -5..5, minX is -205 and
        // maxX is 8, so mapX -124 gives u = 81 / 213 * 288 = 109. The blit uses half of that
        // because it is drawn at 2x scale.
        int u = (int) ((mapX - minX) / Math.max(1, maxX - minX) * 288.0);
        int v = (int) ((mapY - minY) / Math.max(1, maxY - minY) * 316.0);
        gui.pose().pushPose();
        gui.pose().translate(leftPos + 16, topPos + 17, 0);
        gui.pose().scale(2, 2, 1);
        gui.blit(categoryData.background, 0, 0, u / 2, v / 2, 112, 98, 256, 256);
        gui.pose().popPose();
        // Clips lines and entries to the 224x196 map panel, so panned-off entries do not spill
        // over the frame.
        gui.enableScissor(leftPos + 16, topPos + 17, leftPos + 240, topPos + 213);
        List<ResearchItem> entries = visible();
        Set<String> done = completed();
        // Lines are drawn in a pass before any frames, so every frame sits above every line. Only
        // parents that are visible and in the same category are connected.
        for (ResearchItem item : entries) {
            if (item.parents != null) {
                for (String key : item.parents) {
                    ResearchItem parent = ResearchCategories.getResearch(key);
                    if (parent != null && parent.category.equals(item.category) && entries.contains(parent))
                        ResearchBrowserLines.draw(gui, x(item) + 11, y(item) + 11, x(parent) + 11, y(parent) + 11,
                                done.contains(item.key) ? 1644825 : done.contains(parent.key) ? 65280 : 255,
                                !done.contains(item.key), animationTicks());
                }
            }
        }
        for (ResearchItem item : entries) {
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            boolean available = ResearchProgress.requisites(done, item);
            if (ResearchWarp.amount(item.key) > 0) drawForbidden(gui, x(item) + 11, y(item) + 11);
            // Completed entries are full brightness, reachable ones pulse between 0.5 and 1.0, and
            // the rest are dimmed to 0.3. The shader color is reset after each entry.
            float brightness = done.contains(item.key) ? 1f : available ? pulse() : 0.3f;
            RenderSystem.setShaderColor(brightness, brightness, brightness, 1f);
            // The frame texture column is chosen in this order: round, then hidden, then normal.
            // Hidden and normal each switch column when ResearchConfig.purchaseMode holds for the
            // client's difficulty.
            gui.blit(FRAME, x(item) - 2, y(item) - 2,
                    item.isRound() ? 54 : item.isHidden() ? ResearchConfig.purchaseMode(item, ClientKnowledge.researchDifficulty()) ? 230 : 86
                            : ResearchConfig.purchaseMode(item, ClientKnowledge.researchDifficulty()) ? 110 : 0, 230, 26, 26, 256, 256);
            if (item.isSpecial()) gui.blit(FRAME, x(item) - 2, y(item) - 2, 26, 230, 26, 26, 256, 256);
            if (ResearchPopup.highlighted.contains(item.key)) drawHighlight(gui, x(item) - 5, y(item) - 5);
            drawResearchIcon(gui, item, x(item) + 3, y(item) + 3, true);
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        }
        gui.disableScissor();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Tabs are stacked 24 px apart left of the panel. An unselected tab has its icon shifted 8
        // px right and is overlaid with a second sprite.
        for (int i = 0; i < categories.size(); i++) {
            boolean selected = i == category;
            gui.blit(FRAME, leftPos - 24, topPos + i * 24, selected ? 152 : 176, 232, 24, 24, 256, 256);
            if (ResearchPopup.highlighted.contains(categories.get(i))) drawHighlight(gui, leftPos - 27, topPos + i * 24);
            gui.blit(ResearchCategories.getResearchList(categories.get(i)).icon, leftPos - 19 + (selected ? 0 : 8), topPos + 4 + i * 24, 0, 0, 16, 16, 16, 16);
            if (!selected) gui.blit(FRAME, leftPos - 24, topPos + i * 24, 200, 232, 24, 24, 256, 256);
        }
        // The frame is drawn last so it covers the edges of the scissored map.
        gui.blit(FRAME, leftPos, topPos, 0, 0, 256, 230, 256, 256);
    }

    /**
     * One sine cycle every 600 ms, ranging from 0.5 to 1.0.
     */
    static float pulse() {
        return (float) Math.sin((System.currentTimeMillis() % 600L) / 600.0 * Math.PI * 2) * 0.25f + 0.75f;
    }

    /**
     * Nanoseconds divided by 50 ms gives 20 ticks per second, independent of the game tick.
     */
    private static float animationTicks() {
        return (System.nanoTime() - ANIMATION_START) / 50_000_000f;
    }

    private void drawForbidden(GuiGraphics gui, int x, int y) {
        // Counts down from 31 to 0 on the player's tick and wraps. Frame 0 is used if there is no
        // player.
        int frame = 31 - (minecraft.player == null ? 0 : minecraft.player.tickCount) % 32;
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderColor(0.26666668f, 0f, 0.33333334f, 0.66f);
        // Draws an 80x80 square centered on the entry center passed in, from a 32x32 cell in a row
        // of a 1024x1024 sheet.
        gui.blit(texture("textures/misc/nodes.png"), x - 40, y - 40, 80, 80, frame * 32f, 160, 32, 32, 1024, 1024);
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
    }

    private void drawHighlight(GuiGraphics gui, int x, int y) {
        // At 20 ticks per second this shows 10 frames a second, cycling through 16 frames.
        int frame = (int) (animationTicks() / 2f) % 16;
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderColor(1f, 1f, 1f, 0.65f);
        gui.blit(HIGHLIGHT, x, y, 32, 32, frame * 16, 80, 16, 16, 256, 256);
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
    }

    @Override
    public void removed() {
        // Guards against an out-of-range index, which auditBrowser can set via indexOf.
        if (category >= 0 && category < categories.size()) {
            lastCategory = categories.get(category);
            lastPanX = panX;
            lastPanY = panY;
        }
        super.removed();
    }

    @Override
    public void onClose() {
        // Pending highlights are dropped only on onClose. removed alone leaves them.
        ResearchPopup.highlighted.clear();
        super.onClose();
    }

    @Override
    protected void renderLabels(GuiGraphics gui, int mouseX, int mouseY) {}

    @Override
    public void render(GuiGraphics gui, int mouseX, int mouseY, float partial) {
        // The tooltips below are drawn after super.render so they sit above the screen contents.
        super.render(gui, mouseX, mouseY, partial);
        if (opened == null) {
            for (int i = 0; i < categories.size(); i++)
                if (mouseX >= leftPos - 24 && mouseX < leftPos && mouseY >= topPos + i * 24 && mouseY < topPos + i * 24 + 24) {
                    gui.pose().pushPose();
                    // Raises the tab name in depth so it draws over items rendered on the map.
                    gui.pose().translate(0, 0, 400);
                    gui.drawString(font, ResearchCategories.getCategoryName(categories.get(i)), mouseX, mouseY - 8, 0xffffff, true);
                    gui.pose().popPose();
                }
        }
        if (opened == null && mouseX >= leftPos + 16 && mouseX < leftPos + 240 && mouseY >= topPos + 16 && mouseY < topPos + 214)
            for (ResearchItem item : visible())
                if (mouseX >= x(item) - 2 && mouseX < x(item) + 24 && mouseY >= y(item) - 2 && mouseY < y(item) + 24)
                    ResearchBrowserTooltip.render(gui, font, item, completed(), minecraft.player.getInventory(), mouseX, mouseY);
        // The status message stays until the nanoTime deadline in ClientKnowledge.messageUntil
        // passes.
        if (!ClientKnowledge.status.isEmpty() && System.nanoTime() < ClientKnowledge.messageUntil)
            gui.drawCenteredString(font, Component.translatable("hud.tc4modern." + ClientKnowledge.status), leftPos + 128, topPos + 238, 0xeadcb4);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // In the book view every click is consumed. Only the bottom strip (prev, return, next) and
        // recipe icons that cross-reference other research react.
        if (opened != null) {
            int sw = bookX(), sh = bookY();
            if (my >= sh + 189 && my < sh + 201) {
                if (mx >= sw - 17 && mx < sw - 3 && page > 0) {
                    page -= 2;
                    pageSound();
                    return true;
                }
                if (mx >= sw + 261 && mx < sw + 275 && page + 2 < readablePages().size()) {
                    page += 2;
                    pageSound();
                    return true;
                }
                if (mx >= sw + 118 && mx < sw + 138 && !history.isEmpty()) {
                    // history is a stack. The most recent jump is undone first, restoring both the
                    // entry and the page it was on.
                    Previous previous = history.remove(history.size() - 1);
                    opened = previous.research();
                    page = previous.page();
                    pageSound();
                    return true;
                }
            }
            BasicsBookRecipes.Icon icon = BasicsBookRecipes.hovered(mx, my);
            if (icon != null) {
                Previous reference = reference(icon);
                if (reference != null && !reference.research().key.equals(opened.key)) {
                    history.add(new Previous(opened, page));
                    opened = reference.research();
                    // Rounds down to the even left page so the target lands in a spread. Page
                    // index 3 opens spread 2.
                    page = reference.page() / 2 * 2;
                    pageSound();
                }
            }
            return true;
        }
        // A tab click returns the map to the default pan rather than the clamped pan of the
        // previous category.
        if (mx >= leftPos - 24 && mx < leftPos) for (int i = 0; i < categories.size(); i++)
            if (my >= topPos + i * 24 && my < topPos + 24 + i * 24) { category = i; panX = 140; panY = 115; return true; }
        if (mx >= leftPos + 16 && mx < leftPos + 240 && my >= topPos + 16 && my < topPos + 214)
            for (ResearchItem item : visible())
                if (mx >= x(item) - 2 && mx < x(item) + 24 && my >= y(item) - 2 && my < y(item) + 24) {
                    // A completed entry opens at its first page. Otherwise a left click requests
                    // the research from the server, but only when its requisites are met and at
                    // most once per 250 ms.
                    if (completed().contains(item.key)) { opened = item; page = 0; }
                    else if (button == 0 && ResearchProgress.requisites(completed(), item) && System.nanoTime() > nextRequest) {
                        nextRequest = System.nanoTime() + 250_000_000L;
                        PacketDistributor.sendToServer(new ResearchRequestPayload(menu.containerId, item.key));
                    }
                    return true;
                }
        // A left click on empty map space starts panning. It is checked after entries, so clicks
        // on entries never pan.
        if (button == 0 && mx >= leftPos + 16 && mx < leftPos + 240 && my >= topPos + 16 && my < topPos + 214) {
            panning = true;
            dragX = mx;
            dragY = my;
            setDragging(true);
            return true;
        }
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean mouseDragged(double x, double y, int button, double dx, double dy) {
        if (opened == null && panning) {
            // Pans by the change in absolute pointer position since the last event rather than by
            // dx and dy, then clamps.
            panX += x - dragX;
            panY += y - dragY;
            clampPan();
            dragX = x;
            dragY = y;
            return true;
        }
        return super.mouseDragged(x, y, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double x, double y, int button) {
        panning = false;
        return super.mouseReleased(x, y, button);
    }

    @Override
    public boolean keyPressed(int key, int scan, int modifiers) {
        if (opened == null) {
            // Four key codes each shift the map 16 px in one direction while no entry is open,
            // clamped like dragging.
            if (key == 263) { panX += 16; clampPan(); return true; }
            if (key == 262) { panX -= 16; clampPan(); return true; }
            if (key == 265) { panY += 16; clampPan(); return true; }
            if (key == 264) { panY -= 16; clampPan(); return true; }
        }
        // Key code 256 or the inventory key closes the book back to the map and forgets the
        // history. Only when the map is showing does the key reach super, which can close the
        // screen.
        if ((key == 256 || minecraft.options.keyInventory.matches(key, scan)) && opened != null) {
            opened = null;
            page = 0;
            history.clear();
            return true;
        }
        return super.keyPressed(key, scan, modifiers);
    }

    /**
     * One back-history step: the entry and the left page that were showing before a jump.
     */
    private record Previous(ResearchItem research, int page) {}
    private final List<Previous> history = new ArrayList<>();

    /**
     * Maps a hovered recipe icon to the research entry that explains it. Items are matched by
     * registry path, or failing that by texture or model name. The target only counts if that
     * research is completed. The returned page is the first page whose recipe key matches, or 0.
     */
    private Previous reference(BasicsBookRecipes.Icon icon) {
        String key = null;
        int index = 0;
        if (!icon.stack().isEmpty()) key = switch (BuiltInRegistries.ITEM.getKey(icon.stack().getItem()).getPath()) {
            case "scribing_tools", "thaumometer" -> "RESEARCH";
            case "thaumonomicon" -> "THAUMONOMICON";
            case "greatwood_planks", "silverwood_planks" -> "PLANTS";
            default -> null;
        };
        else if ("knowledgefragment".equals(icon.texture() == null ? null : icon.texture().replace("textures/items/", "").replace(".png", "")))
            key = "KNOWFRAG";
        else if ("deconstructor".equals(icon.model())) key = "DECONSTRUCTOR";
        if (key != null && completed().contains(key)) {
            ResearchItem research = ResearchCategories.getResearch(key);
            String recipeKey = !icon.stack().isEmpty() ? switch (BuiltInRegistries.ITEM.getKey(icon.stack().getItem()).getPath()) {
                case "scribing_tools" -> "Scribe1";
                case "thaumometer" -> "Thaumometer";
                case "thaumonomicon" -> "Thaumonomicon";
                case "greatwood_planks" -> "PlankGreatwood";
                case "silverwood_planks" -> "PlankSilverwood";
                default -> null;
            } : "deconstructor".equals(icon.model()) ? "Deconstructor" : null;
            if (recipeKey != null) for (int i = 0; i < research.getPages().length; i++)
                if (recipeKey.equals(research.getPages()[i].recipeKey)) { index = i; break; }
            return new Previous(research, index);
        }
        return null;
    }

    private void pageSound() {
        if (minecraft.player != null)
            minecraft.player.playSound(SoundEvent.createVariableRangeEvent(texture("page")), 0.66f, 1f);
    }

    private void arrow(GuiGraphics gui, int x, int y, int u, int mx, int my) {
        boolean hovered = mx >= x - 1 && mx < x + 13 && my >= y - 1 && my < y + 9;
        float offset = hovered ? (float) Math.sin(animationTicks() * 0.12f) * 0.6f : 0;
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        gui.pose().pushPose();
        gui.pose().translate(offset, y, 0);
        gui.blit(BOOK, x, 0, u, 184, 12, 8, 256, 256);
        gui.pose().popPose();
    }

    private void clampPan() {
        ResearchCategoryList data = ResearchCategories.getResearchList(categories.get(category));
        double minX = data.minDisplayColumn * 24 - 85, maxX = data.maxDisplayColumn * 24 - 112;
        double minY = data.minDisplayRow * 24 - 112, maxY = data.maxDisplayRow * 24 - 61;
        // Converts panX to the left-edge map position, clamps it into [minX, maxX - 1], and
        // converts back. Using Math.max(minX, ...) keeps the range valid when a category is
        // narrower than the view. With the bounds from the example above, panX stays within
        // 9..221.
        panX = 16 - Math.clamp(16 - panX, minX, Math.max(minX, maxX - 1));
        panY = 17 - Math.clamp(17 - panY, minY, Math.max(minY, maxY - 1));
    }

    private void drawAspects(GuiGraphics gui, AspectList aspects, int x, int y, int mx, int my) {
        int i = 0;
        for (Aspect aspect : aspects.getAspectsSorted()) {
            // Each aspect takes a 50 px row: a 2x icon with its name, then either a primal label
            // or two component icons joined by = and +.
            int row = y + i++ * 50;
            gui.pose().pushPose();
            gui.pose().translate(x, row, 0);
            gui.pose().scale(2, 2, 1);
            BasicsBookRecipes.aspect(gui, aspect, 0, 0, 0);
            gui.pose().popPose();
            ResearchBookText.string(gui, aspect.getName(), x + 16 - ResearchBookText.layout().width(aspect.getName()) / 2, row + 33, 0x505050);
            Aspect[] components = aspect.getComponents();
            if (components == null) ResearchBookText.string(gui, Component.translatable("tc.aspect.primal").getString(), x + 48, row + 12, 0x444444);
            else {
                // Draws two components, 42 px apart. Any further entries in the array are not
                // shown.
                for (int j = 0; j < 2; j++) {
                    int offset = j * 42;
                    gui.pose().pushPose();
                    gui.pose().translate(x + 54 + offset, row + 4, 0);
                    gui.pose().scale(1.5f, 1.5f, 1);
                    BasicsBookRecipes.aspect(gui, components[j], 0, 0, 0);
                    gui.pose().popPose();
                    ResearchBookText.string(gui, "§o" + components[j].getName(), x + 66 + offset - ResearchBookText.layout().width(components[j].getName()) / 2, row + 30, 0x505050);
                }
                gui.drawString(font, "=", x + 39, row + 12, 0x999999, false);
                gui.drawString(font, "+", x + 83, row + 12, 0x999999, false);
            }
            // Hovering the 40x40 main icon lists scanned items that contain this aspect.
            if (mx >= x && mx < x + 40 && my >= row && my < row + 40) drawAspectSources(gui, aspect, mx, my);
        }
    }

    private void drawAspectSources(GuiGraphics gui, Aspect aspect, int mx, int my) {
        CompoundTag scanned = ClientKnowledge.knowledge.getCompound("scanned");
        ArrayList<ItemStack> sources = new ArrayList<>();
        for (String id : scanned.getAllKeys()) {
            // Only item scans set to true are used. Entity scans and keys containing # are
            // skipped, as are ids that do not parse or are not registered items.
            if (!scanned.getBoolean(id) || id.startsWith("entity:") || id.contains("#")) continue;
            ResourceLocation name = ResourceLocation.tryParse(id);
            if (name == null || !BuiltInRegistries.ITEM.containsKey(name)) continue;
            ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(name));
            int amount = RecipeAspects.get(stack, minecraft.level).getOrDefault(aspect.getTag(), 0);
            // The stack count carries the aspect amount, so the item decorations show it as a
            // number.
            if (amount > 0) sources.add(stack.copyWithCount(amount));
        }
        for (int i = 0; i < sources.size(); i++) {
            // Grid of 8 per row, 17 px apart. Each full row of 8 lifts the grid 8 px. With 10
            // sources, row 0 starts at my - 12 and row 1 at my + 5.
            int bx = mx + 8 + i % 8 * 17;
            int by = my - 4 - sources.size() / 8 * 8 + i / 8 * 17;
            gui.renderItem(sources.get(i), bx, by);
            gui.renderItemDecorations(font, sources.get(i), bx, by);
        }
    }

    void auditBrowser(int column, int row) {
        auditBrowser("THAUMATURGY", column, row);
    }

    /**
     * Puts the map into a state external code can inspect. Column c is placed at leftPos + 128 and
     * row r at topPos + 115. The pan is not clamped, and an unknown category gives index -1.
     */
    public void auditBrowser(String cat, int column, int row) {
        category = categories.indexOf(cat);
        opened = null;
        panX = 128 - column * 24;
        panY = 115 - row * 24;
    }

    int auditLeft() { return leftPos; }
    int auditTop() { return topPos; }
    String auditCategory() { return categories.get(category); }
    double[] auditPan() { return new double[] { panX, panY }; }
    /**
     * Opens an entry at any page without the completion check or even rounding that clicks apply.
     */
    void auditOpen(ResearchItem item, int page) { opened = item; this.page = page; }
    int auditPageCount() { return readablePages().size(); }

    @Nullable
    static ItemStack specialIcon(String key) {
        return switch (key) {
            case "THAUMOMETER" -> new ItemStack(TC4Modern.THAUMOMETER.get());
            case "BASICTHAUMATURGY" -> new ItemStack(TC4Modern.BASIC_WAND.get());
            case "ROD_greatwood" -> new ItemStack(TC4Modern.GREATWOOD_ROD.get());
            case "CAP_gold" -> new ItemStack(TC4Modern.GOLD_CAP.get());
            case "BELLOWS" -> new ItemStack(TC4Modern.BELLOWS_ITEM.get());
            case "NODESTABILIZER" -> new ItemStack(TC4Modern.NODE_STABILIZER_ITEM.get());
            case "VISPOWER" -> new ItemStack(TC4Modern.NODE_CONVERTER_ITEM.get());
            case "FOCALMANIPULATION" -> new ItemStack(FocalManipulator.BLOCK.get());
            default -> null;
        };
    }

    public static void drawResearchIcon(GuiGraphics gui, ResearchItem item, int x, int y) {
        drawResearchIcon(gui, item, x, y, false);
    }

    /**
     * The icon source key is passed through TC4Addons.researchIconKey, and the entry itself is
     * used if no research has that key. Priority runs: book icon, special item, the entry's icon
     * item, then its texture. If none applies nothing is drawn. The hover flag picks which
     * BasicsBookRecipes draw method is used.
     */
    static void drawResearchIcon(GuiGraphics gui, ResearchItem item, int x, int y, boolean hover) {
        ResearchItem source = ResearchCategories.getResearch(TC4Addons.researchIconKey(item.key));
        if (source == null) source = item;
        BasicsBookRecipes.Icon basicsIcon = BasicsBookRecipes.researchIcon(source.key);
        ItemStack special = specialIcon(source.key);
        if (basicsIcon != null) {
            if (hover) BasicsBookRecipes.icon(gui, basicsIcon, x, y);
            else BasicsBookRecipes.drawIcon(gui, basicsIcon, x, y);
        } else if (special != null)
            gui.renderItem(special, x, y);
        else if (source.icon_item != null && !source.icon_item.isEmpty())
            gui.renderItem(source.icon_item, x, y);
        else if (source.icon_resource != null)
            gui.blit(source.icon_resource, x, y, 0, 0, 16, 16, 16, 16);
    }

    @org.jetbrains.annotations.Nullable
    public static String researchIconProblem(Minecraft mc, ResearchItem item) {
        ResearchItem source = ResearchCategories.getResearch(TC4Addons.researchIconKey(item.key));
        if (source == null) source = item;
        BasicsBookRecipes.Icon icon = BasicsBookRecipes.researchIcon(source.key);
        if (icon != null) {
            if (!icon.stack().isEmpty())
                return mc.getItemRenderer().getModel(icon.stack(), mc.level, mc.player, 0) == mc.getModelManager().getMissingModel()
                        ? "missing item model " + icon.stack() : null;
            // These two model names are accepted without a model lookup.
            if (icon.model() != null && Set.of("aura_node", "deconstructor").contains(icon.model()))
                return null;
            if (icon.model() != null)
                return mc.getModelManager().getModel(BookDisplayModels.id(icon.model())) == mc.getModelManager().getMissingModel()
                        ? "missing block model " + icon.model() : null;
            if (icon.texture() != null)
                return mc.getResourceManager().getResource(ResearchBookText.texture(icon.texture())).isPresent()
                        ? null : "missing sprite " + icon.texture();
            // A book icon with no stack, model or texture is reported rather than falling through
            // to the entry's own icon fields.
            return "empty book icon";
        }
        if (specialIcon(source.key) != null) return null;
        if (source.icon_item != null && !source.icon_item.isEmpty())
            return mc.getItemRenderer().getModel(source.icon_item, mc.level, mc.player, 0) == mc.getModelManager().getMissingModel()
                    ? "missing item model " + source.icon_item : null;
        if (source.icon_resource != null)
            return mc.getResourceManager().getResource(source.icon_resource).isPresent()
                    ? null : "missing texture " + source.icon_resource;
        return "no icon";
    }
}

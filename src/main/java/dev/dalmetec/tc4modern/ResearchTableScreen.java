/*
 * Runs the client screen of a research table. It draws the player's discovered aspects in a paged
 * grid of five rows, two combine slots, and the hex research note held in table slot 1, with
 * fading decorative runes and connection lines. Mouse handlers let the player drag aspects onto
 * empty note cells or into the combine slots, erase cells, combine a pair, and copy a finished
 * note; each action goes to the server as a payload or a menu button click, and the screen waits
 * for the synced data to change. The selection fields, the dragged aspect, the page, the combine
 * cooldown and the rune map persist across frames and clicks.
 */
package dev.dalmetec.tc4modern;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Quaternionf;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.aspects.AspectList;
import thaumcraft.api.research.ResearchCategories;
import thaumcraft.api.research.ResearchItem;
import thaumcraft.common.lib.research.ResearchManager;
import thaumcraft.common.lib.research.ResearchNoteData;
import thaumcraft.common.lib.utils.HexUtils;

public class ResearchTableScreen extends AbstractContainerScreen<ResearchTableMenu> {
    private static final ResourceLocation BACKGROUND = texture("textures/gui/guiresearchtable2.png");
    private static final ResourceLocation PARTICLES = texture("textures/misc/particles.png");
    /**
     * Aspects in the left and right combine slots; renderBg drops either one as soon as its
     * available count reaches zero.
     */
    private Aspect select1;
    private Aspect select2;
    /**
     * Aspect carried by the mouse from mouseClicked to mouseReleased; while it is set, render
     * draws only an orb at the cursor and no tooltips.
     */
    private Aspect dragged;
    /**
     * Grid scroll offset in columns of five: visible() skips page*5 aspects and shows 25, so page
     * 2 starts at the 11th sorted aspect.
     */
    private int page;
    /**
     * System.nanoTime deadline for the combine button; each combine pushes it 200 ms ahead, and
     * until then clicks are ignored and the pressed art is drawn.
     */
    private long nextCombine;
    /**
     * Millisecond time at which drawNote may try to spawn the next rune, at most one every 250 ms.
     */
    private long lastRune;
    /**
     * Key of the note the current runes belong to; a different key clears them.
     */
    private String runeNote = "";
    private final Random random = new Random();
    private record Rune(HexUtils.Hex hex, int glyph, long start, long end) {}
    /**
     * Live runes keyed by hex string, so one cell never holds two runes.
     */
    private final Map<String, Rune> runes = new HashMap<>();
    private final long openedAt = System.nanoTime();

    /**
     * The fixed 255x255 size is what the base class centres to compute leftPos and topPos, which
     * every hard-coded offset below is relative to.
     */
    public ResearchTableScreen(ResearchTableMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        imageWidth = 255;
        imageHeight = 255;
    }

    private static ResourceLocation texture(String path) {
        return ResourceLocation.fromNamespaceAndPath("tc4modern", path);
    }

    /**
     * Rebuilds the discovered aspects on every call by wrapping a copy of the client knowledge tag
     * and reading its "current" list, so each frame sees the latest synced state.
     */
    private AspectList known() {
        CompoundTag data = new CompoundTag();
        data.put("tc4modern_knowledge", ClientKnowledge.knowledge.copy());
        return ResearchKnowledge.load(data).getAspectsDiscovered("current");
    }

    private Set<String> research() {
        CompoundTag data = new CompoundTag();
        data.put("tc4modern_knowledge", ClientKnowledge.knowledge.copy());
        return ResearchProgress.completed(data);
    }

    /**
     * Counts known plus menu bonus amounts, so an aspect with 0 known and 2 bonus is still usable
     * with 2.
     */
    private int available(Aspect aspect) {
        return known().getAmount(aspect) + menu.bonus.getAmount(aspect);
    }

    /**
     * With 32 known aspects on page 1 this yields sorted aspects 6 through 30.
     */
    private Aspect[] visible() {
        return Arrays.stream(known().getAspectsSorted()).skip(page * 5L).limit(25).toArray(Aspect[]::new);
    }

    /**
     * Converts elapsed nanoseconds into fractional game ticks at 20 per second, so one second
     * after opening returns 20.0.
     */
    private float ticks() {
        return (System.nanoTime() - openedAt) / 50_000_000f;
    }

    private static void blend() {
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
    }

    /**
     * Blits from a 256x256 sheet tinted only in alpha, then resets the shader colour so later
     * draws are not faded.
     */
    private void image(GuiGraphics gui, ResourceLocation image, int x, int y, int u, int v, int w, int h, float alpha) {
        blend();
        RenderSystem.setShaderColor(1f, 1f, 1f, alpha);
        gui.blit(image, x, y, u, v, w, h, 256, 256);
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
    }

    /**
     * Tints the aspect texture with its colour, or near-black when dark. The count is drawn at
     * half scale, so coordinates are doubled and it is right- and bottom-aligned to the icon: at
     * x=10 a 12-unit-wide "12" starts at 20+32-12=40, ending at screen x 26 = x+16. Four black
     * copies offset by one unit give it an outline.
     */
    private void icon(GuiGraphics gui, Aspect aspect, double x, double y, int count, float alpha, boolean dark) {
        if (aspect == null) return;
        int color = dark ? 0x191919 : aspect.getColor();
        blend();
        RenderSystem.setShaderColor((color >> 16 & 255) / 255f, (color >> 8 & 255) / 255f, (color & 255) / 255f, alpha);
        gui.pose().pushPose();
        gui.pose().translate(x, y, 0);
        gui.blit(aspect.getImage(), 0, 0, 0, 0, 16, 16, 16, 16);
        gui.pose().popPose();
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        if (count > 0) {
            String amount = Integer.toString(count);
            gui.pose().pushPose();
            gui.pose().scale(0.5f, 0.5f, 1);
            int tx = (int) (x * 2 + 32 - font.width(amount));
            int ty = (int) (y * 2 + 32 - font.lineHeight);
            for (int[] p : new int[][]{{-1, 0}, {1, 0}, {0, -1}, {0, 1}}) {
                gui.drawString(font, amount, tx + p[0], ty + p[1], 0, false);
            }
            gui.drawString(font, amount, tx, ty, 0xffffff, false);
            gui.pose().popPose();
        }
    }

    /** Shade applied by the most recent orb draw. */
    static float lastOrbShade = 1f;

    /**
     * With no colour given, each channel oscillates between 0.85 and 1.0 of full brightness with
     * phases taken from time and position, so orbs at different cells shimmer out of step.
     */
    private void orb(GuiGraphics gui, double x, double y, Integer color) {
        float t = ticks();
        int rgb = color != null ? color :
                ((int) ((0.85 + 0.15 * Math.sin((t + x) / 10.0)) * 255.0) << 16)
                        | ((int) ((0.85 + 0.15 * Math.sin((t + x + y) / 11.0)) * 255.0) << 8)
                        | (int) ((0.85 + 0.15 * Math.sin((t + y) / 12.0)) * 255.0);
        // Colour-blind mode scales every channel of the orb by this factor.
        float shade = WarpClientConfig.colorBlind() ? 0.5555556f : 1f;
        lastOrbShade = shade;
        blend();
        RenderSystem.setShaderColor((rgb >> 16 & 255) / 255f * shade, (rgb >> 8 & 255) / 255f * shade, (rgb & 255) / 255f * shade, 1f);
        gui.pose().pushPose();
        gui.pose().translate(x + 8, y + 8, 0);
        gui.pose().mulPose(new Quaternionf().rotationZ((float) Math.PI / 2f));
        // The integer tick modulo 8 picks one of eight 32-pixel frames; the u offset wraps, giving
        // 128, 160, 192, 224, 0, 32, 64, 96.
        gui.blit(PARTICLES, -8, -8, (128 + (int) t % 8 * 32) % 256, 128, 16, 16, 256, 256);
        gui.pose().popPose();
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
    }

    /**
     * Draws the panel in two pieces, then the grid column by column: index 7 lands in column 1,
     * row 2, at leftPos+26, topPos+72. The badge shows known amount only, the icon fades to 0.33
     * when nothing is available, and bonus aspects get a 16-frame sparkle.
     */
    @Override
    protected void renderBg(GuiGraphics gui, float partial, int mx, int my) {
        image(gui, BACKGROUND, leftPos, topPos, 0, 0, 255, 167, 1);
        image(gui, BACKGROUND, leftPos + 40, topPos + 167, 0, 166, 184, 88, 1);
        AspectList known = known();
        Aspect[] aspects = visible();
        for (int i = 0; i < aspects.length; i++) {
            int x = leftPos + 10 + (i / 5) * 16, y = topPos + 40 + (i % 5) * 16;
            icon(gui, aspects[i], x, y, known.getAmount(aspects[i]), available(aspects[i]) > 0 ? 1 : 0.33f, false);
            if (menu.bonus.getAmount(aspects[i]) > 0) {
                image(gui, PARTICLES, x - 4, y - 4, ((int) ticks() % 16) * 16, 80, 16, 16, 1);
            }
        }
        // Clearing unpayable selections keeps the combine button hidden when one side has run out.
        if (select1 != null && available(select1) <= 0) select1 = null;
        if (select2 != null && available(select2) <= 0) select2 = null;
        icon(gui, select1, leftPos + 13, topPos + 139, 0, 1, false);
        icon(gui, select2, leftPos + 71, topPos + 139, 0, 1, false);
        if (select1 != null && select2 != null) {
            image(gui, BACKGROUND, leftPos + 35, topPos + 139, 184, 184, 32, 16, 1);
            if (System.nanoTime() > nextCombine) orb(gui, leftPos + 43, topPos + 139, null);
            else image(gui, BACKGROUND, leftPos + 35, topPos + 139, 184, 168, 32, 16, 1);
        }
        if (page > 0) image(gui, BACKGROUND, leftPos + 27, topPos + 121, 184, 208, 24, 8, 1);
        // The next arrow shows only while aspects remain past the 25 on screen: with 30 known it
        // shows on page 0 (25<30) but not on page 1 (30<30).
        if ((page + 1) * 5 + 20 < known.size()) image(gui, BACKGROUND, leftPos + 51, topPos + 121, 208, 208, 24, 8, 1);
        drawNote(gui, mx, my);
    }

    /**
     * The parchment is 150x150 at (94,8), so its centre, which every hex offset is measured from,
     * is (169,83); cell icons use (161,75), that centre minus half an icon.
     */
    private void drawNote(GuiGraphics gui, int mx, int my) {
        ResearchNoteData note = NoteData.read(menu.table.getItem(1));
        if (note == null) {
            runes.clear();
            runeNote = "";
            return;
        }
        image(gui, ResourceLocation.fromNamespaceAndPath("tc4modern", "textures/misc/parchment3.png"), leftPos + 94, topPos + 8, 0, 0, 150, 150, 1);
        if (!note.key.equals(runeNote)) {
            runes.clear();
            runeNote = note.key;
        }
        long now = System.nanoTime() / 1_000_000L;
        if (now >= lastRune) {
            lastRune = now + 250L;
            // Picks a random offset in [-60,59] on both axes; a rune is added only on an empty,
            // rune-free cell and lives between 15.25 and 25.25 seconds.
            HexUtils.Hex hex = new HexUtils.Pixel(random.nextInt(120) - 60, random.nextInt(120) - 60).toHex(9);
            if (!note.hexes.containsKey(hex.toString()) && !runes.containsKey(hex.toString())) {
                runes.put(hex.toString(), new Rune(hex, random.nextInt(16), now, now + 15_250L + random.nextInt(10_000)));
            }
        }
        runes.values().removeIf(r -> r.end < now);
        for (Rune rune : runes.values()) {
            HexUtils.Pixel p = rune.hex.toPixel(9);
            float progress = (float) (now - rune.start) / (rune.end - rune.start);
            // Alpha rises to 0.5 over the first quarter, holds until halfway, then falls as
            // 1-progress, all scaled by 0.66: progress 0.1 gives 0.132, 0.75 gives 0.165.
            float alpha = (progress < 0.25f ? progress * 2 : progress > 0.5f ? 1 - progress : 0.5f) * 0.66f;
            blend();
            RenderSystem.setShaderColor(0, 0, 0, alpha);
            gui.pose().pushPose();
            gui.pose().translate(leftPos + 169 + p.x, topPos + 83 + p.y, 0);
            gui.pose().mulPose(new Quaternionf().rotationZ((float) -Math.PI / 2f));
            // The glyph index selects a 16-pixel column of a 256x16 strip, drawn shrunk to 10x10
            // around the cell centre.
            gui.blit(texture("textures/misc/script.png"), -5, -5, 10, 10, rune.glyph * 16, 0, 16, 16, 256, 16);
            gui.pose().popPose();
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        }
        // The graph from ResearchTableGraph supplies both the connection lines drawn here and the
        // highlight set that decides icon brightness below.
        ResearchTableGraph.Graph graph = ResearchTableGraph.connected(note, known());
        for (ResearchTableGraph.Edge edge : graph.edges()) {
            HexUtils.Pixel a = edge.first().toPixel(9), b = edge.second().toPixel(9);
            ResearchTableEffects.connection(gui, (float) (leftPos + 169 + a.x), (float) (topPos + 83 + a.y), (float) (leftPos + 169 + b.x), (float) (topPos + 83 + b.y), ticks());
        }
        HexUtils.Hex hover = cell(mx, my, note);
        for (HexUtils.Hex hex : note.hexes.values()) {
            ResearchManager.HexEntry entry = note.hexEntries.get(hex.toString());
            HexUtils.Pixel pixel = hex.toPixel(9);
            double x = leftPos + 161 + pixel.x, y = topPos + 75 + pixel.y;
            // Only an unfinished note shows cell backgrounds: type 1 cells get an orb, others a
            // faint outline, with the hovered one brightened first.
            if (!note.complete) {
                if (entry.type == 1) {
                    orb(gui, x, y, null);
                } else {
                    // Additively highlight the hovered cell.
                    if (hover != null && hex.equals(hover)) {
                        blend();
                        // Source-alpha, one blending adds the glow onto the parchment; the blend()
                        // call after it restores the default function before the outline is drawn.
                        RenderSystem.blendFunc(770, 1);
                        gui.pose().pushPose();
                        gui.pose().translate(x, y, 0);
                        gui.blit(texture("textures/gui/hex2.png"), 0, 0, 0, 0, 16, 16, 16, 16);
                        gui.pose().popPose();
                    }
                    blend();
                    RenderSystem.setShaderColor(1f, 1f, 1f, 0.25f);
                    gui.pose().pushPose();
                    gui.pose().translate(x, y, 0);
                    gui.blit(texture("textures/gui/hex1.png"), 0, 0, 0, 0, 16, 16, 16, 16);
                    gui.pose().popPose();
                    RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
                }
            }
            if (entry.aspect == null) continue;
            // Aspects the player has not discovered are drawn as a half-transparent unknown glyph
            // instead of their icon.
            if (!known().aspects.containsKey(entry.aspect)) {
                blend();
                RenderSystem.setShaderColor(0, 0, 0, 0.5f);
                gui.pose().pushPose();
                gui.pose().translate(x, y, 0);
                gui.blit(texture("textures/aspects/_unknown.png"), 0, 0, 0, 0, 16, 16, 16, 16);
                gui.pose().popPose();
                RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
            } else {
                // Type 1 cells and highlighted cells are drawn in full colour; the rest are
                // darkened and faded to 0.528.
                icon(gui, entry.aspect, x, y, 0, entry.type == 1 || graph.highlight().contains(hex.toString()) ? 1f : 0.528f, entry.type != 1 && !graph.highlight().contains(hex.toString()));
            }
        }
        // Same 24x24 area at (37,5) that mouseClicked treats as the copy button and drawCopyCost
        // uses for its hover.
        if (note.complete && research().contains("RESEARCHDUPE")) {
            image(gui, BACKGROUND, leftPos + 37, topPos + 5, 232, 200, 24, 24, 1);
        }
    }

    /**
     * Rejects points outside the parchment square, converts the offset from its centre to a size-9
     * hex, and returns it only if the note contains that cell; the centre itself maps from
     * Pixel(0,0).
     */
    private HexUtils.Hex cell(double mx, double my, ResearchNoteData note) {
        if (mx < leftPos + 94 || mx >= leftPos + 244 || my < topPos + 8 || my >= topPos + 158) return null;
        HexUtils.Hex hex = new HexUtils.Pixel(mx - leftPos - 169, my - topPos - 83).toHex(9);
        return note.hexes.containsKey(hex.toString()) ? hex : null;
    }

    /**
     * Uses the same column-major layout as renderBg; with ignoreZero false, aspects with nothing
     * available cannot be hit.
     */
    private Aspect aspectAt(double mx, double my, boolean ignoreZero) {
        Aspect[] visible = visible();
        for (int i = 0; i < visible.length; i++) {
            int x = leftPos + 10 + (i / 5) * 16, y = topPos + 40 + (i % 5) * 16;
            if (mx >= x && mx < x + 16 && my >= y && my < y + 16 && (ignoreZero || available(visible[i]) > 0)) return visible[i];
        }
        return null;
    }

    /**
     * Left empty so the base class draws no title or inventory labels over the panel.
     */
    @Override
    protected void renderLabels(GuiGraphics gui, int x, int y) {
    }

    @Override
    public void render(GuiGraphics gui, int mx, int my, float partial) {
        // The notification HUD is raised to z 300 so it sits above slot items; the dragged orb
        // goes higher still.
        super.render(gui, mx, my, partial);
        gui.pose().pushPose();
        gui.pose().translate(0, 0, 300);
        ResearchNotificationHud.draw(gui);
        gui.pose().popPose();
        if (dragged != null) {
            gui.pose().pushPose();
            gui.pose().translate(0, 0, 400);
            orb(gui, mx - 8, my - 8, dragged.getColor());
            gui.pose().popPose();
            return;
        }
        renderTooltip(gui, mx, my);
        drawCopyCost(gui, mx, my);
        Aspect aspect = aspectAt(mx, my, true);
        if (aspect != null) {
            gui.renderComponentTooltip(font, List.of(Component.literal(aspect.getName()), Component.literal(aspect.getLocalizedDescription())), mx, my - 8);
            // Researchers with RESEARCHER1 also see the two component aspects of a compound aspect
            // beside the tooltip.
            if (research().contains("RESEARCHER1") && aspect.getComponents() != null) {
                icon(gui, aspect.getComponents()[0], mx + 8, my + 8, 0, 1, false);
                icon(gui, aspect.getComponents()[1], mx + 26, my + 8, 0, 1, false);
            }
        }
        drawNoInk(gui);
    }

    /**
     * Shown only when a note is present and slot 0 has no ink; the two lines are centred around
     * leftPos+157 using half the wider line's width.
     */
    private void drawNoInk(GuiGraphics gui) {
        if (NoteData.read(menu.table.getItem(1)) == null || inkAvailable()) return;
        List<Component> lines = List.of(
                Component.translatable("tile.researchtable.noink.0").withStyle(ChatFormatting.AQUA),
                Component.translatable("tile.researchtable.noink.1").withStyle(ChatFormatting.GRAY));
        int sx = Math.max(font.width(lines.get(0)), font.width(lines.get(1))) / 2;
        gui.pose().pushPose();
        gui.pose().translate(0, 0, 350);
        gui.renderComponentTooltip(font, lines, leftPos + 157 - sx, topPos + 84);
        gui.pose().popPose();
    }

    /**
     * Shows copy cost only while hovering the copy button of a completed note. Each cost is the
     * research tag amount plus the note's copies, so a tag of 3 after 2 copies costs 5.
     */
    private void drawCopyCost(GuiGraphics gui, int mx, int my) {
        ResearchNoteData note = NoteData.read(menu.table.getItem(1));
        if (note == null || !note.complete || !research().contains("RESEARCHDUPE") || mx < leftPos + 37 || mx >= leftPos + 61 || my < topPos + 5 || my >= topPos + 29) return;
        ResearchItem entry = ResearchCategories.getResearch(note.key);
        if (entry == null) return;
        gui.pose().pushPose();
        gui.pose().translate(0, 0, 400);
        image(gui, BACKGROUND, leftPos + 100, topPos + 21, 184, 224, 48, 16, 1);
        gui.drawString(font, Component.translatable("tc.research.copy"), leftPos + 100, topPos + 12, 0xFFFFFF, false);
        int index = 0;
        for (Aspect aspect : entry.tags.getAspectsSorted()) {
            icon(gui, aspect, leftPos + 148 + 16 * index++, topPos + 21, entry.tags.getAmount(aspect) + note.copies, 1, false);
        }
        gui.pose().popPose();
    }

    private boolean inkAvailable() {
        ItemStack ink = menu.table.getItem(0);
        return ScribingToolsItem.hasInk(ink);
    }

    /**
     * Sound keys resolve under the tc4modern namespace; vary raises the pitch randomly between 1.0
     * and 1.1.
     */
    protected void sound(String key, float volume, boolean vary) {
        SoundEvent event = SoundEvent.createVariableRangeEvent(texture(key));
        minecraft.getSoundManager().play(SimpleSoundInstance.forUI(event, vary ? 1 + random.nextFloat() * 0.1f : 1, volume));
    }

    protected void place(HexUtils.Hex hex, Aspect aspect) {
        // A null aspect, used for erasing, is sent as an empty tag.
        PacketDistributor.sendToServer(new PlaceAspectPayload(menu.containerId, hex.q, hex.r, aspect == null ? "" : aspect.getTag()));
    }

    /**
     * Only sends the request; the new aspect appears once the server syncs knowledge back.
     */
    protected void combine(Aspect first, Aspect second) {
        PacketDistributor.sendToServer(new CombinePayload(menu.containerId, first.getTag(), second.getTag()));
    }

    protected void duplicate() {
        // Sends button id 5 of this container to the server, which performs the copy.
        minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 5);
    }

    // --- audit accessors -------------------------------------
    void auditDraw(GuiGraphics gui, int mx, int my) {
        // Repeats the visible layers of render without the base class pass, the HUD or tooltips.
        renderBg(gui, 0, mx, my);
        for (var slot : menu.slots) if (slot.hasItem()) gui.renderItem(slot.getItem(), leftPos + slot.x, topPos + slot.y);
        if (dragged != null) orb(gui, mx - 8, my - 8, dragged.getColor());
        drawCopyCost(gui, mx, my);
        drawNoInk(gui);
    }

    int[] auditAspect(Aspect a) {
        Aspect[] list = visible();
        // Returns the centre of the aspect's icon on the current page, and throws if it is not on
        // that page.
        for (int i = 0; i < list.length; i++) if (list[i] == a) return new int[]{leftPos + 18 + (i / 5) * 16, topPos + 48 + (i % 5) * 16};
        throw new IllegalArgumentException(a.getTag());
    }

    int[] auditCell(HexUtils.Hex hex) {
        var pixel = hex.toPixel(9);
        // Returns the rounded screen centre of a note cell, matching drawNote's offsets.
        return new int[]{leftPos + 169 + (int) Math.round(pixel.x), topPos + 83 + (int) Math.round(pixel.y)};
    }

    int[] auditCombineSlot(boolean second) {
        // These are the centres of the 32x32 drop zones that mouseReleased uses for each slot.
        return new int[]{leftPos + (second ? 79 : 20), topPos + 146};
    }

    /**
     * Centre of the 24x24 copy button at (37,5).
     */
    int[] auditCopyButton() { return new int[]{leftPos + 49, topPos + 17}; }
    /**
     * Centre of the 32x16 combine button at (35,139).
     */
    int[] auditCombineButton() { return new int[]{leftPos + 51, topPos + 147}; }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Checks run in order and the first match consumes the click: page arrows, combine button,
        // clearing a slot, the copy button, then the grid, where shift with RESEARCHER2 combines a
        // compound aspect's components (zero-count aspects included) instead of starting a drag.
        int x = (int) mx - leftPos, y = (int) my - topPos;
        ResearchNoteData note = NoteData.read(menu.table.getItem(1));
        if (button == 0) {
            if (y >= 121 && y < 129) {
                if (x >= 27 && x < 51 && page > 0) { page--; sound("key", 0.3f, false); return true; }
                if (x >= 51 && x < 75 && (page + 1) * 5 + 20 < known().size()) { page++; sound("key", 0.3f, false); return true; }
            }
            if (x >= 35 && x < 67 && y >= 139 && y < 155 && select1 != null && select2 != null && System.nanoTime() > nextCombine) {
                nextCombine = System.nanoTime() + 200_000_000L;
                sound("cameraclack", 0.4f, false);
                sound("hhon", 0.3f, false);
                combine(select1, select2);
                return true;
            }
            if (x >= 11 && x < 29 && y >= 137 && y < 155 && select1 != null) { select1 = null; sound("hhoff", 0.2f, true); return true; }
            if (x >= 71 && x < 87 && y >= 137 && y < 155 && select2 != null) { select2 = null; sound("hhoff", 0.2f, true); return true; }
            if (note != null && note.complete && research().contains("RESEARCHDUPE") && x >= 37 && x < 61 && y >= 5 && y < 29) { duplicate(); sound("cameraclack", 0.4f, false); return true; }
            Aspect aspect = aspectAt(mx, my, hasShiftDown() && research().contains("RESEARCHER2"));
            if (aspect != null) {
                if (hasShiftDown() && research().contains("RESEARCHER2") && !aspect.isPrimal() && available(aspect.getComponents()[0]) > 0 && available(aspect.getComponents()[1]) > 0) {
                    sound("hhon", 0.3f, false);
                    combine(aspect.getComponents()[0], aspect.getComponents()[1]);
                    return true;
                }
                if (available(aspect) > 0) { dragged = aspect; setDragging(true); sound("hhoff", 0.2f, true); return true; }
            }
        }
        // Runs for any mouse button not consumed above: clicking a type 2 cell of an unfinished
        // note with ink present asks the server to erase it.
        if (note != null && !note.complete) {
            HexUtils.Hex hex = cell(mx, my, note);
            if (hex != null && note.hexEntries.get(hex.toString()).type == 2 && inkAvailable()) {
                sound("hhon", 0.3f, false);
                sound("erase", 0.2f, true);
                place(hex, null);
                return true;
            }
        }
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        // Consuming drags while an aspect is carried keeps the base class from treating the motion
        // as a slot drag.
        return dragged != null || super.mouseDragged(mx, my, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        // The drag is cleared first so every outcome ends it. A drop on a type 0 cell with ink
        // places the aspect, a drop on a slot zone fills that slot, and releasing on the same grid
        // icon fills the first empty slot.
        if (button == 0 && dragged != null) {
            Aspect aspect = dragged;
            dragged = null;
            setDragging(false);
            ResearchNoteData note = NoteData.read(menu.table.getItem(1));
            HexUtils.Hex hex = note == null ? null : cell(mx, my, note);
            if (note != null && !note.complete && hex != null && note.hexEntries.get(hex.toString()).type == 0 && inkAvailable()) {
                sound("hhon", 0.3f, false);
                sound("write", 0.2f, false);
                place(hex, aspect);
                return true;
            }
            double x = mx - leftPos, y = my - topPos;
            if (x >= 4 && x < 36 && y >= 130 && y < 162) { select1 = aspect; sound("hhoff", 0.2f, true); }
            else if (x >= 63 && x < 95 && y >= 130 && y < 162) { select2 = aspect; sound("hhoff", 0.2f, true); }
            else if (aspectAt(mx, my, false) == aspect) {
                if (select1 == null) select1 = aspect;
                else if (select2 == null) select2 = aspect;
            }
            // Returns true even when the drop hit nothing, so the base class never sees this
            // release.
            return true;
        }
        return super.mouseReleased(mx, my, button);
    }
}

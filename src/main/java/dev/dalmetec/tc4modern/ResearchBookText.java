/*
 * Renders research-book page text through a glyph-width table and the per-page Unicode glyph
 * textures rather than the vanilla font. layout() loads glyph_sizes.bin once into a
 * ResearchBookLayout and keeps it until invalidate() clears it. page() has that layout split a
 * page into positioned text, separator-line and image parts. It scales the whole page down to fit,
 * then draws each part. string() walks the text, applying § colour and style codes, and draws each
 * character with drawGlyph().
 */
package dev.dalmetec.tc4modern;

import com.mojang.blaze3d.systems.RenderSystem;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

import thaumcraft.client.lib.ResearchBookLayout;

/** Draws research book pages with the legacy Unicode font glyph pages */
final class ResearchBookText {
    static final ResourceLocation BOOK = texture("textures/gui/gui_researchbook.png");
    private static ResearchBookLayout layout;

    /**
     * Dropping the cached layout makes the next layout() call read glyph_sizes.bin again.
     */
    static void invalidate() { layout = null; }
    static ResourceLocation texture(String path) { return ResourceLocation.fromNamespaceAndPath("tc4modern", path); }

    static ResearchBookLayout layout() {
        // A missing or unreadable glyph table is turned into an IllegalStateException, so page
        // rendering fails instead of drawing with no widths.
        if(layout == null) try(InputStream input = Minecraft.getInstance().getResourceManager().open(texture("font/glyph_sizes.bin"))) {
            layout = new ResearchBookLayout(input.readAllBytes());
        } catch(IOException exception) { throw new IllegalStateException("Import the original Minecraft font with the TC4 resource pack", exception); }
        return layout;
    }

    /**
     * Makes two passes over the parts. The first measures the page height, counting text and line
     * parts as 9 units and images as height × scale; the second draws inside a pose scaled by
     * min(1, availableHeight / extent). For example, an extent of 300 in 150 available gives a
     * scale of 0.5, and pages never scale up.
     */
    static void page(GuiGraphics gui, String text, int x, int y, int availableHeight) {
        var parts = layout().layout(text, 139);
        int extent = 0;
        for(var part : parts) {
            int h = 9;
            if(part.kind() == ResearchBookLayout.Kind.IMAGE) {
                // Image parts carry a value whose first 5 and last 6 characters are stripped. The
                // colon-separated fields are namespace, path, u, v, width, height and scale.
                String[] fields = part.value().substring(5, part.value().length() - 6).split(":");
                h = (int)(Integer.parseInt(fields[5]) * Float.parseFloat(fields[6]));
            }
            extent = Math.max(extent, part.y() + h);
        }
        // Math.max(1, extent) keeps an empty page from dividing by zero.
        float pageScale = Math.min(1F, (float)availableHeight / Math.max(1, extent));
        gui.pose().pushPose(); gui.pose().translate(x, y, 0); gui.pose().scale(pageScale, pageScale, 1);
        x = 0; y = 0; for(var part : parts) switch(part.kind()) {
            case TEXT -> string(gui, part.value(), x, y + part.y(), 0);
            // Centres the 96-wide separator on x 69, giving a left edge at x 21.
            case LINE -> gui.blit(BOOK, x + 69 - 48, y + part.y() + 2, 24F, 184F, 96, 4, 256, 256);
            case IMAGE -> {
                String[] fields = part.value().substring(5, part.value().length() - 6).split(":");
                // The thaumcraft namespace is redirected to this mod's own textures; other
                // namespaces are used unchanged.
                ResourceLocation image = ResourceLocation.fromNamespaceAndPath(fields[0].equals("thaumcraft") ? "tc4modern" : fields[0], fields[1]);
                int w = Integer.parseInt(fields[4]), h = Integer.parseInt(fields[5]); float scale = Float.parseFloat(fields[6]);
                RenderSystem.enableBlend(); RenderSystem.defaultBlendFunc(); gui.pose().pushPose();
                gui.pose().translate(x - 3 + 69 - w / 2 * scale, y + part.y(), 0); gui.pose().scale(scale, scale, 1);
                gui.blit(image, 0, 0, Integer.parseInt(fields[2]), Integer.parseInt(fields[3]), w, h, 256, 256); gui.pose().popPose();
            }
            default -> {}
        }
        gui.pose().popPose();
    }

    /**
     * A § code followed by a hex digit sets the colour and clears every style. l, o, n and m
     * switch on bold, italic, underline and strikethrough, and r restores baseColor and clears the
     * styles. A § that is the last character is drawn as an ordinary glyph.
     */
    static void string(GuiGraphics gui, String text, float x, float y, int baseColor) {
        int color = baseColor; boolean bold = false, italic = false, underline = false, strike = false;
        for(int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if(c == '\u00a7' && i + 1 < text.length()) {
                char code = Character.toLowerCase(text.charAt(++i)); int index = "0123456789abcdef".indexOf(code);
                if(index >= 0) {
                    // Each digit's bits set a brightness of 85 plus 170 per colour channel. For
                    // example, e (14) gives 255, 255, 85, while 6 would give 170, 170, 0, so it is
                    // bumped to 255, 170, 0.
                    int bright = (index >> 3 & 1) * 85, r = bright + (index >> 2 & 1) * 170, g = bright + (index >> 1 & 1) * 170, b = bright + (index & 1) * 170;
                    if(index == 6) r += 85; color = r << 16 | g << 8 | b; bold = italic = underline = strike = false;
                } else switch(code) {
                    case 'l' -> bold = true; case 'o' -> italic = true; case 'n' -> underline = true; case 'm' -> strike = true; case 'r' -> { color = baseColor; bold = italic = underline = strike = false; } default -> {}
                }
                continue;
            }
            // A glyph byte holds the first lit column in the high nibble and the last in the low
            // nibble, in 16-pixel cells drawn at half size. For example, 0x0F gives start 0, end
            // 16, a width near 8 and an advance of 9. Spaces advance 4, and other characters with
            // no width advance nothing.
            int glyph = layout().glyph(c); float advance = c == ' ' ? 4 : 0;
            if(c != ' ' && glyph != 0) {
                int start = glyph >>> 4, end = (glyph & 15) + 1; float width = (end - start - .02F) / 2F;
                // Bold is a second copy drawn half a unit to the right, and it adds 1 to the
                // advance.
                drawGlyph(gui, c, x, y, start, width, italic, color); if(bold) drawGlyph(gui, c, x + .5F, y, start, width, italic, color);
                advance = (end - start) / 2F + 1;
            }
            if(bold) advance += 1; if(underline) gui.fill((int)x, (int)(y + 8), (int)(x + advance), (int)(y + 9), 0xFF000000 | color); if(strike) gui.fill((int)x, (int)(y + 4), (int)(x + advance), (int)(y + 5), 0xFF000000 | color); x += advance;
        }
    }

    /**
     * Scales a 1 × 1 quad to width × 7.99 and samples the character's cell on the unicode_page_XX
     * texture for c / 256. Italic adds 1 to x and shears the matrix by −0.25 x per y. The shader
     * colour is reset afterwards so later draws are not tinted.
     */
    private static void drawGlyph(GuiGraphics gui, char c, float x, float y, int start, float width, boolean italic, int color) {
        RenderSystem.enableBlend(); RenderSystem.defaultBlendFunc(); gui.pose().pushPose(); gui.pose().translate(x + (italic ? 1 : 0), y, 0);
        if(italic) gui.pose().last().pose().m10(gui.pose().last().pose().m10() - .25F); gui.pose().scale(width, 7.99F, 1);
        RenderSystem.setShaderColor((color >> 16 & 255) / 255F, (color >> 8 & 255) / 255F, (color & 255) / 255F, 1F);
        gui.blit(texture(String.format(Locale.ROOT, "textures/font/unicode_page_%02x.png", c / 256)), 0, 0, 1, 1, c % 16 * 16 + start, (c & 255) / 16 * 16, Math.round(width * 2), 16, 256, 256);
        RenderSystem.setShaderColor(1F, 1F, 1F, 1F); gui.pose().popPose();
    }
}

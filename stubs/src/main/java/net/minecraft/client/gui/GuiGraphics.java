// Stand-in for net.minecraft.client.gui.GuiGraphics (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.client.gui;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.ItemStack;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Optional;

/**
 * Draws the GUI. Nothing reaches a screen, but the pose stack, the scissor stack and the colour work, and the text,
 * items and tooltips asked for in the current frame are kept in {@link #drawnText}, {@link #drawnItems} and
 * {@link #tooltips}.
 */
public class GuiGraphics {
    public final Minecraft minecraft;
    public final PoseStack pose = new PoseStack();
    public final MultiBufferSource.BufferSource bufferSource;
    public final Deque<int[]> scissorStack = new ArrayDeque<>();
    public final List<String> drawnText = new ArrayList<>();
    public final List<ItemStack> drawnItems = new ArrayList<>();
    public final List<List<Component>> tooltips = new ArrayList<>();
    public int blits;

    public GuiGraphics(Minecraft minecraft, MultiBufferSource.BufferSource bufferSource) {
        this.minecraft = minecraft;
        this.bufferSource = bufferSource;
    }

    public int guiWidth() {
        return minecraft.getWindow().getGuiScaledWidth();
    }

    public int guiHeight() {
        return minecraft.getWindow().getGuiScaledHeight();
    }

    public PoseStack pose() {
        return pose;
    }

    public MultiBufferSource.BufferSource bufferSource() {
        return bufferSource;
    }

    public void flush() {
        bufferSource.endBatch();
    }

    public void setColor(float red, float green, float blue, float alpha) {
        flush();
        RenderSystem.setShaderColor(red, green, blue, alpha);
    }

    /**
     * The game intersects each new rectangle with the one below it and applies it to drawing; this
     * stub pushes it as given, so nested scissors do not narrow each other.
     */
    public void enableScissor(int minX, int minY, int maxX, int maxY) {
        scissorStack.push(new int[] {minX, minY, maxX, maxY});
    }

    public void disableScissor() {
        if (scissorStack.isEmpty()) {
            throw new IllegalStateException("Scissor stack underflow");
        }
        scissorStack.pop();
    }

    public boolean containsPointInScissor(int x, int y) {
        int[] r = scissorStack.peek();
        return r == null || x >= r[0] && x < r[2] && y >= r[1] && y < r[3];
    }

    public void hLine(int minX, int maxX, int y, int color) {
        fill(Math.min(minX, maxX), y, Math.max(minX, maxX) + 1, y + 1, color);
    }

    public void vLine(int x, int minY, int maxY, int color) {
        fill(x, Math.min(minY, maxY) + 1, x + 1, Math.max(minY, maxY), color);
    }

    public void fill(int minX, int minY, int maxX, int maxY, int color) {
        fill(minX, minY, maxX, maxY, 0, color);
    }

    public void fill(int minX, int minY, int maxX, int maxY, int z, int color) {
        fill(RenderType.gui(), minX, minY, maxX, maxY, z, color);
    }

    public void fill(RenderType renderType, int minX, int minY, int maxX, int maxY, int color) {
        fill(renderType, minX, minY, maxX, maxY, 0, color);
    }

    public void fill(RenderType renderType, int minX, int minY, int maxX, int maxY, int z, int color) {
        var matrix = pose.last().pose();
        var buffer = bufferSource.getBuffer(renderType);
        buffer.addVertex(matrix, minX, minY, z).setColor(color);
        buffer.addVertex(matrix, minX, maxY, z).setColor(color);
        buffer.addVertex(matrix, maxX, maxY, z).setColor(color);
        buffer.addVertex(matrix, maxX, minY, z).setColor(color);
    }

    public void fillGradient(int x1, int y1, int x2, int y2, int colorFrom, int colorTo) {
        fillGradient(x1, y1, x2, y2, 0, colorFrom, colorTo);
    }

    /**
     * Fills with colorFrom only and ignores colorTo, where the game blends from colorFrom at the
     * top to colorTo at the bottom.
     */
    public void fillGradient(int x1, int y1, int x2, int y2, int z, int colorFrom, int colorTo) {
        fill(x1, y1, x2, y2, z, colorFrom);
    }

    public void renderOutline(int x, int y, int width, int height, int color) {
        fill(x, y, x + width, y + 1, color);
        fill(x, y + height - 1, x + width, y + height, color);
        fill(x, y + 1, x + 1, y + height - 1, color);
        fill(x + width - 1, y + 1, x + width, y + height - 1, color);
    }

    public void drawCenteredString(Font font, String text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        drawCenteredString(font, text.getString(), x, y, color);
    }

    public int drawString(Font font, String text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        return drawString(font, text, (float) x, (float) y, color, dropShadow);
    }

    public int drawString(Font font, String text, float x, float y, int color, boolean dropShadow) {
        if (text == null) {
            return 0;
        }
        drawnText.add(text);
        return font.drawInBatch(text, x, y, color, dropShadow, pose.last().pose(), bufferSource, Font.DisplayMode.NORMAL,
                0, 15728880);
    }

    public int drawString(Font font, Component text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        return drawString(font, text.getString(), x, y, color, dropShadow);
    }

    public void drawWordWrap(Font font, FormattedText text, int x, int y, int lineWidth, int color) {
        for (String line : font.splitLines(text.getString(), lineWidth)) {
            drawString(font, line, x, y, color, false);
            y += font.lineHeight;
        }
    }

    /**
     * Every blit here only counts the call in blits and draws nothing, unlike the game, which
     * draws the textured quad.
     */
    public void blit(int x, int y, int blitOffset, int width, int height, TextureAtlasSprite sprite) {
        blits++;
    }

    public void blit(int x, int y, int blitOffset, int width, int height, TextureAtlasSprite sprite, float red,
            float green, float blue, float alpha) {
        blits++;
    }

    public void blit(ResourceLocation atlasLocation, int x, int y, int uOffset, int vOffset, int uWidth, int vHeight) {
        blit(atlasLocation, x, y, 0, uOffset, vOffset, uWidth, vHeight, 256, 256);
    }

    public void blit(ResourceLocation atlasLocation, int x, int y, int blitOffset, float uOffset, float vOffset,
            int uWidth, int vHeight, int textureWidth, int textureHeight) {
        RenderSystem.setShaderTexture(0, atlasLocation);
        blits++;
    }

    public void blit(ResourceLocation atlasLocation, int x, int y, int width, int height, float uOffset, float vOffset,
            int uWidth, int vHeight, int textureWidth, int textureHeight) {
        blit(atlasLocation, x, y, 0, uOffset, vOffset, uWidth, vHeight, textureWidth, textureHeight);
    }

    public void blit(ResourceLocation atlasLocation, int x, int y, float uOffset, float vOffset, int width, int height,
            int textureWidth, int textureHeight) {
        blit(atlasLocation, x, y, 0, uOffset, vOffset, width, height, textureWidth, textureHeight);
    }

    public void blitSprite(ResourceLocation sprite, int x, int y, int width, int height) {
        blits++;
    }

    public void renderItem(ItemStack stack, int x, int y) {
        renderItem(minecraft.player, stack, x, y, 0);
    }

    public void renderItem(ItemStack stack, int x, int y, int seed) {
        renderItem(minecraft.player, stack, x, y, seed);
    }

    /**
     * guiOffset is ignored; the game adds it to the item's depth for 3D models.
     */
    public void renderItem(ItemStack stack, int x, int y, int seed, int guiOffset) {
        renderItem(minecraft.player, stack, x, y, seed);
    }

    public void renderFakeItem(ItemStack stack, int x, int y) {
        renderItem(null, stack, x, y, 0);
    }

    public void renderItem(LivingEntity entity, ItemStack stack, int x, int y, int seed) {
        if (stack.isEmpty()) {
            return;
        }
        drawnItems.add(stack);
        pose.pushPose();
        pose.translate(x + 8, y + 8, 150);
        pose.scale(16.0F, -16.0F, 16.0F);
        minecraft.getItemRenderer().render(stack, net.minecraft.world.item.ItemDisplayContext.GUI, false, pose,
                bufferSource, 15728880, net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY,
                minecraft.getItemRenderer().getModel(stack, minecraft.level, entity, seed));
        pose.popPose();
    }

    public void renderItemDecorations(Font font, ItemStack stack, int x, int y) {
        renderItemDecorations(font, stack, x, y, null);
    }

    public void renderItemDecorations(Font font, ItemStack stack, int x, int y, String text) {
        if (!stack.isEmpty() && (stack.getCount() != 1 || text != null)) {
            // The count starts at x + 17, where the game right-aligns it to end there; the
            // durability bar and cooldown overlay the game also draws are left out.
            drawString(font, text == null ? String.valueOf(stack.getCount()) : text, x + 19 - 2, y + 6 + 3, 0xFFFFFF, true);
        }
    }

    public void renderTooltip(Font font, ItemStack stack, int mouseX, int mouseY) {
        renderComponentTooltip(font, Screen.getTooltipFromItem(minecraft, stack), mouseX, mouseY, stack);
    }

    public void renderTooltip(Font font, List<Component> lines, Optional<TooltipComponent> image, int mouseX,
            int mouseY) {
        renderComponentTooltip(font, lines, mouseX, mouseY);
    }

    public void renderTooltip(Font font, Component text, int mouseX, int mouseY) {
        renderComponentTooltip(font, List.of(text), mouseX, mouseY);
    }

    /**
     * Tooltips are only recorded; the font and mouse position are ignored, and the image part
     * passed to renderTooltip is dropped.
     */
    public void renderComponentTooltip(Font font, List<Component> lines, int mouseX, int mouseY) {
        tooltips.add(List.copyOf(lines));
    }

    public void renderComponentTooltip(Font font, List<? extends FormattedText> lines, int mouseX, int mouseY,
            ItemStack stack) {
        List<Component> components = new ArrayList<>();
        for (FormattedText line : lines) {
            components.add(line instanceof Component c ? c : Component.literal(line.getString()));
        }
        tooltips.add(components);
    }
}

/*
 * Computes and draws the curved, optionally animated links between research-browser nodes. point()
 * gives a position along a bowed path between two ends. draw() samples that path and emits each
 * step as three stacked quads of shrinking width and rising opacity, then flushes them at once.
 */
package dev.dalmetec.tc4modern;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.RenderType;

import org.joml.Matrix4f;

/** Draws wavy connector lines between research browser nodes */
final class ResearchBrowserLines {
    record Point(float x, float y) {}

    /**
     * The bow is 12% of the distance, capped at 18; a length of 100 bows by 12. It is weighted by
     * sin(πt), so both ends stay exact. The offset is applied on y for mostly horizontal links and
     * on x otherwise, and animation adds a travelling wave of up to 1.2.
     */
    static Point point(float x, float y, float targetX, float targetY, float t, boolean animated, float ticks) {
        float dx = targetX - x, dy = targetY - y, bend = Math.min(18F, (float)Math.hypot(dx, dy) * .12F);
        float envelope = (float)Math.sin(Math.PI * t), wave = animated ? (float)Math.sin(ticks * .075F - t * 5F) * 1.2F * envelope * envelope : 0F;
        if(Math.abs(dx) >= Math.abs(dy)) return new Point(x + dx * t, y + dy * t + (bend + wave) * envelope);
        return new Point(x + dx * t + (bend + wave) * envelope, y + dy * t);
    }

    static void draw(GuiGraphics gui, int x, int y, int x2, int y2, int rgb, boolean animated, float ticks) {
        float length = (float)Math.hypot(x2 - x, y2 - y);
        if(length < .01F) return;

        // Uses at least 12 steps, or about one per unit of length, so short links still curve
        // smoothly.
        int steps = Math.max(12, (int)Math.ceil(length));
        VertexConsumer vertices = gui.bufferSource().getBuffer(RenderType.gui());
        Matrix4f matrix = gui.pose().last().pose();
        Point previous = point(x, y, x2, y2, 0F, animated, ticks);
        for(int i = 1; i <= steps; i++) {
            float t = (float)i / steps;
            Point next = point(x, y, x2, y2, t, animated, ticks);
            float dx = next.x - previous.x, dy = next.y - previous.y, segment = (float)Math.hypot(dx, dy);
            if(segment < .0001F) continue;

            // Unit normal to the segment; each quad spans ±half along it, giving a band centred on
            // the path.
            float nx = -dy / segment, ny = dx / segment;
            // Animated links pulse between alpha 0.36 and 0.60, in phase with the wave.
            float alpha = animated ? .48F + .12F * (float)Math.sin(ticks * .075F - t * 5F) : .55F;
            for(int layer = 0; layer < 3; layer++) {
                float half = layer == 0 ? 1.25F : layer == 1 ? .85F : .5F;
                // From the outer layer inward the opacities are 10%, 20% and 65% of alpha, making
                // a soft glow around a brighter core; rgb supplies the low 24 bits of each colour.
                int opacity = (int)(255F * alpha * (layer == 0 ? .10F : layer == 1 ? .20F : .65F));
                int color = (opacity << 24) | rgb;
                vertices.addVertex(matrix, previous.x + nx * half, previous.y + ny * half, 0F).setColor(color);
                vertices.addVertex(matrix, next.x + nx * half, next.y + ny * half, 0F).setColor(color);
                vertices.addVertex(matrix, next.x - nx * half, next.y - ny * half, 0F).setColor(color);
                vertices.addVertex(matrix, previous.x - nx * half, previous.y - ny * half, 0F).setColor(color);
            }
            previous = next;
        }
        // Flushing here draws the buffered quads before the caller renders anything on top.
        gui.flush();
    }
}

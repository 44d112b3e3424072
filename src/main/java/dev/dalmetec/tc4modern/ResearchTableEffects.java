/*
 * Draws a translucent blue band between two points, with an alpha that pulses with age.
 */
package dev.dalmetec.tc4modern;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.RenderType;

import org.joml.Matrix4f;

/** Draws the pulsing glow between two linked hexes. */
final class ResearchTableEffects {

    static void connection(GuiGraphics graphics, float ax, float ay, float bx, float by, float age) {
        float dx = bx - ax, dy = by - ay, length = (float) Math.hypot(dx, dy);
        // Near-zero lengths are skipped because the normal below divides by length.
        if (length < 1.0e-3F) {
            return;
        }
        // The unit normal times 1.5 gives a band 3 units wide.
        float nx = -dy / length * 1.5F, ny = dx / length * 1.5F;
        // Alpha swings between 0.3 and 0.9 of 255, about 76 to 229; adding ax shifts the phase, so
        // separate links pulse out of step.
        int alpha = (int) ((0.6F + (float) Math.sin(age + ax) * 0.3F) * 255.0F);
        int color = (alpha << 24) | 0x0099CC;
        VertexConsumer builder = graphics.bufferSource().getBuffer(RenderType.gui());
        Matrix4f matrix = graphics.pose().last().pose();
        builder.addVertex(matrix, ax + nx, ay + ny, 0).setColor(color);
        builder.addVertex(matrix, bx + nx, by + ny, 0).setColor(color);
        builder.addVertex(matrix, bx - nx, by - ny, 0).setColor(color);
        builder.addVertex(matrix, ax - nx, ay - ny, 0).setColor(color);
        // Flushing draws the quad immediately.
        graphics.flush();
    }
}

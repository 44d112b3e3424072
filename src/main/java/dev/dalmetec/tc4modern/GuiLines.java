/*
 * Rasterizes a straight line in GUI coordinates as one-pixel fills, stepping once per unit along
 * the longer axis.
 */
package dev.dalmetec.tc4modern;

import net.minecraft.client.gui.GuiGraphics;

final class GuiLines {
    private GuiLines() {
    }

    static void line(GuiGraphics graphics, int x0, int y0, int x1, int y1, int color) {
        int steps = Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0));
        // Equal endpoints draw nothing, not even one pixel, which also keeps the divisions below
        // from dividing by zero.
        if (steps == 0) return;
        for (int step = 0; step <= steps; step++) {
            // Integer division truncates; from (0,0) to (4,2), step 1 gives y = 2 / 4 = 0.
            int x = x0 + (x1 - x0) * step / steps;
            int y = y0 + (y1 - y0) * step / steps;
            graphics.fill(x, y, x + 1, y + 1, color);
        }
    }
}

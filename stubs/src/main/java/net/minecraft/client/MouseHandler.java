// Stand-in for net.minecraft.client.MouseHandler (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.client;

/** The mouse: a position that code and tests set, buttons, and whether the game has grabbed it. */
public class MouseHandler {
    public final Minecraft minecraft;
    public double xpos;
    public double ypos;
    public boolean mouseGrabbed;
    public boolean isLeftPressed;
    public boolean isRightPressed;
    public boolean isMiddlePressed;

    public MouseHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public double xpos() {
        return xpos;
    }

    public double ypos() {
        return ypos;
    }

    public void setPos(double x, double y) {
        this.xpos = x;
        this.ypos = y;
    }

    /** The window's cursor callback: the new position, and for an open screen a move (and a drag while a button is held). */
    public void onMove(long window, double x, double y) {
        var screen = minecraft.screen;
        if (screen != null && !mouseGrabbed) {
            var w = minecraft.getWindow();
            double sx = (double) w.getGuiScaledWidth() / w.getScreenWidth(), sy = (double) w.getGuiScaledHeight() / w.getScreenHeight();
            screen.mouseMoved(x * sx, y * sy);
            int button = isLeftPressed ? 0 : isRightPressed ? 1 : isMiddlePressed ? 2 : -1;
            if (button >= 0) {
                screen.mouseDragged(x * sx, y * sy, button, (x - xpos) * sx, (y - ypos) * sy);
            }
        }
        this.xpos = x;
        this.ypos = y;
    }

    public boolean isMouseGrabbed() {
        return mouseGrabbed;
    }

    public void grabMouse() {
        if (minecraft.isWindowActive() && !mouseGrabbed) {
            this.mouseGrabbed = true;
            this.xpos = minecraft.getWindow().getScreenWidth() / 2.0;
            this.ypos = minecraft.getWindow().getScreenHeight() / 2.0;
        }
    }

    public void releaseMouse() {
        if (mouseGrabbed) {
            this.mouseGrabbed = false;
            this.xpos = minecraft.getWindow().getScreenWidth() / 2.0;
            this.ypos = minecraft.getWindow().getScreenHeight() / 2.0;
        }
    }

    public boolean isLeftPressed() {
        return isLeftPressed;
    }

    public boolean isRightPressed() {
        return isRightPressed;
    }
}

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

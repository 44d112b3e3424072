// Stand-in for org.lwjgl.glfw.GLFW (LWJGL): not the real class; only what tc4modern calls.
package org.lwjgl.glfw;

import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;

/**
 * The window system binding, without a native library: the stand-in has no display and no real window, so it runs on
 * GLFW's null platform, and the mouse buttons are those of the stand-in client's {@link MouseHandler}.
 */
public class GLFW {
    public static final int GLFW_RELEASE = 0;
    public static final int GLFW_PRESS = 1;
    public static final int GLFW_KEY_F = 70;
    public static final int GLFW_KEY_G = 71;
    public static final int GLFW_KEY_H = 72;
    public static final int GLFW_KEY_F10 = 299;
    public static final int GLFW_MOUSE_BUTTON_LEFT = 0;
    public static final int GLFW_MOUSE_BUTTON_RIGHT = 1;
    public static final int GLFW_PLATFORM_X11 = 0x00060004;
    public static final int GLFW_PLATFORM_NULL = 0x00060005;

    /** Whether the mouse button is held ({@link #GLFW_PRESS}) or not, as the client's mouse has it. */
    public static int glfwGetMouseButton(long window, int button) {
        MouseHandler mouse = Minecraft.getInstance().mouseHandler;
        boolean held = button == GLFW_MOUSE_BUTTON_LEFT ? mouse.isLeftPressed()
                : button == GLFW_MOUSE_BUTTON_RIGHT ? mouse.isRightPressed() : mouse.isMiddlePressed;
        return held ? GLFW_PRESS : GLFW_RELEASE;
    }

    /** The platform GLFW runs on: the null platform, which has no display. */
    public static int glfwGetPlatform() {
        return GLFW_PLATFORM_NULL;
    }

    /** Moves the window on the desktop; the stand-in's window is on none, so nothing moves. */
    public static void glfwSetWindowPos(long window, int x, int y) {
    }
}

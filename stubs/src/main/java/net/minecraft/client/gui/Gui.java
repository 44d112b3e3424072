// Stand-in for net.minecraft.client.gui.Gui (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.client.gui;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.network.chat.Component;

/** The in-game overlay: the chat, the action bar message and a tick counter. Rendering draws nothing. */
public class Gui {
    public final Minecraft minecraft;
    public final ChatComponent chat;
    public int tickCount;
    public Component overlayMessageString;
    public int overlayMessageTime;
    public Component title;
    public Component subtitle;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
        this.chat = new ChatComponent(minecraft);
    }

    public ChatComponent getChat() {
        return chat;
    }

    public int getGuiTicks() {
        return tickCount;
    }

    public void setOverlayMessage(Component message, boolean animateColor) {
        this.overlayMessageString = message;
        this.overlayMessageTime = 60;
    }

    public void setTitle(Component title) {
        this.title = title;
    }

    public void setSubtitle(Component subtitle) {
        this.subtitle = subtitle;
    }

    /**
     * Unlike the game's Gui, which counts the overlay message down only when not paused, this stub
     * counts it down while paused too.
     */
    public void tick(boolean paused) {
        if (overlayMessageTime > 0 && --overlayMessageTime == 0) {
            overlayMessageString = null;
        }
        if (!paused) {
            tickCount++;
        }
    }

    public void render(GuiGraphics guiGraphics, DeltaTracker deltaTracker) {
    }
}

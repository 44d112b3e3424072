// Stand-in for net.minecraft.client.GuiMessage (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.client;

import net.minecraft.network.chat.Component;

/** A chat line: the tick it was added and its text. */
public class GuiMessage {
    public final int addedTime;
    public final Component content;

    public GuiMessage(int addedTime, Component content) {
        this.addedTime = addedTime;
        this.content = content;
    }

    public int addedTime() {
        return addedTime;
    }

    public Component content() {
        return content;
    }
}

// Stand-in for net.minecraft.client.gui.components.ChatComponent (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.GuiMessage;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import java.util.ArrayList;
import java.util.List;

/** The chat: every message shown (newest first) and the lines the player sent. */
public class ChatComponent {
    public final Minecraft minecraft;
    public final List<String> recentChat = new ArrayList<>();
    public final List<GuiMessage> allMessages = new ArrayList<>();

    public ChatComponent(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void addMessage(Component message) {
        // Unlike Minecraft, the message is not wrapped into display lines here, and it is not
        // written to the log.
        allMessages.add(0, new GuiMessage(minecraft.gui == null ? 0 : minecraft.gui.getGuiTicks(), message));
        while (allMessages.size() > 100) {
            allMessages.remove(allMessages.size() - 1);
        }
    }

    public void addRecentChat(String message) {
        if (recentChat.isEmpty() || !recentChat.get(recentChat.size() - 1).equals(message)) {
            recentChat.add(message);
        }
    }

    public List<String> getRecentChat() {
        return recentChat;
    }

    public void clearMessages(boolean clearSentMsgHistory) {
        allMessages.clear();
        if (clearSentMsgHistory) {
            recentChat.clear();
        }
    }
}

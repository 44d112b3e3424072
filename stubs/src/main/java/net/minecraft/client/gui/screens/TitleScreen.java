// Stand-in for net.minecraft.client.gui.screens.TitleScreen (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

/** The main menu, shown until a world is joined. */
public class TitleScreen extends Screen {
    public TitleScreen() {
        super(Component.translatable("narrator.screen.title"));
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }
}

// Stand-in for net.minecraft.client.gui.screens.options.OptionsSubScreen (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.client.gui.screens.options;

import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** An options page: closing it saves the options and goes back to the page it came from. */
public abstract class OptionsSubScreen extends Screen {
    public final Screen lastScreen;
    public final Options options;

    public OptionsSubScreen(Screen lastScreen, Options options, Component title) {
        super(title);
        this.lastScreen = lastScreen;
        this.options = options;
    }

    @Override
    public void removed() {
        options.save();
    }

    @Override
    public void onClose() {
        minecraft.setScreen(lastScreen);
    }
}

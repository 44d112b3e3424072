// Stand-in for net.minecraft.client.gui.screens.options.controls.ControlsScreen (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.client.gui.screens.options.controls;

import net.minecraft.client.Options;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.OptionsSubScreen;
import net.minecraft.network.chat.Component;

/** The controls page, with a button to the key bindings. */
public class ControlsScreen extends OptionsSubScreen {
    public ControlsScreen(Screen lastScreen, Options options) {
        super(lastScreen, options, Component.translatable("controls.title"));
    }

    @Override
    protected void init() {
        addRenderableWidget(Button.builder(Component.translatable("controls.keybinds"),
                button -> minecraft.setScreen(new KeyBindsScreen(this, options))).bounds(width / 2 - 155, 48, 150, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), button -> onClose())
                .bounds(width / 2 - 100, height - 27, 200, 20).build());
    }
}

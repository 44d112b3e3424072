// Stand-in for net.minecraft.client.gui.screens.options.controls.KeyBindsScreen (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.client.gui.screens.options.controls;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.components.AbstractSelectionList;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.OptionsSubScreen;
import net.minecraft.network.chat.Component;

import java.util.Arrays;

/** The key bindings page: a scrolling list with a row for every key mapping, by category. */
public class KeyBindsScreen extends OptionsSubScreen {
    public KeyBindsList keyBindsList;

    public KeyBindsScreen(Screen lastScreen, Options options) {
        super(lastScreen, options, Component.translatable("controls.keybinds.title"));
    }

    @Override
    protected void init() {
        this.keyBindsList = addRenderableWidget(new KeyBindsList(minecraft, width, height - 64, 32, options));
    }

    /** The rows of the key binding list, one per mapping, sorted by category then name. */
    public static class KeyBindsList extends AbstractSelectionList<KeyMapping> {
        public KeyBindsList(Minecraft minecraft, int width, int height, int y, Options options) {
            super(minecraft, width, height, y, 20);
            KeyMapping[] mappings = options.keyMappings.clone();
            Arrays.sort(mappings);
            for (KeyMapping mapping : mappings) {
                addEntry(mapping);
            }
        }
    }
}

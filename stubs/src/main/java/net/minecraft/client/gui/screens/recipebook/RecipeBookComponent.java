// Stand-in for net.minecraft.client.gui.screens.recipebook.RecipeBookComponent (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.client.gui.screens.recipebook;

/** The recipe book panel of the inventory: only whether it is shown. */
public class RecipeBookComponent {
    public boolean visible;

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void toggleVisibility() {
        setVisible(!visible);
    }
}

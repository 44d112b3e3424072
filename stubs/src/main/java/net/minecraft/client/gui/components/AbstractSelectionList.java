// Stand-in for net.minecraft.client.gui.components.AbstractSelectionList (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

import java.util.ArrayList;
import java.util.List;

/** A scrolling list of equal-height entries; the scroll amount is kept within the list's overflow. */
public abstract class AbstractSelectionList<E> extends AbstractWidget {
    public final Minecraft minecraft;
    public final int itemHeight;
    public final List<E> children = new ArrayList<>();
    public double scrollAmount;
    public E selected;

    public AbstractSelectionList(Minecraft minecraft, int width, int height, int y, int itemHeight) {
        super(0, y, width, height, Component.empty());
        this.minecraft = minecraft;
        this.itemHeight = itemHeight;
    }

    public List<E> children() {
        return children;
    }

    public int addEntry(E entry) {
        children.add(entry);
        return children.size() - 1;
    }

    public void clearEntries() {
        children.clear();
        selected = null;
    }

    public E getSelected() {
        return selected;
    }

    public void setSelected(E entry) {
        this.selected = entry;
    }

    public int getItemCount() {
        return children.size();
    }

    /**
     * Adds 4, where the game adds the header height, which is 0 unless a header is set.
     */
    public int getMaxPosition() {
        return children.size() * itemHeight + 4;
    }

    public int getMaxScroll() {
        return Math.max(0, getMaxPosition() - (height - 4));
    }

    public double getScrollAmount() {
        return scrollAmount;
    }

    public void setScrollAmount(double scroll) {
        this.scrollAmount = Mth.clamp(scroll, 0.0, getMaxScroll());
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        setScrollAmount(getScrollAmount() - scrollY * itemHeight / 2.0);
        return true;
    }

    /**
     * Draws nothing; the game draws the entries and the scrollbar here.
     */
    @Override
    protected void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
    }
}

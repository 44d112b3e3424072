// Stand-in for net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.client.gui.screens.inventory.tooltip;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.neoforged.neoforge.client.event.RegisterClientTooltipComponentFactoriesEvent;
import org.joml.Matrix4f;

import java.util.function.Function;

/** One part of a tooltip on the client: its size and what it draws. */
public interface ClientTooltipComponent {
    int getHeight();

    int getWidth(Font font);

    default void renderText(Font font, int mouseX, int mouseY, Matrix4f matrix, MultiBufferSource.BufferSource bufferSource) {
    }

    default void renderImage(Font font, int x, int y, GuiGraphics guiGraphics) {
    }

    /** The client part for tooltip data, made by the factory registered for its class. */
    @SuppressWarnings("unchecked")
    static ClientTooltipComponent create(TooltipComponent component) {
        Function<TooltipComponent, ClientTooltipComponent> factory =
                (Function<TooltipComponent, ClientTooltipComponent>) RegisterClientTooltipComponentFactoriesEvent.FACTORIES
                        .get(component.getClass());
        if (factory == null) {
            throw new IllegalArgumentException("Unknown TooltipComponent");
        }
        return factory.apply(component);
    }
}

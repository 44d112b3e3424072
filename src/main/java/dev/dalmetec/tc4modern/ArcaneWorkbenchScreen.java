/*
 * Client screen for the arcane workbench: draws the background, the vis cost of the matched arcane
 * recipe around the grid, and a greyed-out preview when the wand cannot pay. Research comes from
 * the client's synced knowledge, so the recipe shown follows what the client currently knows.
 */
package dev.dalmetec.tc4modern;

import com.mojang.blaze3d.systems.RenderSystem;

import java.text.DecimalFormat;
import java.util.ArrayList;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.common.lib.vis.ArcaneCostVisuals;

public final class ArcaneWorkbenchScreen extends AbstractContainerScreen<ArcaneWorkbenchMenu> {
    private static final ResourceLocation BACKGROUND = ResourceLocation.fromNamespaceAndPath("tc4modern", "textures/gui/gui_arcaneworkbench.png");

    public ArcaneWorkbenchScreen(ArcaneWorkbenchMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        imageWidth = 190;
        imageHeight = 234;
    }

    protected void renderBg(GuiGraphics graphics, float partial, int mouseX, int mouseY) {
        graphics.blit(BACKGROUND, leftPos, topPos, 0, 0, imageWidth, imageHeight, 256, 256);
        // Wraps a copy of the synced knowledge under tc4modern_knowledge, the key under which
        // ResearchProgress.completed reads it here.
        CompoundTag synchronizedKnowledge = new CompoundTag();
        synchronizedKnowledge.put("tc4modern_knowledge", ClientKnowledge.knowledge.copy());
        ArcaneRecipes.Entry recipe = ArcaneRecipes.find(menu.grid.getItems(), ResearchProgress.completed(synchronizedKnowledge));
        if (recipe == null) return;
        ItemStack wand = menu.table.getItem(9);
        ArrayList<Aspect> primals = Aspect.getPrimalAspects();
        for (int index = 0; index < primals.size(); index++) {
            Aspect aspect = primals.get(index);
            int base = recipe.cost().getAmount(aspect);
            if (base <= 0) continue;
            // The cost shown is the base amount times the wand's crafting modifier for that
            // aspect, or just the base with no wand. Example: base 25 with modifier 0.9 shows
            // "22.5".
            float amount = base * (WandData.isWand(wand) ? WandData.craftingModifier(wand, minecraft.player, aspect) : 1.0F);
            int[] position = ArcaneCostVisuals.LOCATIONS[index];
            int x = leftPos + position[0] - 8;
            int y = topPos + position[1] - 8;
            int color = aspect.getColor();
            // Stored vis is compared against the amount times 100, so the 22.5 above needs at
            // least 2250 stored to count as complete.
            boolean complete = WandData.isWand(wand) && WandData.get(wand, aspect) >= (int) (amount * 100.0F);
            float alpha = ArcaneCostVisuals.alpha(minecraft.player.tickCount, index, complete);
            // Splits the packed RGB colour into channels; 0xFF8000 gives 1.0, about 0.5 and 0.0.
            // The tint is reset right after so later draws are not coloured.
            RenderSystem.setShaderColor((color >> 16 & 0xff) / 255.0F, (color >> 8 & 0xff) / 255.0F, (color & 0xff) / 255.0F, alpha);
            graphics.blit(aspect.getImage(), x, y, 0, 0, 16, 16, 16, 16);
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
            graphics.drawString(font, new DecimalFormat("0.##").format(amount), x + 9, y + 9, 0xffffff);
        }
        // If the wand cannot pay, the output still shows at the result slot position, under a
        // translucent grey fill with a warning above it.
        if (!WandData.consumeCrafting(wand, recipe.cost(), false, minecraft.player)) {
            graphics.renderItem(recipe.output(), leftPos + 160, topPos + 64);
            graphics.fill(leftPos + 160, topPos + 64, leftPos + 176, topPos + 80, 0x99505050);
            graphics.drawCenteredString(font, Component.translatable("gui.tc4modern.insufficient_vis"), leftPos + 168, topPos + 46, 0xee6e6e);
        }
    }

    /**
     * Left empty so the default title and inventory labels are not drawn.
     */
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {}

    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partial) {
        super.render(graphics, mouseX, mouseY, partial);
        // Tooltips are drawn after everything else so they appear on top.
        renderTooltip(graphics, mouseX, mouseY);
    }
}

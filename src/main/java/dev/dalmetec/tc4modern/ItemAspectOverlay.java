/*
 * Draws a grid of aspect icons beside the hovered slot of any container screen after it renders,
 * but only for items whose scan key is recorded in the client knowledge. tags() turns a stack into
 * Tag records in the order getAspectsSortedAmount gives, each marked known when the player has
 * discovered that aspect. render() decides visibility, lays the grid out and draws it. It clears
 * last at the start of every event and sets it only after a full draw, so other code can read what
 * the latest frame showed.
 */
package dev.dalmetec.tc4modern;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ScreenEvent;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.aspects.AspectList;
import thaumcraft.common.lib.research.PlayerKnowledge;

/**
 * Ambient item-aspect overlay for hovered container slots.
 *
 * <p>Aspects appear only once the player's thaumometer has recorded that exact
 * item. Undiscovered aspects are masked in the position of their tag.</p>
 */
@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT)
final class ItemAspectOverlay {
    /**
     * Counts frames in which a grid was actually drawn.
     */
    static int rendered;

    /**
     * When known is false, render draws the unknown placeholder in place of the icon and amount.
     */
    record Tag(Aspect aspect, int amount, boolean known) {}

    static List<Tag> last = List.of();

    /**
     * Exclusive-or of Shift and the display_aspects preference: with the preference off, tags show
     * only while Shift is held; with it on, they show unless Shift is held.
     */
    static boolean show(boolean shift) {
        return shift != WarpClientConfig.displayAspects();
    }

    static List<Tag> tags(ItemStack stack, Level level, CompoundTag knowledge) {
        ScanTarget target = ScanTarget.item(stack, level);
        // An unscanned item yields an empty list, which render treats as nothing to draw.
        if (!ResearchKnowledge.isScanned(knowledge, target.knowledgeKey())) return List.of();

        AspectList all = new AspectList();
        target.aspects().forEach((key, amount) -> {
            // Keys that Aspect.getAspect cannot resolve return null and are left out of the list.
            Aspect aspect = Aspect.getAspect(key);
            if (aspect != null) all.add(aspect, amount);
        });

        // Wrap the client knowledge in a transient tag so it can be loaded as
        // PlayerKnowledge.
        CompoundTag data = new CompoundTag();
        data.put("tc4modern_knowledge", knowledge);
        PlayerKnowledge player = ResearchKnowledge.load(data);

        // Discovery is looked up under the "current" key.
        return Arrays.stream(all.getAspectsSortedAmount())
                .map(aspect -> new Tag(aspect, all.getAmount(aspect),
                        player.hasDiscoveredAspect("current", aspect)))
                .toList();
    }

    @SubscribeEvent
    static void render(ScreenEvent.Render.Post event) {
        Minecraft mc = Minecraft.getInstance();
        last = List.of();
        if (mc.player == null || mc.level == null
                || !(event.getScreen() instanceof AbstractContainerScreen<?> screen)) return;
        if (!show(Screen.hasShiftDown())
                || mc.player.containerMenu.getCarried().is(TC4Modern.THAUMOMETER.get())) return;
        Slot slot = screen.getSlotUnderMouse();
        if (slot == null || !slot.hasItem()) return;
        List<Tag> tags = tags(slot.getItem(), mc.level, ClientKnowledge.knowledge);
        if (tags.isEmpty()) return;

        GuiGraphics gui = event.getGuiGraphics();
        // Fits as many 18-pixel columns as the width allows after an 8-pixel margin, capped at the
        // tag count and at least 1. For example, 5 tags at width 60 give 52/18 = 2 columns, and
        // rows = (5+1)/2 = 3.
        int columns = Math.max(1, Math.min(tags.size(), (screen.width - 8) / 18));
        int rows = (tags.size() + columns - 1) / columns;
        // Places the grid 9 px right of and 34 px above the cursor, clamped to a 4-pixel margin;
        // when the grid is wider than the screen, the lower bound of 4 wins.
        int x = Math.max(4, Math.min(event.getMouseX() + 9, screen.width - columns * 18 - 4));
        int y = Math.max(4, Math.min(event.getMouseY() - 34, screen.height - rows * 20 - 4));
        gui.pose().pushPose();
        // Moves the drawing forward in depth so the icons lie over what the screen already drew.
        gui.pose().translate(0.0F, 0.0F, 500.0F);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        for (int i = 0; i < tags.size(); i++) {
            Tag tag = tags.get(i);
            int bx = x + (i % columns) * 18, by = y + (i / columns) * 20;
            // The 20×20 backing is offset by 2 pixels so it frames the 16-pixel icon.
            gui.blit(AlchemyContent.id("textures/aspects/_back.png"), bx - 2, by - 2,
                    20, 20, 0.0F, 0.0F, 16, 16, 16, 16);
            if (tag.known) RecipeBookBridge.drawTag(gui, tag.aspect, tag.amount, bx, by);
            else gui.blit(AlchemyContent.id("textures/aspects/_unknown.png"), bx, by,
                    0.0F, 0.0F, 16, 16, 16, 16);
        }
        // Restores the white shader colour so a tint left by drawing does not carry into later
        // rendering.
        RenderSystem.setShaderColor(1, 1, 1, 1);
        gui.pose().popPose();
        // Published only after drawing completes; any early return leaves it empty.
        last = tags;
        rendered++;
    }
}

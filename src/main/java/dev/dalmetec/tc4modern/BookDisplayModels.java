/*
 * Registers a set of standalone book models during model loading on the mod bus, then draws book
 * icons by name in GUI space. Most names render their baked standalone model through the item
 * renderer, with a stone stack used only as the carrier. "deconstructor" is drawn as its real
 * item, "aura_node" as an animated node built from sprite layers, and "node_jar" as its model with
 * a smaller node on top. A model name must have been registered here for draw to find it.
 */
package dev.dalmetec.tc4modern;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ModelEvent;

import org.joml.Quaternionf;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.aspects.AspectList;
import thaumcraft.api.nodes.NodeType;
import thaumcraft.common.lib.vis.NodeVisuals;

/** Standalone models drawn as icons in the research book. */
@EventBusSubscriber(modid = "tc4modern", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
final class BookDisplayModels {
    /**
     * Turns an icon name into a standalone model location under the book/ path.
     */
    static ModelResourceLocation id(String name) {
        return ModelResourceLocation.standalone(ResearchBookText.texture("book/" + name));
    }

    @SubscribeEvent
    public static void models(ModelEvent.RegisterAdditional event) {
        for (String name : List.of("arcane_workbench", "lava", "salts", "spa", "jar_void", "tallowblock",
                "alchemyblock", "brainbox", "centrifuge", "crystalizer", "tube_valve", "tube_filter",
                "tube_buffer", "tube_restrict", "tube_oneway"))
            event.register(id(name));
        event.register(id("deconstructor"));
        event.register(id("node_jar"));
        for (int i = 0; i < 7; i++) event.register(id("cluster_" + i));
    }

    /** Draws the named book icon as a 16x16 GUI item at x, y. */
    static void draw(GuiGraphics gui, String name, int x, int y) {
        // aura_node has no model; it is drawn as a node centred in the 16 by 16 slot.
        if (name.equals("aura_node")) { node(gui, x + 8, y + 8, 12); return; }
        if (name.equals("deconstructor")) {
            gui.renderItem(new ItemStack((ItemLike) BasicsContent.DECONSTRUCTOR.get()), x, y);
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        BakedModel model = mc.getModelManager().getModel(id(name));
        gui.pose().pushPose();
        // Moves to the slot centre and raises z to 150 so the model draws above the flat GUI
        // layer.
        gui.pose().translate(x + 8, y + 8, 150);
        // The negative Y scale flips the model's upward axis to match the GUI's downward Y.
        gui.pose().scale(16, -16, 16);
        Lighting.setupFor3DItems();
        // The stone stack only carries the call, because the supplied model is what gets drawn;
        // 0xF000F0 is full block and sky light.
        mc.getItemRenderer().render(new ItemStack(Items.STONE), ItemDisplayContext.GUI, false,
            gui.pose(), gui.bufferSource(), 0xF000F0, OverlayTexture.NO_OVERLAY, model);
        // Flushes while this pose is still pushed, so the model is drawn before anything layered
        // after it, such as the jar's node.
        gui.flush();
        gui.pose().popPose();
        if (name.equals("node_jar")) node(gui, x + 8, y + 8, 7);
    }

    /** Draws an animated aura node centred on x, y. */
    private static void node(GuiGraphics gui, int x, int y, int size) {
        Minecraft mc = Minecraft.getInstance();
        // Four primal aspects of 40 each give the node a fixed colour mix.
        var aspects = new AspectList().add(Aspect.AIR, 40)
            .add(Aspect.FIRE, 40).add(Aspect.WATER, 40)
            .add(Aspect.EARTH, 40);
        // Time comes from System.nanoTime, so the node keeps animating even with no player, when
        // the tick count falls back to 0.
        var parts = NodeVisuals.layers(System.nanoTime(), 0,
            mc.player == null ? 0 : mc.player.tickCount, 0, 64, true, aspects, NodeType.NORMAL, null);
        for (var part : parts) {
            int c = part.color();
            // Example: size 12 with part scale 1.0 gives a 24-pixel-wide sprite.
            float width = size * part.scale() * 2.0f;
            RenderSystem.enableBlend();
            RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA,
                part.additive() ? GlStateManager.DestFactor.ONE : GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
            RenderSystem.setShaderColor((c >> 16 & 255) / 255f, (c >> 8 & 255) / 255f,
                (c & 255) / 255f, Math.min(0.45f, part.alpha() * 0.35f));
            gui.pose().pushPose();
            gui.pose().translate(x, y, 180);
            gui.pose().mulPose(new Quaternionf().rotationZ(part.angle()));
            // Shrinks the 64-pixel frame to the computed width, and the blit at -32,-32 keeps it
            // centred on the rotation point.
            gui.pose().scale(width / 64.0f, width / 64.0f, 1);
            // frame picks the 64-pixel column and strip picks the row on the 2048 by 2048 sheet.
            gui.blit(ResearchBookText.texture("textures/misc/nodes.png"), -32, -32,
                part.frame() * 64, part.strip() * 64, 64, 64, 2048, 2048);
            gui.pose().popPose();
        }
        // Resets the shared colour and blend state so later GUI drawing is not tinted or blended.
        RenderSystem.setShaderColor(1,1,1,1); RenderSystem.defaultBlendFunc();
    }
}

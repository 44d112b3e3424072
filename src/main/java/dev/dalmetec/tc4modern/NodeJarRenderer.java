/*
 * Draws a placed jar's stored node inside the block from its snapshot. render hands the snapshot
 * and the block centre to draw. draw decodes the aspects, type and modifier, builds the node
 * layers and passes them to AuraNodeRenderer.renderLayers at quarter scale around the block
 * centre.
 */
package dev.dalmetec.tc4modern;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.phys.Vec3;

import thaumcraft.api.aspects.AspectList;
import thaumcraft.api.nodes.NodeModifier;
import thaumcraft.api.nodes.NodeType;
import thaumcraft.common.lib.vis.NodeVisuals;

public final class NodeJarRenderer implements BlockEntityRenderer<NodeJarEntity> {
    public NodeJarRenderer(BlockEntityRendererProvider.Context context) {
    }

    static void draw(CompoundTag nbt, float partial, PoseStack poses, MultiBufferSource buffers, Vec3 position) {
        var mc = Minecraft.getInstance();
        // The layer timing uses the player's tickCount, so nothing is drawn when there is no
        // player.
        if (mc.player == null) return;
        var aspects = new AspectList();
        aspects.readFromNBT(nbt);
        var typeValue = nbt.getByte("type");
        var modifierValue = nbt.contains("modifier") ? nbt.getByte("modifier") : -1;
        // An out-of-range type falls back to NORMAL. A missing or out-of-range modifier becomes
        // null.
        var type = typeValue >= 0 && typeValue < NodeType.values().length ? NodeType.values()[typeValue] : NodeType.NORMAL;
        var modifier = modifierValue >= 0 && modifierValue < NodeModifier.values().length ? NodeModifier.values()[modifierValue] : null;
        var layers = NodeVisuals.layers(System.nanoTime(), (int) position.x, mc.player.tickCount, 0,
            32, true, aspects, type, modifier);
        poses.pushPose();
        poses.translate(.5, .5, .5);
        // Quarter scale keeps the node inside the glass.
        poses.scale(.25f, .25f, .25f);
        AuraNodeRenderer.renderLayers(layers, partial, poses, buffers, position, true);
        poses.popPose();
    }

    @Override
    public void render(NodeJarEntity entity, float partial, PoseStack poses, MultiBufferSource buffers, int light, int overlay) {
        draw(entity.snapshot, partial, poses, buffers, entity.getBlockPos().getCenter());
    }
}

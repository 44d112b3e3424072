/*
 * Draws pods from age 2 up as two translucent boxes hanging below the block. A pulse from the
 * player's tick count makes the inner box breathe and glow. The outer box is tinted on a blend
 * from a base colour towards the aspect colour as the pod ages.
 */
package dev.dalmetec.tc4modern;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;

public final class ManaPodRenderer implements BlockEntityRenderer<ManaPodEntity>
{
	private final ModelPart inner;
	private final ModelPart outer;

	public ManaPodRenderer(BlockEntityRendererProvider.Context ctx)
	{
		MeshDefinition mesh = new MeshDefinition();
		// The inner box is 4x5x4 and the outer 7x9x7, both on a 32x32 texture.
		mesh.getRoot().addOrReplaceChild("inner", CubeListBuilder.create()
			.texOffs(0, 0).mirror().addBox(-2f, 0f, -2f, 4f, 5f, 4f), PartPose.ZERO);
		mesh.getRoot().addOrReplaceChild("outer", CubeListBuilder.create()
			.texOffs(0, 0).mirror().addBox(-3.5f, 0f, -3.5f, 7f, 9f, 7f), PartPose.ZERO);
		var baked = LayerDefinition.create(mesh, 32, 32).bakeRoot();
		inner = baked.getChild("inner");
		outer = baked.getChild("outer");
	}

	@Override
	public void render(ManaPodEntity pod, float partialTicks, PoseStack pose, MultiBufferSource buffers,
		int light, int overlay)
	{
		int age = pod.getBlockState().getValue(ManaPodBlock.AGE);
		if(age < 2)
			return;
		var mc = Minecraft.getInstance();
		// The player's tick count serves as the clock, and 0 is used when there is no player.
		float e = (mc.player == null ? 0 : mc.player.tickCount) + partialTicks;
		// The position hash shifts each pod's phase, and pulse swings between 0.8 and 1.0.
		float pulse = (float) Math.sin((e + pod.getBlockPos().hashCode() % 100) / 8f) * 0.1f + 0.9f;

		// blend from the base colour towards the aspect colour as the pod ages
		int endColour = 2465141;
		int color = endColour;
		if(pod.aspect != null)
		{
			int aColor = pod.aspect.getColor();
			if(age == 7)
				color = aColor;
			else
			{
				// Each channel is (base + aspect * mix) / (mix + 1). Age 2 gives the base colour;
				// age 4 gives mix 2, so each channel is (base + 2 * aspect) / 3.
				int mix = age - 2;
				color = ((endColour >> 16 & 255) + (aColor >> 16 & 255) * mix) / (mix + 1) << 16
					| ((endColour >> 8 & 255) + (aColor >> 8 & 255) * mix) / (mix + 1) << 8
					| ((endColour & 255) + (aColor & 255) * mix) / (mix + 1);
			}
		}

		pose.pushPose();
		// The origin moves to the block's centre, 0.75 up, and a 180° turn about X makes the model
		// hang downward.
		pose.translate(0.5, 0.75, 0.5);
		pose.mulPose(Axis.XP.rotationDegrees(180f));
		if(age > 2)
		{
			pose.pushPose();
			pose.translate(0, 0.1, 0);
			// The inner box scales with age and pulse, and its block light comes from (age * 10 +
			// 150 * pulse) / 16, capped at 15: age 7 at full pulse gives 13.
			float s = (0.125f * age) * pulse;
			pose.scale(s, s, s);
			inner.render(pose, buffers.getBuffer(RenderType.entityTranslucent(
				AlchemyContent.id("textures/models/manapod_0.png"))),
				LightTexture.pack(Math.min(15, (int) ((age * 10 + 150 * pulse) / 16)), 0),
				overlay);
			pose.popPose();
		}
		// The outer box scale is 0.15 per age step, so age 7 gives 1.05.
		float s = 0.15f * age;
		pose.scale(s, s, s);
		outer.render(pose, buffers.getBuffer(RenderType.entityTranslucent(
			AlchemyContent.id("textures/models/manapod_2.png"))),
			light, overlay, 0xe6000000 | color);
		pose.popPose();
	}
}

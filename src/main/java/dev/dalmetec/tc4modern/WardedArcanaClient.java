/*
 * Registers client rendering for the warded blocks: a block-entity renderer for the owned block
 * entity, and a hit-effect extension for warded glass. The renderer draws only when its block is
 * warded glass and counts each draw in rendered, which the audit reads to confirm that the
 * renderer ran. Glass is drawn as connected translucent panes, where the neighbour predicates
 * treat adjacent warded glass as joined.
 */
package dev.dalmetec.tc4modern;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.extensions.common.IClientBlockExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

/** Client renderer connected to the standalone warded-glass block entity. */
@EventBusSubscriber(modid = "tc4modern", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
final class WardedArcanaClient {
	@SubscribeEvent
	static void renderers(EntityRenderersEvent.RegisterRenderers event) {
		event.registerBlockEntityRenderer(WardedArcana.ENTITY.get(), Renderer::new);
	}

	@SubscribeEvent
	static void extensions(RegisterClientExtensionsEvent event) {
		// Hitting warded glass on the client adds a ward particle at the hit point; returning true
		// marks the hit effect as handled.
		event.registerBlock(new IClientBlockExtensions() {
			@Override
			public boolean addHitEffects(BlockState state, Level level, HitResult target, ParticleEngine manager) {
				if (target instanceof BlockHitResult hit && level instanceof ClientLevel client)
					manager.add(new WardingClient.WardParticle(client, hit));
				return true;
			}
		}, WardedArcana.GLASS.get());
	}

	static final class Renderer implements BlockEntityRenderer<WardedArcana.Owned> {
		Renderer(BlockEntityRendererProvider.Context context) {
		}

		@Override
		public void render(WardedArcana.Owned owned, float partialTicks,
				PoseStack poseStack, MultiBufferSource buffer, int light, int overlay) {
			// The same block entity type can back other warded blocks, so anything that is not
			// glass is skipped and is not counted.
			if (!owned.getBlockState().is(WardedArcana.GLASS.get())) return;
			WardedArcanaClient.rendered++;
			Level level = owned.getLevel();
			BlockPos pos = owned.getBlockPos();
			// Both predicates check whether a neighbouring position is warded glass, so faces and
			// edges shared with other warded glass are joined; the colour is opaque white.
			WardingClient.glass(poseStack, buffer, pos,
					at -> level.getBlockState(at).is(WardedArcana.GLASS.get()), false, 0xffffffff,
					at -> level.getBlockState(at).is(WardedArcana.GLASS.get()),
					NodeRenderTypes.translucent(TextureAtlas.LOCATION_BLOCKS));
		}
	}

	static int rendered;
}

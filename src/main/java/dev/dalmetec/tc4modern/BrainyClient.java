/*
 * Registers, on the client only, one renderer class for both brainy zombie entity types. The
 * renderer draws them with a zombie model baked from CrabClient.ZOMBIE, a fixed texture and zombie
 * armor layers. For the giant type only, it enlarges the whole model by the entity's synced anger
 * value.
 */
package dev.dalmetec.tc4modern;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.ZombieModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

@EventBusSubscriber(modid = "tc4modern", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class BrainyClient {
    @SubscribeEvent
    static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(BrainyContent.NORMAL.get(), Renderer::new);
        event.registerEntityRenderer(BrainyContent.GIANT.get(), Renderer::new);
    }

    static final class Renderer extends HumanoidMobRenderer<BrainyZombie, ZombieModel<BrainyZombie>> {
        Renderer(EntityRendererProvider.Context context) {
            // The 0.5f is the shadow radius passed to the mob renderer.
            super(context, new ZombieModel<>(context.bakeLayer(CrabClient.ZOMBIE)), 0.5f);
            // The inner and outer armor models are baked from the vanilla zombie armor layers, so
            // equipped armor is drawn on top of the zombie body.
            addLayer(new HumanoidArmorLayer<>(this,
                    new HumanoidModel<>(context.bakeLayer(ModelLayers.ZOMBIE_INNER_ARMOR)),
                    new HumanoidModel<>(context.bakeLayer(ModelLayers.ZOMBIE_OUTER_ARMOR)),
                    context.getModelManager()));
        }

        @Override
        public ResourceLocation getTextureLocation(BrainyZombie entity) {
            return AlchemyContent.id("textures/models/bzombie.png");
        }

        @Override
        protected void scale(BrainyZombie entity, PoseStack pose, float partialTick) {
            // Normal zombies keep their model size. A giant is scaled evenly on all three axes by
            // anger, which starts at 1.0 and is capped at 2 in hurt. That makes a giant render
            // between about normal and double model size.
            if (entity.giant()) {
                pose.scale(entity.anger(), entity.anger(), entity.anger());
            }
        }
    }
}

/*
 * Registers, on the client only, one renderer for both custom villager entity types; it draws a
 * VillagerModel, picks the wizard or money-changer texture from the entity's wizard flag and
 * scales the model by age.
 */
package dev.dalmetec.tc4modern;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.VillagerModel;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

@EventBusSubscriber(modid = "tc4modern", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
final class VillageClient {
    /**
     * Incremented on every texture lookup by any renderer instance.
     */
    static int rendered;

    @SubscribeEvent
    static void renderers(EntityRenderersEvent.RegisterRenderers e) {
        e.registerEntityRenderer((EntityType) VillageContent.WIZARD.get(), Renderer::new);
        e.registerEntityRenderer((EntityType) VillageContent.BANKER.get(), Renderer::new);
    }

    static final class Renderer extends MobRenderer<ThaumcraftVillager, VillagerModel<ThaumcraftVillager>> {
        Renderer(EntityRendererProvider.Context context) {
            // The last argument is the shadow radius.
            super(context, new VillagerModel<>(TaintedClient.villager()), .5F);
        }

        @Override
        public ResourceLocation getTextureLocation(ThaumcraftVillager villager) {
            VillageClient.rendered++;
            return AlchemyContent.id("textures/models/" + (villager.wizard() ? "wizard" : "moneychanger") + ".png");
        }

        @Override
        protected void scale(ThaumcraftVillager villager, PoseStack pose, float partial) {
            // An adult with age scale 1 draws at 0.9375; one with age scale 0.5 draws at 0.46875.
            float scale = .9375F * villager.getAgeScale();
            pose.scale(scale, scale, scale);
        }
    }
}

/*
 * Registers the firebat's model layer and renderer on the client. The mod event bus calls layers
 * and renderers. Renderer's constructor bakes LAYER, so it relies on the definition that layers
 * registers under the same key. Model builds its parts from that baked root and only moves the
 * wings each frame. Renderer picks the texture, shrinks the model and fixes its light.
 */
package dev.dalmetec.tc4modern;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/** Client-only registration of the firebat's model layer and renderer (a small glowing bat, hanging or flapping). */
@EventBusSubscriber(modid = "tc4modern", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class FireBatClient {
    /**
     * The one key shared by layers and Renderer; if the two sides used different locations, baking
     * would find no definition.
     */
    static final ModelLayerLocation LAYER = new ModelLayerLocation(AlchemyContent.id("firebat"), "main");
    static final ResourceLocation TEXTURE = AlchemyContent.id("textures/models/firebat.png");
    /**
     * Chosen instead of TEXTURE when the bat reports isDevil.
     */
    static final ResourceLocation DEVIL = AlchemyContent.id("textures/models/firebat_devil.png");

    private FireBatClient() {
    }

    @SubscribeEvent
    static void layers(EntityRenderersEvent.RegisterLayerDefinitions event) {
        // Model::layer supplies the mesh; it is called when layers are baked, not here.
        event.registerLayerDefinition(LAYER, Model::layer);
    }

    @SubscribeEvent
    static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        // Renderer::new runs later with a context able to bake LAYER.
        event.registerEntityRenderer(Hellbat.FIREBAT.get(), Renderer::new);
    }

    /** Head, body and two wings on a 64 by 64 texture; the wings fold while it hangs. */
    public static final class Model extends EntityModel<Hellbat.FireBat> {
        private final ModelPart root;
        private final ModelPart rightWing;
        private final ModelPart leftWing;

        Model(ModelPart root) {
            this.root = root;
            // These child names must match the names given in layer(), or getChild cannot find the
            // parts.
            this.rightWing = root.getChild("right_wing");
            this.leftWing = root.getChild("left_wing");
        }

        /**
         * The head and both wings pivot at height 14 while the body hangs from 17. Both wings use
         * texture offset (42, 0), and the left one is mirrored so one painted wing serves both
         * sides.
         */
        static LayerDefinition layer() {
            MeshDefinition mesh = new MeshDefinition();
            PartDefinition root = mesh.getRoot();
            root.addOrReplaceChild("head", CubeListBuilder.create().texOffs(0, 0)
                    .addBox(-3.0F, -3.0F, -3.0F, 6.0F, 6.0F, 6.0F), PartPose.offset(0.0F, 14.0F, 0.0F));
            root.addOrReplaceChild("body", CubeListBuilder.create().texOffs(0, 16)
                    .addBox(-3.0F, 0.0F, -3.0F, 6.0F, 12.0F, 6.0F), PartPose.offset(0.0F, 17.0F, 0.0F));
            root.addOrReplaceChild("right_wing", CubeListBuilder.create().texOffs(42, 0)
                    .addBox(-12.0F, 1.0F, 1.5F, 10.0F, 16.0F, 1.0F), PartPose.offset(0.0F, 14.0F, 0.0F));
            root.addOrReplaceChild("left_wing", CubeListBuilder.create().texOffs(42, 0).mirror()
                    .addBox(2.0F, 1.0F, 1.5F, 10.0F, 16.0F, 1.0F), PartPose.offset(0.0F, 14.0F, 0.0F));
            return LayerDefinition.create(mesh, 64, 64);
        }

        @Override
        public void setupAnim(Hellbat.FireBat bat, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw,
                float headPitch) {
            // A hanging bat holds its wings at a fixed 0.3 radians. In flight the angle is cos(age
            // × 1.3) × π/4, swinging between about −0.785 and 0.785 radians; at age 0, cos 0 = 1
            // gives 0.785.
            float flap = bat.isHanging() ? 0.3F : Mth.cos(ageInTicks * 1.3F) * Mth.PI * 0.25F;
            rightWing.yRot = flap;
            // The angle is negated so the left wing mirrors the right one about the body.
            leftWing.yRot = -flap;
        }

        @Override
        public void renderToBuffer(PoseStack pose, VertexConsumer buffer, int light, int overlay, int color) {
            // Rendering the root draws every child part with the given light, overlay and colour.
            root.render(pose, buffer, light, overlay, color);
        }
    }

    /** Drawn at 0.35 scale, always at full brightness; devil bats have their own skin. */
    public static final class Renderer extends MobRenderer<Hellbat.FireBat, Model> {
        Renderer(EntityRendererProvider.Context context) {
            // The last argument is the shadow radius.
            super(context, new Model(context.bakeLayer(LAYER)), 0.25F);
        }

        @Override
        public ResourceLocation getTextureLocation(Hellbat.FireBat bat) {
            return bat.isDevil() ? DEVIL : TEXTURE;
        }

        @Override
        protected void scale(Hellbat.FireBat bat, PoseStack pose, float partialTick) {
            pose.scale(0.35F, 0.35F, 0.35F);
        }

        @Override
        protected int getBlockLightLevel(Hellbat.FireBat bat, BlockPos pos) {
            // Returns 15 wherever the bat is, so the model is lit as if by the brightest block
            // light.
            return 15;
        }
    }
}

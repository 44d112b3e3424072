package dev.dalmetec.tc4modern;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

/**
 * Client model of the fortress armour: a bulkier humanoid armour with a face mask and goggles on
 * the helmet, shown when the worn helmet carries them.
 */
@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class FortressArmorClient {
    private FortressArmorClient() {
    }

    /** Times a fortress armour model was drawn; only ever grows. */
    public static int rendered;
    /**
     * Per wearer, what its armour showed when last drawn: fortress pieces worn in the head, chest
     * and legs slots, the helmet's mask (-1 for none) and 1 if the helmet carries goggles. Weak
     * keys let players that are gone drop out.
     */
    public static final Map<Player, int[]> CACHE = new WeakHashMap<>();

    @SubscribeEvent
    static void extensions(RegisterClientExtensionsEvent event) {
        event.registerItem(new IClientItemExtensions() {
            // One model per layer, shared by every wearer and re-posed on each call.
            private final Model outer = new Model(1.0F);
            private final Model inner = new Model(0.5F);

            @Override
            public HumanoidModel<?> getHumanoidArmorModel(LivingEntity wearer, ItemStack stack, EquipmentSlot slot,
                                                          HumanoidModel<?> original) {
                int[] worn = worn(wearer);
                if (wearer instanceof Player player) CACHE.put(player, worn);
                Model model = slot == EquipmentSlot.LEGS ? inner : outer;
                model.pose(original);
                model.mask.visible = slot == EquipmentSlot.HEAD && worn[1] >= 0;
                model.goggles.visible = slot == EquipmentSlot.HEAD && worn[2] == 1;
                return model;
            }
        }, FortressArmor.item("helmet"), FortressArmor.item("chestplate"), FortressArmor.item("leggings"));
    }

    /** {pieces, mask, goggles} for the wearer, as described at {@link #CACHE}. */
    static int[] worn(LivingEntity wearer) {
        int pieces = 0;
        for (EquipmentSlot slot : new EquipmentSlot[]{EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS}) {
            if (wearer.getItemBySlot(slot).getItem() instanceof FortressArmor.Piece) pieces++;
        }
        ItemStack head = wearer.getItemBySlot(EquipmentSlot.HEAD);
        boolean goggles = head.getItem() instanceof FortressArmor.Piece && NoteData.tag(head).contains("goggles");
        return new int[]{pieces, FortressArmor.mask(wearer), goggles ? 1 : 0};
    }

    /** The humanoid armour shape with a mask plate and a goggle band on the head. */
    static final class Model extends HumanoidModel<LivingEntity> {
        final net.minecraft.client.model.geom.ModelPart mask;
        final net.minecraft.client.model.geom.ModelPart goggles;

        Model(float grow) {
            super(layer(grow).bakeRoot());
            mask = head.getChild("mask");
            goggles = head.getChild("goggles");
        }

        static LayerDefinition layer(float grow) {
            MeshDefinition mesh = HumanoidModel.createMesh(new CubeDeformation(grow), 0.0F);
            PartDefinition head = mesh.getRoot().getChild("head");
            // Both sit just in front of the face, outside the helmet shell.
            head.addOrReplaceChild("mask", CubeListBuilder.create().texOffs(32, 48)
                    .addBox(-4.0F, -8.0F, -4.0F - grow - 1.0F, 8, 8, 1), PartPose.ZERO);
            head.addOrReplaceChild("goggles", CubeListBuilder.create().texOffs(0, 48)
                    .addBox(-4.5F, -6.0F, -4.0F - grow - 1.5F, 9, 2, 1), PartPose.ZERO);
            return LayerDefinition.create(mesh, 64, 64);
        }

        /** Takes over the wearer's pose and part visibility; the hat layer stays hidden. */
        void pose(HumanoidModel<?> original) {
            head.visible = original.head.visible;
            hat.visible = false;
            body.visible = original.body.visible;
            rightArm.visible = original.rightArm.visible;
            leftArm.visible = original.leftArm.visible;
            rightLeg.visible = original.rightLeg.visible;
            leftLeg.visible = original.leftLeg.visible;
            head.copyFrom(original.head);
            body.copyFrom(original.body);
            rightArm.copyFrom(original.rightArm);
            leftArm.copyFrom(original.leftArm);
            rightLeg.copyFrom(original.rightLeg);
            leftLeg.copyFrom(original.leftLeg);
            crouching = original.crouching;
            young = original.young;
            riding = original.riding;
        }

        @Override
        public void renderToBuffer(PoseStack pose, VertexConsumer buffer, int light, int overlay, int color) {
            rendered++;
            super.renderToBuffer(pose, buffer, light, overlay, color);
        }
    }
}

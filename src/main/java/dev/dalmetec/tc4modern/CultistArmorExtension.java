/*
 * Supplies cultist armour models for rendering: legs use an inner model and every other slot an
 * outer one, and each call copies the vanilla model's shared properties, part visibility and part
 * poses onto the chosen model before returning it.
 */
package dev.dalmetec.tc4modern;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;

public final class CultistArmorExtension implements IClientItemExtensions {
    private final CultistArmorModel outer;
    private final CultistArmorModel inner;

    /**
     * Both models are built once per extension and reused; each render call overwrites their state
     * instead of creating new ones.
     */
    public CultistArmorExtension(boolean plate) {
        this.outer = new CultistArmorModel(plate, false);
        this.inner = new CultistArmorModel(plate, true);
    }

    @Override
    public HumanoidModel<?> getHumanoidArmorModel(LivingEntity living, ItemStack stack, EquipmentSlot slot,
                                                  HumanoidModel<?> original) {
        // Only LEGS gets the inner model, so boots, chestplate and helmet all draw with the outer
        // one.
        CultistArmorModel model = slot == EquipmentSlot.LEGS ? inner : outer;
        original.copyPropertiesTo(model);
        // Mirror visibility and pose of each part from the original model; the hat layer stays hidden.
        model.head.visible = original.head.visible;
        model.hat.visible = false;
        model.body.visible = original.body.visible;
        model.rightArm.visible = original.rightArm.visible;
        model.leftArm.visible = original.leftArm.visible;
        model.rightLeg.visible = original.rightLeg.visible;
        model.leftLeg.visible = original.leftLeg.visible;
        model.head.copyFrom(original.head);
        model.body.copyFrom(original.body);
        model.rightArm.copyFrom(original.rightArm);
        model.leftArm.copyFrom(original.leftArm);
        model.rightLeg.copyFrom(original.rightLeg);
        model.leftLeg.copyFrom(original.leftLeg);
        return model;
    }
}

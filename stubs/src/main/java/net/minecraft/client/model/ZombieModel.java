// Stand-in for net.minecraft.client.model.ZombieModel (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.monster.Zombie;

/** The humanoid model with both arms held forward, raised further when the zombie is aggressive. */
public class ZombieModel<T extends Zombie> extends HumanoidModel<T> {
    public ZombieModel(ModelPart root) {
        super(root);
    }

    public boolean isAggressive(T entity) {
        return entity.isAggressive();
    }

    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw,
            float headPitch) {
        super.setupAnim(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        float raise = isAggressive(entity) ? (float) Math.PI / 1.5F : (float) Math.PI / 2.25F;
        rightArm.xRot = -raise + Mth.sin(attackTime * (float) Math.PI) * 0.5F;
        leftArm.xRot = -raise + Mth.sin(attackTime * (float) Math.PI) * 0.5F;
        rightArm.yRot = 0.0F;
        leftArm.yRot = 0.0F;
    }
}

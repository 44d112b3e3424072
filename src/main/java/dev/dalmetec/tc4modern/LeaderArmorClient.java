/*
 * Supplies a custom 3D armor model for the three cultist leader armor items on the client. One
 * anonymous extension owns two LeaderArmorModel instances. Each render request picks one by slot,
 * poses it from the wearer's walk animation, and returns it in place of the default armor model.
 */
package dev.dalmetec.tc4modern;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
final class LeaderArmorClient
{
    @SubscribeEvent
    static void extensions(RegisterClientExtensionsEvent e)
    {
        e.registerItem(new IClientItemExtensions()
        {
            // Built once and shared by every wearer; the instance made with true is returned only
            // for the chest slot.
            final LeaderArmorModel chest = new LeaderArmorModel(true);
            final LeaderArmorModel other = new LeaderArmorModel(false);

            public HumanoidModel<?> getHumanoidArmorModel(LivingEntity entity, ItemStack stack,
                EquipmentSlot slot, HumanoidModel<?> original)
            {
                LeaderArmorModel model = slot == EquipmentSlot.CHEST ? chest : other;
                // Because the models are shared, walk position and speed are applied on every
                // call, overwriting whatever the previous wearer left.
                model.animate(entity.walkAnimation.position(), entity.walkAnimation.speed());
                return model;
            }
        }, LeaderGear.item("cultist_leader_helmet"), LeaderGear.item("cultist_leader_chestplate"),
        LeaderGear.item("cultist_leader_leggings"));
    }
}

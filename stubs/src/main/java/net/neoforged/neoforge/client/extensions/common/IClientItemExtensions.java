// Stand-in for net.neoforged.neoforge.client.extensions.common.IClientItemExtensions (NeoForge): not the real class; only what tc4modern calls.
package net.neoforged.neoforge.client.extensions.common;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Client behaviour of an item: its custom renderer, its armour model, its default dye colour. */
public interface IClientItemExtensions {
    IClientItemExtensions DEFAULT = new IClientItemExtensions() {
    };

    static IClientItemExtensions of(ItemStack stack) {
        return of(stack.getItem());
    }

    static IClientItemExtensions of(Item item) {
        return standin.ClientExtensions.ITEMS.getOrDefault(item, DEFAULT);
    }

    default BlockEntityWithoutLevelRenderer getCustomRenderer() {
        return Minecraft.getInstance().blockEntityWithoutLevelRenderer;
    }

    default HumanoidModel<?> getHumanoidArmorModel(LivingEntity livingEntity, ItemStack itemStack,
            EquipmentSlot equipmentSlot, HumanoidModel<?> original) {
        return original;
    }

    /** The model the armour layer draws: the humanoid armour model, posed like the original when it is another one. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    default Model getGenericArmorModel(LivingEntity livingEntity, ItemStack itemStack, EquipmentSlot equipmentSlot,
            HumanoidModel<?> original) {
        HumanoidModel replacement = getHumanoidArmorModel(livingEntity, itemStack, equipmentSlot, original);
        if (replacement != original) {
            ((HumanoidModel) original).copyPropertiesTo(replacement);
            return replacement;
        }
        return original;
    }

    default int getDefaultDyeColor(ItemStack stack) {
        return -1;
    }
}

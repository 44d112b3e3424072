/*
 * Contract for wearable accessory items: each must report its slot kind, while the tick, equip and
 * unequip hooks default to doing nothing and both permission checks default to allowing.
 */
package baubles.api;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public interface IBauble {
	BaubleType getBaubleType(ItemStack stack);

	default void onWornTick(ItemStack stack, LivingEntity player) {
	}

	default void onEquipped(ItemStack stack, LivingEntity player) {
	}

	default void onUnequipped(ItemStack stack, LivingEntity player) {
	}

	default boolean canEquip(ItemStack stack, LivingEntity player) {
		return true;
	}

	default boolean canUnequip(ItemStack stack, LivingEntity player) {
		return true;
	}
}

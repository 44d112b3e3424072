/*
 * Passes addon code through to StackAspectBridge's scan-key lookup for an item stack and
 * identifier.
 */
package dev.dalmetec.tc4modern;

import net.minecraft.world.item.ItemStack;

/** Addon-facing facade. */
public final class AddonKnowledge {
	private AddonKnowledge() {
	}

	public static String scanKey(ItemStack stack, String id) {
		return StackAspectBridge.scanKey(stack, id);
	}
}

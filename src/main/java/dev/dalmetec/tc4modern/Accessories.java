/*
 * Moves primal aspect vis from nearby relays into a worn amulet and from the amulet into the wand
 * in the main hand. Amounts live as integers in the items' custom data, keyed by each aspect's
 * tag. Each aspect first pays into the wand and then refills from at most one relay.
 */
package dev.dalmetec.tc4modern;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

import thaumcraft.api.aspects.Aspect;

public final class Accessories {
	private Accessories() {
	}

	static void visAmuletTick(ItemStack amulet, Player player) {
		// Runs only on the server and only on every fifth tick of the player.
		if (player.level().isClientSide || player.tickCount % 5 != 0) return;
		// Edits a copy, so the amulet keeps its old data unless something changed.
		var data = NoteData.tag(amulet).copy();
		var wand = player.getMainHandItem();
		boolean changed = false;
		for (var aspect : Aspect.getPrimalAspects()) {
			var amount = data.getInt(aspect.getTag());
			if (WandData.isWand(wand)) {
				// Per aspect the transfer is capped by the amulet's amount, 5, and the wand's free
				// room; amount 3 with capacity 100 and 98 stored gives t = 2.
				var t = Math.min(amount, Math.min(5, WandData.capacity(wand) - WandData.get(wand, aspect)));
				if (t > 0) {
					var tag = NoteData.tag(wand).copy();
					tag.putInt(aspect.getTag(), WandData.get(wand, aspect) + t);
					wand.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
					amount -= t;
					changed = true;
				}
			}
			// Items that are not an AccessoryItem fall back to a capacity of 2500.
			var room = (amulet.getItem() instanceof PechRewards.AccessoryItem item ? item.capacity : 2500) - amount;
			if (room > 0) {
				scan:
				for (int x = -5; x <= 5; x++)
					for (int y = -5; y <= 5; y++)
						for (int z = -5; z <= 5; z++) {
							var at = player.blockPosition().offset(x, y, z);
							// Trims the 11-block cube to block centres closer than about 5.1
							// blocks and skips unloaded chunks.
							if (at.getCenter().distanceToSqr(player.position()) >= 26) continue;
							if (!player.level().hasChunkAt(at)) continue;
							if (player.level().getBlockEntity(at) instanceof VisRelayEntity relay) {
								var d = relay.consumeVis(aspect, Math.min(5, room));
								if (d > 0) {
									amount += d;
									changed = true;
									// Stops at the first relay that yields vis, so refilling is at
									// most 5 per aspect per pass.
									break scan;
								}
							}
						}
			}
			data.putInt(aspect.getTag(), amount);
		}
		if (changed) {
			amulet.set(DataComponents.CUSTOM_DATA, CustomData.of(data));
			BaublesInventory.of(player).setChanged();
		}
	}
}

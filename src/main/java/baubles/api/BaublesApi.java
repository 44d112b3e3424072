/*
 * Single static lookup that returns a player's accessory inventory, typed as a vanilla Container,
 * by delegating to BaublesInventory.of.
 */
package baubles.api;

import dev.dalmetec.tc4modern.BaublesInventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;

public final class BaublesApi {
	private BaublesApi() {
	}

	public static Container getBaubles(Player player) {
		return BaublesInventory.of(player);
	}
}

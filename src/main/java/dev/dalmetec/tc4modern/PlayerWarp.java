/*
 * Keeps a player's warp values in the player's persistent NBT and keeps the client in step. add
 * changes the values only on the server side, saves them, then sends the new total and the added
 * amount. The event handlers resync on login and respawn, and copy the state to the new player
 * entity when the player is cloned.
 */
package dev.dalmetec.tc4modern;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "tc4modern")
public final class PlayerWarp {
	private PlayerWarp() {}

	public static WarpState load(Player player) {
		return WarpState.load(player.getPersistentData());
	}

	public static void save(Player player, WarpState state) {
		save(player.getPersistentData(), state);
	}

	/**
	 * Merges rather than replaces: each key of the state's tag is deep-copied in and overwrites
	 * the same key, while other persistent keys stay untouched.
	 */
	public static void save(CompoundTag playerData, WarpState state) {
		CompoundTag saved = state.save();
		for (String key : saved.getAllKeys()) {
			playerData.put(key, saved.get(key).copy());
		}
	}

	public static boolean add(Player player, WarpState.Kind kind, int amount) {
		if (!(player instanceof ServerPlayer serverPlayer)) return false;
		WarpState state = load(player);
		if (!state.add(kind, amount)) return false;
		save(player, state);
		// Kind travels as its ordinal, so both sides must list WarpState.Kind in the same order;
		// the first payload holds the new total, the second the amount just added.
		PacketDistributor.sendToPlayer(serverPlayer,
				new WarpSyncPayload(state.get(kind), kind.ordinal()),
				new CustomPacketPayload[0]);
		PacketDistributor.sendToPlayer(serverPlayer,
				new WarpMessagePayload(amount, kind.ordinal()),
				new CustomPacketPayload[0]);
		return true;
	}

	@SubscribeEvent
	public static void login(PlayerEvent.PlayerLoggedInEvent event) {
		if (event.getEntity() instanceof ServerPlayer serverPlayer) {
			WarpNetwork.sync(serverPlayer);
		}
	}

	@SubscribeEvent
	public static void respawn(PlayerEvent.PlayerRespawnEvent event) {
		if (event.getEntity() instanceof ServerPlayer serverPlayer) {
			WarpNetwork.sync(serverPlayer);
		}
	}

	@SubscribeEvent
	public static void clonePlayer(PlayerEvent.Clone event) {
		if (!event.getEntity().level().isClientSide) {
			save(event.getEntity(), load(event.getOriginal()));
		}
	}
}

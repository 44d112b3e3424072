/*
 * Handles a client request to set one hex of the research note in the open research table, sent as
 * three varints and a UTF-8 aspect name. The handler checks the sender's menu, reads ink from slot
 * 0 and the note from slot 1, and matches the request to the hex type before calling
 * ResearchKnowledge.place. Only a "placed" result saves the note, checks completion and uses one
 * point of ink.
 */
package dev.dalmetec.tc4modern;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.common.lib.research.PlayerKnowledge;
import thaumcraft.common.lib.research.ResearchManager;
import thaumcraft.common.lib.research.ResearchNoteData;

public record PlaceAspectPayload(int menuId, int q, int r, String aspect)
		implements CustomPacketPayload {
	public static final Type<PlaceAspectPayload> TYPE = new Type<>(
			ResourceLocation.fromNamespaceAndPath("tc4modern", "place_aspect"));
	public static final StreamCodec<RegistryFriendlyByteBuf, PlaceAspectPayload> CODEC =
			StreamCodec.composite(ByteBufCodecs.VAR_INT, PlaceAspectPayload::menuId,
					ByteBufCodecs.VAR_INT, PlaceAspectPayload::q,
					ByteBufCodecs.VAR_INT, PlaceAspectPayload::r,
					ByteBufCodecs.STRING_UTF8, PlaceAspectPayload::aspect,
					PlaceAspectPayload::new);

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	/**
	 * Requests for a menu other than the open one, or a menu that fails stillValid, are dropped
	 * silently.
	 */
	public static void handle(PlaceAspectPayload payload, IPayloadContext context) {
		if (!(context.player() instanceof ServerPlayer player)
				|| !(player.containerMenu instanceof ResearchTableMenu menu)
				|| menu.containerId != payload.menuId || !menu.stillValid(player)) return;
		ItemStack ink = menu.table.getItem(0);
		ItemStack noteStack = menu.table.getItem(1);
		ResearchNoteData note = NoteData.read(noteStack);
		if (note == null || note.complete || !ScribingToolsItem.hasInk(ink)) return;
		// Hexes are keyed by the two numbers joined with a colon, so q 2 and r -1 look up "2:-1".
		String key = payload.q + ":" + payload.r;
		ResearchManager.HexEntry entry = note.hexEntries.get(key);
		if (entry == null || entry.type == 1) return;
		// An empty name means a null aspect and is allowed only on type 2 hexes. An unknown name
		// is rejected, and a real aspect needs a type 0 hex, so type 1 hexes never change here.
		Aspect aspect = payload.aspect.isEmpty() ? null : Aspect.getAspect(payload.aspect);
		if (!payload.aspect.isEmpty() && aspect == null) return;
		if (aspect != null && entry.type != 0) return;
		if (aspect == null && entry.type != 2) return;
		String result = ResearchKnowledge.place(player.getPersistentData(), note,
				payload.q, payload.r, aspect, player.getRandom().nextFloat(),
				menu.bonus);
		// Any other result is only sent back to the player, with nothing written or spent.
		if (!result.equals("placed")) {
			ThaumometerItem.sync(player, result);
			return;
		}
		PlayerKnowledge knowledge = ResearchKnowledge.load(player.getPersistentData());
		ResearchManager.checkResearchCompletion(NoteData.tag(noteStack), note, "current",
				knowledge);
		NoteData.write(noteStack, note);
		ink.setDamageValue(ink.getDamageValue() + 1);
		menu.table.setChanged();
		menu.broadcastChanges();
		ThaumometerItem.sync(player, note.complete ? "note_complete" : "");
	}
}

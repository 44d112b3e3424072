/*
 * Client-to-server request to start a research from the Thaumonomicon menu, carrying the open
 * menu's id and the research key. handle checks that the menu is still the one open and rejects
 * research that is unknown, already done, virtual, a stub, lost or hidden without its "@" marker,
 * or missing prerequisites. Each outcome is reported back through ThaumometerItem.sync with a
 * status string. In purchase mode the handler spends knowledge and completes the research at once.
 * Otherwise it uses up one paper and one use of inked scribing tools to create a research note
 * item.
 */
package dev.dalmetec.tc4modern;

import java.util.Random;
import java.util.Set;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import thaumcraft.api.research.ResearchCategories;
import thaumcraft.api.research.ResearchItem;
import thaumcraft.common.lib.research.ResearchManager;
import thaumcraft.common.lib.research.ResearchNoteData;

public record ResearchRequestPayload(int menuId, String key) implements CustomPacketPayload {

	public static final CustomPacketPayload.Type<ResearchRequestPayload> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("tc4modern", "request_research"));

	public static final StreamCodec<RegistryFriendlyByteBuf, ResearchRequestPayload> CODEC = StreamCodec.composite(
			ByteBufCodecs.VAR_INT, ResearchRequestPayload::menuId,
			ByteBufCodecs.STRING_UTF8, ResearchRequestPayload::key,
			ResearchRequestPayload::new
	);

	@Override
	public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	public static void handle(ResearchRequestPayload message, IPayloadContext context) {
		if (!(context.player() instanceof ServerPlayer player) || !(player.containerMenu instanceof ThaumonomiconMenu menu)) return;
		// Requests whose menu id differs from the currently open menu are ignored.
		if (menu.containerId != message.menuId() || !menu.stillValid(player)) return;
		Set<String> completed = ResearchProgress.completed(player.getPersistentData());
		ResearchItem research = ResearchCategories.getResearch(message.key());
		// && binds tighter than ||, so the "@" marker only excuses lost or hidden research.
		// Virtual and stub research is always refused.
		if (research == null || completed.contains(message.key()) || research.isVirtual() || research.isStub() || (research.isLost() || research.isHidden()) && !completed.contains("@" + message.key()) || !ResearchProgress.requisites(completed, research)) {
			ThaumometerItem.sync(player, "research_locked");
			return;
		}
		if (ResearchConfig.purchaseMode(research, ResearchConfig.difficulty())) {
			if (!ResearchKnowledge.purchase(player.getPersistentData(), research)) {
				ThaumometerItem.sync(player, "insufficient");
				return;
			}
			ResearchProgress.completeAndNotify(player, message.key());
			ThaumometerItem.sync(player, "research_complete");
			return;
		}
		int paper = -1;
		int tools = -1;
		// The scan aborts if any slot already holds a note for this key. It also records the last
		// slot holding paper and the last holding inked tools; with paper in slots 3 and 7, slot 7
		// is used.
		for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
			ItemStack stack = player.getInventory().getItem(slot);
			ResearchNoteData existing = NoteData.read(stack);
			if (existing != null && existing.key.equals(message.key())) {
				ThaumometerItem.sync(player, "note_exists");
				return;
			}
			if (stack.is(Items.PAPER)) paper = slot;
			if (ScribingToolsItem.hasInk(stack)) tools = slot;
		}
		if (paper < 0 || tools < 0) {
			ThaumometerItem.sync(player, "need_paper_ink");
			return;
		}
		// The note is seeded from the player's random source. A null result returns before any
		// item is consumed.
		CompoundTag data = ResearchManager.createNote(new CompoundTag(), message.key(), new Random(player.getRandom().nextLong()));
		if (data == null) return;
		ItemStack note = new ItemStack(TC4Modern.RESEARCH_NOTES.get());
		note.set(DataComponents.CUSTOM_DATA, CustomData.of(data));
		player.getInventory().getItem(paper).shrink(1);
		ItemStack scribing = player.getInventory().getItem(tools);
		// Adding one to the damage value spends one use of ink.
		scribing.setDamageValue(scribing.getDamageValue() + 1);
		// If the inventory cannot take the note, it is dropped at the player instead.
		if (!player.getInventory().add(note)) player.drop(note, false);
		player.getInventory().setChanged();
		// Broadcasting pushes the used-up paper, the damaged tools and the new note to the client.
		player.inventoryMenu.broadcastChanges();
		ThaumometerItem.sync(player, "note_created");
		player.level().playSound(null, player.blockPosition(), TC4Modern.LEARN.get(), SoundSource.PLAYERS, 0.75F, 1.0F);
	}
}

/*
 * Tracks which research keys a player has finished, kept as a sorted string list under
 * "tc4modern_knowledge"/"Research" in the player's persistent NBT. completed reads that list and
 * merges in every auto-unlock research, and visible and requisites use the resulting set to decide
 * what the player may see or start. The two complete methods write the new key back, along with
 * any siblings whose prerequisites are then met. The player variants also award warp, and
 * completeAndNotify adds packets and a sound on top. add stores a key without checking
 * prerequisites.
 */
package dev.dalmetec.tc4modern;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;

import thaumcraft.api.research.ResearchCategories;
import thaumcraft.api.research.ResearchCategoryList;
import thaumcraft.api.research.ResearchItem;
import thaumcraft.common.config.ConfigResearchData;

public final class ResearchProgress {

	private ResearchProgress() {
	}

	public static Component name(String key) {
		ResearchItem research = ResearchCategories.getResearch(key);
		// Unregistered keys fall back to a translation key, so they still render a name.
		return research == null ? Component.translatable("tc.research_name." + key) : Component.literal(research.getName());
	}

	public static Set<String> completed(CompoundTag playerData) {
		ConfigResearchData.init();
		Set<String> keys = new HashSet<>();
		ListTag research = playerData.getCompound("tc4modern_knowledge").getList("Research", Tag.TAG_STRING);
		for (int index = 0; index < research.size(); index++) {
			keys.add(research.getString(index));
		}
		// Auto-unlock research counts as completed without being stored, and add and complete
		// persist these keys once they rewrite the list.
		for (ResearchCategoryList category : ResearchCategories.researchCategories.values())
			for (ResearchItem item : category.research.values()) {
				if (item.isAutoUnlock()) keys.add(item.key);
			}
		return keys;
	}

	public static boolean visible(Set<String> completed, ResearchItem research) {
		if (research == null || research.isVirtual()) return false;
		// An "@"-prefixed key in the set reveals research that is otherwise lost or hidden.
		// Concealed research appears only once all of its prerequisites are complete.
		return completed.contains(research.key) || completed.contains("@" + research.key) || !research.isLost() && !research.isHidden() && (!research.isConcealed() || requisites(completed, research));
	}

	public static boolean requisites(Set<String> completed, ResearchItem research) {
		if (research == null) return false;
		// Both the visible and hidden parent lists must be fully completed. A null list imposes no
		// requirement.
		if (research.parents != null) for (String parent : research.parents)
			if (!completed.contains(parent)) return false;
		if (research.parentsHidden != null) for (String hidden : research.parentsHidden)
			if (!completed.contains(hidden)) return false;
		return true;
	}

	public static boolean complete(Player player, String key) {
		if (!(player instanceof ServerPlayer)) return false;
		// The snapshot is taken before completing, so only siblings newly unlocked by this call
		// earn warp.
		Set<String> before = completed(player.getPersistentData());
		if (!complete(player.getPersistentData(), key)) return false;
		ResearchWarp.award(player, key);
		ResearchItem research = ResearchCategories.getResearch(key);
		// research cannot be null here, because complete(CompoundTag, ...) returns false when
		// requisites rejects a null research.
		if (research.siblings != null)
			for (String sibling : Arrays.stream(research.siblings).distinct().toList())
				if (!sibling.equals(key) && !before.contains(sibling) && completed(player.getPersistentData()).contains(sibling))
					ResearchWarp.award(player, sibling);
		return true;
	}

	public static boolean completeAndNotify(ServerPlayer player, String key) {
		// This snapshot serves only the sibling notifications. The inner complete call does its
		// own warp awarding.
		Set<String> before = completed(player.getPersistentData());
		if (!complete(player, key)) return false;
		PacketDistributor.sendToPlayer(player, new ResearchCompletedPayload(key));
		ResearchItem research = ResearchCategories.getResearch(key);
		if (research.siblings != null)
			for (String sibling : Arrays.stream(research.siblings).distinct().toList())
				if (!sibling.equals(key) && !before.contains(sibling) && completed(player.getPersistentData()).contains(sibling))
					PacketDistributor.sendToPlayer(player, new ResearchCompletedPayload(sibling));
		player.level().playSound(null, player.blockPosition(), TC4Modern.LEARN.get(), SoundSource.PLAYERS, 0.75F, 1.0F);
		return true;
	}

	public static boolean add(CompoundTag data, String key) {
		Set<String> keys = completed(data);
		if (ResearchCategories.getResearch(key) == null || !keys.add(key)) return false;
		ListTag research = new ListTag();
		keys.stream().sorted().forEach(item -> research.add(StringTag.valueOf(item)));
		CompoundTag knowledge = data.getCompound("tc4modern_knowledge");
		knowledge.put("Research", research);
		data.put("tc4modern_knowledge", knowledge);
		return true;
	}

	public static boolean complete(CompoundTag data, String key) {
		Set<String> keys = completed(data);
		ResearchItem research = ResearchCategories.getResearch(key);
		// keys.add fails for an already-completed key, so a repeat call returns false and writes
		// nothing.
		if (!requisites(keys, research) || !keys.add(key)) return false;
		if (research.siblings != null)
			for (String sibling : research.siblings) {
				ResearchItem siblingResearch = ResearchCategories.getResearch(sibling);
				// keys already holds key at this point, so a sibling whose parent is key unlocks
				// in the same call.
				if (requisites(keys, siblingResearch)) keys.add(sibling);
			}
		ListTag research2 = new ListTag();
		// The list is rebuilt from the whole set, which includes the auto-unlock keys.
		keys.stream().sorted().forEach(item -> research2.add(StringTag.valueOf(item)));
		CompoundTag knowledge = data.getCompound("tc4modern_knowledge");
		knowledge.put("Research", research2);
		data.put("tc4modern_knowledge", knowledge);
		return true;
	}
}

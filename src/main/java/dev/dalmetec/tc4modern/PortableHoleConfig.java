/*
 * Decides which blocks the portable hole may not pass, using a block tag plus a config list of
 * comma-separated block IDs. The parsed set is cached against the raw string and rebuilt only when
 * that string changes.
 */
package dev.dalmetec.tc4modern;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.ModConfigSpec;

public final class PortableHoleConfig {
	private PortableHoleConfig() {}

	public static final TagKey<Block> BLACKLIST = TagKey.create(Registries.BLOCK,
			ResourceLocation.fromNamespaceAndPath("tc4modern", "portable_hole_blacklist"));
	static ModConfigSpec.ConfigValue<String> NAMES;
	private static String parsed;
	private static Set<Block> configured = Set.of();

	static void define(ModConfigSpec.Builder b) {
		b.push("general");
		NAMES = b.comment("This is a comma-delimited list of any block names "
				+ "the portable hole is not allowed to pass through.")
				.define("portablehole_blacklist", "iron_door");
		b.pop();
	}

	static synchronized Set<Block> configured() {
		// Before the config is loaded, this falls back to the same default as define.
		String names = WarpConfig.SPEC.isLoaded() ? NAMES.get() : "iron_door";
		if (!names.equals(parsed)) {
			HashSet<Block> out = new HashSet<>();
			// For example, "iron_door, minecraft:obsidian" splits and trims to two IDs. Names that
			// fail to parse or are not registered are skipped without error.
			for (String name : names.split(",")) {
				ResourceLocation id = ResourceLocation.tryParse(name.trim());
				if (id != null) BuiltInRegistries.BLOCK.getOptional(id).ifPresent(out::add);
			}
			configured = out;
			parsed = names;
		}
		return configured;
	}

	public static boolean blocked(BlockState state) {
		return state.is(BLACKLIST) || configured().contains(state.getBlock());
	}
}

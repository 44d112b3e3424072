/*
 * Holds a fixed table of aspect amounts keyed by item and block id, read through get. Each Entry
 * pairs an id with an inherited id and an AspectList built by chained add, remove or merge calls.
 * The list is built once when the class loads and cannot be resized or replaced. get scans it in
 * order and does not follow inherited, so a caller that wants a parent's aspects has to look the
 * parent up on its own.
 */
package thaumcraft.common.config;

import java.util.List;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.aspects.AspectList;

public final class ConfigComplexAspects {
	/**
	 * inherited names another entry's id in exactly three rows: enchanted book from book, and
	 * research table and arcane workbench from table. It is an empty string in every other row. In
	 * each of those three rows, the named entry appears earlier in the list.
	 */
	public record Entry(String id, String inherited, AspectList additional) {}

	/**
	 * List.of makes the list unmodifiable and rejects null elements, so an entry can only be added
	 * by editing this literal. Most rows build their amounts with add. Three rows also call
	 * remove: the meat treat, sandstone and melon. Five rows use merge instead: ender chest,
	 * hopper, dropper, dispenser and daylight detector. How these calls combine amounts is decided
	 * inside AspectList.
	 */
	public static final List<Entry> ENTRIES = List.of(
		new Entry("tc4modern:triple_meat_treat", "", new AspectList().add(Aspect.HEAL, 1).remove(Aspect.HUNGER, 1)),
		new Entry("minecraft:sandstone", "", new AspectList().add(Aspect.EARTH, 1).remove(Aspect.EARTH, 1)),
		new Entry("minecraft:melon", "", new AspectList().add(Aspect.CROP, 2).remove(Aspect.HUNGER, 4)),
		new Entry("minecraft:paper", "", new AspectList().add(Aspect.MIND, 1)),
		new Entry("minecraft:book", "", new AspectList().add(Aspect.MIND, 3)),
		new Entry("minecraft:enchanted_book", "minecraft:book", new AspectList()),
		new Entry("minecraft:bookshelf", "", new AspectList().add(Aspect.MIND, 8)),
		new Entry("minecraft:ender_eye", "", new AspectList().add(Aspect.SENSES, 4)),
		new Entry("minecraft:arrow", "", new AspectList().add(Aspect.WEAPON, 1)),
		new Entry("minecraft:glass_bottle", "", new AspectList().add(Aspect.VOID, 1)),
		new Entry("minecraft:chest", "", new AspectList().add(Aspect.VOID, 4)),
		new Entry("minecraft:golden_apple", "", new AspectList().add(Aspect.MAGIC, 2).add(Aspect.HEAL, 4)),
		new Entry("minecraft:enchanted_golden_apple", "", new AspectList().add(Aspect.MAGIC, 4).add(Aspect.HEAL, 8)),
		new Entry("minecraft:bowl", "", new AspectList().add(Aspect.VOID, 1)),
		new Entry("minecraft:mushroom_stew", "", new AspectList().add(Aspect.HUNGER, 4)),
		new Entry("minecraft:minecart", "", new AspectList().add(Aspect.MECHANISM, 2).add(Aspect.TRAVEL, 4)),
		new Entry("minecraft:iron_door", "", new AspectList().add(Aspect.MECHANISM, 2).add(Aspect.MOTION, 1)),
		new Entry("minecraft:oak_door", "", new AspectList().add(Aspect.MECHANISM, 1).add(Aspect.MOTION, 1)),
		new Entry("minecraft:oak_boat", "", new AspectList().add(Aspect.WATER, 4).add(Aspect.TRAVEL, 4)),
		new Entry("minecraft:flint_and_steel", "", new AspectList().add(Aspect.FIRE, 4)),
		new Entry("minecraft:fishing_rod", "", new AspectList().add(Aspect.WATER, 1).add(Aspect.TOOL, 1)),
		new Entry("minecraft:brewing_stand", "", new AspectList().add(Aspect.CRAFT, 2).add(Aspect.WATER, 2)),
		new Entry("minecraft:stone_button", "", new AspectList().add(Aspect.MECHANISM, 1)),
		new Entry("minecraft:rail", "", new AspectList().add(Aspect.METAL, 1).add(Aspect.TRAVEL, 1)),
		new Entry("minecraft:detector_rail", "", new AspectList().add(Aspect.MECHANISM, 1).add(Aspect.SENSES, 1)),
		new Entry("minecraft:powered_rail", "", new AspectList().add(Aspect.MECHANISM, 1).add(Aspect.ENERGY, 1)),
		new Entry("minecraft:activator_rail", "", new AspectList().add(Aspect.MECHANISM, 2)),
		new Entry("minecraft:oak_fence_gate", "", new AspectList().add(Aspect.MECHANISM, 1).add(Aspect.TRAVEL, 1)),
		new Entry("minecraft:oak_pressure_plate", "", new AspectList().add(Aspect.MECHANISM, 1).add(Aspect.SENSES, 1)),
		new Entry("minecraft:stone_pressure_plate", "", new AspectList().add(Aspect.MECHANISM, 1).add(Aspect.SENSES, 1)),
		new Entry("minecraft:light_weighted_pressure_plate", "", new AspectList().add(Aspect.MECHANISM, 1).add(Aspect.SENSES, 1)),
		new Entry("minecraft:heavy_weighted_pressure_plate", "", new AspectList().add(Aspect.MECHANISM, 1).add(Aspect.SENSES, 1)),
		new Entry("minecraft:lever", "", new AspectList().add(Aspect.MECHANISM, 1)),
		new Entry("minecraft:redstone_torch", "", new AspectList().add(Aspect.MECHANISM, 2)),
		new Entry("minecraft:piston", "", new AspectList().add(Aspect.MECHANISM, 2).add(Aspect.MOTION, 4)),
		new Entry("minecraft:sticky_piston", "", new AspectList().add(Aspect.MECHANISM, 2).add(Aspect.MOTION, 4)),
		new Entry("minecraft:jukebox", "", new AspectList().add(Aspect.SENSES, 4).add(Aspect.MECHANISM, 2).add(Aspect.AIR, 4)),
		new Entry("minecraft:note_block", "", new AspectList().add(Aspect.SENSES, 4).add(Aspect.MECHANISM, 1).add(Aspect.AIR, 4)),
		new Entry("minecraft:oak_trapdoor", "", new AspectList().add(Aspect.MOTION, 1)),
		new Entry("minecraft:lit_furnace", "", new AspectList().add(Aspect.FIRE, 4)),
		new Entry("minecraft:furnace", "", new AspectList().add(Aspect.FIRE, 2)),
		new Entry("minecraft:enchanting_table", "", new AspectList().add(Aspect.MAGIC, 8).add(Aspect.CRAFT, 4)),
		new Entry("minecraft:clock", "", new AspectList().add(Aspect.MECHANISM, 2)),
		new Entry("minecraft:beacon", "", new AspectList().add(Aspect.AURA, 2).add(Aspect.MAGIC, 2).add(Aspect.EXCHANGE, 2)),
		new Entry("minecraft:oak_button", "", new AspectList().add(Aspect.MECHANISM, 1)),
		new Entry("minecraft:carrot_on_a_stick", "", new AspectList().add(Aspect.TRAVEL, 4)),
		new Entry("minecraft:flower_pot", "", new AspectList().add(Aspect.VOID, 1).add(Aspect.PLANT, 1)),
		new Entry("minecraft:golden_carrot", "", new AspectList().add(Aspect.SENSES, 2)),
		new Entry("minecraft:ender_chest", "", new AspectList().merge(Aspect.EXCHANGE, 2).merge(Aspect.TRAVEL, 2).merge(Aspect.VOID, 4)),
		new Entry("minecraft:hopper", "", new AspectList().merge(Aspect.MECHANISM, 1).merge(Aspect.EXCHANGE, 1).merge(Aspect.VOID, 1)),
		new Entry("minecraft:dropper", "", new AspectList().merge(Aspect.MECHANISM, 1).merge(Aspect.EXCHANGE, 1).merge(Aspect.VOID, 1)),
		new Entry("minecraft:dispenser", "", new AspectList().merge(Aspect.MECHANISM, 1).merge(Aspect.EXCHANGE, 1).merge(Aspect.VOID, 1)),
		new Entry("minecraft:daylight_detector", "", new AspectList().merge(Aspect.SENSES, 2).merge(Aspect.LIGHT, 3).merge(Aspect.MECHANISM, 3)),
		new Entry("tc4modern:table", "", new AspectList().add(Aspect.TOOL, 1)),
		new Entry("tc4modern:research_table", "tc4modern:table", new AspectList().add(Aspect.MIND, 4)),
		new Entry("tc4modern:arcane_workbench", "tc4modern:table", new AspectList().add(Aspect.CRAFT, 4))
	);

	/**
	 * The loop walks the whole list with no early return, so if two entries shared an id, the
	 * later one would be returned. With unique ids, the result is the same as stopping at the
	 * first match. The inherited link is not followed: get("minecraft:enchanted_book") returns the
	 * row holding a newly constructed AspectList and inherited "minecraft:book", not book's MIND
	 * 3.
	 */
	public static Entry get(String id) {
		// toRet stays null when no id matches, including for a null argument, because
		// String.equals(null) is false; callers must check the result for null.
		Entry toRet = null;
		for (Entry entry : ENTRIES) {
			if (entry.id.equals(id)) toRet = entry;
		}
		return toRet;
	}

	private ConfigComplexAspects() {}
}

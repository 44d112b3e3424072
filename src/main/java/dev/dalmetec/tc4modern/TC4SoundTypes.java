/*
 * Builds block sound types from this mod's sound events; MIRROR reuses the jar sound quieter and
 * higher, and TAINT reuses the gore sound quieter and lower.
 */
package dev.dalmetec.tc4modern;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.level.block.SoundType;

public final class TC4SoundTypes {
	private TC4SoundTypes() {
	}

	// Uses one sound event for break, step, place, hit and fall
	static SoundType custom(float volume, float pitch, String name) {
		SoundEvent event = SoundEvent.createVariableRangeEvent(AlchemyContent.id(name));
		return new SoundType(volume, pitch, event, event, event, event, event);
	}

	public static final SoundType JAR = custom(1F, 1F, "jar");
	public static final SoundType MIRROR = custom(0.5F, 2F, "jar");
	public static final SoundType CRYSTAL = custom(1F, 1F, "crystal");
	public static final SoundType GORE = custom(1F, 1F, "gore");
	public static final SoundType TAINT = custom(0.5F, 0.8F, "gore");

	/**
	 * Scales a value to 60 percent, e.g. 5 becomes 3.
	 */
	public static float res(float original) {
		return original * 0.6F;
	}
}

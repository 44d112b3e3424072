// Stand-in for net.minecraft.world.level.block.SoundType (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.level.block;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

/** The sounds a block makes when broken, stepped on, placed, hit and fallen on. */
public class SoundType {
    /**
     * Minecraft's EMPTY plays the single intentionally_empty event for every action, but here of
     * builds block.intentionally_empty.<action> names instead.
     */
    public static final SoundType EMPTY = of("intentionally_empty", 1.0F, 1.0F);
    public static final SoundType WOOD = of("wood", 1.0F, 1.0F);
    public static final SoundType GRAVEL = of("gravel", 1.0F, 1.0F);
    public static final SoundType GRASS = of("grass", 1.0F, 1.0F);
    public static final SoundType STONE = of("stone", 1.0F, 1.0F);
    public static final SoundType METAL = of("metal", 1.0F, 1.5F);
    public static final SoundType GLASS = of("glass", 1.0F, 1.0F);
    public static final SoundType WOOL = of("wool", 1.0F, 1.0F);
    public static final SoundType SAND = of("sand", 1.0F, 1.0F);
    public static final SoundType SNOW = of("snow", 1.0F, 1.0F);
    public static final SoundType POWDER_SNOW = of("powder_snow", 1.0F, 1.0F);
    public static final SoundType LADDER = of("ladder", 1.0F, 1.0F);
    public static final SoundType CROP = of("crop", 1.0F, 1.0F);
    public static final SoundType NETHER_WART = of("nether_wart", 1.0F, 1.0F);
    public static final SoundType NETHERRACK = of("netherrack", 1.0F, 1.0F);
    public static final SoundType NETHER_BRICKS = of("nether_bricks", 1.0F, 1.0F);
    public static final SoundType SOUL_SAND = of("soul_sand", 1.0F, 1.0F);
    public static final SoundType LANTERN = of("lantern", 1.0F, 1.0F);
    public static final SoundType AMETHYST_CLUSTER = of("amethyst_cluster", 1.0F, 1.0F);
    public static final SoundType CANDLE = of("candle", 1.0F, 1.0F);
    public static final SoundType DEEPSLATE = of("deepslate", 1.0F, 1.0F);
    public static final SoundType POLISHED_DEEPSLATE = of("polished_deepslate", 1.0F, 1.0F);
    public static final SoundType DEEPSLATE_BRICKS = of("deepslate_bricks", 1.0F, 1.0F);
    public static final SoundType CHAIN = of("chain", 1.0F, 1.0F);
    public static final SoundType LILY_PAD = of("lily_pad", 1.0F, 1.0F);
    public static final SoundType VINE = of("vine", 1.0F, 1.0F);
    public static final SoundType COBWEB = of("cobweb", 1.0F, 1.0F);

    /**
     * These fields are public and not final, unlike Minecraft, where they cannot be reassigned.
     */
    public float volume;
    public float pitch;
    public SoundEvent breakSound;
    public SoundEvent stepSound;
    public SoundEvent placeSound;
    public SoundEvent hitSound;
    public SoundEvent fallSound;

    public SoundType(float volume, float pitch, SoundEvent breakSound, SoundEvent stepSound, SoundEvent placeSound, SoundEvent hitSound,
                     SoundEvent fallSound) {
        this.volume = volume;
        this.pitch = pitch;
        this.breakSound = breakSound;
        this.stepSound = stepSound;
        this.placeSound = placeSound;
        this.hitSound = hitSound;
        this.fallSound = fallSound;
    }

    /** The vanilla set {@code block.<name>.break/step/place/hit/fall}. */
    public static SoundType of(String name, float volume, float pitch) {
        // Minecraft has no of or event helper: each of its constants names its SoundEvents
        // directly.
        return new SoundType(volume, pitch, event(name, "break"), event(name, "step"), event(name, "place"), event(name, "hit"),
            event(name, "fall"));
    }

    public static SoundEvent event(String name, String what) {
        return SoundEvent.createVariableRangeEvent(ResourceLocation.withDefaultNamespace("block." + name + "." + what));
    }

    public float getVolume() {
        return volume;
    }

    public float getPitch() {
        return pitch;
    }

    public SoundEvent getBreakSound() {
        return breakSound;
    }

    public SoundEvent getStepSound() {
        return stepSound;
    }

    public SoundEvent getPlaceSound() {
        return placeSound;
    }

    public SoundEvent getHitSound() {
        return hitSound;
    }

    public SoundEvent getFallSound() {
        return fallSound;
    }
}

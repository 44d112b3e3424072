// Stand-in for net.minecraft.world.level.dimension.DimensionType (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.level.dimension;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.resources.ResourceLocation;

import java.util.Optional;
import java.util.OptionalLong;

/** The fixed traits of a dimension (read from the dimension type JSON when the server starts). */
public class DimensionType {
    public static final ResourceLocation OVERWORLD_EFFECTS = ResourceLocation.withDefaultNamespace("overworld");
    public static final ResourceLocation NETHER_EFFECTS = ResourceLocation.withDefaultNamespace("the_nether");
    public static final ResourceLocation END_EFFECTS = ResourceLocation.withDefaultNamespace("the_end");
    /** The overworld's traits, used when no dimension type is given. */
    public static final DimensionType DEFAULT_OVERWORLD = new DimensionType(OptionalLong.empty(), true, false, false, true, 1.0,
        true, false, -64, 384, 384, OVERWORLD_EFFECTS, 0.0F);
    public static final DimensionType DEFAULT_NETHER = new DimensionType(OptionalLong.of(18000L), false, true, true, false, 8.0,
        false, true, 0, 256, 128, NETHER_EFFECTS, 0.1F);
    public static final DimensionType DEFAULT_END = new DimensionType(OptionalLong.of(6000L), false, false, false, false, 1.0,
        false, false, 0, 256, 256, END_EFFECTS, 0.0F);

    /** The dimension type JSON: the fields the stand-in keeps (others, such as monster settings, are read past). */
    public static final Codec<DimensionType> DIRECT_CODEC = RecordCodecBuilder.create(instance -> instance.group(
        Codec.LONG.optionalFieldOf("fixed_time")
            .forGetter(t -> t.fixedTime.isPresent() ? Optional.of(t.fixedTime.getAsLong()) : Optional.empty()),
        Codec.BOOL.fieldOf("has_skylight").forGetter(DimensionType::hasSkyLight),
        Codec.BOOL.fieldOf("has_ceiling").forGetter(DimensionType::hasCeiling),
        Codec.BOOL.fieldOf("ultrawarm").forGetter(DimensionType::ultraWarm),
        Codec.BOOL.fieldOf("natural").forGetter(DimensionType::natural),
        Codec.DOUBLE.fieldOf("coordinate_scale").forGetter(DimensionType::coordinateScale),
        Codec.BOOL.fieldOf("bed_works").forGetter(DimensionType::bedWorks),
        Codec.BOOL.fieldOf("respawn_anchor_works").forGetter(t -> t.respawnAnchorWorks),
        Codec.INT.fieldOf("min_y").forGetter(DimensionType::minY),
        Codec.INT.fieldOf("height").forGetter(DimensionType::height),
        Codec.INT.fieldOf("logical_height").forGetter(DimensionType::logicalHeight),
        ResourceLocation.CODEC.optionalFieldOf("effects", OVERWORLD_EFFECTS).forGetter(DimensionType::effectsLocation),
        Codec.FLOAT.fieldOf("ambient_light").forGetter(DimensionType::ambientLight)
    ).apply(instance, (fixed, sky, ceiling, warm, natural, scale, bed, anchor, minY, height, logical, effects, ambient) ->
        new DimensionType(fixed.map(OptionalLong::of).orElse(OptionalLong.empty()), sky, ceiling, warm, natural, scale, bed, anchor,
            minY, height, logical, effects, ambient)));

    /**
     * These fields are public and writable here; in the game a dimension type is a record whose
     * components are final, so only this stub lets code change a type after it is built.
     */
    public OptionalLong fixedTime;
    public boolean hasSkyLight;
    public boolean hasCeiling;
    public boolean ultraWarm;
    public boolean natural;
    public double coordinateScale;
    public boolean bedWorks;
    public boolean respawnAnchorWorks;
    public int minY;
    public int height;
    public int logicalHeight;
    public ResourceLocation effectsLocation;
    public float ambientLight;

    /**
     * This stub stores whatever it is given, unlike the game, whose constructor throws when the
     * height is below 16, the height or min_y is not a multiple of 16, the logical height exceeds
     * the height, or the range passes the build limits; the codec therefore accepts such JSON
     * here.
     */
    public DimensionType(OptionalLong fixedTime, boolean hasSkyLight, boolean hasCeiling, boolean ultraWarm, boolean natural,
                         double coordinateScale, boolean bedWorks, boolean respawnAnchorWorks, int minY, int height,
                         int logicalHeight, ResourceLocation effectsLocation, float ambientLight) {
        this.fixedTime = fixedTime;
        this.hasSkyLight = hasSkyLight;
        this.hasCeiling = hasCeiling;
        this.ultraWarm = ultraWarm;
        this.natural = natural;
        this.coordinateScale = coordinateScale;
        this.bedWorks = bedWorks;
        this.respawnAnchorWorks = respawnAnchorWorks;
        this.minY = minY;
        this.height = height;
        this.logicalHeight = logicalHeight;
        this.effectsLocation = effectsLocation;
        this.ambientLight = ambientLight;
    }

    public OptionalLong fixedTime() {
        return fixedTime;
    }

    public boolean hasFixedTime() {
        return fixedTime.isPresent();
    }

    public boolean hasSkyLight() {
        return hasSkyLight;
    }

    public boolean hasCeiling() {
        return hasCeiling;
    }

    public boolean ultraWarm() {
        return ultraWarm;
    }

    public boolean natural() {
        return natural;
    }

    public double coordinateScale() {
        return coordinateScale;
    }

    public boolean bedWorks() {
        return bedWorks;
    }

    public int minY() {
        return minY;
    }

    public int height() {
        return height;
    }

    public int logicalHeight() {
        return logicalHeight;
    }

    public ResourceLocation effectsLocation() {
        return effectsLocation;
    }

    public float ambientLight() {
        return ambientLight;
    }

    /** The sun's position in the day cycle, 0..1 (0.25 is noon... as the game computes it). */
    public float timeOfDay(long dayTime) {
        double d = fraction(fixedTime.orElse(dayTime) / 24000.0 - 0.25);
        double e = 0.5 - Math.cos(d * Math.PI) / 2.0;
        return (float) (d * 2.0 + e) / 3.0F;
    }

    public int moonPhase(long dayTime) {
        return (int) (dayTime / 24000L % 8L + 8L) % 8;
    }

    public static double fraction(double v) {
        return v - Math.floor(v);
    }
}

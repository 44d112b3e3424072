// Stand-in for net.minecraft.world.level.biome.AmbientMoodSettings (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.level.biome;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/** The cave mood sound of a biome (played by the client renderer; kept as data here). */
public class AmbientMoodSettings {
    /**
     * The sound is a plain string id here, unlike Minecraft, which keeps a SoundEvent holder and
     * decodes it with the sound event codec.
     */
    public static final Codec<AmbientMoodSettings> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.fieldOf("sound").forGetter(s -> s.soundEvent),
            Codec.INT.fieldOf("tick_delay").forGetter(s -> s.tickDelay),
            Codec.INT.fieldOf("block_search_extent").forGetter(s -> s.blockSearchExtent),
            Codec.DOUBLE.fieldOf("offset").forGetter(s -> s.soundPositionOffset)
    ).apply(i, AmbientMoodSettings::new));
    public static final AmbientMoodSettings LEGACY_CAVE_SETTINGS = new AmbientMoodSettings("minecraft:ambient.cave", 6000, 8, 2.0);

    public final String soundEvent;
    public final int tickDelay;
    public final int blockSearchExtent;
    public final double soundPositionOffset;

    public AmbientMoodSettings(String soundEvent, int tickDelay, int blockSearchExtent, double soundPositionOffset) {
        this.soundEvent = soundEvent;
        this.tickDelay = tickDelay;
        this.blockSearchExtent = blockSearchExtent;
        this.soundPositionOffset = soundPositionOffset;
    }

    public int getTickDelay() {
        return tickDelay;
    }

    public int getBlockSearchExtent() {
        return blockSearchExtent;
    }

    public double getSoundPositionOffset() {
        return soundPositionOffset;
    }
}

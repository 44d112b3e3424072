// Stand-in for net.minecraft.sounds.SoundEvent (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.sounds;

import com.mojang.serialization.Codec;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;

import java.util.Objects;
import java.util.Optional;

/** A sound by id; a fixed range or one that grows with volume. */
public class SoundEvent {
    /**
     * Unlike Minecraft, whose direct codecs also carry the optional fixed range, these two encode
     * only the id and decode every sound as variable range, so a fixed range is lost in a round
     * trip.
     */
    public static final Codec<SoundEvent> DIRECT_CODEC = ResourceLocation.CODEC.xmap(SoundEvent::createVariableRangeEvent, SoundEvent::getLocation);
    public static final Codec<Holder<SoundEvent>> CODEC = Codec.lazyInitialized(BuiltInRegistries.SOUND_EVENT::holderByNameCodec);
    public static final StreamCodec<FriendlyByteBuf, SoundEvent> DIRECT_STREAM_CODEC = ResourceLocation.STREAM_CODEC.map(
            SoundEvent::createVariableRangeEvent, SoundEvent::getLocation);

    public ResourceLocation location;
    public float range;
    public boolean newSystem;

    public SoundEvent(ResourceLocation location, float range, boolean newSystem) {
        this.location = location;
        this.range = range;
        this.newSystem = newSystem;
    }

    public static SoundEvent createVariableRangeEvent(ResourceLocation location) {
        return new SoundEvent(location, 16.0F, false);
    }

    public static SoundEvent createFixedRangeEvent(ResourceLocation location, float range) {
        return new SoundEvent(location, range, true);
    }

    public static SoundEvent create(ResourceLocation location, Optional<Float> range) {
        return range.map(r -> createFixedRangeEvent(location, r)).orElseGet(() -> createVariableRangeEvent(location));
    }

    public ResourceLocation getLocation() {
        return location;
    }

    /** How far the sound carries at this volume. */
    public float getRange(float volume) {
        return newSystem ? range : (volume > 1.0F ? 16.0F * volume : 16.0F);
    }

    public Optional<Float> fixedRange() {
        return newSystem ? Optional.of(range) : Optional.empty();
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof SoundEvent s && location.equals(s.location) && range == s.range && newSystem == s.newSystem;
    }

    @Override
    public int hashCode() {
        return Objects.hash(location, range, newSystem);
    }

    @Override
    public String toString() {
        return "SoundEvent[" + location + "]";
    }
}

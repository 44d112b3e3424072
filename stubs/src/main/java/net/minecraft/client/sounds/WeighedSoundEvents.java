// Stand-in for net.minecraft.client.sounds.WeighedSoundEvents (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.client.sounds;

import net.minecraft.resources.ResourceLocation;

/** The sound files behind one sound event (none are loaded here): its location and subtitle key. */
public class WeighedSoundEvents {
    public final ResourceLocation location;
    public final String subtitle;

    public WeighedSoundEvents(ResourceLocation location, String subtitle) {
        this.location = location;
        this.subtitle = subtitle;
    }

    public ResourceLocation getResourceLocation() {
        return location;
    }
}

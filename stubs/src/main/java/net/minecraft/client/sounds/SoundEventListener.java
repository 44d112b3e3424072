// Stand-in for net.minecraft.client.sounds.SoundEventListener (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SoundInstance;

@FunctionalInterface
public interface SoundEventListener {
    void onPlaySound(SoundInstance sound, WeighedSoundEvents accessor, float range);
}

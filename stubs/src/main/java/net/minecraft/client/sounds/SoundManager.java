// Stand-in for net.minecraft.client.sounds.SoundManager (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SoundInstance;

import java.util.ArrayList;
import java.util.List;

/** Plays sounds: nothing is heard, but listeners are told of every sound played and the sounds are kept. */
public class SoundManager {
    public final List<SoundEventListener> listeners = new ArrayList<>();
    public final List<SoundInstance> played = new ArrayList<>();

    public void play(SoundInstance sound) {
        if (sound.getVolume() <= 0.0F && !sound.isLooping()) {
            return;
        }
        played.add(sound);
        if (played.size() > 256) {
            played.remove(0);
        }
        WeighedSoundEvents events = new WeighedSoundEvents(sound.getLocation(), null);
        float range = Math.max(sound.getVolume(), 1.0F) * 16.0F;
        for (SoundEventListener listener : List.copyOf(listeners)) {
            listener.onPlaySound(sound, events, range);
        }
    }

    public void playDelayed(SoundInstance sound, int delay) {
        play(sound);
    }

    public void addListener(SoundEventListener listener) {
        listeners.add(listener);
    }

    public void removeListener(SoundEventListener listener) {
        listeners.remove(listener);
    }

    public boolean isActive(SoundInstance sound) {
        return false;
    }

    public void stop(SoundInstance sound) {
    }

    public void stop() {
    }
}

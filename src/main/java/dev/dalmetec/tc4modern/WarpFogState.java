/*
 * Tracks warp fog. mist starts a 2400-tick fog, and guardianPulse keeps at least 200 ticks. tick
 * raises density by 0.001 per tick up to 0.1 and scales it down over the final 100 ticks.
 */
package dev.dalmetec.tc4modern;

public final class WarpFogState {
    private boolean active;
    private int duration;
    private float density;

    public boolean active() { return active; }
    public int duration() { return duration; }
    public float density() { return density; }

    public void mist() {
        active = true;
        duration = 2_400;
    }

    public void guardianPulse() {
        active = true;
        if (duration < 200) duration = 200;
    }

    public void tick() {
        if (!active) return;
        if (duration < 100) density = 0.1F * (duration / 100.0F);
        else if (density < 0.1F) density += 0.001F;

        if (--duration < 0) active = false;
    }
}

// Stand-in for net.minecraft.client.DeltaTracker (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.client;

/** The partial tick of the frame being drawn. */
public interface DeltaTracker {
    DeltaTracker ZERO = new Fixed(0.0F);
    DeltaTracker ONE = new Fixed(1.0F);

    float getGameTimeDeltaTicks();

    float getGameTimeDeltaPartialTick(boolean runsNormally);

    float getRealtimeDeltaTicks();

    /** A tracker that always answers the same partial tick. */
    class Fixed implements DeltaTracker {
        public final float value;

        public Fixed(float value) {
            this.value = value;
        }

        @Override
        public float getGameTimeDeltaTicks() {
            return value;
        }

        @Override
        public float getGameTimeDeltaPartialTick(boolean runsNormally) {
            return value;
        }

        @Override
        public float getRealtimeDeltaTicks() {
            return value;
        }
    }
}

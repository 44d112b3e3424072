// Stand-in for net.minecraft.world.DifficultyInstance (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world;

/** The local difficulty at a place: the base difficulty raised by the time the chunk has been inhabited and the moon phase. */
public class DifficultyInstance {
    public final Difficulty base;
    public final float effectiveDifficulty;

    public DifficultyInstance(Difficulty base, long dayTime, long chunkInhabitedTime, float moonPhaseFactor) {
        this.base = base;
        this.effectiveDifficulty = calculateDifficulty(base, dayTime, chunkInhabitedTime, moonPhaseFactor);
    }

    public Difficulty getDifficulty() {
        return base;
    }

    public float getEffectiveDifficulty() {
        return effectiveDifficulty;
    }

    public boolean isHard() {
        return effectiveDifficulty >= Difficulty.HARD.ordinal();
    }

    public boolean isHarderThan(float value) {
        return effectiveDifficulty > value;
    }

    /** 0 below effective difficulty 2, 1 above 4, linear in between. */
    public float getSpecialMultiplier() {
        if (effectiveDifficulty < 2.0F) {
            return 0.0F;
        }
        return effectiveDifficulty > 4.0F ? 1.0F : (effectiveDifficulty - 2.0F) / 2.0F;
    }

    private static float calculateDifficulty(Difficulty difficulty, long dayTime, long inhabited, float moon) {
        if (difficulty == Difficulty.PEACEFUL) {
            return 0.0F;
        }
        boolean hard = difficulty == Difficulty.HARD;
        float f = 0.75F;
        float day = Math.max(0.0F, Math.min(1.0F, ((float) dayTime - 72000.0F) / 1440000.0F)) * 0.25F;
        f += day;
        float local = 0.0F;
        local += Math.max(0.0F, Math.min(1.0F, (float) inhabited / 3600000.0F)) * (hard ? 1.0F : 0.75F);
        local += Math.max(0.0F, Math.min(day, moon * 0.25F));
        if (difficulty == Difficulty.EASY) {
            local *= 0.5F;
        }
        f += local;
        return (float) difficulty.ordinal() * f;
    }
}

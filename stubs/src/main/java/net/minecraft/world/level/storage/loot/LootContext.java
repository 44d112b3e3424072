// Stand-in for net.minecraft.world.level.storage.loot.LootContext (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.level.storage.loot;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.storage.loot.parameters.LootContextParam;

import org.jetbrains.annotations.Nullable;

/** One loot roll in progress: its parameters and its random. */
public class LootContext {
    public final LootParams params;
    public final RandomSource random;

    public LootContext(LootParams params, RandomSource random) {
        this.params = params;
        this.random = random;
    }

    public boolean hasParam(LootContextParam<?> param) {
        return params.hasParam(param);
    }

    public <T> T getParam(LootContextParam<T> param) {
        return params.getParameter(param);
    }

    @Nullable
    public <T> T getParamOrNull(LootContextParam<T> param) {
        return params.getParamOrNull(param);
    }

    public RandomSource getRandom() {
        return random;
    }

    public float getLuck() {
        return params.getLuck();
    }

    public ServerLevel getLevel() {
        return params.getLevel();
    }

    public static class Builder {
        public final LootParams params;
        @Nullable
        public RandomSource random;

        public Builder(LootParams params) {
            this.params = params;
        }

        public Builder withOptionalRandomSeed(long seed) {
            if (seed != 0L) random = RandomSource.create(seed);
            return this;
        }

        public Builder withOptionalRandomSource(RandomSource random) {
            this.random = random;
            return this;
        }

        public ServerLevel getLevel() {
            return params.getLevel();
        }

        public LootContext create(Optional<ResourceLocation> sequence) {
            // The sequence argument is ignored, so a table's random_sequence never picks the
            // random. Minecraft uses the level's random sequence of that name when no random or
            // seed was given. Without one, this stub takes the level's random, or a fresh one when
            // there is no level.
            RandomSource r = random != null ? random : params.getLevel() != null ? params.getLevel().getRandom() : RandomSource.create();
            return new LootContext(params, r);
        }
    }
}

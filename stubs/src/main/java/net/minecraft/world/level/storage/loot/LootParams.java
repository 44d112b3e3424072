// Stand-in for net.minecraft.world.level.storage.loot.LootParams (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.level.storage.loot;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.NoSuchElementException;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.loot.parameters.LootContextParam;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSet;

import org.jetbrains.annotations.Nullable;

/** The facts a loot roll is made with: the level, the luck and parameters such as the origin or the tool. */
public class LootParams {
    public final ServerLevel level;
    public final Map<LootContextParam<?>, Object> params;
    public final float luck;

    public LootParams(ServerLevel level, Map<LootContextParam<?>, Object> params, float luck) {
        this.level = level;
        this.params = params;
        this.luck = luck;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public boolean hasParam(LootContextParam<?> param) {
        return params.containsKey(param);
    }

    @SuppressWarnings("unchecked")
    public <T> T getParameter(LootContextParam<T> param) {
        T value = (T) params.get(param);
        if (value == null) throw new NoSuchElementException(param.getName().toString());
        return value;
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T getParamOrNull(LootContextParam<T> param) {
        return (T) params.get(param);
    }

    public float getLuck() {
        return luck;
    }

    public static class Builder {
        public final ServerLevel level;
        public final Map<LootContextParam<?>, Object> params = new IdentityHashMap<>();
        public float luck;

        public Builder(ServerLevel level) {
            this.level = level;
        }

        public ServerLevel getLevel() {
            return level;
        }

        public <T> Builder withParameter(LootContextParam<T> param, T value) {
            params.put(param, value);
            return this;
        }

        public <T> Builder withOptionalParameter(LootContextParam<T> param, @Nullable T value) {
            if (value == null) params.remove(param);
            else params.put(param, value);
            return this;
        }

        public <T> T getParameter(LootContextParam<T> param) {
            T value = getOptionalParameter(param);
            if (value == null) throw new NoSuchElementException(param.getName().toString());
            return value;
        }

        @Nullable
        @SuppressWarnings("unchecked")
        public <T> T getOptionalParameter(LootContextParam<T> param) {
            return (T) params.get(param);
        }

        public Builder withLuck(float luck) {
            this.luck = luck;
            return this;
        }

        /** The parameters, after checking that the set's required ones are there and nothing it doesn't allow. */
        public LootParams create(LootContextParamSet set) {
            // Minecraft checks for parameters the set does not allow before it checks for missing
            // ones, and its messages list every offending parameter at once; this stub checks
            // missing ones first and names only the first it meets.
            for (LootContextParam<?> param : set.getRequired()) {
                if (!params.containsKey(param)) throw new IllegalArgumentException("Missing required parameters: " + param);
            }
            for (LootContextParam<?> param : params.keySet()) {
                if (!set.isAllowed(param)) throw new IllegalArgumentException("Parameters not allowed in this parameter set: " + param);
            }
            return new LootParams(level, new IdentityHashMap<>(params), luck);
        }
    }
}

// Stand-in for net.neoforged.neoforge.fluids.FluidType (NeoForge): not the real class; only what tc4modern calls.
package net.neoforged.neoforge.fluids;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Rarity;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/** The physical traits of a fluid (light, density, viscosity, temperature, how entities behave in it). */
public class FluidType {
    /** One bucket, in millibuckets. */
    public static final int BUCKET_VOLUME = 1000;

    public String descriptionId;
    public int lightLevel;
    public int density;
    public int temperature;
    public int viscosity;
    public Rarity rarity;
    public boolean canSwim;
    public boolean canDrown;
    public boolean canExtinguish;
    public boolean canPushEntity;
    public boolean supportsBoating;
    public double motionScale;
    public float fallDistanceModifier;
    public boolean canConvertToSource;

    public FluidType(Properties properties) {
        this.descriptionId = properties.descriptionId;
        this.lightLevel = properties.lightLevel;
        this.density = properties.density;
        this.temperature = properties.temperature;
        this.viscosity = properties.viscosity;
        this.rarity = properties.rarity;
        this.canSwim = properties.canSwim;
        this.canDrown = properties.canDrown;
        this.canExtinguish = properties.canExtinguish;
        this.canPushEntity = properties.canPushEntity;
        this.supportsBoating = properties.supportsBoating;
        this.motionScale = properties.motionScale;
        this.fallDistanceModifier = properties.fallDistanceModifier;
        this.canConvertToSource = properties.canConvertToSource;
    }

    public int getLightLevel() {
        return lightLevel;
    }

    public int getDensity() {
        return density;
    }

    public int getTemperature() {
        return temperature;
    }

    public int getViscosity() {
        return viscosity;
    }

    public Rarity getRarity() {
        return rarity;
    }

    public boolean canSwim(net.minecraft.world.entity.Entity entity) {
        return canSwim;
    }

    public boolean canDrownIn(net.minecraft.world.entity.LivingEntity entity) {
        return canDrown;
    }

    public boolean canExtinguish(net.minecraft.world.entity.Entity entity) {
        return canExtinguish;
    }

    public boolean canPushEntity(net.minecraft.world.entity.Entity entity) {
        return canPushEntity;
    }

    public double motionScale(net.minecraft.world.entity.Entity entity) {
        return motionScale;
    }

    public float getFallDistanceModifier(net.minecraft.world.entity.Entity entity) {
        return fallDistanceModifier;
    }

    /**
     * Always false in this stub; NeoForge returns true for its empty fluid type.
     */
    public boolean isAir() {
        return false;
    }

    /** The translation key: the one given, else {@code fluid_type.<namespace>.<path>} from the registry id. */
    public String getDescriptionId() {
        if (descriptionId != null) {
            return descriptionId;
        }
        // This stub works the key out again on every call and uses its own fallback for an
        // unregistered type; NeoForge builds it once with Util.makeDescriptionId and stores it in
        // descriptionId.
        var id = NeoForgeRegistries.FLUID_TYPES.getKey(this);
        return id == null ? "fluid_type.unregistered" : "fluid_type." + id.getNamespace() + "." + id.getPath();
    }

    public String getDescriptionId(FluidStack stack) {
        return getDescriptionId();
    }

    public Component getDescription() {
        return Component.translatable(getDescriptionId());
    }

    public Component getDescription(FluidStack stack) {
        return getDescription();
    }

    @Override
    public String toString() {
        var id = NeoForgeRegistries.FLUID_TYPES.getKey(this);
        return id == null ? "FluidType[unregistered]" : id.toString();
    }

    public static class Properties {
        public String descriptionId;
        public int lightLevel;
        public int density = 1000;
        public int temperature = 300;
        public int viscosity = 1000;
        public Rarity rarity = Rarity.COMMON;
        public boolean canSwim = true;
        public boolean canDrown = true;
        public boolean canExtinguish;
        public boolean canPushEntity = true;
        public boolean supportsBoating;
        public double motionScale = 0.014;
        public float fallDistanceModifier = 0.5F;
        public boolean canConvertToSource;

        protected Properties() {
        }

        public static Properties create() {
            return new Properties();
        }

        public Properties descriptionId(String descriptionId) {
            this.descriptionId = descriptionId;
            return this;
        }

        public Properties lightLevel(int lightLevel) {
            this.lightLevel = lightLevel;
            return this;
        }

        public Properties density(int density) {
            this.density = density;
            return this;
        }

        public Properties temperature(int temperature) {
            this.temperature = temperature;
            return this;
        }

        public Properties viscosity(int viscosity) {
            this.viscosity = viscosity;
            return this;
        }

        public Properties rarity(Rarity rarity) {
            this.rarity = rarity;
            return this;
        }

        public Properties canSwim(boolean canSwim) {
            this.canSwim = canSwim;
            return this;
        }

        public Properties canDrown(boolean canDrown) {
            this.canDrown = canDrown;
            return this;
        }

        public Properties canExtinguish(boolean canExtinguish) {
            this.canExtinguish = canExtinguish;
            return this;
        }

        public Properties canPushEntity(boolean canPushEntity) {
            this.canPushEntity = canPushEntity;
            return this;
        }

        public Properties supportsBoating(boolean supportsBoating) {
            this.supportsBoating = supportsBoating;
            return this;
        }

        public Properties motionScale(double motionScale) {
            this.motionScale = motionScale;
            return this;
        }

        public Properties fallDistanceModifier(float fallDistanceModifier) {
            this.fallDistanceModifier = fallDistanceModifier;
            return this;
        }

        public Properties canConvertToSource(boolean canConvertToSource) {
            this.canConvertToSource = canConvertToSource;
            return this;
        }
    }
}

// Stand-in for net.minecraft.world.entity.ai.navigation.GroundPathNavigation (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class GroundPathNavigation extends PathNavigation {
    public boolean avoidSun;

    public GroundPathNavigation(Mob mob, Level level) {
        super(mob, level);
    }

    public void setCanOpenDoors(boolean canOpenDoors) {
        this.canOpenDoors = canOpenDoors;
    }

    public void setCanPassDoors(boolean canPassDoors) {
        this.canPassDoors = canPassDoors;
    }

    public boolean canOpenDoors() {
        return canOpenDoors;
    }

    /**
     * avoidSun is only stored; Minecraft's ground navigation trims paths out of sunlight.
     */
    public void setAvoidSun(boolean avoidSun) {
        this.avoidSun = avoidSun;
    }
}

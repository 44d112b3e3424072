// Stand-in for net.minecraft.world.entity.player.Abilities (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.entity.player;

import net.minecraft.nbt.CompoundTag;

/**
 * Holds the player's ability flags and two speeds, copies them all from another instance, and
 * saves or loads them as one "abilities" compound.
 */
public class Abilities {
    public boolean invulnerable;
    public boolean flying;
    public boolean mayfly;
    public boolean instabuild;
    public boolean mayBuild = true;
    public float flyingSpeed = 0.05F;
    public float walkingSpeed = 0.1F;

    public float getFlyingSpeed() {
        return flyingSpeed;
    }

    public void setFlyingSpeed(float speed) {
        flyingSpeed = speed;
    }

    public float getWalkingSpeed() {
        return walkingSpeed;
    }

    public void setWalkingSpeed(float speed) {
        walkingSpeed = speed;
    }

    public void copyFrom(Abilities other) {
        invulnerable = other.invulnerable;
        flying = other.flying;
        mayfly = other.mayfly;
        instabuild = other.instabuild;
        mayBuild = other.mayBuild;
        flyingSpeed = other.flyingSpeed;
        walkingSpeed = other.walkingSpeed;
    }

    public void addSaveData(CompoundTag tag) {
        CompoundTag a = new CompoundTag();
        a.putBoolean("invulnerable", invulnerable);
        a.putBoolean("flying", flying);
        a.putBoolean("mayfly", mayfly);
        a.putBoolean("instabuild", instabuild);
        a.putBoolean("mayBuild", mayBuild);
        a.putFloat("flySpeed", flyingSpeed);
        a.putFloat("walkSpeed", walkingSpeed);
        tag.put("abilities", a);
    }

    public void loadSaveData(CompoundTag tag) {
        if (tag.contains("abilities", 10)) {
            CompoundTag a = tag.getCompound("abilities");
            invulnerable = a.getBoolean("invulnerable");
            flying = a.getBoolean("flying");
            mayfly = a.getBoolean("mayfly");
            instabuild = a.getBoolean("instabuild");
            if (a.contains("flySpeed", 99)) {
                flyingSpeed = a.getFloat("flySpeed");
                walkingSpeed = a.getFloat("walkSpeed");
            }
            if (a.contains("mayBuild", 1)) {
                mayBuild = a.getBoolean("mayBuild");
            }
        }
    }
}

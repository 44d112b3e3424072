// Stand-in for net.minecraft.world.entity.OwnableEntity (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.entity;

import java.util.UUID;

public interface OwnableEntity {
    UUID getOwnerUUID();

    default LivingEntity getOwner() {
        return null;
    }
}

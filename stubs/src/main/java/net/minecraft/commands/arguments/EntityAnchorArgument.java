// Stand-in for net.minecraft.commands.arguments.EntityAnchorArgument (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.commands.arguments;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class EntityAnchorArgument {
    /** The point of an entity that looks or is looked at: its feet or its eyes. */
    public enum Anchor {
        FEET("feet"),
        EYES("eyes");

        public String name;

        Anchor(String name) {
            this.name = name;
        }

        public Vec3 apply(Vec3 position, Entity entity) {
            return this == EYES ? new Vec3(position.x, position.y + entity.getEyeHeight(), position.z) : position;
        }

        public Vec3 apply(Entity entity) {
            return apply(entity.position(), entity);
        }
    }
}

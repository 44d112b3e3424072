// Stand-in for net.minecraft.world.phys.shapes.EntityCollisionContext (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.phys.shapes;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;

/** The collision context of an entity (or of none, for {@link #EMPTY}). */
public class EntityCollisionContext implements CollisionContext {
    public static final CollisionContext EMPTY = new EntityCollisionContext(null);

    public Entity entity;

    public EntityCollisionContext(Entity entity) {
        this.entity = entity;
    }

    /** The entity, or null for the empty context. */
    public Entity getEntity() {
        return entity;
    }

    @Override
    public boolean isDescending() {
        return entity != null && entity.isDescending();
    }

    @Override
    public boolean isAbove(VoxelShape shape, BlockPos pos, boolean canAscend) {
        double bottom = entity == null ? -Double.MAX_VALUE : entity.getY();
        return bottom > pos.getY() + shape.max(Direction.Axis.Y) - 1.0E-5;
    }

    @Override
    public boolean isHoldingItem(Item item) {
        return entity instanceof LivingEntity living && living.getMainHandItem().is(item);
    }
}

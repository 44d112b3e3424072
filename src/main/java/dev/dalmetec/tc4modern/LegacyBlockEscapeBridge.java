package dev.dalmetec.tc4modern;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import thaumcraft.common.entities.LegacyBlockEscape;

/**
 * Connects {@link LegacyBlockEscape} to live entities: an entity whose middle has ended up inside
 * a full block is given a small push toward the nearest open face.
 */
public final class LegacyBlockEscapeBridge {
    private LegacyBlockEscapeBridge() {
    }

    /**
     * Pushes the entity out of the full block around the middle of its bounding box, if any. Only
     * the motion on the chosen axis changes; the move itself happens on the entity's next tick.
     */
    public static void escape(Entity entity) {
        Level level = entity.level();
        double y = (entity.getBoundingBox().minY + entity.getBoundingBox().maxY) / 2.0;
        Vec3 motion = entity.getDeltaMovement();
        LegacyBlockEscape.Velocity velocity = LegacyBlockEscape.escape((x, by, z) -> {
            BlockPos pos = new BlockPos(x, by, z);
            return level.getBlockState(pos).isCollisionShapeFullBlock(level, pos);
        }, false, entity.getX(), y, entity.getZ(), motion.x, motion.y, motion.z, entity.getRandom()::nextLong);
        entity.setDeltaMovement(velocity.x(), velocity.y(), velocity.z());
    }
}

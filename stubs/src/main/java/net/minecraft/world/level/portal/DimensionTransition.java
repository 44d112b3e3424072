// Stand-in for net.minecraft.world.level.portal.DimensionTransition (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.level.portal;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Where an entity changing dimension arrives, and what runs after it arrives. */
public class DimensionTransition {
    public static final PostDimensionTransition DO_NOTHING = entity -> {
    };

    public ServerLevel newLevel;
    public Vec3 pos;
    public Vec3 speed;
    public float yRot;
    public float xRot;
    public boolean missingRespawnBlock;
    public PostDimensionTransition postDimensionTransition;

    public DimensionTransition(ServerLevel newLevel, Vec3 pos, Vec3 speed, float yRot, float xRot, boolean missingRespawnBlock,
                               PostDimensionTransition postDimensionTransition) {
        this.newLevel = newLevel;
        this.pos = pos;
        this.speed = speed;
        this.yRot = yRot;
        this.xRot = xRot;
        this.missingRespawnBlock = missingRespawnBlock;
        this.postDimensionTransition = postDimensionTransition;
    }

    public DimensionTransition(ServerLevel newLevel, Vec3 pos, Vec3 speed, float yRot, float xRot,
                               PostDimensionTransition postDimensionTransition) {
        this(newLevel, pos, speed, yRot, xRot, false, postDimensionTransition);
    }

    public DimensionTransition(ServerLevel newLevel, Entity entity, PostDimensionTransition postDimensionTransition) {
        // The entity is ignored and the shared spawn is used as it is, while Minecraft first lets
        // the entity adjust that spawn position.
        this(newLevel, newLevel.getSharedSpawnPos().getBottomCenter(), Vec3.ZERO, 0.0F, 0.0F, false, postDimensionTransition);
    }

    public ServerLevel newLevel() {
        return newLevel;
    }

    public Vec3 pos() {
        return pos;
    }

    public Vec3 speed() {
        return speed;
    }

    public float yRot() {
        return yRot;
    }

    public float xRot() {
        return xRot;
    }

    public boolean missingRespawnBlock() {
        return missingRespawnBlock;
    }

    public PostDimensionTransition postDimensionTransition() {
        return postDimensionTransition;
    }

    @FunctionalInterface
    public interface PostDimensionTransition {
        void onTransition(Entity entity);

        default PostDimensionTransition then(PostDimensionTransition next) {
            return entity -> {
                onTransition(entity);
                next.onTransition(entity);
            };
        }
    }
}

// Stand-in for net.minecraft.client.particle.Particle (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.AABB;

/** A client-only effect object: it moves with simple block collision, ages each tick and is removed at its lifetime. */
public abstract class Particle {
    public static final AABB INITIAL_AABB = new AABB(0.0, 0.0, 0.0, 0.0, 0.0, 0.0);
    public final ClientLevel level;
    public double xo;
    public double yo;
    public double zo;
    public double x;
    public double y;
    public double z;
    public double xd;
    public double yd;
    public double zd;
    public AABB bb = INITIAL_AABB;
    public boolean onGround;
    public boolean hasPhysics = true;
    public boolean stoppedByCollision;
    public boolean removed;
    public float bbWidth = 0.6F;
    public float bbHeight = 1.8F;
    public final RandomSource random = RandomSource.create();
    public int age;
    public int lifetime;
    public float gravity;
    public float rCol = 1.0F;
    public float gCol = 1.0F;
    public float bCol = 1.0F;
    public float alpha = 1.0F;
    public float roll;
    public float oRoll;
    public float friction = 0.98F;
    public boolean speedUpWhenYMotionIsBlocked;

    public Particle(ClientLevel level, double x, double y, double z) {
        this.level = level;
        setSize(0.2F, 0.2F);
        setPos(x, y, z);
        this.xo = x;
        this.yo = y;
        this.zo = z;
        this.lifetime = (int) (4.0F / (random.nextFloat() * 0.9F + 0.1F));
    }

    public Particle(ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
        this(level, x, y, z);
        this.xd = xSpeed + (Math.random() * 2.0 - 1.0) * 0.4F;
        this.yd = ySpeed + (Math.random() * 2.0 - 1.0) * 0.4F;
        this.zd = zSpeed + (Math.random() * 2.0 - 1.0) * 0.4F;
        double speed = (Math.random() + Math.random() + 1.0) * 0.15F;
        double length = Math.sqrt(xd * xd + yd * yd + zd * zd);
        this.xd = xd / length * speed * 0.4F;
        this.yd = yd / length * speed * 0.4F + 0.1F;
        this.zd = zd / length * speed * 0.4F;
    }

    public Particle setPower(float multiplier) {
        this.xd *= multiplier;
        this.yd = (yd - 0.1F) * multiplier + 0.1F;
        this.zd *= multiplier;
        return this;
    }

    public void setParticleSpeed(double xd, double yd, double zd) {
        this.xd = xd;
        this.yd = yd;
        this.zd = zd;
    }

    public Particle scale(float scale) {
        setSize(0.2F * scale, 0.2F * scale);
        return this;
    }

    public void setColor(float r, float g, float b) {
        this.rCol = r;
        this.gCol = g;
        this.bCol = b;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public void setLifetime(int lifetime) {
        this.lifetime = lifetime;
    }

    public int getLifetime() {
        return lifetime;
    }

    public void tick() {
        this.xo = x;
        this.yo = y;
        this.zo = z;
        if (age++ >= lifetime) {
            remove();
        } else {
            this.yd -= 0.04 * gravity;
            move(xd, yd, zd);
            if (speedUpWhenYMotionIsBlocked && y == yo) {
                this.xd *= 1.1;
                this.zd *= 1.1;
            }
            this.xd *= friction;
            this.yd *= friction;
            this.zd *= friction;
            if (onGround) {
                this.xd *= 0.7F;
                this.zd *= 0.7F;
            }
        }
    }

    public abstract void render(VertexConsumer buffer, Camera camera, float partialTicks);

    public abstract ParticleRenderType getRenderType();

    @Override
    public String toString() {
        return getClass().getSimpleName() + ", Pos (" + x + "," + y + "," + z + "), RGBA (" + rCol + "," + gCol + ","
                + bCol + "," + alpha + "), Age " + age;
    }

    public void remove() {
        this.removed = true;
    }

    public void setSize(float width, float height) {
        if (width != bbWidth || height != bbHeight) {
            this.bbWidth = width;
            this.bbHeight = height;
            AABB box = getBoundingBox();
            double cx = (box.minX + box.maxX - width) / 2.0;
            double cz = (box.minZ + box.maxZ - width) / 2.0;
            setBoundingBox(new AABB(cx, box.minY, cz, cx + bbWidth, box.minY + bbHeight, cz + bbWidth));
        }
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        float half = bbWidth / 2.0F;
        setBoundingBox(new AABB(x - half, y, z - half, x + half, y + bbHeight, z + half));
    }

    /**
     * Moves by the given amount. With physics on, each axis (y first) is cut short where the box would enter a block
     * whose collision shape it meets, and the speed on that axis is dropped.
     */
    public void move(double dx, double dy, double dz) {
        if (stoppedByCollision) {
            return;
        }
        double ox = dx;
        double oy = dy;
        double oz = dz;
        if (hasPhysics && (dx != 0.0 || dy != 0.0 || dz != 0.0) && dx * dx + dy * dy + dz * dz < 10000.0) {
            AABB box = getBoundingBox();
            dy = clip(box, 0.0, dy, 0.0);
            box = box.move(0.0, dy, 0.0);
            dx = clip(box, dx, 0.0, 0.0);
            box = box.move(dx, 0.0, 0.0);
            dz = clip(box, 0.0, 0.0, dz);
        }
        if (dx != 0.0 || dy != 0.0 || dz != 0.0) {
            setBoundingBox(getBoundingBox().move(dx, dy, dz));
            setLocationFromBoundingbox();
        }
        if (Math.abs(oy) >= 1.0E-5F && Math.abs(dy) < 1.0E-5F) {
            this.stoppedByCollision = true;
        }
        this.onGround = oy != dy && oy < 0.0;
        if (ox != dx) {
            this.xd = 0.0;
        }
        if (oz != dz) {
            this.zd = 0.0;
        }
    }

    /** The part of one axis move (only one of the three is non-zero) that keeps the box out of colliding blocks. */
    private double clip(AABB box, double dx, double dy, double dz) {
        double move = dx + dy + dz;
        // With no level, the whole move is returned unclipped, so the particle passes through
        // blocks.
        if (move == 0.0 || level == null) {
            return move;
        }
        int steps = Math.max(1, (int) Math.ceil(Math.abs(move) / 0.05));
        double step = move / steps;
        double done = 0.0;
        for (int i = 0; i < steps; i++) {
            double next = done + step;
            AABB moved = box.move(dx == 0.0 ? 0.0 : next, dy == 0.0 ? 0.0 : next, dz == 0.0 ? 0.0 : next);
            if (collides(moved)) {
                return done;
            }
            done = next;
        }
        return move;
    }

    private boolean collides(AABB box) {
        BlockPos min = BlockPos.containing(box.minX + 1.0E-7, box.minY + 1.0E-7, box.minZ + 1.0E-7);
        BlockPos max = BlockPos.containing(box.maxX - 1.0E-7, box.maxY - 1.0E-7, box.maxZ - 1.0E-7);
        for (BlockPos pos : BlockPos.betweenClosed(min, max)) {
            var state = level.getBlockState(pos);
            if (state.isAir()) {
                continue;
            }
            for (AABB part : state.getCollisionShape(level, pos).toAabbs()) {
                if (part.move(pos).intersects(box)) {
                    return true;
                }
            }
        }
        return false;
    }

    public int getLightColor(float partialTick) {
        BlockPos pos = BlockPos.containing(x, y, z);
        return level != null ? net.minecraft.client.renderer.LevelRenderer.getLightColor(level, pos) : 0;
    }

    public boolean isAlive() {
        return !removed;
    }

    public AABB getBoundingBox() {
        return bb;
    }

    public void setBoundingBox(AABB bb) {
        this.bb = bb;
    }

    public void setLocationFromBoundingbox() {
        AABB box = getBoundingBox();
        this.x = (box.minX + box.maxX) / 2.0;
        this.y = box.minY;
        this.z = (box.minZ + box.maxZ) / 2.0;
    }

    /** NeoForge: the box used to cull the particle. */
    public AABB getRenderBoundingBox(float partialTicks) {
        return getBoundingBox().inflate(1.0);
    }

    public boolean shouldCull() {
        return true;
    }
}

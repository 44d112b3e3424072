// Stand-in for net.minecraft.world.entity.Entity (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SyncedDataHolder;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.attachment.IAttachmentHolder;

/**
 * Position, rotation, motion and a bounding box from the type's size; {@link #move} collides the box with the block collision shapes
 * axis by axis (Y first), steps up by {@link #maxUpStep}, lands, and calls the blocks' {@code stepOn}/{@code entityInside}.
 */
public abstract class Entity implements SyncedDataHolder, CommandSource, IAttachmentHolder {
    public static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
    public static final String ID_TAG = "id";
    public static final String PERSISTENT_DATA_TAG = "NeoForgeData";
    public static final int TOTAL_AIR_SUPPLY = 300;
    public static final int BASE_TICKS_REQUIRED_TO_FREEZE = 140;
    public static final EntityDataAccessor<Byte> DATA_SHARED_FLAGS_ID = SynchedEntityData.defineId(Entity.class, EntityDataSerializers.BYTE);
    public static final EntityDataAccessor<Integer> DATA_AIR_SUPPLY_ID = SynchedEntityData.defineId(Entity.class, EntityDataSerializers.INT);
    public static final EntityDataAccessor<Optional<Component>> DATA_CUSTOM_NAME = SynchedEntityData.defineId(Entity.class, EntityDataSerializers.OPTIONAL_COMPONENT);
    public static final EntityDataAccessor<Boolean> DATA_CUSTOM_NAME_VISIBLE = SynchedEntityData.defineId(Entity.class, EntityDataSerializers.BOOLEAN);
    public static final EntityDataAccessor<Boolean> DATA_SILENT = SynchedEntityData.defineId(Entity.class, EntityDataSerializers.BOOLEAN);
    public static final EntityDataAccessor<Boolean> DATA_NO_GRAVITY = SynchedEntityData.defineId(Entity.class, EntityDataSerializers.BOOLEAN);
    public static final EntityDataAccessor<Pose> DATA_POSE = SynchedEntityData.defineId(Entity.class, EntityDataSerializers.POSE);
    public static final EntityDataAccessor<Integer> DATA_TICKS_FROZEN = SynchedEntityData.defineId(Entity.class, EntityDataSerializers.INT);
    public static final int FLAG_ONFIRE = 0;
    public static final int FLAG_SHIFT_KEY_DOWN = 1;
    public static final int FLAG_SPRINTING = 3;
    public static final int FLAG_SWIMMING = 4;
    public static final int FLAG_INVISIBLE = 5;
    public static final int FLAG_GLOWING = 6;
    public static final int FLAG_FALL_FLYING = 7;
    private static final double EPS = 1.0E-7;

    public final EntityType<?> type;
    public Level level;
    public int id = ENTITY_COUNTER.incrementAndGet();
    public UUID uuid;
    public String stringUUID;
    public final RandomSource random = RandomSource.create();
    public final SynchedEntityData entityData;
    public Vec3 position = Vec3.ZERO;
    public BlockPos blockPosition = BlockPos.ZERO;
    public Vec3 deltaMovement = Vec3.ZERO;
    public AABB bb;
    public EntityDimensions dimensions;
    public float eyeHeight;
    public double xo, yo, zo;
    public double xOld, yOld, zOld;
    public float yRot, xRot, yRotO, xRotO;
    public boolean onGround;
    public boolean horizontalCollision;
    public boolean verticalCollision;
    public boolean verticalCollisionBelow;
    public boolean minorHorizontalCollision;
    public boolean hurtMarked;
    public boolean hasImpulse;
    public boolean noPhysics;
    public boolean noCulling;
    public boolean blocksBuilding;
    public boolean firstTick = true;
    public boolean wasTouchingWater;
    public boolean wasEyeInWater;
    public boolean isInLava;
    public float fallDistance;
    public float maxUpStep;
    public float walkDist, walkDistO, moveDist, flyDist;
    public int tickCount;
    public int invulnerableTime;
    public int remainingFireTicks;
    public int portalCooldown;
    public int boardingCooldown;
    public boolean invulnerable;
    public boolean hasVisualFire;
    public RemovalReason removalReason;
    public CompoundTag persistentData;
    public final Set<String> tags = new HashSet<>();
    public final List<Entity> passengers = new ArrayList<>();
    public Entity vehicle;
    public Collection<ItemEntity> captureDrops;
    /** The server entity this one copies on the client side (set by the client-copy link), or null. */
    public Entity standinServerCopyOf;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.dimensions = type.getDimensions();
        this.eyeHeight = dimensions.eyeHeight();
        setUUID(Mth.createInsecureUUID(random));
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        builder.define(DATA_SHARED_FLAGS_ID, (byte) 0);
        builder.define(DATA_AIR_SUPPLY_ID, getMaxAirSupply());
        builder.define(DATA_CUSTOM_NAME_VISIBLE, false);
        builder.define(DATA_CUSTOM_NAME, Optional.empty());
        builder.define(DATA_SILENT, false);
        builder.define(DATA_NO_GRAVITY, false);
        builder.define(DATA_POSE, Pose.STANDING);
        builder.define(DATA_TICKS_FROZEN, 0);
        defineSynchedData(builder);
        this.entityData = builder.build();
        setPos(0.0, 0.0, 0.0);
    }

    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);

    protected abstract void readAdditionalSaveData(CompoundTag tag);

    protected abstract void addAdditionalSaveData(CompoundTag tag);

    // ---- identity -------------------------------------------------------------------------------------------------

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
        this.stringUUID = uuid.toString();
    }

    public String getStringUUID() {
        return stringUUID;
    }

    public EntityType<?> getType() {
        return type;
    }

    public Level level() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public Level getCommandSenderWorld() {
        return level;
    }

    public MinecraftServer getServer() {
        return level.getServer();
    }

    public RegistryAccess registryAccess() {
        return level.registryAccess();
    }

    public DamageSources damageSources() {
        return level.damageSources();
    }

    public RandomSource getRandom() {
        return random;
    }

    public SynchedEntityData getEntityData() {
        return entityData;
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> accessor) {
        if (DATA_POSE.equals(accessor)) {
            refreshDimensions();
        }
    }

    @Override
    public void onSyncedDataUpdated(List<SynchedEntityData.DataValue<?>> values) {
    }

    @Override
    public boolean equals(Object other) {
        // Minecraft's Entity compares ids alone. This stub also needs both entities to be in the
        // same level, so entities with equal ids in different levels are not equal here.
        return other instanceof Entity entity && entity.id == id && entity.level == level;
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "['" + getName().getString() + "'/" + id + ", x=" + getX() + ", y=" + getY() + ", z=" + getZ() + "]";
    }

    // ---- position and size ----------------------------------------------------------------------------------------

    public double getX() {
        return position.x;
    }

    public double getY() {
        return position.y;
    }

    public double getZ() {
        return position.z;
    }

    public double getX(double scale) {
        return position.x + getBbWidth() * scale;
    }

    public double getY(double scale) {
        return position.y + getBbHeight() * scale;
    }

    public double getZ(double scale) {
        return position.z + getBbWidth() * scale;
    }

    public double getRandomX(double scale) {
        return getX((2.0 * random.nextDouble() - 1.0) * scale);
    }

    public double getRandomY() {
        return getY(random.nextDouble());
    }

    public double getRandomZ(double scale) {
        return getZ((2.0 * random.nextDouble() - 1.0) * scale);
    }

    public int getBlockX() {
        return blockPosition.getX();
    }

    public int getBlockY() {
        return blockPosition.getY();
    }

    public int getBlockZ() {
        return blockPosition.getZ();
    }

    public Vec3 position() {
        return position;
    }

    public BlockPos blockPosition() {
        return blockPosition;
    }

    public Vec3 getPosition(float partialTick) {
        return new Vec3(Mth.lerp(partialTick, xo, getX()), Mth.lerp(partialTick, yo, getY()), Mth.lerp(partialTick, zo, getZ()));
    }

    public BlockPos getOnPos() {
        return BlockPos.containing(position.x, position.y - 0.2, position.z);
    }

    public BlockState getBlockStateOn() {
        return level.getBlockState(getOnPos());
    }

    public BlockState getInBlockState() {
        return level.getBlockState(blockPosition);
    }

    public BlockState getFeetBlockState() {
        return getInBlockState();
    }

    public void setPosRaw(double x, double y, double z) {
        if (position.x != x || position.y != y || position.z != z) {
            position = new Vec3(x, y, z);
            int bx = Mth.floor(x);
            int by = Mth.floor(y);
            int bz = Mth.floor(z);
            if (bx != blockPosition.getX() || by != blockPosition.getY() || bz != blockPosition.getZ()) {
                blockPosition = new BlockPos(bx, by, bz);
            }
        }
    }

    public void setPos(double x, double y, double z) {
        setPosRaw(x, y, z);
        setBoundingBox(makeBoundingBox());
    }

    public void setPos(Vec3 pos) {
        setPos(pos.x, pos.y, pos.z);
    }

    public void absMoveTo(double x, double y, double z, float yRot, float xRot) {
        setPosRaw(Mth.clamp(x, -3.0E7, 3.0E7), y, Mth.clamp(z, -3.0E7, 3.0E7));
        xo = x;
        yo = y;
        zo = z;
        setYRot(yRot % 360.0F);
        setXRot(Mth.clamp(xRot, -90.0F, 90.0F) % 360.0F);
        yRotO = getYRot();
        xRotO = getXRot();
        setBoundingBox(makeBoundingBox());
    }

    public void absMoveTo(double x, double y, double z) {
        absMoveTo(x, y, z, getYRot(), getXRot());
    }

    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setPosRaw(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
        setOldPosAndRot();
        setBoundingBox(makeBoundingBox());
    }

    public void moveTo(double x, double y, double z) {
        moveTo(x, y, z, getYRot(), getXRot());
    }

    public void moveTo(Vec3 pos) {
        moveTo(pos.x, pos.y, pos.z);
    }

    public void moveTo(BlockPos pos, float yRot, float xRot) {
        moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, yRot, xRot);
    }

    public void setOldPosAndRot() {
        xo = xOld = getX();
        yo = yOld = getY();
        zo = zOld = getZ();
        yRotO = getYRot();
        xRotO = getXRot();
    }

    public void teleportTo(double x, double y, double z) {
        if (level instanceof ServerLevel) {
            moveTo(x, y, z, getYRot(), getXRot());
            for (Entity passenger : passengers) {
                passenger.setPos(x, y + getPassengersRidingOffsetY(), z);
            }
        }
    }

    /** Moves the entity to (x, y, z) in {@code level}; in another level it goes through {@link #changeDimension}. */
    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<?> relative, float yRot, float xRot) {
        // In the same level this stub neither clamps the pitch to ±90 nor moves the passengers
        // along, unlike Minecraft, which does both.
        if (level == this.level) {
            moveTo(x, y, z, yRot, xRot);
            setYHeadRot(yRot);
            return true;
        }
        Entity moved = changeDimension(new DimensionTransition(level, new Vec3(x, y, z), Vec3.ZERO, yRot, xRot, DimensionTransition.DO_NOTHING));
        return moved != null;
    }

    public void teleportRelative(double dx, double dy, double dz) {
        teleportTo(getX() + dx, getY() + dy, getZ() + dz);
    }

    public double getPassengersRidingOffsetY() {
        return getBbHeight();
    }

    public AABB getBoundingBox() {
        return bb;
    }

    public void setBoundingBox(AABB bb) {
        this.bb = bb;
    }

    public AABB makeBoundingBox() {
        float w = dimensions.width() / 2.0F;
        return new AABB(position.x - w, position.y, position.z - w, position.x + w, position.y + dimensions.height(), position.z + w);
    }

    public AABB getBoundingBoxForCulling() {
        return getBoundingBox();
    }

    public float getBbWidth() {
        return dimensions.width();
    }

    public float getBbHeight() {
        return dimensions.height();
    }

    public EntityDimensions getDimensions(Pose pose) {
        return type.getDimensions();
    }

    /**
     * The stub just rebuilds the box around the current position. Unlike Minecraft, it does not
     * check whether the new size overlaps blocks or shift the entity to free space.
     */
    public void refreshDimensions() {
        EntityDimensions fresh = getDimensions(getPose());
        dimensions = fresh;
        eyeHeight = fresh.eyeHeight();
        setBoundingBox(makeBoundingBox());
    }

    public Pose getPose() {
        return entityData.get(DATA_POSE);
    }

    public void setPose(Pose pose) {
        entityData.set(DATA_POSE, pose);
    }

    public boolean hasPose(Pose pose) {
        return getPose() == pose;
    }

    public float getEyeHeight() {
        return eyeHeight;
    }

    public float getEyeHeight(Pose pose) {
        return getDimensions(pose).eyeHeight();
    }

    public double getEyeY() {
        return position.y + eyeHeight;
    }

    public Vec3 getEyePosition() {
        return new Vec3(getX(), getEyeY(), getZ());
    }

    public Vec3 getEyePosition(float partialTick) {
        double x = Mth.lerp(partialTick, xo, getX());
        double y = Mth.lerp(partialTick, yo, getY()) + eyeHeight;
        double z = Mth.lerp(partialTick, zo, getZ());
        return new Vec3(x, y, z);
    }

    public Vec3 getBoundingBoxCenter() {
        return getBoundingBox().getCenter();
    }

    public float distanceTo(Entity other) {
        return (float) Math.sqrt(distanceToSqr(other));
    }

    public double distanceToSqr(Entity other) {
        return distanceToSqr(other.position());
    }

    public double distanceToSqr(Vec3 pos) {
        return distanceToSqr(pos.x, pos.y, pos.z);
    }

    public double distanceToSqr(double x, double y, double z) {
        double dx = getX() - x;
        double dy = getY() - y;
        double dz = getZ() - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public boolean closerThan(Entity other, double distance) {
        return distanceToSqr(other) < distance * distance;
    }

    // ---- rotation ---------------------------------------------------------------------------------------------------

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        if (Float.isFinite(yRot)) {
            this.yRot = yRot;
        }
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        if (Float.isFinite(xRot)) {
            this.xRot = xRot;
        }
    }

    public float getYHeadRot() {
        return 0.0F;
    }

    public void setYHeadRot(float yHeadRot) {
    }

    public void setYBodyRot(float yBodyRot) {
    }

    public float getVisualRotationYInDegrees() {
        return getYRot();
    }

    public float getViewXRot(float partialTick) {
        return partialTick == 1.0F ? getXRot() : Mth.lerp(partialTick, xRotO, getXRot());
    }

    public float getViewYRot(float partialTick) {
        return partialTick == 1.0F ? getYRot() : Mth.lerp(partialTick, yRotO, getYRot());
    }

    public Vec3 getLookAngle() {
        return getViewVector(1.0F);
    }

    public Vec3 getViewVector(float partialTick) {
        return calculateViewVector(getViewXRot(partialTick), getViewYRot(partialTick));
    }

    public Vec3 getForward() {
        return Vec3.directionFromRotation(getXRot(), getYRot());
    }

    public net.minecraft.core.Direction getDirection() {
        return net.minecraft.core.Direction.fromYRot(getYRot());
    }

    public net.minecraft.world.level.ChunkPos chunkPosition() {
        return new net.minecraft.world.level.ChunkPos(blockPosition);
    }

    public Vec2 getRotationVector() {
        return new Vec2(getXRot(), getYRot());
    }

    public Vec3 calculateViewVector(float xRot, float yRot) {
        float f = xRot * (float) (Math.PI / 180.0);
        float g = -yRot * (float) (Math.PI / 180.0);
        float h = Mth.cos(g);
        float i = Mth.sin(g);
        float j = Mth.cos(f);
        float k = Mth.sin(f);
        return new Vec3(i * j, -k, h * j);
    }

    public void lookAt(EntityAnchorArgument.Anchor anchor, Vec3 target) {
        Vec3 from = anchor == EntityAnchorArgument.Anchor.EYES ? getEyePosition() : position();
        double dx = target.x - from.x;
        double dy = target.y - from.y;
        double dz = target.z - from.z;
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        setXRot(Mth.wrapDegrees((float) (-(Mth.atan2(dy, horizontal) * 180.0F / (float) Math.PI))));
        setYRot(Mth.wrapDegrees((float) (Mth.atan2(dz, dx) * 180.0F / (float) Math.PI) - 90.0F));
        setYHeadRot(getYRot());
        xRotO = getXRot();
        yRotO = getYRot();
    }

    /**
     * Minecraft also shifts xRotO and yRotO by the same deltas and tells the vehicle that its
     * passenger turned. This stub changes only the current angles, so interpolation from the old
     * rotation differs.
     */
    public void turn(double yRotDelta, double xRotDelta) {
        setXRot(Mth.clamp(getXRot() + (float) xRotDelta * 0.15F, -90.0F, 90.0F));
        setYRot(getYRot() + (float) yRotDelta * 0.15F);
    }

    // ---- motion -----------------------------------------------------------------------------------------------------

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 motion) {
        deltaMovement = motion;
    }

    public void setDeltaMovement(double x, double y, double z) {
        setDeltaMovement(new Vec3(x, y, z));
    }

    public void addDeltaMovement(Vec3 motion) {
        setDeltaMovement(getDeltaMovement().add(motion));
    }

    public void push(double x, double y, double z) {
        setDeltaMovement(getDeltaMovement().add(x, y, z));
        hasImpulse = true;
    }

    public void push(Vec3 motion) {
        push(motion.x, motion.y, motion.z);
    }

    /** Pushes this and {@code other} apart when their boxes overlap, as mobs do. */
    public void push(Entity other) {
        if (other == this || isPassengerOfSameVehicle(other) || other.noPhysics || noPhysics) {
            return;
        }
        double dx = other.getX() - getX();
        double dz = other.getZ() - getZ();
        double max = Mth.absMax(dx, dz);
        if (max >= 0.01F) {
            max = Math.sqrt(max);
            dx /= max;
            dz /= max;
            double scale = Math.min(1.0, 1.0 / max);
            dx *= scale * 0.05;
            dz *= scale * 0.05;
            if (!isVehicle() && isPushable()) {
                push(-dx, 0.0, -dz);
            }
            if (!other.isVehicle() && other.isPushable()) {
                other.push(dx, 0.0, dz);
            }
        }
    }

    public void markHurt() {
        hurtMarked = true;
    }

    public boolean onGround() {
        return onGround;
    }

    public void setOnGround(boolean onGround) {
        this.onGround = onGround;
    }

    /**
     * The movement argument is ignored here. Minecraft also uses it to find the block the entity
     * is standing on.
     */
    public void setOnGroundWithMovement(boolean onGround, Vec3 movement) {
        this.onGround = onGround;
    }

    public boolean isNoGravity() {
        return entityData.get(DATA_NO_GRAVITY);
    }

    public void setNoGravity(boolean noGravity) {
        entityData.set(DATA_NO_GRAVITY, noGravity);
    }

    protected double getDefaultGravity() {
        return 0.0;
    }

    public double getGravity() {
        return isNoGravity() ? 0.0 : getDefaultGravity();
    }

    protected void applyGravity() {
        double gravity = getGravity();
        if (gravity != 0.0) {
            setDeltaMovement(getDeltaMovement().add(0.0, -gravity, 0.0));
        }
    }

    public void moveRelative(float speed, Vec3 input) {
        setDeltaMovement(getDeltaMovement().add(getInputVector(input, speed, getYRot())));
    }

    public static Vec3 getInputVector(Vec3 input, float speed, float yRot) {
        double lengthSqr = input.lengthSqr();
        if (lengthSqr < 1.0E-7) {
            return Vec3.ZERO;
        }
        Vec3 v = (lengthSqr > 1.0 ? input.normalize() : input).scale(speed);
        float sin = Mth.sin(yRot * (float) (Math.PI / 180.0));
        float cos = Mth.cos(yRot * (float) (Math.PI / 180.0));
        return new Vec3(v.x * cos - v.z * sin, v.y, v.z * cos + v.x * sin);
    }

    /** Moves by {@code movement} as far as the block shapes allow; updates collision flags, ground, fall distance and block hooks. */
    public void move(MoverType type, Vec3 movement) {
        if (noPhysics) {
            setPos(getX() + movement.x, getY() + movement.y, getZ() + movement.z);
            return;
        }
        // Unlike Minecraft, the stub ignores the MoverType and has no stuck-in-block slowdown such
        // as cobwebs give. It also never scales motion by the block speed factor of soul sand or
        // honey.
        Vec3 allowed = collide(movement);
        if (allowed.lengthSqr() > 1.0E-7) {
            setPos(getX() + allowed.x, getY() + allowed.y, getZ() + allowed.z);
        }
        boolean xCollided = !Mth.equal(movement.x, allowed.x);
        boolean zCollided = !Mth.equal(movement.z, allowed.z);
        horizontalCollision = xCollided || zCollided;
        verticalCollision = movement.y != allowed.y;
        verticalCollisionBelow = verticalCollision && movement.y < 0.0;
        // This flag always stays false here. Minecraft asks isHorizontalCollisionMinor whenever
        // there is a horizontal collision.
        minorHorizontalCollision = false;
        setOnGroundWithMovement(verticalCollisionBelow, allowed);
        BlockPos onPos = getOnPos();
        BlockState onState = level.getBlockState(onPos);
        checkFallDamage(allowed.y, onGround(), onState, onPos);
        if (isRemoved()) {
            return;
        }
        if (horizontalCollision) {
            Vec3 m = getDeltaMovement();
            setDeltaMovement(xCollided ? 0.0 : m.x, m.y, zCollided ? 0.0 : m.z);
        }
        // Minecraft passes this step to the block landed on through updateEntityAfterFallOn, which
        // is how slime blocks and beds bounce. This stub just zeroes the vertical speed.
        if (movement.y != allowed.y) {
            Vec3 m = getDeltaMovement();
            setDeltaMovement(m.x, 0.0, m.z);
        }
        if (onGround() && !isSteppingCarefully() && !isIgnoringBlockTriggers()) {
            onState.getBlock().stepOn(level, onPos, onState, this);
        }
        // No step sounds or movement game events come from a move in this stub, unlike Minecraft.
        double horizontal = allowed.horizontalDistance();
        walkDist += (float) horizontal * 0.6F;
        moveDist += (float) Math.sqrt(allowed.lengthSqr()) * 0.6F;
        checkInsideBlocks();
    }

    public boolean isSteppingCarefully() {
        return isShiftKeyDown();
    }

    /** Calls {@code entityInside} of every block whose cell the box touches (the game's "inside blocks" check). */
    protected void checkInsideBlocks() {
        if (isIgnoringBlockTriggers()) {
            return;
        }
        AABB box = getBoundingBox().deflate(1.0E-5);
        int x0 = Mth.floor(box.minX), y0 = Mth.floor(box.minY), z0 = Mth.floor(box.minZ);
        int x1 = Mth.floor(box.maxX), y1 = Mth.floor(box.maxY), z1 = Mth.floor(box.maxZ);
        for (int x = x0; x <= x1; x++) {
            for (int y = y0; y <= y1; y++) {
                for (int z = z0; z <= z1; z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    BlockState state = level.getBlockState(pos);
                    if (!state.isAir()) {
                        state.entityInside(level, pos, this);
                        if (isRemoved()) {
                            return;
                        }
                    }
                }
            }
        }
    }

    public boolean isIgnoringBlockTriggers() {
        return false;
    }

    protected Vec3 collide(Vec3 movement) {
        AABB box = getBoundingBox();
        // Only block shapes are gathered here. Minecraft's collision also includes the world
        // border and entities that can be collided with, such as boats and shulkers.
        List<AABB> boxes = blockCollisions(level, this, box.expandTowards(movement));
        Vec3 result = movement.lengthSqr() == 0.0 ? movement : collideWithBoxes(movement, box, boxes);
        boolean xCollided = movement.x != result.x;
        boolean zCollided = movement.z != result.z;
        boolean landing = onGround() || movement.y != result.y && movement.y < 0.0;
        float step = maxUpStep();
        if (step > 0.0F && landing && (xCollided || zCollided)) {
            AABB base = movement.y < 0.0 ? box.move(0.0, result.y, 0.0) : box;
            List<AABB> stepBoxes = blockCollisions(level, this, base.expandTowards(movement.x, step, movement.z));
            Vec3 up = collideWithBoxes(new Vec3(0.0, step, 0.0), base, stepBoxes);
            AABB raised = base.move(0.0, up.y, 0.0);
            Vec3 across = collideWithBoxes(new Vec3(movement.x, 0.0, movement.z), raised, stepBoxes);
            AABB moved = raised.move(across.x, 0.0, across.z);
            Vec3 down = collideWithBoxes(new Vec3(0.0, -up.y - (movement.y < 0.0 ? -result.y : 0.0) + result.y, 0.0), moved, stepBoxes);
            Vec3 stepped = new Vec3(across.x, up.y + down.y + (movement.y < 0.0 ? result.y : 0.0), across.z);
            if (stepped.horizontalDistanceSqr() > result.horizontalDistanceSqr() + 1.0E-7) {
                return stepped;
            }
        }
        return result;
    }

    public float maxUpStep() {
        return maxUpStep;
    }

    public static Vec3 collideBoundingBox(Entity entity, Vec3 movement, AABB box, Level level, List<VoxelShape> extraShapes) {
        List<AABB> boxes = blockCollisions(level, entity, box.expandTowards(movement));
        for (VoxelShape shape : extraShapes) {
            boxes.addAll(shape.toAabbs());
        }
        return collideWithBoxes(movement, box, boxes);
    }

    /** The block collision boxes (in world coordinates) that meet {@code area}. */
    public static List<AABB> blockCollisions(Level level, Entity entity, AABB area) {
        List<AABB> boxes = new ArrayList<>();
        int x0 = Mth.floor(area.minX - EPS) - 1, x1 = Mth.floor(area.maxX + EPS) + 1;
        int y0 = Mth.floor(area.minY - EPS) - 1, y1 = Mth.floor(area.maxY + EPS) + 1;
        int z0 = Mth.floor(area.minZ - EPS) - 1, z1 = Mth.floor(area.maxZ + EPS) + 1;
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                for (int y = y0; y <= y1; y++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    BlockState state = level.getBlockState(pos);
                    if (state.isAir()) {
                        continue;
                    }
                    VoxelShape shape = state.getCollisionShape(level, pos,
                            entity == null ? CollisionContext.empty() : CollisionContext.of(entity));
                    if (shape.isEmpty()) {
                        continue;
                    }
                    for (AABB part : shape.toAabbs()) {
                        AABB placed = part.move(x, y, z);
                        if (placed.intersects(area)) {
                            boxes.add(placed);
                        }
                    }
                }
            }
        }
        return boxes;
    }

    /** Clips {@code movement} of {@code box} against {@code boxes}: Y first, then the larger horizontal axis first. */
    public static Vec3 collideWithBoxes(Vec3 movement, AABB box, List<AABB> boxes) {
        if (boxes.isEmpty()) {
            return movement;
        }
        double dx = movement.x, dy = movement.y, dz = movement.z;
        if (dy != 0.0) {
            dy = clip(boxes, box, 1, dy);
            if (dy != 0.0) {
                box = box.move(0.0, dy, 0.0);
            }
        }
        boolean zFirst = Math.abs(dx) < Math.abs(dz);
        if (zFirst && dz != 0.0) {
            dz = clip(boxes, box, 2, dz);
            if (dz != 0.0) {
                box = box.move(0.0, 0.0, dz);
            }
        }
        if (dx != 0.0) {
            dx = clip(boxes, box, 0, dx);
            if (!zFirst && dx != 0.0) {
                box = box.move(dx, 0.0, 0.0);
            }
        }
        if (!zFirst && dz != 0.0) {
            dz = clip(boxes, box, 2, dz);
        }
        return new Vec3(dx, dy, dz);
    }

    private static double min(AABB b, int axis) {
        return axis == 0 ? b.minX : axis == 1 ? b.minY : b.minZ;
    }

    private static double max(AABB b, int axis) {
        return axis == 0 ? b.maxX : axis == 1 ? b.maxY : b.maxZ;
    }

    private static double clip(List<AABB> boxes, AABB box, int axis, double d) {
        int a1 = (axis + 1) % 3;
        int a2 = (axis + 2) % 3;
        for (AABB other : boxes) {
            if (max(other, a1) <= min(box, a1) + EPS || min(other, a1) >= max(box, a1) - EPS
                    || max(other, a2) <= min(box, a2) + EPS || min(other, a2) >= max(box, a2) - EPS) {
                continue;
            }
            if (d > 0.0 && min(other, axis) >= max(box, axis) - EPS) {
                d = Math.min(d, min(other, axis) - max(box, axis));
            } else if (d < 0.0 && max(other, axis) <= min(box, axis) + EPS) {
                d = Math.max(d, max(other, axis) - min(box, axis));
            }
            if (Math.abs(d) < EPS) {
                return 0.0;
            }
        }
        return d;
    }

    protected void checkFallDamage(double y, boolean onGround, BlockState state, BlockPos pos) {
        if (onGround) {
            if (fallDistance > 0.0F) {
                state.getBlock().fallOn(level, state, pos, this, fallDistance);
            }
            resetFallDistance();
        } else if (y < 0.0) {
            fallDistance -= (float) y;
        }
    }

    public void resetFallDistance() {
        fallDistance = 0.0F;
    }

    /**
     * Minecraft's base version passes the fall damage on to any passengers. This stub does nothing
     * and returns false.
     */
    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) {
        return false;
    }

    /**
     * This is empty in the stub, whereas Minecraft plays the block's step sound.
     */
    protected void playStepSound(BlockPos pos, BlockState state) {
    }

    protected Entity.MovementEmission getMovementEmission() {
        return Entity.MovementEmission.ALL;
    }

    /**
     * Only block collision boxes count here. Minecraft also treats any liquid or colliding entity
     * in the moved box as not free.
     */
    public boolean isFree(double dx, double dy, double dz) {
        AABB moved = getBoundingBox().move(dx, dy, dz);
        return blockCollisions(level, this, moved).stream().noneMatch(b -> b.intersects(moved));
    }

    // ---- fluids, fire, air ------------------------------------------------------------------------------------------

    public void updateFluidState() {
        // Unlike Minecraft, touching water or lava here never pushes the entity along the fluid's
        // flow and never plays a splash.
        AABB box = getBoundingBox().deflate(0.001);
        boolean water = false;
        boolean lava = false;
        int x0 = Mth.floor(box.minX), y0 = Mth.floor(box.minY), z0 = Mth.floor(box.minZ);
        int x1 = Mth.floor(box.maxX), y1 = Mth.floor(box.maxY), z1 = Mth.floor(box.maxZ);
        for (int x = x0; x <= x1; x++) {
            for (int y = y0; y <= y1; y++) {
                for (int z = z0; z <= z1; z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    var fluid = level.getFluidState(pos);
                    if (fluid.isEmpty()) {
                        continue;
                    }
                    if (y + fluid.getHeight(level, pos) < box.minY) {
                        continue;
                    }
                    if (fluid.is(FluidTags.WATER)) {
                        water = true;
                    } else if (fluid.is(FluidTags.LAVA)) {
                        lava = true;
                    }
                }
            }
        }
        if (water && !wasTouchingWater && !firstTick) {
            fallDistance = 0.0F;
        }
        if (water) {
            fallDistance = 0.0F;
            clearFire();
        }
        wasTouchingWater = water;
        isInLava = lava;
        BlockPos eye = BlockPos.containing(getX(), getEyeY(), getZ());
        var eyeFluid = level.getFluidState(eye);
        wasEyeInWater = eyeFluid.is(FluidTags.WATER) && getEyeY() < eye.getY() + eyeFluid.getHeight(level, eye) + 0.11111111F;
    }

    public boolean isInWater() {
        return wasTouchingWater;
    }

    public boolean isUnderWater() {
        return wasEyeInWater && isInWater();
    }

    public boolean isEyeInFluid(net.minecraft.tags.TagKey<net.minecraft.world.level.material.Fluid> fluid) {
        // Only water is tracked at eye height in this stub, so lava or any other fluid tag gives
        // false, unlike Minecraft.
        return fluid == FluidTags.WATER && wasEyeInWater;
    }

    public boolean isInWaterOrRain() {
        return isInWater() || level.isRainingAt(blockPosition) || level.isRainingAt(BlockPos.containing(getX(), getBoundingBox().maxY, getZ()));
    }

    public boolean isInWaterRainOrBubble() {
        return isInWaterOrRain();
    }

    public boolean isInWaterOrBubble() {
        // Bubble columns are not counted here or in isInWaterRainOrBubble, unlike Minecraft.
        return isInWater();
    }

    public boolean isInLava() {
        return isInLava;
    }

    public boolean isInWall() {
        // This stub counts any block collision box at eye level, while Minecraft counts only
        // suffocating blocks. The two therefore disagree for a solid but non-suffocating block
        // such as glass.
        if (noPhysics) {
            return false;
        }
        float w = getBbWidth() * 0.8F;
        AABB eye = AABB.ofSize(getEyePosition(), w, 1.0E-6, w);
        return blockCollisions(level, this, eye).stream().anyMatch(b -> b.intersects(eye));
    }

    public void lavaHurt() {
        if (!fireImmune()) {
            igniteForSeconds(15.0F);
            hurt(damageSources().lava(), 4.0F);
        }
    }

    public boolean fireImmune() {
        return type.fireImmune();
    }

    public void igniteForSeconds(float seconds) {
        igniteForTicks(Mth.floor(seconds * 20.0F));
    }

    public void igniteForTicks(int ticks) {
        if (remainingFireTicks < ticks) {
            setRemainingFireTicks(ticks);
        }
    }

    public void setRemainingFireTicks(int ticks) {
        remainingFireTicks = ticks;
    }

    public int getRemainingFireTicks() {
        return remainingFireTicks;
    }

    public void clearFire() {
        setRemainingFireTicks(0);
    }

    public boolean isOnFire() {
        boolean client = level != null && level.isClientSide;
        return !fireImmune() && (remainingFireTicks > 0 || client && getSharedFlag(FLAG_ONFIRE));
    }

    public boolean displayFireAnimation() {
        return isOnFire() || hasVisualFire;
    }

    public int getMaxAirSupply() {
        return TOTAL_AIR_SUPPLY;
    }

    public int getAirSupply() {
        return entityData.get(DATA_AIR_SUPPLY_ID);
    }

    public void setAirSupply(int air) {
        entityData.set(DATA_AIR_SUPPLY_ID, air);
    }

    public int getTicksFrozen() {
        return entityData.get(DATA_TICKS_FROZEN);
    }

    public void setTicksFrozen(int ticks) {
        entityData.set(DATA_TICKS_FROZEN, ticks);
    }

    public boolean isFullyFrozen() {
        return getTicksFrozen() >= BASE_TICKS_REQUIRED_TO_FREEZE;
    }

    // ---- flags ------------------------------------------------------------------------------------------------------

    public boolean getSharedFlag(int flag) {
        return (entityData.get(DATA_SHARED_FLAGS_ID) & 1 << flag) != 0;
    }

    public void setSharedFlag(int flag, boolean set) {
        byte b = entityData.get(DATA_SHARED_FLAGS_ID);
        entityData.set(DATA_SHARED_FLAGS_ID, (byte) (set ? b | 1 << flag : b & ~(1 << flag)));
    }

    public void setSharedFlagOnFire(boolean onFire) {
        setSharedFlag(FLAG_ONFIRE, onFire);
    }

    public boolean isShiftKeyDown() {
        return getSharedFlag(FLAG_SHIFT_KEY_DOWN);
    }

    public void setShiftKeyDown(boolean down) {
        setSharedFlag(FLAG_SHIFT_KEY_DOWN, down);
    }

    public boolean isCrouching() {
        return hasPose(Pose.CROUCHING);
    }

    public boolean isDiscrete() {
        return isShiftKeyDown();
    }

    public boolean isDescending() {
        return isShiftKeyDown();
    }

    public boolean isSprinting() {
        return getSharedFlag(FLAG_SPRINTING);
    }

    public void setSprinting(boolean sprinting) {
        setSharedFlag(FLAG_SPRINTING, sprinting);
    }

    public boolean isSwimming() {
        return getSharedFlag(FLAG_SWIMMING);
    }

    public void setSwimming(boolean swimming) {
        setSharedFlag(FLAG_SWIMMING, swimming);
    }

    public boolean isInvisible() {
        return getSharedFlag(FLAG_INVISIBLE);
    }

    public void setInvisible(boolean invisible) {
        setSharedFlag(FLAG_INVISIBLE, invisible);
    }

    public boolean isInvisibleTo(Player player) {
        // Minecraft also lets a player see an invisible teammate when the team allows it. This
        // stub has no team check.
        return isInvisible() && !player.isSpectator();
    }

    public boolean isCurrentlyGlowing() {
        return getSharedFlag(FLAG_GLOWING);
    }

    public void setGlowingTag(boolean glowing) {
        setSharedFlag(FLAG_GLOWING, glowing);
    }

    public boolean isSilent() {
        return entityData.get(DATA_SILENT);
    }

    public void setSilent(boolean silent) {
        entityData.set(DATA_SILENT, silent);
    }

    public boolean isInvulnerable() {
        return invulnerable;
    }

    public void setInvulnerable(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    public boolean isInvulnerableTo(DamageSource source) {
        if (isRemoved()) {
            return true;
        }
        if (invulnerable && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY) && !source.isCreativePlayer()) {
            return true;
        }
        return source.is(DamageTypeTags.IS_FIRE) && fireImmune();
    }

    public boolean isSpectator() {
        return false;
    }

    public boolean isPickable() {
        return false;
    }

    public boolean isPushable() {
        return false;
    }

    public boolean canBeCollidedWith() {
        return false;
    }

    public boolean canBeHitByProjectile() {
        return isAlive() && isPickable();
    }

    public boolean mayInteract(Level level, BlockPos pos) {
        return true;
    }

    public boolean isAttackable() {
        return true;
    }

    public boolean skipAttackInteraction(Entity attacker) {
        return false;
    }

    public boolean isAlliedTo(Entity other) {
        // This always returns false here, while Minecraft compares the two entities' teams.
        return false;
    }

    public boolean isControlledByLocalInstance() {
        return isEffectiveAi();
    }

    public boolean isEffectiveAi() {
        return !level.isClientSide;
    }

    public float getPickRadius() {
        return 0.0F;
    }

    public float getLightLevelDependentMagicValue() {
        return level.getMaxLocalRawBrightness(blockPosition()) / 15.0F;
    }

    public boolean shouldRenderAtSqrDistance(double distanceSqr) {
        double size = getBoundingBox().getSize();
        if (Double.isNaN(size)) {
            size = 1.0;
        }
        size *= 64.0;
        return distanceSqr < size * size;
    }

    public boolean shouldRender(double x, double y, double z) {
        return shouldRenderAtSqrDistance(distanceToSqr(x, y, z));
    }

    public boolean canChangeDimensions(Level from, Level to) {
        return isAlive();
    }

    // ---- life -------------------------------------------------------------------------------------------------------

    public void tick() {
        baseTick();
    }

    public void baseTick() {
        if (isPassenger() && getVehicle().isRemoved()) {
            stopRiding();
        }
        if (boardingCooldown > 0) {
            boardingCooldown--;
        }
        walkDistO = walkDist;
        xRotO = getXRot();
        yRotO = getYRot();
        // Unlike Minecraft's base tick, this one does no portal handling, no sprint particles and
        // no swimming update. Portal handling here is only the cooldown countdown.
        processPortalCooldown();
        updateFluidState();
        if (level.isClientSide) {
            clearFire();
        } else if (remainingFireTicks > 0) {
            if (fireImmune()) {
                setRemainingFireTicks(Math.max(0, remainingFireTicks - 4));
            } else {
                if (remainingFireTicks % 20 == 0 && !isInLava()) {
                    hurt(damageSources().onFire(), 1.0F);
                }
                setRemainingFireTicks(remainingFireTicks - 1);
            }
        }
        if (isInLava()) {
            lavaHurt();
            fallDistance *= 0.5F;
        }
        checkBelowWorld();
        if (!level.isClientSide) {
            setSharedFlagOnFire(remainingFireTicks > 0);
        }
        firstTick = false;
    }

    public void checkBelowWorld() {
        if (getY() < level.getMinBuildHeight() - 64) {
            onBelowWorld();
        }
    }

    protected void onBelowWorld() {
        discard();
    }

    public void processPortalCooldown() {
        if (portalCooldown > 0) {
            portalCooldown--;
        }
    }

    public boolean isOnPortalCooldown() {
        return portalCooldown > 0;
    }

    public void setPortalCooldown() {
        portalCooldown = getDimensionChangingDelay();
    }

    public void setPortalCooldown(int ticks) {
        portalCooldown = ticks;
    }

    public int getPortalCooldown() {
        return portalCooldown;
    }

    public int getDimensionChangingDelay() {
        return 300;
    }

    public void rideTick() {
        setDeltaMovement(Vec3.ZERO);
        tick();
        if (isPassenger()) {
            getVehicle().positionRider(this);
        }
    }

    public void positionRider(Entity passenger) {
        if (hasPassenger(passenger)) {
            passenger.setPos(getX(), getY() + getPassengersRidingOffsetY(), getZ());
        }
    }

    public void kill() {
        remove(RemovalReason.KILLED);
    }

    public void discard() {
        remove(RemovalReason.DISCARDED);
    }

    public void remove(RemovalReason reason) {
        setRemoved(reason);
    }

    public void setRemoved(RemovalReason reason) {
        if (removalReason == null) {
            removalReason = reason;
        }
        if (removalReason.shouldDestroy()) {
            stopRiding();
        }
        new ArrayList<>(passengers).forEach(Entity::stopRiding);
        onRemovedFromLevel();
    }

    public void onRemovedFromLevel() {
    }

    public void onClientRemoval() {
    }

    public void onAddedToLevel() {
    }

    public boolean isRemoved() {
        return removalReason != null;
    }

    public RemovalReason getRemovalReason() {
        return removalReason;
    }

    public void unsetRemoved() {
        removalReason = null;
    }

    public boolean isAlive() {
        return !isRemoved();
    }

    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source)) {
            return false;
        }
        markHurt();
        return false;
    }

    public void handleEntityEvent(byte id) {
    }

    /** A player's right click on this entity. */
    public InteractionResult interact(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    public InteractionResult interactAt(Player player, Vec3 vec, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    public void handleDamageEvent(DamageSource source) {
    }

    public void playerTouch(Player player) {
    }

    /** A player came within this entity's tracking range (boss bars join here). */
    public void startSeenByPlayer(net.minecraft.server.level.ServerPlayer player) {
    }

    public void stopSeenByPlayer(net.minecraft.server.level.ServerPlayer player) {
    }

    public void thunderHit(ServerLevel level, Entity lightning) {
        igniteForSeconds(8.0F);
        hurt(damageSources().lightningBolt(), 5.0F);
    }

    public boolean killedEntity(ServerLevel level, LivingEntity killed) {
        return true;
    }

    public ItemStack getWeaponItem() {
        return null;
    }

    public Entity changeDimension(DimensionTransition transition) {
        if (!(level instanceof ServerLevel) || isRemoved()) {
            return null;
        }
        ServerLevel target = transition.newLevel();
        if (target == level) {
            moveTo(transition.pos().x, transition.pos().y, transition.pos().z, transition.yRot(), transition.xRot());
            setDeltaMovement(transition.speed());
            transition.postDimensionTransition().onTransition(this);
            return this;
        }
        Entity moved = type.create(target);
        if (moved == null) {
            return null;
        }
        moved.restoreFrom(this);
        moved.moveTo(transition.pos().x, transition.pos().y, transition.pos().z, transition.yRot(), transition.xRot());
        moved.setDeltaMovement(transition.speed());
        target.addDuringTeleport(moved);
        setRemoved(RemovalReason.CHANGED_DIMENSION);
        transition.postDimensionTransition().onTransition(moved);
        return moved;
    }

    /** Copies the saved state of {@code from} into this entity (used when an entity moves between levels). */
    public void restoreFrom(Entity from) {
        CompoundTag tag = from.saveWithoutId(new CompoundTag());
        tag.remove("Dimension");
        load(tag);
        portalCooldown = from.portalCooldown;
    }

    // ---- riding -----------------------------------------------------------------------------------------------------

    public boolean isPassenger() {
        return vehicle != null;
    }

    public boolean isVehicle() {
        return !passengers.isEmpty();
    }

    public Entity getVehicle() {
        return vehicle;
    }

    public Entity getRootVehicle() {
        Entity e = this;
        while (e.vehicle != null) {
            e = e.vehicle;
        }
        return e;
    }

    public List<Entity> getPassengers() {
        return List.copyOf(passengers);
    }

    public Entity getFirstPassenger() {
        return passengers.isEmpty() ? null : passengers.get(0);
    }

    public LivingEntity getControllingPassenger() {
        return null;
    }

    public boolean hasPassenger(Entity entity) {
        return passengers.contains(entity);
    }

    public boolean isPassengerOfSameVehicle(Entity other) {
        return getRootVehicle() == other.getRootVehicle();
    }

    public boolean startRiding(Entity vehicle) {
        return startRiding(vehicle, false);
    }

    public boolean startRiding(Entity vehicle, boolean force) {
        // The force flag is ignored in this stub. Minecraft, unless forced, also refuses when
        // canRide or the vehicle's canAddPassenger says no.
        if (vehicle == this.vehicle || vehicle == this) {
            return false;
        }
        for (Entity e = vehicle.vehicle; e != null; e = e.vehicle) {
            if (e == this) {
                return false;
            }
        }
        if (isPassenger()) {
            stopRiding();
        }
        setPose(Pose.STANDING);
        this.vehicle = vehicle;
        vehicle.addPassenger(this);
        return true;
    }

    /**
     * Minecraft throws if the passenger's vehicle is not this entity. On the server it also puts a
     * player first when the current first passenger is not a player. This stub always appends.
     */
    protected void addPassenger(Entity passenger) {
        passengers.add(passenger);
    }

    /**
     * Minecraft throws an IllegalStateException if the passenger still points at this vehicle, and
     * it sends a game event. This stub only removes the passenger and sets the cooldown.
     */
    protected void removePassenger(Entity passenger) {
        passengers.remove(passenger);
        passenger.boardingCooldown = 60;
    }

    public void removeVehicle() {
        if (vehicle != null) {
            Entity old = vehicle;
            vehicle = null;
            old.removePassenger(this);
        }
    }

    public void stopRiding() {
        removeVehicle();
    }

    public void ejectPassengers() {
        for (Entity passenger : new ArrayList<>(passengers)) {
            passenger.stopRiding();
        }
    }

    // ---- names and messages -----------------------------------------------------------------------------------------

    public Component getName() {
        Component custom = getCustomName();
        return custom != null ? custom : getTypeName();
    }

    protected Component getTypeName() {
        return type.getDescription();
    }

    public Component getDisplayName() {
        return getName();
    }

    public Component getCustomName() {
        return entityData.get(DATA_CUSTOM_NAME).orElse(null);
    }

    public void setCustomName(Component name) {
        entityData.set(DATA_CUSTOM_NAME, Optional.ofNullable(name));
    }

    public boolean hasCustomName() {
        return entityData.get(DATA_CUSTOM_NAME).isPresent();
    }

    public void setCustomNameVisible(boolean visible) {
        entityData.set(DATA_CUSTOM_NAME_VISIBLE, visible);
    }

    public boolean isCustomNameVisible() {
        return entityData.get(DATA_CUSTOM_NAME_VISIBLE);
    }

    public String getScoreboardName() {
        return stringUUID;
    }

    @Override
    public void sendSystemMessage(Component message) {
    }

    @Override
    public boolean acceptsSuccess() {
        return level.getGameRules().getBoolean(net.minecraft.world.level.GameRules.RULE_SENDCOMMANDFEEDBACK);
    }

    @Override
    public boolean acceptsFailure() {
        return true;
    }

    @Override
    public boolean shouldInformAdmins() {
        return true;
    }

    public int getPermissionLevel() {
        return 0;
    }

    public boolean hasPermissions(int level) {
        return getPermissionLevel() >= level;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, position(), getRotationVector(), level instanceof ServerLevel sl ? sl : null, getPermissionLevel(),
                getName().getString(), getDisplayName(), level.getServer(), this);
    }

    public SoundSource getSoundSource() {
        return SoundSource.NEUTRAL;
    }

    public void playSound(SoundEvent sound, float volume, float pitch) {
        if (!isSilent()) {
            level.playSound(null, getX(), getY(), getZ(), sound, getSoundSource(), volume, pitch);
        }
    }

    public void playSound(SoundEvent sound) {
        if (!isSilent()) {
            playSound(sound, 1.0F, 1.0F);
        }
    }

    // ---- drops ------------------------------------------------------------------------------------------------------

    public ItemEntity spawnAtLocation(ItemLike item) {
        return spawnAtLocation(item, 0);
    }

    public ItemEntity spawnAtLocation(ItemLike item, int yOffset) {
        return spawnAtLocation(new ItemStack(item), (float) yOffset);
    }

    public ItemEntity spawnAtLocation(ItemStack stack) {
        return spawnAtLocation(stack, 0.0F);
    }

    /** Drops {@code stack} here; while drops are captured (death) the item goes to the captured list instead of the level. */
    public ItemEntity spawnAtLocation(ItemStack stack, float yOffset) {
        if (stack.isEmpty() || level.isClientSide) {
            return null;
        }
        ItemEntity item = new ItemEntity(level, getX(), getY() + yOffset, getZ(), stack);
        item.setDefaultPickUpDelay();
        if (captureDrops != null) {
            captureDrops.add(item);
        } else {
            level.addFreshEntity(item);
        }
        return item;
    }

    public Collection<ItemEntity> captureDrops() {
        return captureDrops;
    }

    public Collection<ItemEntity> captureDrops(Collection<ItemEntity> value) {
        Collection<ItemEntity> old = captureDrops;
        captureDrops = value;
        return old;
    }

    // ---- hits -------------------------------------------------------------------------------------------------------

    public HitResult pick(double distance, float partialTick, boolean fluids) {
        Vec3 from = getEyePosition(partialTick);
        Vec3 to = from.add(getViewVector(partialTick).scale(distance));
        return level.clip(new ClipContext(from, to, ClipContext.Block.OUTLINE, fluids ? ClipContext.Fluid.ANY : ClipContext.Fluid.NONE, this));
    }

    // ---- save and load ----------------------------------------------------------------------------------------------

    public CompoundTag getPersistentData() {
        if (persistentData == null) {
            persistentData = new CompoundTag();
        }
        return persistentData;
    }

    public String getEncodeId() {
        ResourceLocation key = BuiltInRegistries.ENTITY_TYPE.getKey(type);
        return type.canSerialize() && key != null ? key.toString() : null;
    }

    public boolean save(CompoundTag tag) {
        if (isPassenger()) {
            return false;
        }
        return saveAsPassenger(tag);
    }

    public boolean saveAsPassenger(CompoundTag tag) {
        if (removalReason != null && !removalReason.shouldSave()) {
            return false;
        }
        String id = getEncodeId();
        if (id == null) {
            return false;
        }
        tag.putString(ID_TAG, id);
        saveWithoutId(tag);
        return true;
    }

    public CompoundTag saveWithoutId(CompoundTag tag) {
        ListTag pos = new ListTag();
        pos.add(DoubleTag.valueOf(getX()));
        pos.add(DoubleTag.valueOf(getY()));
        pos.add(DoubleTag.valueOf(getZ()));
        tag.put("Pos", pos);
        Vec3 m = getDeltaMovement();
        ListTag motion = new ListTag();
        motion.add(DoubleTag.valueOf(m.x));
        motion.add(DoubleTag.valueOf(m.y));
        motion.add(DoubleTag.valueOf(m.z));
        tag.put("Motion", motion);
        ListTag rotation = new ListTag();
        rotation.add(FloatTag.valueOf(getYRot()));
        rotation.add(FloatTag.valueOf(getXRot()));
        tag.put("Rotation", rotation);
        tag.putFloat("FallDistance", fallDistance);
        tag.putShort("Fire", (short) remainingFireTicks);
        tag.putShort("Air", (short) getAirSupply());
        tag.putBoolean("OnGround", onGround());
        tag.putBoolean("Invulnerable", invulnerable);
        tag.putInt("PortalCooldown", portalCooldown);
        tag.putUUID("UUID", getUUID());
        Component custom = getCustomName();
        if (custom != null) {
            // The name is saved as plain text here, so its styling is lost. Minecraft saves it as
            // a JSON text component.
            tag.putString("CustomName", custom.getString());
        }
        if (isCustomNameVisible()) {
            tag.putBoolean("CustomNameVisible", true);
        }
        if (isSilent()) {
            tag.putBoolean("Silent", true);
        }
        if (isNoGravity()) {
            tag.putBoolean("NoGravity", true);
        }
        if (isCurrentlyGlowing()) {
            tag.putBoolean("Glowing", true);
        }
        // Minecraft also writes HasVisualFire and TicksFrozen, which this stub neither saves nor
        // loads.
        if (persistentData != null) {
            tag.put(PERSISTENT_DATA_TAG, persistentData.copy());
        }
        if (!tags.isEmpty()) {
            ListTag list = new ListTag();
            for (String t : tags) {
                list.add(StringTag.valueOf(t));
            }
            tag.put("Tags", list);
        }
        addAdditionalSaveData(tag);
        if (isVehicle()) {
            ListTag list = new ListTag();
            for (Entity passenger : passengers) {
                CompoundTag p = new CompoundTag();
                if (passenger.saveAsPassenger(p)) {
                    list.add(p);
                }
            }
            if (!list.isEmpty()) {
                tag.put("Passengers", list);
            }
        }
        return tag;
    }

    public void load(CompoundTag tag) {
        ListTag pos = tag.getList("Pos", Tag.TAG_DOUBLE);
        ListTag motion = tag.getList("Motion", Tag.TAG_DOUBLE);
        ListTag rotation = tag.getList("Rotation", Tag.TAG_FLOAT);
        // Minecraft sets any motion component larger than 10 to 0 and clamps the position to the
        // world limits, throwing on non-finite values. This stub uses the numbers exactly as read.
        if (motion.size() == 3) {
            setDeltaMovement(motion.getDouble(0), motion.getDouble(1), motion.getDouble(2));
        }
        if (pos.size() == 3) {
            setPosRaw(pos.getDouble(0), pos.getDouble(1), pos.getDouble(2));
        }
        if (rotation.size() == 2) {
            setYRot(rotation.getFloat(0));
            setXRot(rotation.getFloat(1));
        }
        setOldPosAndRot();
        setYHeadRot(getYRot());
        setYBodyRot(getYRot());
        fallDistance = tag.getFloat("FallDistance");
        remainingFireTicks = tag.getShort("Fire");
        if (tag.contains("Air")) {
            setAirSupply(tag.getShort("Air"));
        }
        onGround = tag.getBoolean("OnGround");
        invulnerable = tag.getBoolean("Invulnerable");
        portalCooldown = tag.getInt("PortalCooldown");
        if (tag.hasUUID("UUID")) {
            setUUID(tag.getUUID("UUID"));
        }
        if (tag.contains("CustomName", Tag.TAG_STRING)) {
            // The name is read back as literal text, which matches the plain string written by
            // saveWithoutId.
            setCustomName(Component.literal(tag.getString("CustomName")));
        }
        setCustomNameVisible(tag.getBoolean("CustomNameVisible"));
        setSilent(tag.getBoolean("Silent"));
        setNoGravity(tag.getBoolean("NoGravity"));
        setGlowingTag(tag.getBoolean("Glowing"));
        if (tag.contains(PERSISTENT_DATA_TAG, Tag.TAG_COMPOUND)) {
            persistentData = tag.getCompound(PERSISTENT_DATA_TAG).copy();
        }
        tags.clear();
        ListTag list = tag.getList("Tags", Tag.TAG_STRING);
        for (int i = 0; i < list.size(); i++) {
            tags.add(list.getString(i));
        }
        readAdditionalSaveData(tag);
        setBoundingBox(makeBoundingBox());
    }

    public Set<String> getTags() {
        return tags;
    }

    public boolean addTag(String tag) {
        return tags.size() < 1024 && tags.add(tag);
    }

    public boolean removeTag(String tag) {
        return tags.remove(tag);
    }

    public enum RemovalReason {
        KILLED(true, false),
        DISCARDED(true, false),
        UNLOADED_TO_CHUNK(false, true),
        UNLOADED_WITH_PLAYER(false, false),
        CHANGED_DIMENSION(false, false);

        public final boolean destroy;
        public final boolean save;

        RemovalReason(boolean destroy, boolean save) {
            this.destroy = destroy;
            this.save = save;
        }

        public boolean shouldDestroy() {
            return destroy;
        }

        public boolean shouldSave() {
            return save;
        }
    }

    public enum MovementEmission {
        NONE(false, false),
        SOUNDS(true, false),
        EVENTS(false, true),
        ALL(true, true);

        public final boolean sounds;
        public final boolean events;

        MovementEmission(boolean sounds, boolean events) {
            this.sounds = sounds;
            this.events = events;
        }

        public boolean emitsAnything() {
            return sounds || events;
        }

        public boolean emitsEvents() {
            return events;
        }

        public boolean emitsSounds() {
            return sounds;
        }
    }
}

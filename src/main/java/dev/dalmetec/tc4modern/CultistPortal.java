package dev.dalmetec.tc4modern;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * The crimson portal, the third boss kind: a rift through which the cult invades. It never moves.
 * Each time its stage counter runs out it opens a new stage and sends a cultist through; on the
 * twelfth it sends the cult leader himself, and after that its reinforcements come only while
 * fewer than eight cultists stand near. Until then it knits one health back every tick.
 */
public final class CultistPortal extends Monster {
    /** Stages opened so far; the leader comes through when stage 12 ends. */
    public int stage;
    /** Ticks until the next stage. */
    public int stagecounter = 200;
    /** Client only: ticks left of the swell drawn when something comes through. */
    public int pulse;

    public CultistPortal(EntityType<? extends CultistPortal> type, Level level) {
        super(type, level);
        setNoGravity(true);
        xpReward = 30;
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 500.0D)
                .add(Attributes.ARMOR, 5.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0D);
    }

    /** Ticks from one stage to the next: 200 at first, 10 fewer per stage, never under 20. */
    public int timing() {
        return Math.max(20, 200 - stage * 10);
    }

    @Override
    public void tick() {
        super.tick();
        if (pulse > 0) pulse--;
        if (level().isClientSide) return;
        if (stage < 12 && getHealth() < getMaxHealth()) heal(1.0F);
        if (stagecounter > 0) {
            stagecounter--;
            return;
        }
        ServerLevel level = (ServerLevel) level();
        if (stage == 12) {
            summon(level, OuterBossContent.LEADER.get().create(level));
        } else if (stage < 12 || level.getEntitiesOfClass(CultistEntity.class, getBoundingBox().inflate(32.0D)).size() < 8) {
            summon(level, (random.nextInt(3) == 0 ? CrimsonContent.CLERIC : CrimsonContent.KNIGHT).get().create(level));
        }
        stage++;
        stagecounter = timing();
    }

    /**
     * Brings the mob through beside the portal, on the first of a few random spots with solid
     * ground and room; failing that, right at the portal. It is bound to the portal's room and
     * set on the nearest player.
     */
    void summon(ServerLevel level, Mob mob) {
        if (mob == null) return;
        BlockPos base = blockPosition();
        mob.moveTo(getX(), getY(), getZ(), random.nextFloat() * 360.0F, 0.0F);
        for (int attempt = 0; attempt < 10; attempt++) {
            BlockPos at = base.offset(random.nextInt(7) - 3, 0, random.nextInt(7) - 3);
            mob.moveTo(at.getX() + 0.5D, at.getY(), at.getZ() + 0.5D, random.nextFloat() * 360.0F, 0.0F);
            if (level.getBlockState(at.below()).isFaceSturdy(level, at.below(), Direction.UP) && level.noCollision(mob)) break;
            mob.moveTo(getX(), getY(), getZ(), random.nextFloat() * 360.0F, 0.0F);
        }
        mob.finalizeSpawn(level, level.getCurrentDifficultyAt(mob.blockPosition()), MobSpawnType.MOB_SUMMONED, null);
        mob.restrictTo(base, 16);
        Player player = level.getNearestPlayer(this, 32.0D);
        if (player != null && !player.isCreative() && !player.isSpectator()) mob.setTarget(player);
        level.addFreshEntity(mob);
        mob.spawnAnim();
        level.broadcastEntityEvent(this, (byte) 16);
        playSound(FociContent.sound("evilportal"), 1.0F, 1.0F);
    }

    @Override
    public void handleEntityEvent(byte id) {
        if (id == 16) pulse = 10;
        else super.handleEntityEvent(id);
    }

    /** The portal stays where it was opened. */
    @Override
    public void move(MoverType type, Vec3 movement) {
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public void push(Entity entity) {
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        return false;
    }

    @Override
    public boolean isAlliedTo(Entity other) {
        return other instanceof CultistEntity || other instanceof CultistLeader;
    }

    @Override
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHit) {
        super.dropCustomDeathLoot(level, source, recentlyHit);
        spawnAtLocation(new ItemStack(LootBags.ITEMS.get(2).get()), 1.5F);
    }

    /** Only the stage is kept; a loaded portal always waits 200 ticks before the next. */
    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("stage", stage);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        stage = tag.getInt("stage");
        stagecounter = 200;
    }
}

package dev.dalmetec.tc4modern;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.MoveTowardsRestrictionGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.RangedAttackGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import thaumcraft.api.entities.IEldritchMob;

/**
 * The eldritch warden, a hooded guardian grown huge. It rises out of the floor over 150 ticks
 * behind a shield of 132 absorption that regrows one point every 25 ticks. When a hit finds the
 * shield gone it goes into a field frenzy: immune for 150 ticks while rings of eldritch field
 * spread out from it. At range it strikes with a sonic blast that withers, weakens and throws back.
 */
public final class EldritchWarden extends ThaumcraftBoss implements RangedAttackMob, IEldritchMob {
    /**
     * Syllables of the warden's name. A name is three of them, picked by the base-16 digits of the
     * number rolled at spawn and kept in the save, so 4096 names are possible.
     */
    static final String[] SYLLABLES = {"Ath", "Ul", "Zho", "Kha", "Nyr", "Oth", "Ys", "Gha",
            "Mor", "Eth", "Qua", "Ril", "Sho", "Thu", "Vek", "Ida"};
    private static final EntityDataAccessor<Integer> TITLE = SynchedEntityData.defineId(EldritchWarden.class, EntityDataSerializers.INT);
    /** The server's spawn timer, so clients can draw the warden rising out of the floor. */
    private static final EntityDataAccessor<Integer> EMERGING = SynchedEntityData.defineId(EldritchWarden.class, EntityDataSerializers.INT);
    static final int SHIELD = 132;
    static final int FRENZY = 150;

    /** Ticks of field frenzy left; while above 0 the warden spreads the field and takes no harm. */
    public int fieldFrenzyCounter;
    public boolean fieldFrenzy;
    /** A frenzy comes once per broken shield; the shield must regrow to a quarter first. */
    private boolean frenzyReady = true;

    public EldritchWarden(EntityType<? extends EldritchWarden> type, Level level) {
        super(type, level);
        xpReward = 50;
    }

    public static AttributeSupplier.Builder attributes() {
        return ThaumcraftBoss.attributes()
                .add(Attributes.MAX_HEALTH, 200.0D)
                .add(Attributes.ARMOR, 4.0D)
                .add(Attributes.ATTACK_DAMAGE, 10.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.33D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0D)
                .add(Attributes.MAX_ABSORPTION, SHIELD);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(TITLE, 0);
        builder.define(EMERGING, 0);
    }

    /** The warden's own name, shown before its kind and champion title. */
    public Component title() {
        int roll = entityData.get(TITLE);
        String name = SYLLABLES[roll >> 8 & 15] + SYLLABLES[roll >> 4 & 15].toLowerCase() + SYLLABLES[roll & 15].toLowerCase();
        return Component.literal(name);
    }

    @Override
    protected Component getTypeName() {
        return Component.translatable(getType().getDescriptionId(), title(), championTitle());
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(2, new RangedAttackGoal(this, 1.0D, 40, 60, 20.0F) {
            @Override
            public boolean canUse() {
                // The sonic blast is for targets out of reach of its arms.
                return super.canUse() && distanceToSqr(getTarget()) > 16.0D;
            }
        });
        goalSelector.addGoal(3, new MeleeAttackGoal(this, 1.1D, false));
        goalSelector.addGoal(6, new MoveTowardsRestrictionGoal(this, 0.8D));
        goalSelector.addGoal(7, new RandomStrollGoal(this, 0.8D));
        goalSelector.addGoal(8, new LookAtPlayerGoal(this, Player.class, 8.0F));
        goalSelector.addGoal(8, new RandomLookAroundGoal(this));
        targetSelector.addGoal(1, new HurtByTargetGoal(this));
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor world, DifficultyInstance difficulty, MobSpawnType reason, SpawnGroupData data) {
        spawnTimer = FRENZY;
        setAbsorptionAmount(SHIELD);
        entityData.set(TITLE, random.nextInt(4096));
        return super.finalizeSpawn(world, difficulty, reason, data);
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide) {
            spawnTimer = entityData.get(EMERGING);
            OuterBossClient.wardenEffects(this);
            return;
        }
        entityData.set(EMERGING, spawnTimer);
        if (fieldFrenzyCounter > 0) performFieldFrenzy();
        else fieldFrenzy = false;
        // The shield regrows one point every 25 ticks, but not during a frenzy.
        if (!fieldFrenzy && tickCount % 25 == 0 && getAbsorptionAmount() < SHIELD)
            setAbsorptionAmount(getAbsorptionAmount() + 1);
        if (getAbsorptionAmount() >= SHIELD / 4.0F) frenzyReady = true;
    }

    @Override
    public boolean hurt(DamageSource source, float damage) {
        if (fieldFrenzy && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return false;
        boolean hit = super.hurt(source, damage);
        if (hit && !level().isClientSide && frenzyReady && getAbsorptionAmount() <= 0 && isAlive()) {
            frenzyReady = false;
            fieldFrenzy = true;
            fieldFrenzyCounter = FRENZY;
            playSound(FociContent.sound("zap"), 1.0F, 0.6F);
        }
        return hit;
    }

    /**
     * One step of the frenzy: lays the ring of field at the current radius, which grows by one
     * block every 10 steps from 1 to 15, onto empty blocks standing on solid ground near the
     * warden's feet.
     */
    public void performFieldFrenzy() {
        fieldFrenzyCounter--;
        if (fieldFrenzyCounter <= 0) fieldFrenzy = false;
        int radius = 1 + (FRENZY - fieldFrenzyCounter) / 10;
        BlockPos centre = blockPosition();
        // About one point per block of circumference.
        int points = Math.max(8, (int) (Mth.TWO_PI * radius));
        for (int i = 0; i < points; i++) {
            double angle = Mth.TWO_PI * i / points;
            BlockPos at = centre.offset(Mth.floor(Math.cos(angle) * radius + 0.5), 0, Mth.floor(Math.sin(angle) * radius + 0.5));
            for (int dy : new int[]{0, 1, -1}) {
                BlockPos p = at.above(dy);
                if (level().isEmptyBlock(p) && level().getBlockState(p.below()).isFaceSturdy(level(), p.below(), Direction.UP)) {
                    level().setBlockAndUpdate(p, OuterHazard.BLOCK.get().defaultBlockState());
                    break;
                }
            }
        }
    }

    /**
     * The sonic blast: withers and weakens the target for 10 seconds and throws it back and up,
     * harder the closer it stands. Clients tracking the warden see the blast.
     */
    @Override
    public void performRangedAttack(LivingEntity target, float distance) {
        if (spawnTimer > 0) return;
        target.addEffect(new MobEffectInstance(MobEffects.WITHER, 200, 1));
        target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 200, 1));
        Vec3 away = target.position().subtract(position()).multiply(1, 0, 1);
        double length = away.length();
        away = length > 0 ? away.scale(1 / length) : new Vec3(random.nextDouble() - 0.5, 0, random.nextDouble() - 0.5).normalize();
        double strength = 2.0D + Math.max(0.0D, 16.0D - length) / 8.0D;
        target.setDeltaMovement(target.getDeltaMovement().add(away.x * strength, 0.6D, away.z * strength));
        target.hurtMarked = true;
        playSound(FociContent.sound("egscreech"), 2.0F, 0.8F + random.nextFloat() * 0.2F);
        // Everyone within 64 blocks sees the blast.
        if (level() instanceof ServerLevel server)
            PacketDistributor.sendToPlayersNear(server, null, getX(), getY(), getZ(), 64.0D, new GuardianSonicPayload(getId()));
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putShort("title", (short) (int) entityData.get(TITLE));
        tag.putShort("frenzy", (short) fieldFrenzyCounter);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        entityData.set(TITLE, tag.getShort("title") & 4095);
        fieldFrenzyCounter = tag.getShort("frenzy");
        fieldFrenzy = fieldFrenzyCounter > 0;
    }
}

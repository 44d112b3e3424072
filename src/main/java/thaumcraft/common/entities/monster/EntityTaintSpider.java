package thaumcraft.common.entities.monster;

import java.util.function.Supplier;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.Spider;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

import thaumcraft.api.entities.ITaintedMob;

/**
 * A small, quick and frail taint spiderling. Bursting spore pods and infested champions spawn
 * them; they behave as vanilla spiders (the renderer shrinks the spider model) and count as
 * tainted, so flux taint heals rather than hurts them.
 */
public class EntityTaintSpider extends Spider implements ITaintedMob {
    /** Common drop; set at mod construction to the tainted goo. */
    public static Supplier<Item> goo;
    /** Rare drop; set at mod construction to the tainted tendril. */
    public static Supplier<Item> tendril;

    public EntityTaintSpider(EntityType<? extends EntityTaintSpider> type, Level level) {
        super(type, level);
        xpReward = 2;
    }

    /** Five health and two damage, but faster than a spider. */
    public static AttributeSupplier.Builder attributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 5.0)
                .add(Attributes.ATTACK_DAMAGE, 2.0)
                .add(Attributes.MOVEMENT_SPEED, 0.4);
    }

    /** Goo one time in three, a tendril one time in ten. */
    @Override
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHit) {
        super.dropCustomDeathLoot(level, source, recentlyHit);
        if (goo != null && random.nextInt(3) == 0) spawnAtLocation(goo.get());
        if (tendril != null && random.nextInt(10) == 0) spawnAtLocation(tendril.get());
    }

    @Override
    protected float getSoundVolume() {
        return 0.5F;
    }

    @Override
    public float getVoicePitch() {
        // A spiderling sounds higher than a spider.
        return 1.5F + (random.nextFloat() - random.nextFloat()) * 0.2F;
    }
}

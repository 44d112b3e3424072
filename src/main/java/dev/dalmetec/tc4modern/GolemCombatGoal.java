/*
 * Decides which entities a guard (core 4) or butcher (core 9) golem may attack and drives the
 * chase. canUse collects valid entities in range with line of sight, sorts them, and picks the
 * first that passes enough(); canContinueToUse repeats the same checks on the held target each
 * tick. tick either fires darts from three or more blocks away when the golem has the 'R' deco, or
 * closes in for melee with a cooldown taken from attackSpeed. The dart timer is halved on start
 * and whenever the golem switches from darting back to melee.
 */
package dev.dalmetec.tc4modern;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ambient.Bat;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.WaterAnimal;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;

final class GolemCombatGoal extends Goal {
    final StrawGolem golem;
    /**
     * cooldown and dartTime count down once per tick because requiresUpdateEveryTick returns true.
     */
    int cooldown, dartTime;
    boolean darting;

    GolemCombatGoal(StrawGolem golem) {
        this.golem = golem;
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    boolean valid(LivingEntity e) {
        // Players are checked before the butcher branch, so a butcher never targets its owner or a
        // creative or spectator player either.
        if (e == golem || !e.isAlive() || e instanceof StrawGolem || e instanceof Villager || e instanceof Bat) return false;
        if (e instanceof Player p && (p.getUUID().equals(golem.owner) || p.isCreative() || p.isSpectator())) return false;
        if (!golem.isWithinRestriction(e.blockPosition())) return false;
        // core 9 (butcher): adult, untamed animals only
        if (golem.core() == 9) return animal(e) && (!(e instanceof Animal a) || !a.isBaby())
                && (!(e instanceof TamableAnimal t) || !t.isTame());
        // set bits disable a category: 1 hostiles, 2 animals, 4 players, 8 creepers
        int flags = golem.getEntityData().get(StrawGolem.ATTACK_FLAGS);
        // Creeper is tested before Enemy because creepers are also Enemy; without this order they
        // would be attacked as plain hostiles, even without upgrade 4.
        if (e instanceof Creeper) return golem.upgrades(4) > 0 && (flags & 8) == 0;
        if (e instanceof Enemy) return (flags & 1) == 0;
        // Everything past this point, meaning players and passive animals, needs upgrade 4;
        // hostiles do not.
        if (golem.upgrades(4) == 0) return false;
        if (e instanceof Player) return (flags & 4) == 0;
        return (flags & 2) == 0 && animal(e) && (!(e instanceof TamableAnimal t) || !t.isTame());
    }

    static boolean animal(LivingEntity e) { return e instanceof Animal || e instanceof WaterAnimal; }

    // the butcher only culls a kind while more than two of it remain nearby
    boolean enough(LivingEntity target) {
        // Counts entities of exactly the same class that are also valid: with three adult cows the
        // count is 3 > 2 and one may be killed, with two it fails. Non-butcher golems always pass.
        return golem.core() != 9 || golem.level().getEntitiesOfClass(LivingEntity.class,
                golem.getBoundingBox().inflate(golem.range(), 4, golem.range()),
                e -> e.getClass() == target.getClass() && valid(e)).size() > 2;
    }

    @Override
    public boolean canUse() {
        // The search box extends range blocks horizontally and 4 blocks vertically around the
        // golem.
        if (!golem.working() || (golem.core() != 4 && golem.core() != 9)) return false;
        List<LivingEntity> targets = golem.level().getEntitiesOfClass(LivingEntity.class,
                golem.getBoundingBox().inflate(golem.range(), 4, golem.range()),
                e -> valid(e) && golem.getSensing().hasLineOfSight(e));
        // The butcher takes the entity with the highest tickCount, the one that has existed
        // longest; the guard takes the nearest.
        targets.sort(golem.core() == 9 ? Comparator.comparingInt((LivingEntity e) -> e.tickCount).reversed()
                : Comparator.comparingDouble(golem::distanceToSqr));
        for (LivingEntity target : targets)
            if (enough(target)) { golem.setTarget(target); return true; }
        return false;
    }

    @Override
    public boolean canContinueToUse() {
        return (golem.core() == 4 || golem.core() == 9) && golem.working()
                && golem.getTarget() != null && valid(golem.getTarget()) && enough(golem.getTarget());
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void stop() {
        golem.setTarget(null);
        golem.getNavigation().stop();
    }

    /**
     * Each speed upgrade in slot 0 cuts 8 ticks: 30 with none, 22 with one, 14 with two.
     */
    int dartMax() {
        return 30 - golem.upgrades(0) * 8;
    }
    @Override
    public void start() {
        dartTime = dartMax() / 2;
        darting = false;
    }

    @Override
    public void tick() {
        LivingEntity target = golem.getTarget();
        if (target == null) return;
        if (cooldown > 0) cooldown--;
        // Measured to the target's feet; a squared value of 9 or more means at least three blocks
        // away, which switches to darts.
        double distance = golem.distanceToSqr(target.getX(), target.getBoundingBox().minY, target.getZ());

        if (golem.deco('R') && distance >= 9) {
            darting = true;
            if (golem.tickCount % 5 == 0) golem.getNavigation().moveTo(target, 1);
            if (golem.getSensing().hasLineOfSight(target)) {
                golem.getLookControl().setLookAt(target, 30, 30);
                dartTime = Math.max(dartTime - 1, 0);
                // Darts fire only within 80% of range, for example a range of 10 allows 8 blocks,
                // or 64 squared.
                float range = 0.8f * golem.range();
                if (dartTime <= 0 && distance <= range * range) {
                    golem.shootDart(target);
                    dartTime = dartMax();
                }
            }
            return;
        }
        // Leaving dart mode resets the timer to half, so the next ranged phase opens with a
        // shorter wait.
        if (darting) { darting = false; dartTime = dartMax() / 2; }

        golem.getLookControl().setLookAt(target, 30, 30);
        if (golem.tickCount % 5 == 0) golem.getNavigation().moveTo(target, 1);
        // Reach grows with target width: a 0.6-wide zombie gives 0.36 × 4 + 1 = 2.44, about 1.56
        // blocks.
        double reach = target.getBbWidth() * target.getBbWidth() * 4 + 1;
        if (golem.distanceToSqr(target) <= reach && cooldown == 0) {
            cooldown = golem.attackSpeed();
            golem.act();
            golem.doHurtTarget(target);
        }
    }
}

/*
 * Runs a golem's log-chopping job while its core is 7 and it is working. canUse samples random
 * spots around home, walks the pick down the trunk toward the golem, and saves its block state in
 * expected. canContinueToUse drops the goal once that state changes, the timeout ends or the block
 * stops being a log. tick walks the golem within reach, counts down work ticks with crack stages
 * and hit sounds, breaks a block through a fake player, then moves to an adjacent log within range
 * of home.
 */
package dev.dalmetec.tc4modern;

import com.mojang.authlib.GameProfile;

import java.nio.charset.StandardCharsets;
import java.util.EnumSet;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.util.FakePlayerFactory;

/** Lumber core: picks a random log near home, walks down to the lowest reachable one,
 *  shows crack progress while working, then fells it and moves on to adjacent logs. */
final class GolemLumberGoal extends Goal {
    final StrawGolem golem;
    BlockPos target;
    BlockState expected;
    /**
     * work stays -1 until the golem is within reach, then counts down from total. timeout loses
     * one each tick and is reset to 200 on start and after every break.
     */
    int work = -1, total, timeout;
    GolemLumberGoal(StrawGolem golem) { this.golem = golem; setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK)); }
    boolean active() { return golem.core() == 7 && golem.working(); }
    boolean log(BlockPos p) {
        // The loaded-chunk check keeps probes from touching unloaded chunks; a negative destroy
        // speed marks an unbreakable block.
        return golem.level().hasChunkAt(p) && golem.level().getBlockState(p).is(BlockTags.LOGS)
                && golem.level().getBlockState(p).getDestroySpeed(golem.level(), p) >= 0;
    }
    @Override public boolean canUse() {
        // Searches only every GolemConfig.delay() ticks and only once any current path has
        // finished.
        if (!active() || golem.tickCount % GolemConfig.delay() != 0 || !golem.getNavigation().isDone()) return false;
        // A third of the golem's range, rounded up: range() 10 gives 4, so x and z span home±4 and
        // y spans about home±2.
        int range = (int) Math.ceil(golem.range() / 3.0);
        RandomSource r = golem.getRandom();
        // range*4 random probes; if none hits a log the goal does not start.
        for (int i = 0; i < range * 4; i++) {
            BlockPos p = new BlockPos(golem.home.getX() + r.nextInt(1 + range * 2) - range,
                    (int) (golem.home.getY() + r.nextInt(1 + range) - range / 2.0f),
                    golem.home.getZ() + r.nextInt(1 + range * 2) - range);
            if (!log(p)) continue;
            double d = golem.distanceToSqr(p.getX() + 0.5, p.getY() + 0.5, p.getZ() + 0.5);
            // Steps down while the block below is a log and its top face is nearer the golem, so a
            // golem below a tree targets the lowest log it can reach.
            while (log(p.below()) && golem.distanceToSqr(p.getX() + 0.5, p.getY() - 0.5, p.getZ() + 0.5) < d) {
                p = p.below();
                d = golem.distanceToSqr(p.getX() + 0.5, p.getY() + 0.5, p.getZ() + 0.5);
            }
            target = p;
            expected = golem.level().getBlockState(p);
            return true;
        }
        return false;
    }
    void approach() { GolemHarvestGoal.approach(golem, target); }
    @Override public void start() { timeout = 200; work = -1; approach(); }
    @Override public boolean canContinueToUse() {
        return active() && target != null && timeout > 0 && golem.level().getBlockState(target).equals(expected) && log(target);
    }
    @Override public boolean requiresUpdateEveryTick() { return true; }
    @Override public void stop() {
        // Stage -1 clears the crack overlay drawn under the golem's id.
        if (target != null) golem.level().destroyBlockProgress(golem.getId(), target, -1);
        target = null; work = -1; golem.getNavigation().stop();
    }

    /** Breaks the block on the server as an empty-handed fake player, then schedules ticks
     *  on the surrounding blocks. The fake player's hand, position and abilities are restored. */
    static boolean harvest(StrawGolem g, BlockPos pos) {
        if (!(g.level() instanceof ServerLevel lvl)) return false;
        // The UUID is derived from a fixed name, so every call asks the factory for the same
        // profile.
        var fp = FakePlayerFactory.get(lvl, new GameProfile(UUID.nameUUIDFromBytes("FakeThaumcraftGolem".getBytes(StandardCharsets.UTF_8)), "FakeThaumcraftGolem"));
        // Saves hand item, position and instabuild so the finally block can put them back even if
        // the break throws.
        ItemStack old = fp.getMainHandItem(); var oldPos = fp.position(); boolean ib = fp.getAbilities().instabuild;
        try {
            fp.setPos(g.position());
            fp.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            fp.getAbilities().instabuild = false;
            boolean ok = fp.gameMode.destroyBlock(pos);
            // Only after a successful break, schedules a tick with a 150 to 299 tick delay for
            // each block in the 7x7x7 cube around pos, 343 in all.
            if (ok) for (int x = -3; x <= 3; x++) for (int y = -3; y <= 3; y++) for (int z = -3; z <= 3; z++) {
                BlockPos p = pos.offset(x, y, z);
                lvl.scheduleTick(p, lvl.getBlockState(p).getBlock(), 150 + lvl.random.nextInt(150));
            }
            return ok;
        } finally { fp.setItemInHand(InteractionHand.MAIN_HAND, old); fp.setPos(oldPos); fp.getAbilities().instabuild = ib; }
    }

    @Override public void tick() {
        // Counted before any other step, so walking time also uses up the 200-tick budget.
        timeout--;
        if (target == null) return;
        golem.getLookControl().setLookAt(target.getX() + 0.5, target.getY() + 0.5, target.getZ() + 0.5, 30, 30);
        // 4.0 is squared distance, so the golem must be within 2 blocks of the block centre; it
        // re-paths every 10 ticks.
        if (golem.distanceToSqr(target.getX() + 0.5, target.getY() + 0.5, target.getZ() + 0.5) > 4.0) {
            if (golem.tickCount % 10 == 0) approach();
            return;
        }
        golem.getNavigation().stop();
        // total = max(5, (20 - 3*strength) * hardness); strength 1 on hardness 2.0 gives 17*2 = 34
        // ticks.
        if (work < 0) work = total = (int) Math.max(5f, (20 - golem.strength() * 3) * expected.getDestroySpeed(golem.level(), target));
        if (--work > 0) {
            // Spreads about six hits over the work: total 34 gives round(5.67) = 6, step 34/6 = 5,
            // so a hit lands whenever work is a multiple of 5. Crack stage at work 30 is
            // (int)(9*4/34) = 1.
            int step = Math.max(1, total / Math.max(1, Math.round(total / 6.0f)));
            if (work % step == 0) {
                golem.act();
                golem.level().destroyBlockProgress(golem.getId(), target, (int) (9 * (1 - (float) work / total)));
                SoundType st = expected.getSoundType(golem.level(), target, golem);
                golem.playSound(st.getHitSound(), (st.getVolume() + 0.7f) / 8.0f, st.getPitch() * 0.5f);
            }
            return;
        }
        // The block broken is the one ElementalTools.furthest returns for the target, which may
        // differ from target itself.
        BlockPos fr = ElementalTools.furthest(golem.level(), target, expected.getBlock());
        harvest(golem, fr); golem.act(); golem.level().destroyBlockProgress(golem.getId(), target, -1);
        timeout = 200; work = -1;
        // If target is still a log, the golem keeps chopping it with a fresh state snapshot;
        // otherwise it checks the 26 neighbours, bounded by a home cube of ±range on every axis
        // including y.
        if (!log(target)) {
            int range = (int) Math.ceil(golem.range() / 3.0); BlockPos next = null;
            search: for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) for (int y = -1; y <= 1; y++) {
                BlockPos p = target.offset(x, y, z);
                if (Math.abs(p.getX() - golem.home.getX()) <= range && Math.abs(p.getY() - golem.home.getY()) <= range
                        && Math.abs(p.getZ() - golem.home.getZ()) <= range && log(p)) { next = p; break search; }
            }
            // A null target ends the goal on the next canContinueToUse check.
            target = next;
            if (next != null) { expected = golem.level().getBlockState(next); approach(); }
        } else expected = golem.level().getBlockState(target);
    }
}

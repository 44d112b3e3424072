/*
 * Drives a late progression check across server ticks, using live blocks and the shared level,
 * player and matrix from ProgressionInfusionAudit. begin() runs once: it collects a thaumium cap
 * from the altar, adds pedestals and warded jars for every aspect the jobs need, loads a vanilla
 * furnace with balanced shards, and selects the first job. tick() is then called repeatedly until
 * it returns true. Each job has two phases: phase 0 distils missing essentia into the jars and
 * then starts the infusion, and phase 1 waits for crafting to end and verifies the output, the
 * emptied pedestals and the exact essentia drawn. All state is static, so begin() must run before
 * tick().
 */
package dev.dalmetec.tc4modern;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.entity.FurnaceBlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.registries.DeferredItem;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.aspects.AspectList;

/**
 * Earns the thaumium cap, the silverwood rod and four eldritch eyes
 * by infusion on the live altar; the cap's components are first
 * smelted in a furnace.
 */
final class ProgressionLateInfusionAudit {
    /**
     * Order matters: index 0 takes the smelted-component path, index 1 uses the recipe's own
     * central item, and index 2 onward uses an ender-eye center with the void seed at index job
     * minus 2.
     */
    static final List<String> JOBS = List.of(
            "WandCapThaumium", "WandRodSilverwood",
            "EldritchEye", "EldritchEye", "EldritchEye", "EldritchEye");

    /**
     * Insertion order is kept, so ENERGY and AURA come first and later forEach checks follow
     * placement order.
     */
    static final Map<Aspect, BlockPos> jars = new LinkedHashMap<>();
    /**
     * Starts as a copy of the earlier audit's component pedestals, and begin appends four more;
     * component i of a recipe goes to peds.get(i).
     */
    static final List<BlockPos> peds = new ArrayList<>(ProgressionInfusionAudit.COMPONENTS);
    static final List<ItemStack> earned = new ArrayList<>();
    /**
     * Amount in every jar just before an infusion starts, compared afterward to prove exact
     * consumption.
     */
    static final Map<Aspect, Integer> before = new LinkedHashMap<>();
    /**
     * phase 0 means preparing and 1 means an infusion is running; started is the tick the current
     * job began, which drives the 12000-tick timeout.
     */
    static int job, phase, started;
    static InfusionItemRecipes.Recipe recipe;

    static void check(boolean c, String m) { ProgressionAudit.check(c, m); }

    static WardedJarEntity jar(Aspect a) {
        // Assumes begin registered a jar for a; otherwise the lookup position is null.
        return (WardedJarEntity) ProgressionInfusionAudit.level.getBlockEntity(jars.get(a));
    }

    /** Uses the block at pos with an empty hand, optionally while sneaking. */
    static void emptyHand(BlockPos pos, boolean shift) {
        ServerPlayer p = ProgressionInfusionAudit.player;
        ServerLevel l = ProgressionInfusionAudit.level;
        // Clearing the hand routes the use through useWithoutItem, and the sneak flag is reset
        // afterward so later interactions are not sneaking.
        p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        p.setShiftKeyDown(shift);
        l.getBlockState(pos).useWithoutItem(l, p,
                new BlockHitResult(pos.getCenter(), Direction.UP, pos, false));
        p.setShiftKeyDown(false);
    }

    /** Takes the earned result from the altar pedestal into the player's inventory. */
    static ItemStack collect(Item item) {
        // The infusion center pedestal sits two blocks below ALTAR, and an empty-hand use hands
        // its item to the player.
        emptyHand(ProgressionInfusionAudit.ALTAR.below(2), false);
        ItemStack out = ProgressionOuterAudit.takeInventory(item);
        check(!out.isEmpty(), "actual pedestal retrieval yields " + item);
        return out;
    }

    static void begin() {
        BlockPos at = ProgressionInfusionAudit.ALTAR;
        earned.add(collect(WandParts.THAUMIUM_CAP.get()));
        for (BlockPos offset : List.of(new BlockPos(0, -2, -3),
                new BlockPos(-3, -2, -3), new BlockPos(3, -2, -3),
                new BlockPos(-3, -2, 3)))
            peds.add(at.offset(offset));
        // From the fourth position on, each crafted pedestal stack fills two positions.
        for (int stack = 3; stack < peds.size(); stack += 2) {
            ItemStack sockets = ProgressionInfusionAudit.arcane("ArcanePedestal");
            // The slot < peds.size() bound lets an odd pedestal count use only one item of the
            // last crafted stack.
            for (int slot = stack; slot < peds.size() && slot < stack + 2; slot++)
                ProgressionInfusionAudit.place(peds.get(slot), sockets.split(1));
        }
        jars.put(Aspect.ENERGY, at.offset(-1, -2, -4));
        jars.put(Aspect.AURA, at.offset(1, -2, -4));
        // The set merges aspects across jobs, so the four eye jobs, which share one recipe, add
        // each aspect once, in first-seen order.
        LinkedHashSet<Aspect> needed = new LinkedHashSet<>();
        for (String key : JOBS)
            needed.addAll(Arrays.asList(InfusionItemRecipes.all().stream()
                    .filter(r -> r.key().equals(key)).findFirst().orElseThrow()
                    .aspects().getAspects()));
        int slot = 0;
        for (Aspect aspect : needed) {
            if (jars.containsKey(aspect)) continue;
            // slot % 6 is read before slot++, so jars step two blocks in x from -5: slot 0 goes to
            // (-5, z-5), slot 5 to (+5, z-5) and slot 6 to (-5, z+5).
            BlockPos pos = at.offset(-5 + slot % 6 * 2, -2, slot++ < 6 ? -5 : 5);
            ProgressionInfusionAudit.place(pos, ProgressionInfusionAudit.arcane("WardedJar"));
            jars.put(aspect, pos);
        }
        FurnaceBlockEntity smelter = (FurnaceBlockEntity)
                ProgressionInfusionAudit.level.getBlockEntity(ProgressionInfusionAudit.SMELTER);
        // These three shards smelt into the three items that tick takes from output slot 2 for job
        // 0.
        smelter.setItem(0, new ItemStack((ItemLike) TC4Modern.BALANCED_SHARD.get(), 3));
        smelter.setItem(1, new ItemStack(Items.COAL, 8));
        next();
    }

    static void next() {
        // Finds the recipe for the current job, resets the phase and restarts the timeout clock.
        recipe = InfusionItemRecipes.all().stream()
                .filter(r -> r.key().equals(JOBS.get(job))).findFirst().orElseThrow();
        phase = 0;
        started = ProgressionAudit.ticks;
    }

    static void transfer() {
        ServerLevel l = ProgressionInfusionAudit.level;
        ServerPlayer p = ProgressionInfusionAudit.player;
        // The alembics are stacked in the five blocks above the alchemical furnace.
        for (int y = 1; y <= 5; y++) {
            BlockPos at = ProgressionInfusionAudit.FURNACE.above(y);
            AlembicEntity alembic = (AlembicEntity) l.getBlockEntity(at);
            // A transfer needs a full phial's eight essentia, a jar for that aspect and room for
            // eight more; the limit of 56 keeps a jar at 64 or below.
            while (alembic.state.amount >= 8 && jars.containsKey(alembic.state.aspect)
                    && jar(alembic.state.aspect).state.amount <= 56) {
                Aspect wanted = alembic.state.aspect;
                // One empty phial extracts eight essentia from the alembic.
                ItemStack empty = ProgressionInfusionAudit.vanilla(EssentiaDevices.PHIAL.get()).copyWithCount(1);
                check(ProgressionAudit.use(p, empty, at), "late distillation extracts an actual phial");
                ItemStack filled = ItemStack.EMPTY;
                // The filled phial lands in an unknown inventory slot, so it is found by item,
                // aspect and amount.
                for (int s = 0; s < p.getInventory().getContainerSize(); s++) {
                    ItemStack stack = p.getInventory().getItem(s);
                    AspectList tags = EssentiaItems.getAspects(stack);
                    if (stack.is(EssentiaDevices.ESSENTIA_PHIAL.get()) && tags != null
                            && tags.getAmount(wanted) == 8) { filled = stack; break; }
                }
                check(!filled.isEmpty(), "late distilled phial exists");
                int had = jar(wanted).state.amount;
                ProgressionAudit.use(p, filled, jars.get(wanted));
                check(jar(wanted).state.amount == had + 8,
                        "late jar receives eight " + wanted.getTag());
            }
        }
    }

    /**
     * Picks the candidate whose aspects are most concentrated in wanted, scoring amount over the
     * sum of all its aspects; for example {wanted 2, other 2} scores 0.5. Items with more than
     * five aspects are skipped, and a strict > keeps the earlier candidate on ties.
     */
    static void supply(Aspect wanted, int missing) {
        Item best = null;
        int count = 0;
        double score = -1;
        ServerLevel l = ProgressionInfusionAudit.level;
        ArrayList<Item> candidates = new ArrayList<>(List.of(
                Items.COAL, Items.REDSTONE, Items.ENDER_PEARL, Items.GLASS_BOTTLE,
                Items.BOWL, Items.BUCKET, Items.OBSIDIAN, Items.GLASS, Items.BONE,
                Items.ROTTEN_FLESH, Items.FEATHER, Items.SAND, Items.ICE,
                Items.CLAY_BALL, Items.GLOWSTONE_DUST, Items.NETHERRACK,
                Items.SOUL_SAND, PechTrades.mod("wisp_essence").getItem()));
        for (DeferredItem<Item> shard : TC4Modern.SHARDS) candidates.add(shard.get());
        for (Item item : candidates) {
            Map<String, Integer> tags = RecipeAspects.get(new ItemStack(item), l);
            int amount = tags.getOrDefault(wanted.getTag(), 0);
            if (amount <= 0 || tags.size() > 5) continue;
            // Ceiling division: missing 16 with amount 3 gives n = 6, which distils 18.
            int n = (missing + amount - 1) / amount;
            // Rejects an item when n exceeds its stack limit or when any of its aspects times n
            // would pass 64.
            if (n > Math.min(64, new ItemStack(item).getMaxStackSize())
                    || tags.values().stream().anyMatch(v -> v * n > 64)) continue;
            double value = (double) amount / tags.values().stream().mapToInt(Integer::intValue).sum();
            if (value > score) { score = value; best = item; count = n; }
        }
        check(best != null, "ordinary supplied gathering item distils " + wanted.getTag());
        AlchemicalFurnaceEntity f = (AlchemicalFurnaceEntity)
                l.getBlockEntity(ProgressionInfusionAudit.FURNACE);
        f.setItem(0, new ItemStack(best, count));
        check(f.getItem(0).getCount() == count,
                "distillation input respects actual container/stack limits");
        // Coal keeps the furnace fuelled for the whole batch.
        f.setItem(1, new ItemStack(Items.COAL, 64));
        System.out.println("TC4_PROGRESSION distilling " + count + " " + best + " for " + wanted.getTag());
    }

    static boolean tick() {
        // The timeout is checked both at entry and at exit of each tick.
        if (ProgressionAudit.ticks - started > 12000)
            throw new IllegalStateException("TC4_PROGRESSION FAIL late infusion timeout "
                    + recipe.key() + " phase " + phase);
        ServerLevel l = ProgressionInfusionAudit.level;
        BlockPos at = ProgressionInfusionAudit.ALTAR;
        AlchemicalFurnaceEntity f = (AlchemicalFurnaceEntity)
                l.getBlockEntity(ProgressionInfusionAudit.FURNACE);
        transfer();
        // Preparation starts only after the furnace input is empty and its vis is zero, so earlier
        // distillation has fully finished.
        if (phase == 0 && f.getItem(0).isEmpty() && f.state.vis == 0) {
            for (int y = 1; y <= 5; y++) emptyHand(ProgressionInfusionAudit.FURNACE.above(y), true);
            for (Aspect aspect : recipe.aspects().getAspects()) {
                // Only the first short aspect is supplied per tick, and the method returns so
                // distillation and transfer can run on later ticks.
                if (jar(aspect).state.amount >= recipe.aspects().getAmount(aspect)) continue;
                int missing = recipe.aspects().getAmount(aspect) - jar(aspect).state.amount;
                // Rounds up to whole phials of eight: missing 13 requests 16.
                supply(aspect, (missing + 7) / 8 * 8);
                return false;
            }
            List<ItemStack> components = recipe.componentStacks();
            ItemStack center;
            if (job == 0) { // the cap's components are three items smelted from balanced shards
                FurnaceBlockEntity smelter = (FurnaceBlockEntity)
                        l.getBlockEntity(ProgressionInfusionAudit.SMELTER);
                // Waits until the smelter's output slot holds the three smelted items.
                if (smelter.getItem(2).getCount() < 3) return false;
                // The smelted items replace the recipe's listed components.
                components.clear();
                for (int i = 0; i < 3; i++) components.add(smelter.removeItem(2, 1));
                center = ProgressionInfusionAudit.arcane("WandCapThaumiumInert");
            } else {
                center = job == 1
                        ? new ItemStack((ItemLike) recipe.central().get())
                        : ProgressionInfusionAudit.vanilla(net.minecraft.world.item.Items.ENDER_EYE)
                                .copyWithCount(1);
            }
            // Eldritch eyes take a cultist-dropped void seed as their
            // first component.
            if (job >= 2) {
                ItemStack seed = ProgressionOuterAudit.seeds.get(job - 2);
                check(seed.is(PechTrades.mod("void_seed").getItem())
                                && seed.getCount() == 1,
                        "eye infusion uses its actual cultist-dropped void seed");
                // The seed replaces the first component, and the check above requires exactly one
                // seed.
                components.set(0, seed);
            }
            ProgressionInfusionAudit.put(at.below(2), center);
            for (int i = 0; i < components.size(); i++)
                ProgressionInfusionAudit.put(peds.get(i), components.get(i));
            before.clear();
            // Jars for every aspect are recorded, not only the recipe's, so the later check also
            // covers jars the recipe does not use.
            jars.forEach((a, p) -> before.put(a, jar(a).state.amount));
            // The player is placed beside the altar before the click that starts the infusion.
            ProgressionInfusionAudit.player.moveTo(at.getX() + 2, at.getY() - 1, at.getZ() + 2);
            ProgressionInfusionAudit.click();
            check(ProgressionInfusionAudit.matrix.logic.crafting,
                    "earned research starts late infusion " + recipe.key());
            phase = 1;
        }
        if (phase == 1 && !ProgressionInfusionAudit.matrix.logic.crafting) {
            // The finished output is taken from the center pedestal and kept in earned.
            earned.add(collect(recipe.output().get()));
            for (BlockPos pos : peds)
                check(((InfusionContent.PedestalEntity) l.getBlockEntity(pos)).item().isEmpty(),
                        "late infusion consumes each component");
            jars.forEach((a, p) -> check(
                    jar(a).state.amount == before.get(a) - recipe.aspects().getAmount(a),
                    "late infusion exact essentia consumption " + a.getTag()));
            System.out.println("TC4_PROGRESSION earned late infusion " + recipe.key() + " job " + job);
            // Returns true after the last job in JOBS; otherwise the next job starts at phase 0.
            if (++job == JOBS.size()) return true;
            next();
        }
        // This timeout message also reports the furnace vis to show whether distillation stalled.
        if (ProgressionAudit.ticks - started > 12000)
            throw new IllegalStateException("TC4_PROGRESSION FAIL late infusion timeout "
                    + recipe.key() + " phase " + phase + " furnaceVis " + f.state.vis);
        return false;
    }
}

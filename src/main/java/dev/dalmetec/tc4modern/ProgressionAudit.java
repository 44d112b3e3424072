/*
 * Drives a scripted run of the early progression on a live server, using one fake survival player
 * on a cleared stone stage around BASE. The server-started hook force-loads the stage chunks and
 * arms a tick counter. At tick 40 the tick hook runs stage one (run) and the crucible setup, then
 * calls phaseTwo once per tick. phaseTwo is a small state machine: it waits on the crucible, runs
 * the arcane workbench stage, then hands over to the infusion, golem and outer audits in turn.
 * Stages share state through static fields: the novice, the wand, the crucible and workbench
 * positions, the current stage and the tick it began. Every assertion goes through check, and any
 * runtime exception, timeout or final success prints a result line and halts the server.
 */
package dev.dalmetec.tc4modern;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.aspects.AspectList;
import thaumcraft.common.lib.research.PlayerKnowledge;
import thaumcraft.common.lib.research.ResearchNoteData;

/**
 * Plays the early progression path end to end on a real server with a fake novice player.
 *
 * <p>Runs under {@code -Dtc4modern.progressionAudit=true}.
 */
@EventBusSubscriber(modid = "tc4modern")
final class ProgressionAudit {

    /**
     * Prints a PASS line when ok holds; otherwise throws IllegalStateException, which the tick
     * handler catches to log the failure and halt the server, so the first failing check ends the
     * whole run.
     */
    static void check(boolean ok, String message) {
        if (!ok) throw new IllegalStateException("TC4_PROGRESSION FAIL " + message);
        System.out.println("TC4_PROGRESSION PASS " + message);
    }

    /**
     * Centre of the test stage: run clears a 13 by 13 area around it with a stone floor one block
     * below, and most positions used later are offsets from it.
     */
    static final BlockPos BASE = new BlockPos(64, 200, 64);

    // == crafting ==========================================================

    /** A payload context that answers player() with the given player and null for everything else. */
    static IPayloadContext context(ServerPlayer p) {
        // Every other interface method returns null through this handler, and a method with a
        // primitive return type would then throw NullPointerException when called, so this context
        // only suits handlers that read player() and methods with object results.
        return (IPayloadContext) java.lang.reflect.Proxy.newProxyInstance(
                ProgressionAudit.class.getClassLoader(), new Class<?>[]{IPayloadContext.class},
                (proxy, method, args) -> method.getName().equals("player") ? p : null);
    }

    /**
     * Matches a w by h grid, read row by row, against the level's crafting recipes and returns the
     * assembled result, or ItemStack.EMPTY when nothing matches; nothing is taken from the
     * player's inventory.
     */
    static ItemStack craft(ServerLevel l, ServerPlayer p, int w, int h, Item... grid) {
        java.util.List<ItemStack> items = new java.util.ArrayList<>();
        // A null grid cell stands for an empty slot; the list is then padded with empty stacks, so
        // a 3 by 2 grid may be given with fewer than six items.
        for (Item i : grid) items.add(i == null ? ItemStack.EMPTY : new ItemStack(i));
        while (items.size() < w * h) items.add(ItemStack.EMPTY);
        CraftingInput input = CraftingInput.of(w, h, items);
        RecipeHolder<CraftingRecipe> recipe = l.getRecipeManager()
                .getRecipeFor(RecipeType.CRAFTING, input, l).orElse(null);
        // assemble works from the fresh stacks built above, so the same call can be repeated with
        // the same items.
        return recipe == null ? ItemStack.EMPTY : recipe.value().assemble(input, l.registryAccess());
    }

    /** Total count of an item across the player's whole inventory. */
    static int count(ServerPlayer p, Item item) {
        // Sums counts over every slot the inventory reports, which covers armour and offhand slots
        // as well as the main inventory and hotbar.
        int n = 0;
        for (int i = 0; i < p.getInventory().getContainerSize(); i++) {
            if (p.getInventory().getItem(i).is(item)) n += p.getInventory().getItem(i).getCount();
        }
        return n;
    }

    /**
     * Moves every item entity within four blocks of the given block into the player's inventory
     * and removes it from the world; used right after breaking or converting a block so its drops
     * can be counted.
     */
    static void pickUp(ServerLevel l, ServerPlayer p, BlockPos around) {
        for (net.minecraft.world.entity.item.ItemEntity e : l.getEntitiesOfClass(
                net.minecraft.world.entity.item.ItemEntity.class, new AABB(around).inflate(4.0))) {
            p.getInventory().add(e.getItem().copy());
            e.discard();
        }
    }

    /** Uses an item on a block the way right clicking does. */
    static boolean use(ServerPlayer p, ItemStack stack, BlockPos pos) {
        // The stack goes into the main hand so the player holds it as during a real click; an item
        // that empties or replaces the stack does so on this same object.
        p.setItemInHand(InteractionHand.MAIN_HAND, stack);
        // The simulated hit is on the top face at the block centre.
        UseOnContext ctx = new UseOnContext(p, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        // NeoForge's onItemUseFirst hook runs before the normal use, as for a real right click; if
        // it consumes the action, useOn is never called.
        net.minecraft.world.InteractionResult r = stack.getItem().onItemUseFirst(stack, ctx);
        if (r.consumesAction()) return true;
        return stack.useOn(ctx).consumesAction();
    }

    // == research search ===================================================

    /**
     * Connects all of the note's given aspects (type 1 hexes) by placing known aspects on empty
     * (type 0) hexes so that every step is a valid link. Returns the placements as hex and aspect
     * pairs, or null when some given aspect cannot be reached.
     */
    static java.util.List<Object[]> solve(ResearchNoteData note,
                                          java.util.Set<Aspect> known) {
        // tree maps every connected hex key to the aspect it holds, starting from the first anchor
        // alone.
        java.util.Map<String, Aspect> tree = new java.util.HashMap<>();
        java.util.List<String> anchors = new java.util.ArrayList<>();
        for (var e : note.hexEntries.entrySet()) {
            // Type 1 hexes hold the note's given aspects and type 0 hexes are empty; entries of
            // any other type are neither anchors nor places to put an aspect.
            if (e.getValue().type == 1) anchors.add(e.getKey());
        }
        // A note without given aspects needs no placements, so an empty plan is returned rather
        // than null.
        if (anchors.isEmpty()) return java.util.List.of();
        tree.put(anchors.get(0), note.hexEntries.get(anchors.get(0)).aspect);
        java.util.List<String> remaining = new java.util.ArrayList<>(
                anchors.subList(1, anchors.size()));
        java.util.List<Object[]> placed = new java.util.ArrayList<>();
        // used holds every anchor and every hex a placement has taken, so the search never puts an
        // aspect on a given hex or on one already filled.
        java.util.Set<String> used = new java.util.HashSet<>(anchors);

        // Each pass joins one more anchor to the tree, so a note with k anchors takes k minus 1
        // searches.
        while (!remaining.isEmpty()) {
            // Breadth first over (hex, aspect) states from the connected tree to the nearest unconnected anchor.
            record State(String cell, Aspect aspect) {}
            // prev records, for each reached state, the state it came from; tree states map to
            // null and end the backtrack. It is rebuilt every pass because the tree has grown.
            java.util.Map<State, State> prev = new java.util.HashMap<>();
            java.util.ArrayDeque<State> queue = new java.util.ArrayDeque<>();
            for (var e : tree.entrySet()) {
                State s = new State(e.getKey(), e.getValue());
                prev.put(s, null);
                queue.add(s);
            }
            State goal = null;
            while (!queue.isEmpty() && goal == null) {
                State s = queue.poll();
                // hexEntries and hexes share the same keys, the string form of a hex, which is why
                // neighbour hexes are turned into strings before lookup.
                var hex = note.hexes.get(s.cell());
                for (int d = 0; d < 6 && goal == null; d++) {
                    String n = hex.getNeighbour(d).toString();
                    var entry = note.hexEntries.get(n);
                    if (entry == null) continue;
                    // An unconnected anchor ends the search as soon as the current aspect links to
                    // its given aspect; because the queue is breadth first, this is a nearest one
                    // in steps.
                    if (entry.type == 1 && remaining.contains(n)
                            && ResearchTableGraph.linked(s.aspect(), entry.aspect)) {
                        goal = new State(n, entry.aspect);
                        prev.put(goal, s);
                    } else if (entry.type == 0 && !used.contains(n)) {
                        for (Aspect a : known) {
                            if (!ResearchTableGraph.linked(s.aspect(), a)) continue;
                            State next = new State(n, a);
                            // Skipping states already in prev queues each (hex, aspect) pair at
                            // most once per pass, which bounds a search by the number of empty
                            // hexes times the number of known aspects.
                            if (prev.containsKey(next)) continue;
                            prev.put(next, s);
                            queue.add(next);
                        }
                    }
                }
            }
            // No linked chain of empty hexes reaches any remaining anchor, so the whole puzzle is
            // reported unsolvable.
            if (goal == null) return null;
            remaining.remove(goal.cell());
            tree.put(goal.cell(), goal.aspect());
            // Walks back from the goal, turning each intermediate state into a placement until it
            // meets a hex already in the tree. With fire at A, water at B and one empty hex X
            // between them, the search reaches (X, a) for some known a linked to both, and the
            // walk yields the single placement (X, a).
            State s = prev.get(goal);
            while (s != null && !tree.containsKey(s.cell())) {
                tree.put(s.cell(), s.aspect());
                used.add(s.cell());
                // Placements within a pass come out from the goal back toward the tree; each entry
                // pairs the Hex object with the aspect to put there.
                placed.add(new Object[]{note.hexes.get(s.cell()), s.aspect()});
                s = prev.get(s);
            }
        }
        return placed;
    }

    /**
     * Ticks counted since the audit was armed; -1 keeps the tick handler idle, both before the
     * audit is switched on and after it has finished or failed.
     */
    static int ticks = -1;
    /**
     * The fake player that run creates; every later stage acts as this player.
     */
    static ServerPlayer novice;

    @SubscribeEvent
    static void started(net.neoforged.neoforge.event.server.ServerStartedEvent event) {
        // Does nothing unless the system property is set to true, so a normal server start never
        // runs the audit.
        if (!Boolean.getBoolean("tc4modern.progressionAudit")) return;
        ServerLevel l = event.getServer().overworld();
        // Keep the chunks around the stage loaded for the whole run.
        for (int cx = -1; cx <= 1; cx++) for (int cz = -1; cz <= 1; cz++) {
            // BASE at block 64 lies in chunk 4 on both axes (64 >> 4), so chunks 3 to 5 on x and z
            // are forced, keeping the stage and a margin on each side loaded.
            l.setChunkForced((BASE.getX() >> 4) + cx, (BASE.getZ() >> 4) + cz, true);
        }
        // Arming the counter here starts the tick handler counting toward tick 40.
        ticks = 0;
    }

    /**
     * The wand stage one ends with; set at the end of run, then charged and used in phaseThree.
     */
    static ItemStack heldWand = ItemStack.EMPTY;
    /**
     * The nitor item stage 3 lifts out of the world after the crucible makes it.
     */
    static ItemStack earnedNitor = ItemStack.EMPTY;
    /**
     * Set by run and read by phaseTwoSetup, phaseTwo and toss.
     */
    static BlockPos crucibleAt;
    static BlockPos benchAt;
    /**
     * Current step of phaseTwo: 0 until phase one has run, then 1 to 6.
     */
    static int stage;
    /**
     * Tick count at which the current stage began, so a stage can wait a fixed number of ticks.
     */
    static int stageTick;

    @SubscribeEvent
    static void tick(net.neoforged.neoforge.event.tick.ServerTickEvent.Post event) {
        // Idle until started arms the audit, and again after success or failure.
        if (ticks < 0) return;
        ticks++;
        MinecraftServer server = event.getServer();
        try {
        // Phase one, the crucible setup and the switch to stage 1 all happen within the single
        // tick 40.
        if (ticks == 40) {
            run(server);
            phaseTwoSetup(server.overworld());
            stage = 1;
            stageTick = ticks;
            return;
        }
        // phaseTwo advances one step per tick and returns true only once the last audit stage
        // reports done.
        if (stage > 0 && phaseTwo(server.overworld())) {
            System.out.println("TC4_PROGRESSION ALL PASS");
            ticks = -1;
            // halt(false) asks the server to stop without waiting for it to finish.
            server.halt(false);
        } else if (ticks > 90000) {
            throw new IllegalStateException("TC4_PROGRESSION FAIL timed out in stage " + stage);
        }
        } catch (RuntimeException e) {
            System.out.println("TC4_PROGRESSION FAILED " + e);
            e.printStackTrace();
            ticks = -1;
            server.halt(false);
        }
    }

    /** Puts lava under the crucible and fills it with a water bucket. */
    static void phaseTwoSetup(ServerLevel l) {
        // Depends on run having set novice and crucibleAt.
        ServerPlayer p = novice;
        // Lava directly below is the heat source stage 1 waits on; flag 3 updates neighbours and
        // sends the change to clients.
        l.setBlock(crucibleAt.below(), net.minecraft.world.level.block.Blocks.LAVA.defaultBlockState(), 3);
        ItemStack bucket = new ItemStack(net.minecraft.world.item.Items.WATER_BUCKET);
        p.setItemInHand(InteractionHand.MAIN_HAND, bucket);
        // The bucket is used through the block state's useItemOn, as a click on the crucible would
        // be, not through the item.
        l.getBlockState(crucibleAt).useItemOn(bucket, l, p, InteractionHand.MAIN_HAND,
                new net.minecraft.world.phys.BlockHitResult(
                        Vec3.atCenterOf(crucibleAt), Direction.UP, crucibleAt, false));
        CrucibleEntity tile = (CrucibleEntity) l.getBlockEntity(crucibleAt);
        // The crucible must now hold at least 1000 water and the hand an empty bucket in place of
        // the water bucket.
        check(tile.crucible.water >= 1000 && p.getMainHandItem().is(net.minecraft.world.item.Items.BUCKET),
                "a water bucket fills the crucible and comes back empty");
    }

    /**
     * Total vis in the wand over the primal aspects, in the units WandData reports, which the
     * messages call centivis.
     */
    static int vis(net.minecraft.world.item.ItemStack wand) {
        int n = 0;
        for (thaumcraft.api.aspects.Aspect a : thaumcraft.api.aspects.Aspect.getPrimalAspects()) {
            n += WandData.get(wand, a);
        }
        return n;
    }

    /** Stage three: draw vis from a node, then craft an arcane recipe at the workbench. */
    static void phaseThree(ServerLevel l) {
        net.minecraft.server.level.ServerPlayer p = novice;
        // heldWand is used as the same stack object throughout, so vis changes made by the item
        // calls below show through it.
        net.minecraft.world.item.ItemStack wand = heldWand;

        // A fresh wand holds no vis of its own.
        check(vis(wand) == 0, "the crafted novice wand starts without granted vis");

        java.util.Set<String> completed = ResearchProgress.completed(p.getPersistentData());

        // Open arcane recipes whose ingredients are vanilla items or shards.
        ArcaneRecipes.Entry chosen = null;
        // open lists every arcane recipe key the novice may craft, for the messages; candidates
        // keeps only those whose ingredients can be supplied here.
        java.util.List<String> open = new java.util.ArrayList<>();
        java.util.List<ArcaneRecipes.Entry> candidates = new java.util.ArrayList<>();
        for (ArcaneRecipes.Entry e : ArcaneRecipes.entries()) {
            // A recipe with an empty research key needs no research; any other is open only once
            // that research is completed.
            if (!e.research().isEmpty() && !completed.contains(e.research())) continue;
            open.add(e.key());
            // An ingredient counts as plain when it is empty or its first matching item is in the
            // minecraft namespace or is one of the shards; only that first item is placed in the
            // grid later.
            boolean plain = e.ingredients().stream().allMatch(i -> i.isEmpty()
                    || (i.getItems().length > 0 && (net.minecraft.core.registries.BuiltInRegistries.ITEM
                    .getKey(i.getItems()[0].getItem()).getNamespace().equals("minecraft")
                    || TC4Modern.SHARDS.stream().anyMatch(sh -> i.getItems()[0].is(sh.get())))));
            if (plain) candidates.add(e);
        }
        check(!candidates.isEmpty(), "the novice has an open arcane recipe with ordinary ingredients: " + open);
        // Charge from wild nodes until an open recipe is affordable.
        for (int attempt = 0; attempt < 16 && chosen == null; attempt++) {
            // Nodes sit on a 4 by 4 grid spaced three blocks apart, two blocks above the floor;
            // attempt 5, for instance, is column 1 and row 1, at x offset -1 and z offset -7.
            BlockPos at = BASE.offset(-4 + (attempt % 4) * 3, 2, -4 - (attempt / 4) * 3);
            // The spot is cleared so the node can be placed there.
            l.removeBlock(at, false);
            // Each attempt seeds its own RandomSource with 11 plus the attempt number, so node
            // rolls repeat between runs.
            check(AuraNodeFeature.createRandomNodeAt(l, at, net.minecraft.util.RandomSource.create(11 + attempt), false, false, false)
                    && l.getBlockEntity(at) instanceof AuraNodeEntity,
                    "wild node " + (attempt + 1) + " stands in reach");
            // Stand a few blocks from the node, facing it.
            p.moveTo(at.getX() + 0.5, at.getY() - 1.1, at.getZ() + 3.5, 180.0F, 0.0F);
            // lookAt turns the view toward the node centre, overriding the angles given to moveTo,
            // so the wand use below targets the node.
            p.lookAt(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor.EYES,
                     Vec3.atCenterOf(at));
            p.setItemInHand(InteractionHand.MAIN_HAND, wand);
            int before = vis(wand);
            // Right-clicking with the wand must start an item use, which the drawing ticks below
            // continue.
            wand.getItem().use(l, p, InteractionHand.MAIN_HAND);
            check(p.isUsingItem(), "right-clicking node " + (attempt + 1) + " starts drawing vis");
            // 200 ticks of drawing.
            for (int remaining = 200; remaining > 0; remaining--) {
                // Calls onUseTick directly with the remaining-ticks count falling from 200 to 1,
                // without advancing the server.
                wand.getItem().onUseTick(l, p, wand, remaining);
            }
            p.stopUsingItem();
            int after = vis(wand);
            // Vis may never fall between attempts, and the first attempt must gain some; later
            // nodes may add nothing.
            check(after >= before && (attempt > 0 || after > before),
                    "node charging: " + before + " -> " + after + " centivis");
            for (ArcaneRecipes.Entry e : candidates) {
                // The first candidate, in list order, that consumeCrafting accepts for the wand
                // ends the charging loop.
                if (WandData.consumeCrafting(wand, e.cost(), false, p)) { chosen = e; break; }
            }
        }
        System.out.println("TC4_PROGRESSION arcane recipes open " + open + " wand "
                + Aspect.getPrimalAspects().stream()
                .map(a -> a.getTag() + "=" + WandData.get(wand, a)).toList());
        check(chosen != null, "an open arcane recipe is affordable including the iron cap modifier");

        // Craft it at the workbench through the real menu.
        ArcaneWorkbenchEntity bench = (ArcaneWorkbenchEntity) l.getBlockEntity(benchAt);
        // The novice stands beside the bench, since a menu built on ContainerLevelAccess stays
        // valid only for a player near the block.
        p.moveTo(benchAt.getX() + 0.5, benchAt.getY(), benchAt.getZ() + 1.5);
        // Menu id 3 keeps it apart from ids 1 and 2, used for the research table and the book.
        ArcaneWorkbenchMenu menu = new ArcaneWorkbenchMenu(3, p.getInventory(),
                ContainerLevelAccess.create(l, benchAt), bench.inventory);
        // Making this the open menu is what lets the click below act on it.
        p.containerMenu = menu;

        // The wand goes in slot 9, the ingredients into the 3x3 grid.
        bench.inventory.setItem(9, wand);
        // The wand leaves the hand so it exists only in the bench's wand slot.
        p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        int w = chosen.width();
        for (int i = 0; i < chosen.ingredients().size(); i++) {
            var ing = chosen.ingredients().get(i);
            if (!ing.isEmpty()) {
                // Recipe index i maps to row i / w and column i % w of the 3 by 3 grid; with width
                // 2, index 3 is row 1, column 1, slot 4. Each slot gets one of the ingredient's
                // first matching item.
                bench.inventory.setItem((i / w) * 3 + (i % w), ing.getItems()[0].copyWithCount(1));
            }
        }
        // Slot 0 of the menu is the result slot, filled as the grid and wand change.
        ItemStack shown = menu.getSlot(0).getItem().copy();
        check(ItemStack.isSameItemSameComponents(shown, chosen.output()),
                "the workbench shows " + chosen.key() + " once wand and ingredients are in: " + shown);

        // Take the result through the actual menu path and check the vis it spends.
        java.util.Map<thaumcraft.api.aspects.Aspect, Integer> visBefore = new java.util.HashMap<>();
        // Vis per primal before the click, read from the wand now in slot 9.
        for (thaumcraft.api.aspects.Aspect aspect : thaumcraft.api.aspects.Aspect.getPrimalAspects()) {
            visBefore.put(aspect, WandData.get(bench.inventory.getItem(9), aspect));
        }
        java.util.List<ItemStack> remainders = new java.util.ArrayList<>();
        // Each grid slot's crafting remainder is captured before the click, because the click
        // consumes the ingredients.
        for (int i = 0; i < 9; i++) {
            remainders.add(bench.inventory.getItem(i).getCraftingRemainingItem());
        }
        // A PICKUP click with button 0 on slot 0 takes the result onto the cursor, the same menu
        // path a player uses.
        menu.clicked(0, 0, net.minecraft.world.inventory.ClickType.PICKUP, p);
        ItemStack carried = menu.getCarried();
        check(ItemStack.isSameItemSameComponents(carried, chosen.output()),
                "taking the result gives " + carried);
        check(carried.getCount() == chosen.output().getCount(),
                "the result has the original recipe output count");
        int spent = 0;
        for (thaumcraft.api.aspects.Aspect aspect : thaumcraft.api.aspects.Aspect.getPrimalAspects()) {
            // Expected spend per aspect is cost times 100, raised by 1.1 for the iron caps and
            // truncated; a cost of 5 gives 5 * 100 * 1.1f, which rounds to 550.
            int expected = (int) (chosen.cost().getAmount(aspect) * 100 * 1.1f);
            // What the click actually took from the wand still sitting in slot 9.
            int actual = visBefore.get(aspect) - WandData.get(bench.inventory.getItem(9), aspect);
            check(actual == expected, "actual " + aspect.getTag()
                    + " cost includes iron caps: " + actual + " centivis");
            spent += actual;
        }
        // A recipe costing no vis would pass every per-aspect check, so the total must also be
        // positive.
        check(spent > 0, "the real result-slot click spends wand vis");
        for (int i = 0; i < 9; i++) {
            // Each slot must hold exactly what its item leaves behind, which is empty for most
            // items.
            check(ItemStack.matches(bench.inventory.getItem(i), remainders.get(i)),
                "ingredient slot " + i + " retains only its crafting remainder");
        }
        // removed runs the menu's close logic before the player falls back to the inventory menu.
        menu.removed(p);
        p.containerMenu = p.inventoryMenu;
    }

    /** Drops an item stack into the crucible as thrown by the novice. */
    static void toss(ServerLevel l, Item item, int count) {
        // Spawns at the crucible's centre, 0.6 above its base, with no motion, so the item falls
        // straight in.
        net.minecraft.world.entity.item.ItemEntity e =
                new net.minecraft.world.entity.item.ItemEntity(l,
                        crucibleAt.getX() + 0.5, crucibleAt.getY() + 0.6, crucibleAt.getZ() + 0.5,
                        new ItemStack(item, count));
        e.setDeltaMovement(Vec3.ZERO);
        // The novice is recorded as thrower; stage 3 describes the glowstone as thrown by the
        // researcher.
        e.setThrower(novice);
        l.addFreshEntity(e);
    }

    /**
     * Advances the staged checks by one tick; returns true once every stage has passed.
     */
    static boolean phaseTwo(ServerLevel l) {
        // The crucible's entity is read at the start of every stage, so the block at crucibleAt
        // must stay a crucible throughout the run.
        CrucibleEntity tile = (CrucibleEntity) l.getBlockEntity(crucibleAt);
        switch (stage) {
            case 1 -> {
                // Stage 1 keeps returning false, possibly for many ticks, until the lava has
                // brought the water to the boil.
                if (!tile.crucible.boiling()) return false;
                System.out.println("TC4_PROGRESSION PASS lava under the crucible brings the water to the boil after "
                        + (ticks - stageTick) + " ticks");
                // Two coal and eight torches are the material for the aspect check in stage 2.
                toss(l, Items.COAL, 2);
                toss(l, Items.TORCH, 8);
                stage = 2;
                // Resetting stageTick starts the next stage's wait from this tick; control then
                // reaches the return false at the end.
                stageTick = ticks;
            }
            case 2 -> {
                // 80 ticks give the tossed items time to melt before the contents are read.
                if (ticks - stageTick < 80) return false;
                thaumcraft.api.aspects.AspectList a = tile.crucible.aspects;
                // Each of potentia, ignis and lux must have reached at least 3.
                check(a.getAmount(thaumcraft.api.aspects.Aspect.ENERGY) >= 3
                        && a.getAmount(thaumcraft.api.aspects.Aspect.FIRE) >= 3
                        && a.getAmount(thaumcraft.api.aspects.Aspect.LIGHT) >= 3,
                    "coal and torches melt into potentia, ignis and lux: "
                        + a.getAmount(thaumcraft.api.aspects.Aspect.ENERGY) + "/"
                        + a.getAmount(thaumcraft.api.aspects.Aspect.FIRE) + "/"
                        + a.getAmount(thaumcraft.api.aspects.Aspect.LIGHT));
                toss(l, Items.GLOWSTONE_DUST, 1);
                stage = 3;
                stageTick = ticks;
            }
            case 3 -> {
                // 60 ticks for the glowstone to turn into nitor.
                if (ticks - stageTick < 60) return false;
                int nitor = 0;
                for (net.minecraft.world.entity.item.ItemEntity e : l.getEntitiesOfClass(
                        net.minecraft.world.entity.item.ItemEntity.class, new AABB(crucibleAt).inflate(3.0))) {
                    if (e.getItem().is(TC4Modern.NITOR.get())) nitor += e.getItem().getCount();
                }
                // Exactly one nitor, counted over stack sizes, must lie within three blocks of the
                // crucible.
                check(nitor == 1,
                    "glowstone dust thrown by the researcher becomes nitor");
                // The nitor entity is taken out of the world and its stack kept in earnedNitor.
                for (net.minecraft.world.entity.item.ItemEntity drop : l.getEntitiesOfClass(
                        net.minecraft.world.entity.item.ItemEntity.class,
                        new AABB(crucibleAt).inflate(3.0))) {
                    if (drop.getItem().is(TC4Modern.NITOR.get())) {
                        earnedNitor = drop.getItem().copy();
                        drop.discard();
                    }
                }
                // phaseThree runs whole within this tick; any failure in it throws out to the tick
                // handler.
                phaseThree(l);
                // From here the infusion, golem and outer audits run in turn: each tick() returns
                // true when its part is done, and the next one's begin() is called.
                ProgressionInfusionAudit.begin(l);
                stage = 4;
            }
            case 4 -> {
                if (ProgressionInfusionAudit.tick()) {
                    ProgressionGolemAudit.begin();
                    stage = 5;
                }
            }
            case 5 -> {
                if (ProgressionGolemAudit.tick()) {
                    ProgressionOuterAudit.begin();
                    stage = 6;
                }
            }
            case 6 -> {
                // Only stage 6 can end the run: its tick() result is the value the tick handler
                // waits for.
                return ProgressionOuterAudit.tick();
            }
        }
        // Stages that advance or are still waiting return false so the run continues next tick.
        return false;
    }

    /** Stage one: crafts the starting tools, scans and combines aspects, and completes a first research. */
    static void run(MinecraftServer server) {
        ServerLevel l = server.overworld();
        // Research data is initialised before any of the research queries below.
        thaumcraft.common.config.ConfigResearchData.init();

        // Clear dropped items and lay a clean stone floor with air above.
        l.getEntitiesOfClass(net.minecraft.world.entity.item.ItemEntity.class, new AABB(BASE).inflate(24.0))
                .forEach(Entity::discard);
        // Rebuilds the 13 by 13 stage: stone at y -1 and air from y 0 to 3, clearing leftovers
        // from earlier runs.
        for (int x = -6; x <= 6; x++) for (int z = -6; z <= 6; z++) for (int y = -1; y < 4; y++) {
            l.setBlock(BASE.offset(x, y, z),
                    (y == -1 ? net.minecraft.world.level.block.Blocks.STONE
                             : net.minecraft.world.level.block.Blocks.AIR).defaultBlockState(), 3);
        }

        // The UUID is derived from a fixed name, so the novice has the same identity every run.
        FakePlayer p = FakePlayerFactory.get(l, new com.mojang.authlib.GameProfile(
                java.util.UUID.nameUUIDFromBytes("tc4-novice".getBytes()), "Novice"));
        // Survival mode makes mining and item use behave as for an ordinary player.
        p.setGameMode(net.minecraft.world.level.GameType.SURVIVAL);
        // Starting empty means item counts below reflect only what this run gave.
        p.getInventory().clearContent();
        p.moveTo(BASE.getX() + 0.5, BASE.getY(), BASE.getZ() + 0.5);
        // Stored for the later stages, which all act through this field.
        novice = p;

        CompoundTag data = p.getPersistentData();
        // Drops any knowledge left from an earlier run before initialising, so the player begins
        // as new.
        data.remove("tc4modern_knowledge");
        ResearchKnowledge.initialize(data);

        // A new player knows only the auto-unlocked research.
        java.util.Set<String> completed = ResearchProgress.completed(data);
        java.util.HashSet<String> auto = new java.util.HashSet<>();
        for (var c : thaumcraft.api.research.ResearchCategories.researchCategories.values()) {
            for (var r : c.research.values()) if (r.isAutoUnlock()) auto.add(r.key);
        }
        // containsAll together with equal sizes means the completed set equals the auto-unlock set
        // exactly.
        check(completed.containsAll(auto) && completed.size() == auto.size(),
            "a new player knows only the " + auto.size() + " auto-unlocked entries");

        PlayerKnowledge k = ResearchKnowledge.load(data);
        // Each primal aspect must be discovered under the current knowledge key.
        check(java.util.Arrays.stream(thaumcraft.api.aspects.Aspect.getPrimalAspects().toArray(
                    new thaumcraft.api.aspects.Aspect[0])).allMatch(a -> k.hasDiscoveredAspect("current", a)),
            "a new player starts with the six primal aspects discovered");

        // Iron caps from nuggets, then the wand from caps and a stick.
        ItemStack cap = craft(l, p, 3, 2, Items.IRON_NUGGET, Items.IRON_NUGGET, Items.IRON_NUGGET,
                Items.IRON_NUGGET, null, Items.IRON_NUGGET);
        // Nuggets in a 3 by 2 grid, a full top row and both bottom corners, must give the iron cap
        // item.
        check(cap.is(WandParts.CAPS.get("iron").item().get()), "iron nuggets craft iron wand caps: " + cap);
        Item capItem = cap.getItem();
        // Caps on opposite ends of a diagonal with the stick between them.
        ItemStack wand = craft(l, p, 3, 3,
                null, null, capItem,
                null, Items.STICK, null,
                capItem, null, null);
        // A wand must also report a positive vis capacity.
        check(WandData.isWand(wand) && WandData.capacity(wand) > 0,
            "caps and a stick craft the iron-capped wooden wand: " + wand);

        // The plain table.
        ItemStack table = craft(l, p, 3, 2, Items.OAK_SLAB, Items.OAK_SLAB, Items.OAK_SLAB,
                Items.OAK_PLANKS, null, Items.OAK_PLANKS);
        // Three slabs over a row with planks at each side.
        check(table.is(TC4Modern.TABLE_ITEM.get()), "slabs and planks craft the table: " + table);

        // Try a few layouts of ink, feather and bottle until one crafts the scribing tools.
        ItemStack tools = ItemStack.EMPTY;
        // Three one-row orders are tried; once one crafts, the isEmpty guard skips the rest.
        for (Item[] shape : java.util.List.of(
                new Item[]{Items.INK_SAC, Items.FEATHER, Items.GLASS_BOTTLE},
                new Item[]{Items.FEATHER, Items.INK_SAC, Items.GLASS_BOTTLE},
                new Item[]{Items.GLASS_BOTTLE, Items.INK_SAC, Items.FEATHER})) {
            if (tools.isEmpty()) tools = craft(l, p, 3, 1, shape);
        }
        // Last fallback: a 2 by 2 grid with ink and feather on top and the bottle below.
        if (tools.isEmpty()) tools = craft(l, p, 2, 2, Items.INK_SAC, Items.FEATHER, Items.GLASS_BOTTLE, null);
        check(tools.is(TC4Modern.SCRIBING_TOOLS.get()), "ink, feather and a bottle craft scribing tools: " + tools);

        // Mine one of each infused stone for its shard.
        int shards = 0;
        // shardItems counts distinct shard kinds, so six different shards are needed whatever the
        // total.
        java.util.HashSet<Item> shardItems = new java.util.HashSet<>();
        for (int i = 0; i < 6; i++) {
            // Stones sit two blocks apart along x at z offset -5; the name order decides which
            // stone goes where.
            BlockPos ore = BASE.offset(-5 + i * 2, 0, -5);
            Block block = net.minecraft.core.registries.BuiltInRegistries.BLOCK.get(
                            AlchemyContent.id("air,fire,water,earth,order,entropy".split(",")[i] + "_infused_stone"));
            l.setBlock(ore, block.defaultBlockState(), 3);
            p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_PICKAXE));
            // Breaking through the player's game mode with an iron pickaxe in hand gives the drops
            // a survival player gets.
            p.gameMode.destroyBlock(ore);
            // Drops within four blocks are collected, so a neighbouring stone's drops may be
            // picked up here too, which the later totals do not mind.
            pickUp(l, p, ore);
        }
        for (int i = 0; i < 6; i++) {
            // Shard i is counted by its index in SHARDS.
            int n = count(p, TC4Modern.SHARDS.get(i).get());
            shards += n;
            if (n > 0) shardItems.add(TC4Modern.SHARDS.get(i).get());
        }
        check(shardItems.size() == 6, "mining each infused stone with an iron pickaxe yields its shard ("
                + shards + " shards)");

        // The thaumometer.
        ItemStack thaumometer = craft(l, p, 3, 3,
                null, TC4Modern.SHARDS.get(0).get(), null,
                Items.GOLD_INGOT, Items.GLASS, Items.GOLD_INGOT,
                null, TC4Modern.SHARDS.get(1).get(), null);
        // Shard 0 above, gold ingots either side of the glass, shard 1 below.
        check(thaumometer.getItem() instanceof ThaumometerItem,
            "two shards, gold and glass craft the thaumometer: " + thaumometer);

        // The wand on a bookshelf makes the Thaumonomicon.
        BlockPos shelf = BASE.offset(0, 0, 3);
        l.setBlock(shelf, net.minecraft.world.level.block.Blocks.BOOKSHELF.defaultBlockState(), 3);
        // The resulting book is collected afterwards as a dropped item near the shelf.
        use(p, wand, shelf);
        pickUp(l, p, shelf);
        // Exactly one Thaumonomicon, and the shelf turned to air.
        check(count(p, TC4Modern.THAUMONOMICON.get()) == 1 && l.getBlockState(shelf).isAir(),
            "the wand turns a bookshelf into the Thaumonomicon: books "
                + count(p, TC4Modern.THAUMONOMICON.get()) + " shelf " + l.getBlockState(shelf));

        // The wand on a table makes the arcane workbench.
        BlockPos bench = BASE.offset(2, 0, 3);
        l.setBlock(bench, TC4Modern.TABLE.get().defaultBlockState(), 3);
        use(p, wand, bench);
        ArcaneWorkbenchEntity benchEntity = (ArcaneWorkbenchEntity) l.getBlockEntity(bench);
        // The conversion must also move the wand into slot 9 and leave the caller's stack empty.
        check(l.getBlockState(bench).is(TC4Modern.ARCANE_WORKBENCH.get())
                        && WandData.isWand(benchEntity.inventory.getItem(9)) && wand.isEmpty(),
                "the wand turns a table into the arcane workbench and rests in its wand slot");
        // removeItemNoUpdate hands the wand back, and that stack is the wand used from here on.
        wand = benchEntity.inventory.removeItemNoUpdate(9);
        check(WandData.isWand(wand), "the novice takes the wand back out of the workbench");

        // The wand on a cauldron makes the crucible.
        BlockPos cauldron = BASE.offset(4, 0, 3);
        // Positions stored now for the crucible and workbench stages.
        crucibleAt = cauldron;
        benchAt = bench;
        l.setBlock(cauldron, net.minecraft.world.level.block.Blocks.CAULDRON.defaultBlockState(), 3);
        use(p, wand, cauldron);
        // Only checks that the cauldron was replaced; the crucible entity is read in later stages.
        check(!l.getBlockState(cauldron).is(net.minecraft.world.level.block.Blocks.CAULDRON),
                "the wand turns a cauldron into the crucible: " + l.getBlockState(cauldron));

        // Everyday objects to scan.
        java.util.ArrayList<String> scanned = new java.util.ArrayList<>();
        // Scan targets gathered from items, nodes and mobs; scanned holds the knowledge keys that
        // have scanned.
        java.util.ArrayList<ScanTarget> targets = new java.util.ArrayList<>();
        for (Item item : java.util.List.of(Items.OAK_LOG, Items.COBBLESTONE, Items.DIRT, Items.SAND, Items.GLASS,
                Items.TORCH, Items.WHEAT, Items.APPLE, Items.FEATHER, Items.BONE, Items.ROTTEN_FLESH, Items.STRING,
                Items.GUNPOWDER, Items.IRON_INGOT, Items.GOLD_INGOT, Items.REDSTONE, Items.COAL, Items.FLINT,
                Items.LEATHER, Items.BEEF, Items.PORKCHOP, Items.EGG, Items.SUGAR_CANE, Items.CACTUS, Items.SNOWBALL,
                Items.ICE, Items.CLAY_BALL, Items.WATER_BUCKET, Items.LAVA_BUCKET, Items.ENDER_PEARL, Items.SLIME_BALL,
                Items.SPIDER_EYE, Items.GLOWSTONE_DUST, Items.OBSIDIAN, Items.BOOK, Items.PAPER, Items.DIAMOND,
                Items.EMERALD, Items.BLAZE_ROD, Items.MAGMA_CREAM, Items.OAK_SAPLING, Items.WHITE_WOOL,
                Items.MILK_BUCKET, Items.BREAD, Items.ARROW, Items.CLOCK, Items.COMPASS, Items.MUSHROOM_STEW,
                Items.NETHERRACK, Items.SOUL_SAND, Items.QUARTZ, Items.CHEST, Items.FURNACE, Items.CRAFTING_TABLE,
                Items.TNT, Items.RAIL, Items.SADDLE, Items.MOSSY_COBBLESTONE, Items.VINE, Items.LILY_PAD)) {
            ItemStack stack = new ItemStack(item);
            // Items for which ScanTarget.item returns null are left out.
            ScanTarget target = ScanTarget.item(stack, l);
            if (target != null) targets.add(target);
        }

        // Wild nodes to scan as well.
        net.minecraft.util.RandomSource nodeRandom = net.minecraft.util.RandomSource.create(5L);
        // Four nodes three blocks apart at height 3, all drawn from the one seeded RandomSource so
        // their rolls repeat between runs.
        for (int i = 0; i < 4; i++) {
            BlockPos at = BASE.offset(-5 + i * 3, 3, -2);
            l.removeBlock(at, false);
            AuraNodeFeature.createRandomNodeAt(l, at, nodeRandom, false, false, false);
            if (l.getBlockEntity(at) instanceof AuraNodeEntity node) {
                java.util.LinkedHashMap<String, Integer> entries = new java.util.LinkedHashMap<>();
                // The node's scan aspects are copied into an insertion-ordered map keyed by tag.
                AspectList scan = node.reservoir.scanAspects(node.nodeType);
                for (Aspect a : scan.getAspects()) {
                    entries.put(a.getTag(), scan.getAmount(a));
                }
                // Node targets use node: plus the id for both keys.
                targets.add(new ScanTarget("node:" + node.nodeId, "node:" + node.nodeId, entries));
            }
        }

        // Common mobs to scan.
        for (net.minecraft.world.entity.EntityType<?> type : java.util.List.of(EntityType.COW, EntityType.PIG,
                EntityType.CHICKEN, EntityType.SHEEP, EntityType.ZOMBIE, EntityType.SKELETON, EntityType.SPIDER,
                EntityType.CREEPER, EntityType.SQUID, EntityType.BAT, EntityType.VILLAGER, EntityType.ENDERMAN)) {
            // Mobs are created and positioned but never added to the world; only their scan data
            // is used.
            Entity mob = type.create(l);
            if (mob == null) continue;
            mob.moveTo(BASE.getX() + 0.5, BASE.getY(), BASE.getZ() - 4.5);
            ScanTarget target = ScanTarget.entity(mob);
            if (target != null) targets.add(target);
        }
        // Counts node targets by key prefix; at least three of the four must have produced a node
        // entity.
        int nodesAdded = (int) targets.stream().filter(t -> t.knowledgeKey().startsWith("node:")).count();
        check(nodesAdded >= 3, "wild nodes are there to scan: " + nodesAdded);
        // Two tables side by side along x.
        BlockPos t1 = BASE.offset(-2, 0, 0), t2 = BASE.offset(-1, 0, 0);
        l.setBlock(t1, TC4Modern.TABLE.get().defaultBlockState(), 3);
        l.setBlock(t2, TC4Modern.TABLE.get().defaultBlockState(), 3);
        // A copy is used so the crafted tools stay as they are for later checks.
        use(p, tools.copy(), t1);
        check(l.getBlockState(t1).is(TC4Modern.RESEARCH_TABLE.get())
                && l.getBlockState(t2).is(TC4Modern.RESEARCH_TABLE.get()),
                "scribing tools join two tables into the research table");

        ResearchTableEntity tableEntity = (ResearchTableEntity) l.getBlockEntity(t1);
        // The joined table keeps the tools in slot 0.
        check(tableEntity.inventory.getItem(0).is(TC4Modern.SCRIBING_TOOLS.get()), "the scribing tools sit in the table");

        // Open the research table's menu, which the payload handlers below act on.
        ResearchTableMenu tableMenu = new ResearchTableMenu(1, p.getInventory(),
                ContainerLevelAccess.create(l, t1), tableEntity.inventory, tableEntity.bonus.bonusAspects);
        // The combine and place payloads later find this open menu through its containerId.
        p.containerMenu = tableMenu;

        // Research a novice can start on.
        completed = ResearchProgress.completed(data);
        String key = null;
        java.util.ArrayList<String> candidates = new java.util.ArrayList<>();
        for (var c : thaumcraft.api.research.ResearchCategories.researchCategories.values()) {
            for (var r : c.research.values()) {
                // Skips completed, virtual, stub, lost, hidden and auto-unlock entries, and any
                // whose requisites are not completed.
                if (completed.contains(r.key) || r.isVirtual() || r.isStub() || r.isLost()
                        || r.isHidden() || r.isAutoUnlock() || !ResearchProgress.requisites(completed, r)) continue;
                // Entries that purchaseMode reports for the current difficulty are skipped too.
                if (ResearchConfig.purchaseMode(r, ResearchConfig.difficulty())) continue;
                candidates.add(r.key);
            }
        }
        System.out.println("TC4_PROGRESSION candidates " + candidates);
        check(!candidates.isEmpty(), "some research is open to a novice: " + candidates.size());
        // Prefer a few early entries; otherwise take the first open one.
        for (String preferred : java.util.List.of("NITOR", "ALUMENTUM", "CRUCIBLE", "GOGGLES", "THAUMIUM", "NODETAPPER1")) {
            // The first preferred key, in list order, that is open wins.
            if (key == null && candidates.contains(preferred)) key = preferred;
        }
        // Otherwise the first open entry in iteration order.
        if (key == null) key = candidates.get(0);
        thaumcraft.api.research.ResearchItem research =
                thaumcraft.api.research.ResearchCategories.getResearch(key);

        // Scan and combine until neither the scans nor the set of known aspects grow.
        for (int cycle = 0; cycle < 10; cycle++) {
            // Baselines for this cycle, so its end can tell whether anything grew.
            int scansBefore = scanned.size();
            int knownBefore = ResearchKnowledge.load(data).getAspectsDiscovered("current").size();

            java.util.TreeMap<String, String> reasons = new java.util.TreeMap<>();
            // Up to eight scanning rounds: a target refused now may succeed after others add
            // aspects, and a round with no new scan ends early.
            for (int round = 0; round < 8; round++) {
                int before = scanned.size();
                for (ScanTarget target : targets) {
                    if (scanned.contains(target.knowledgeKey())) continue;
                    // The callback reveals clues; entity and node targets pass no item key.
                    String result = ResearchKnowledge.scan(data, target.knowledgeKey(), target.aspects(),
                            awarded -> ResearchClues.revealClue(p, target.entityClue(),
                                    target.knowledgeKey().startsWith("entity:") || target.knowledgeKey().startsWith("node:")
                                    ? null : target.knowledgeKey(),
                                awarded));
                    // Any other result is kept as the failure reason for printing.
                    if (result.equals("scanned")) scanned.add(target.knowledgeKey());
                    else reasons.put(target.knowledgeKey(), result);
                }
                if (scanned.size() == before) break;
            }
            // Reasons for targets that scanned in a later round are dropped.
            scanned.forEach(reasons::remove);
            System.out.println("TC4_PROGRESSION unscanned " + reasons);
            PlayerKnowledge kp = ResearchKnowledge.load(data);
            StringBuilder pools = new StringBuilder();
            for (Aspect a : Aspect.getPrimalAspects()) pools.append(a.getTag()).append('=')
                    .append(kp.getAspectPoolFor("current", a)).append(' ');
            System.out.println("TC4_PROGRESSION cycle " + cycle + " pools " + pools
                    + " valid " + tableMenu.stillValid(p) + " menu " + (p.containerMenu == tableMenu));

            // Combine undiscovered compounds through the table's payload.
            for (Aspect a : Aspect.getCompoundAspects()) {
                // Knowledge is reloaded every time, since the previous combine may have changed
                // it.
                PlayerKnowledge kn = ResearchKnowledge.load(data);
                if (kn.hasDiscoveredAspect("current", a)) continue;
                Aspect[] parts = a.getComponents();
                // Combines only when both components are discovered and each pool holds more than
                // one; a compound made earlier in this pass can enable a later one, while earlier
                // ones wait for the next cycle.
                if (kn.hasDiscoveredAspect("current", parts[0]) && kn.hasDiscoveredAspect("current", parts[1])
                        && kn.getAspectPoolFor("current", parts[0]) > 1
                        && kn.getAspectPoolFor("current", parts[1]) > 1) {
                    // Goes through the payload handler with the table menu's container id, as a
                    // client request would.
                    CombinePayload.handle(
                            new CombinePayload(
                                tableMenu.containerId, parts[0].getTag(), parts[1].getTag()), context(p));
                }
            }

            // The cycle loop ends once a cycle adds no scans and no discovered aspects, or after
            // ten cycles.
            if (scanned.size() == scansBefore
                    && ResearchKnowledge.load(data).getAspectsDiscovered("current").size() == knownBefore) break;
        }

        AspectList known = ResearchKnowledge.load(data).getAspectsDiscovered("current");
        // At least 30 targets must have scanned.
        check(scanned.size() >= 30, "thaumometer scans of " + scanned.size()
                + " everyday objects succeed once compounds are combined");
        known = ResearchKnowledge.load(data).getAspectsDiscovered("current");
        System.out.println("TC4_PROGRESSION known " + known.size() + " aspects");
        // More than 12 known aspects means compounds beyond the six primals were discovered.
        check(known.size() > 12, "combining at the research table discovers compounds: "
                + known.size() + " aspects known");

        // Request the notes through the book's payload; they are written onto the novice's paper.
        p.getInventory().add(new ItemStack(Items.PAPER, 4));
        // A copy of the table's scribing tools joins the paper in the inventory, since the table
        // keeps its own.
        ItemStack ink = tableEntity.inventory.getItem(0).copy();
        p.getInventory().add(ink);
        // Menu id 2 matches the container id in the request below.
        p.containerMenu = new dev.dalmetec.tc4modern.ThaumonomiconMenu(2, p.getInventory());
        ResearchRequestPayload.handle(new ResearchRequestPayload(2, key), context(p));
        ItemStack notes = ItemStack.EMPTY;
        // If several stacks hold notes for key, the last one found is taken.
        for (int i = 0; i < p.getInventory().getContainerSize(); i++) {
            ItemStack s = p.getInventory().getItem(i);
            ResearchNoteData n = NoteData.read(s);
            if (n != null && n.key.equals(key)) notes = s;
        }
        // Exactly one of the four papers must have been used.
        check(!notes.isEmpty() && count(p, Items.PAPER) == 3,
                "the book writes " + key + " notes onto one paper");

        // Put the notes on the research table and solve the aspect puzzle.
        tableEntity.inventory.setItem(1, notes.copy());
        // The copy goes on the table and the inventory stack shrinks by one, which moves the
        // notes.
        notes.shrink(1);
        // The research table menu is open again for the placement payloads.
        p.containerMenu = tableMenu;

        ResearchNoteData note = NoteData.read(tableEntity.inventory.getItem(1));

        // Only aspects the novice knows and still has in the pool can be placed.
        java.util.HashSet<Aspect> usable = new java.util.HashSet<>();
        {
            // Aspects with an empty pool are left out, as they cannot be placed.
            var kn = ResearchKnowledge.load(data);
            for (Aspect a : kn.getAspectsDiscovered("current").getAspects()) {
                if (kn.getAspectPoolFor("current", a) > 0) usable.add(a);
            }
        }
        // solve returns null when some given aspect cannot be joined, and the check below then
        // fails.
        java.util.List<Object[]> plan = solve(note, usable);
        check(plan != null, "the " + key + " puzzle has a solution with the aspects the novice knows: "
                + (plan == null ? "none" : plan.size() + " placements"));
        // Each placement is sent as a payload with the hex's q and r coordinates and the aspect
        // tag, in the order solve produced.
        for (Object[] step : plan) {
            var hex = (thaumcraft.common.lib.utils.HexUtils.Hex) step[0];
            PlaceAspectPayload.handle(
                new PlaceAspectPayload(
                    tableMenu.containerId, hex.q, hex.r, ((Aspect) step[1]).getTag()), context(p));
        }
        ResearchNoteData solved = NoteData.read(tableEntity.inventory.getItem(1));
        // The notes are read again from the table to see their completed flag.
        check(solved != null && solved.complete, "placing the planned aspects completes the " + key + " notes");

        // Read the completed notes from the main hand.
        ItemStack discovery = tableEntity.inventory.getItem(1).copy();
        // The notes leave the table and are used from the main hand, as reading them would be.
        tableEntity.inventory.setItem(1, ItemStack.EMPTY);
        p.setItemInHand(InteractionHand.MAIN_HAND, discovery);
        discovery.getItem().use(l, p, InteractionHand.MAIN_HAND);
        check(ResearchProgress.completed(data).contains(key),
                "reading the discovery completes " + key);

        // The wand is kept for phaseThree.
        heldWand = wand;
        System.out.println("TC4_PROGRESSION phase one reached " + key + " (" + research.category + ")");
    }

}

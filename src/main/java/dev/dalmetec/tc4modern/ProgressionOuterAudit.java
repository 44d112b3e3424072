/*
 * Runs a late-game progression scenario against one shared server player as a phase machine held
 * in static fields. In phase 1 the player eats zombie brains until lasting warp unlocks
 * ELDRITCHMINOR and then ELDRITCHMAJOR. In phase 2 cultists are spawned and killed until a Crimson
 * Rites book is read and four void seeds are collected. Phase 3 hands control to
 * ProgressionLateInfusionAudit. Phase 4 waits until the wand can pay 100 of each primal, then
 * opens the Outer portal, scans a generated stone and returns. begin must run first, and tick is
 * then called once per outer tick, returning true once that run is done.
 */
package dev.dalmetec.tc4modern;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.aspects.AspectList;
import thaumcraft.api.nodes.NodeType;
import thaumcraft.common.lib.world.dim.Cell;

final class ProgressionOuterAudit {
    static ServerLevel level;
    static ServerPlayer player;
    /**
     * phase goes from 1 to 5; brains counts finished brains; foodTicks counts use ticks of the
     * brain being eaten; kills counts spawned cultists; since holds the audit tick at which the
     * current phase started, for the timeout in tick.
     */
    static int phase, brains, foodTicks, kills, since;
    /**
     * The brain being eaten; EMPTY tells eat to start a new one on its next call.
     */
    static ItemStack food = ItemStack.EMPTY;
    static boolean minor, ritesRead;
    /**
     * Void seeds from cultist drops, each stored as its own single-item stack.
     */
    static final List<ItemStack> seeds = new ArrayList<>();
    static final BlockPos ENCOUNTER = ProgressionAudit.BASE.offset(-8, 0, -12);
    static void check(boolean condition, String message) {
        ProgressionAudit.check(condition, message);
    }

    /**
     * Counts only the permanent and sticky kinds, so the warp thresholds in tick ignore every
     * other kind the state keeps.
     */
    static int lastingWarp() {
        WarpState state = PlayerWarp.load(player);
        return state.get(WarpState.Kind.PERMANENT) + state.get(WarpState.Kind.STICKY);
    }
    /**
     * Takes level and player from ProgressionInfusionAudit, so that audit must have run first and
     * the same novice carries on.
     */
    static void begin() {
        level = ProgressionInfusionAudit.level;
        player = ProgressionInfusionAudit.player;
        level.getServer().tickRateManager().setTickRate(100.0F);
        // Both late unlocks must be absent at the start, so any discovery later in tick comes from
        // this run.
        check(!ResearchProgress.completed(player.getPersistentData()).contains("ELDRITCHMINOR")
                && !ResearchProgress.completed(player.getPersistentData()).contains("ELDRITCHMAJOR"),
                "the same novice has not been granted late warp unlocks");
        player.moveTo(ENCOUNTER.getX() + .5D, ENCOUNTER.getY(), ENCOUNTER.getZ() + .5D);
        // since starts the phase-1 timeout clock.
        phase = 1; since = ProgressionAudit.ticks;
    }
    /**
     * Advances one brain by one use tick per call; tick calls it at most once per tick while warp
     * is below a threshold.
     */
    static void eat() {
        if (food.isEmpty()) {
            if (brains >= 1_200) check(false, "bounded supplied zombie brains for actual food-based warp");
            // Hunger is emptied before each brain so the food is accepted as edible and use
            // starts.
            player.getFoodData().setFoodLevel(0);
            food = new ItemStack(ZombieBrainContent.ITEM.get());
            player.setItemInHand(InteractionHand.MAIN_HAND, food);
            food.getItem().use(level, player, InteractionHand.MAIN_HAND);
            if (!player.isUsingItem()) check(false, "hungry novice starts eating a zombie brain");
            foodTicks = 0;
        }
        // Returns until foodTicks reaches the use duration; with a duration of 32, the 32nd call
        // finishes the brain.
        if (++foodTicks < food.getUseDuration(player)) return;
        ItemStack done = food.getItem().finishUsingItem(food, level, player);
        player.stopUsingItem();
        // The stack returned after eating must be empty, proving the single supplied brain was
        // consumed.
        if (!done.isEmpty()) check(false, "finished eating consumes one supplied brain");
        food = ItemStack.EMPTY; brains++;
        if (brains % 50 == 0) System.out.println("TC4_PROGRESSION consumed " + brains + " actual brains; lasting warp " + lastingWarp());
    }

    /**
     * Removes one item from the first slot that matches, scanning slots in index order, and
     * returns EMPTY when no slot matches.
     */
    static ItemStack takeInventory(Item item) {
        for (int i = 0; i < player.getInventory().getContainerSize(); i++)
            if (player.getInventory().getItem(i).is(item)) return player.getInventory().removeItem(i, 1);
        return ItemStack.EMPTY;
    }
    /**
     * Builds a 3x3 arcane grid with the earned caps at slots 2 and 6 and the rod at slot 4, all on
     * one diagonal. It then crafts the wand through ProgressionInfusionAudit.arcane, clears
     * effects with a milk bucket and charges the wand.
     */
    static void preparePortalWand() {
        List<ItemStack> earned = ProgressionLateInfusionAudit.earned;
        ArrayList<ItemStack> slots = new ArrayList<>(Collections.nCopies(9, ItemStack.EMPTY));
        slots.set(2, earned.get(0)); slots.set(6, earned.get(1)); slots.set(4, earned.get(2));
        ArcaneRecipes.Entry wand = WandParts.recipe(slots, ResearchProgress.completed(player.getPersistentData()));
        check(wand != null, "earned infused caps and rod assemble the portal wand");
        ProgressionInfusionAudit.wand = ProgressionInfusionAudit.arcane(wand, slots);
        // Crafting must drain the earned stacks themselves, not copies.
        check(earned.get(0).isEmpty() && earned.get(1).isEmpty() && earned.get(2).isEmpty(), "portal wand consumes the actual infused parts");
        // Capacity is kept in hundredths, so 10,000 stands for 100 vis.
        check(WandData.capacity(ProgressionInfusionAudit.wand) == 10_000, "silverwood wand holds 100 vis");
        ItemStack drink = new ItemStack(Items.MILK_BUCKET);
        drink.getItem().finishUsingItem(drink, level, player);
        ProgressionInfusionAudit.charge();
    }
    static void enterOuter() {
        List<ItemStack> earned = ProgressionLateInfusionAudit.earned;
        ItemStack wand = ProgressionInfusionAudit.wand;
        BlockPos altarPos = ProgressionAudit.BASE.offset(12, 0, -8);
        // Clears three blocks, then stacks the altar, a node one block up and an obelisk two
        // blocks up.
        for (int y = 0; y <= 2; y++) level.removeBlock(altarPos.above(y), false);
        level.setBlockAndUpdate(altarPos, CrimsonContent.ALTAR.get().defaultBlockState());
        level.setBlockAndUpdate(altarPos.above(2), CrimsonContent.OBELISK.get().defaultBlockState());
        // Seed 8901 makes the node the same on every run; its type is then forced to DARK.
        check(AuraNodeFeature.createRandomNodeAt(level, altarPos.above(), RandomSource.create(8901), false, false, false),
                "exploration fixture creates an ordinary obelisk node");
        ((AuraNodeEntity) level.getBlockEntity(altarPos.above())).nodeType = NodeType.DARK;
        CrimsonAltarEntity altar = (CrimsonAltarEntity) level.getBlockEntity(altarPos);
        // Earned items 3 to 6 are the eyes; each use must empty the stack and raise the altar's
        // eye count by exactly one.
        for (int i = 0; i < 4; i++) {
            ItemStack eye = earned.get(3 + i);
            player.setItemInHand(InteractionHand.MAIN_HAND, eye);
            level.getBlockState(altarPos).useItemOn(eye, level, player, InteractionHand.MAIN_HAND,
                    new BlockHitResult(altarPos.getCenter(), Direction.UP, altarPos, false));
            check(eye.isEmpty() && altar.getEyes() == i + 1, "insert and consume earned infused eye " + (i + 1));
        }
        // The cost is paid first on a copy; its remaining vis per primal is the expected result
        // that the real opening below must match.
        ItemStack oracle = wand.copy();
        AspectList cost = new AspectList();
        for (Aspect aspect : Aspect.getPrimalAspects()) cost.add(aspect, 100);
        check(WandData.consumeCrafting(oracle, cost, true, player), "earned fully charged wand can afford portal cost");
        check(ProgressionAudit.use(player, wand, altarPos) && altar.isOpen()
                && level.getBlockEntity(altarPos.above()) instanceof OuterPortal.Portal,
                "same novice opens the portal with four earned eyes and the earned wand");
        // A full 10,000 minus the discounted charge must leave 1,000, which is 90 of 100 vis spent
        // per primal.
        for (Aspect aspect : Aspect.getPrimalAspects()) check(WandData.get(wand, aspect) == 1_000
                && WandData.get(wand, aspect) == WandData.get(oracle, aspect),
                "opening consumes exactly 90 of 100 vis with thaumium caps for " + aspect.getTag());
        OuterPortal.transfer(player, altarPos.above());
        check(player.level().dimension() == OuterDimension.KEY
                && ResearchProgress.completed(player.getPersistentData()).contains("ENTEROUTER"),
                "the same novice enters the real Outer dimension and earns ENTEROUTER");
        scanOuterLibrary(altarPos);
        // Steps back in at y 53 above the same x and z, which must take the player to the
        // Overworld.
        OuterPortal.transfer(player, new BlockPos(altarPos.getX(), 53, altarPos.getZ()));
        check(player.level().dimension() == Level.OVERWORLD, "the same novice returns through the real portal transfer");
        ProgressionInfusionAudit.research("OUTERREV");
        System.out.println("TC4_PROGRESSION OUTER ALL PASS same novice, natural warp gates, actual cultist loot/research, six late infusions, distilled essentia, earned 100-vis wand, four consumed eyes, portal entry, actual generated-stone scan/OUTERREV and return; supplied gathering/structure fixtures");
    }
    /**
     * Finds a stone in the Outer maze to scan, searching chunk rings outward from the altar's
     * chunk, with floorDiv so that x = -1 maps to chunk -1.
     */
    static void scanOuterLibrary(BlockPos altar) {
        ServerLevel outer = player.serverLevel();
        OuterMazeData maze = OuterMazeData.get(outer);
        int center = Math.floorDiv(altar.getX(), 16), centerZ = Math.floorDiv(altar.getZ(), 16);
        BlockPos stone = null; BlockPos eye = null;
        nearby:
        for (int radius = 0; radius <= 30; radius++) {
            for (int x = -radius; x <= radius; x++) for (int z = -radius; z <= radius; z++) {
                // Only cells on the square ring at this radius are visited, so each chunk is tried
                // once across all radii.
                if (Math.max(Math.abs(x), Math.abs(z)) != radius) continue;
                Cell cell = maze.cell(center + x, centerZ + z);
                // Only cells whose feature equals 8 qualify; the stone is taken at the chunk
                // centre at y 53, with the eye spot two blocks north.
                if (cell == null || cell.feature != 8) continue;
                // Loads the chunk so its blocks exist before they are read or scanned.
                outer.getChunk(center + x, centerZ + z);
                stone = new BlockPos((center + x) * 16 + 8, 53, (centerZ + z) * 16 + 8);
                eye = stone.north(2);
                break nearby;
            }
        }
        // No library cell nearby: search up to 64 maze chunks for an exposed glyphed stone or trap
        int probed = 0;
        if (stone == null) probe:
            for (int radius = 0; radius <= 30; radius++) {
            for (int x = -radius; x <= radius; x++) for (int z = -radius; z <= radius; z++) {
                if (Math.max(Math.abs(x), Math.abs(z)) != radius || maze.cell(center + x, centerZ + z) == null) continue;
                // Only cells that exist in the maze count toward the limit of 64.
                if (++probed > 64) break probe;
                outer.getChunk(center + x, centerZ + z);
                // Checks y 51 to 62 and needs an empty neighbour, which becomes the spot for the
                // player's eyes.
                for (int px = 0; px < 16; px++) for (int pz = 0; pz < 16; pz++) for (int y = 51; y <= 62; y++) {
                    BlockPos pos = new BlockPos((center + x) * 16 + px, y, (centerZ + z) * 16 + pz);
                    BlockState found = outer.getBlockState(pos);
                    if (found.is(OuterContent.GLYPHED.get()) || found.is(OuterDevices.TRAP.get())) for (Direction side : Direction.values())
                        if (outer.isEmptyBlock(pos.relative(side))) { stone = pos; eye = pos.relative(side); break probe; }
                }
            }
        }
        check(stone != null, "the opened labyrinth naturally contains a generated clue stone");
        Vec3 look = Vec3.atCenterOf(eye);
        // Subtracts the eye height so the player's eyes, not feet, sit at the centre of the empty
        // block.
        player.moveTo(look.x, look.y - player.getEyeHeight(), look.z);
        player.lookAt(EntityAnchorArgument.Anchor.EYES, stone.getCenter());
        ScanTarget target = ScanTarget.look(player);
        check(target != null && (target.knowledgeKey().equals("tc4modern:glyphed_stone")
                || target.knowledgeKey().equals("tc4modern:runed_stone")),
                "the novice actually targets the generated Outer clue stone");
        ItemStack thaumometer = ProgressionInfusionAudit.vanilla(TC4Modern.THAUMOMETER.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, thaumometer);
        thaumometer.getItem().use(outer, player, InteractionHand.MAIN_HAND);
        check(player.isUsingItem(), "actual thaumometer begins the Outer scan");
        // Passes a remaining use duration 20 below the full one, standing in for a scan that has
        // already run for 20 ticks.
        thaumometer.getItem().onUseTick(outer, player, thaumometer, thaumometer.getUseDuration(player) - 20);
        check(ResearchProgress.completed(player.getPersistentData()).contains("@OUTERREV"),
                "the generated stone scan reveals OUTERREV without granting a clue");
    }
    /**
     * Ticks the player and the warp runtime by hand, then advances the phase machine; returns true
     * only when phase 4 reaches the portal.
     */
    static boolean tick() {
        int tick = ProgressionAudit.ticks;
        player.tickCount++;
        player.baseTick();
        if (tick % 2_000 == 0) System.out.println("TC4_PROGRESSION late status phase=" + phase + " playerTicks=" + player.tickCount + " lasting=" + lastingWarp() + " counter=" + PlayerWarp.load(player).counter() + " events=" + WarpRuntime.events);
        WarpRuntime.tick(new PlayerTickEvent.Post(player));
        Set<String> done = ResearchProgress.completed(player.getPersistentData());
        // Eats up to lasting warp 25, then waits for ELDRITCHMINOR while eating below 50 and
        // failing if MAJOR comes first. It then eats up to 50 and waits for MAJOR. At exactly 50
        // with no MINOR it only waits.
        if (phase == 1) {
            if (lastingWarp() <= 25) {
                eat();
            } else if (!minor) {
                if (done.contains("ELDRITCHMAJOR")) check(false, "temporary food warp does not substitute for the major lasting-warp threshold");
                if (done.contains("ELDRITCHMINOR")) { minor = true; System.out.println("TC4_PROGRESSION PASS ordinary gated warp event discovers ELDRITCHMINOR at lasting warp " + lastingWarp()); }
                else if (lastingWarp() < 50) eat();
            } else if (lastingWarp() <= 50) {
                eat();
            } else if (done.contains("ELDRITCHMAJOR")) {
                check(minor, "minor warp discovery precedes major");
                System.out.println("TC4_PROGRESSION PASS ordinary gated warp event discovers ELDRITCHMAJOR after " + brains + " consumed brains; lasting warp " + lastingWarp());
                phase = 2; since = tick;
            }
        } else if (phase == 2 && tick % 10 == 0) {
            check(kills++ < 512, "bounded actual cultist kills for Crimson Rites drop");
            CultistEntity.Knight cultist = CrimsonContent.KNIGHT.get().create(level);
            cultist.moveTo(ENCOUNTER.getX() + 3.5D, ENCOUNTER.getY(), ENCOUNTER.getZ() + .5D);
            cultist.setNoAi(true);
            level.addFreshEntity(cultist);
            // No AI and no invulnerable time let the 1,000-point player-attack hit kill at once,
            // with the player credited for the drops.
            cultist.invulnerableTime = 0;
            cultist.hurt(level.damageSources().playerAttack(player), 1_000.0F);
            // Searches a box grown by 6 blocks around ENCOUNTER. Seeds are split into single
            // stacks and their entities removed. Only the first Crimson Rites is read; later
            // copies stay on the ground.
            for (ItemEntity drop : level.getEntitiesOfClass(ItemEntity.class, new AABB(ENCOUNTER).inflate(6))) {
                ItemStack stack = drop.getItem();
                if (stack.is(PechTrades.mod("void_seed").getItem())) { while (!stack.isEmpty()) seeds.add(stack.split(1)); drop.discard(); }
                else if (stack.is(BasicsContent.CRIMSON_RITES.get()) && !ritesRead) {
                    ItemStack rites = stack.copy(); drop.discard();
                    player.setItemInHand(InteractionHand.MAIN_HAND, rites);
                    rites.getItem().use(level, player, InteractionHand.MAIN_HAND);
                    check(ResearchProgress.completed(player.getPersistentData()).contains("CRIMSON"), "reading a real player-kill cultist drop discovers CRIMSON after " + kills + " kills");
                    ritesRead = true;
                }
            }
            // Once the book is read and four or more seeds are held, two research entries are
            // granted and the late infusion audit starts.
            if (ritesRead && seeds.size() >= 4) {
                ProgressionInfusionAudit.research("OCULUS"); ProgressionInfusionAudit.research("ROD_silverwood");
                System.out.println("TC4_PROGRESSION LATE_UNLOCK ALL PASS same novice earns lasting food warp, gated minor/major events, cultist book and four void seeds, researched OCULUS/silverwood; supplied encounter/food inputs");
                ProgressionLateInfusionAudit.begin();
                phase = 3; since = tick;
            }
        }
        // Phase 3 lasts until the late infusion audit's tick returns true, which builds the wand
        // from its earned parts.
        if (phase == 3 && ProgressionLateInfusionAudit.tick()) { preparePortalWand(); phase = 4; since = tick; }
        if (phase == 4) {
            AspectList threshold = new AspectList();
            for (Aspect aspect : Aspect.getPrimalAspects()) threshold.add(aspect, 100);
            // Polled every tick until the wand can pay 100 of each primal; enterOuter then spends
            // from that same wand.
            if (WandData.consumeCrafting(ProgressionInfusionAudit.wand, threshold, false, player)) {
                enterOuter();
                phase = 5;
                return true;
            }
        }
        // since is reset at each phase change, so each phase gets its own limit of 60,000 ticks.
        if (tick - since > 60_000) throw new IllegalStateException("TC4_PROGRESSION FAIL late unlock timeout phase " + phase + " lastingWarp=" + lastingWarp() + " brains=" + brains + " playerTicks=" + player.tickCount);
        return false;
    }
}

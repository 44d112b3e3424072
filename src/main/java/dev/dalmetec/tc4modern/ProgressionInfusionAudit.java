/*
 * Drives one novice player through a full server-side progression run and fails through check() or
 * an exception at any step that does not behave as expected. Research is earned from generated
 * node scans and table combinations, the wand is charged from generated nodes, and items come from
 * arcane workbench clicks or the first matching vanilla crafting recipe. begin() builds an
 * infusion altar and a distillation line on shared static fields and leaves phase at 1. tick() is
 * then called once per server tick and advances phases 1 to 3 as the furnaces finish. It returns
 * true once the infusion result is verified and throws 3000 ticks after begin() ended.
 */
package dev.dalmetec.tc4modern;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.FurnaceBlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.aspects.AspectList;
import thaumcraft.api.research.ResearchCategories;
import thaumcraft.api.research.ResearchItem;
import thaumcraft.common.lib.research.ResearchNoteData;
import thaumcraft.common.lib.utils.HexUtils;

/**
 * The runtime-initialized continuation of the ordinary progression proof.
 */
final class ProgressionInfusionAudit {
    /**
     * Static state shared by every helper; begin() assigns it and nothing here clears it, so
     * helpers need begin() to have run first.
     */
    static ServerLevel level;
    static ServerPlayer player;
    static ResearchTableEntity table;
    static ResearchTableMenu menu;
    static ItemStack wand;
    /**
     * Counter that seeds each generated node, raised by both scanNode and charge, so every
     * regeneration at the same spot yields a new node and node id.
     */
    static int nodes;
    /**
     * Progress marker for tick(): 1 while coal distils, 2 while wisp essence distils and the
     * smelter works, 3 while the infusion runs.
     */
    static int phase;
    /**
     * Tick count when begin() finished; tick() measures its timeout from here.
     */
    static int start;
    static int now;
    /**
     * The matrix block entity captured after activation; tick() reads its crafting flags.
     */
    static InfusionContent.MatrixEntity matrix;

    /**
     * The matrix sits here; the center pedestal is two blocks below, and the corner stones sit on
     * the diagonals one and two blocks below.
     */
    static final BlockPos ALTAR = ProgressionAudit.BASE.offset(20, 2, 0);
    static final BlockPos FURNACE = ProgressionAudit.BASE.offset(10, 0, 8);
    static final BlockPos SMELTER = ProgressionAudit.BASE.offset(12, 0, 8);
    /**
     * Three component pedestals on the pedestal layer, three blocks from the center toward -x, +x
     * and +z; each later receives one salis mundus.
     */
    static final List<BlockPos> COMPONENTS = List.of(
            ALTAR.offset(-3, -2, 0), ALTAR.offset(3, -2, 0), ALTAR.offset(0, -2, 3));

    static void check(boolean b, String s) {
        ProgressionAudit.check(b, s);
    }

    /**
     * Reloads knowledge from persistent data on every call, so it reflects changes made by payload
     * handlers between calls.
     */
    static int pool(Aspect a) {
        return ResearchKnowledge.load(player.getPersistentData()).getAspectPoolFor("current", a);
    }

    /**
     * Other helpers replace the open container (Thaumonomicon, workbench, inventory), so this
     * restores the table menu and stands the player beside the table before each table payload.
     */
    static void atTable() {
        BlockPos p = ProgressionAudit.BASE.offset(-2, 0, 0);
        player.moveTo(p.getX() + 0.5, p.getY(), p.getZ() + 2.5);
        player.containerMenu = menu;
    }

    /**
     * Regenerates a node at one fixed spot and scans it; because the scan is keyed by node id,
     * each call must produce a new node for the result to be "scanned".
     */
    static void scanNode() {
        check(nodes < 1024, "bounded exploration supplies another wild node");
        BlockPos at = ProgressionAudit.BASE.offset(-8, 3, -8);
        // Clears the previous node so generation can place the next one in the same cell.
        level.removeBlock(at, false);
        check(AuraNodeFeature.createRandomNodeAt(level, at, RandomSource.create(1000 + nodes++),
                false, false, false), "ordinary node generation succeeds");
        AuraNodeEntity node = (AuraNodeEntity) level.getBlockEntity(at);
        AspectList aspects = node.reservoir.scanAspects(node.nodeType);
        LinkedHashMap<String, Integer> entries = new LinkedHashMap<>();
        for (Aspect a : aspects.getAspects()) {
            entries.put(a.getTag(), aspects.getAmount(a));
        }
        // The callback receives the awarded points and reveals any clue tied to this node key,
        // which hidden or lost research later depends on.
        String result = ResearchKnowledge.scan(player.getPersistentData(), "node:" + node.nodeId, entries,
                awarded -> ResearchClues.revealClue(player, "node:" + node.nodeId, null, awarded));
        check(result.equals("scanned"), "a distinct generated node scan awards ordinary research points");
    }

    /**
     * Raises the player's pool of one aspect to at least need: primals come from node scans,
     * compounds come from combining their two parents at the table, recursively.
     */
    static void points(Aspect aspect, int need) {
        if (pool(aspect) >= need) return;
        if (aspect.isPrimal()) {
            // At most 128 scans, and at most 1024 nodes in total across the run through the check
            // in scanNode.
            for (int i = 0; i < 128 && pool(aspect) < need; i++) scanNode();
            check(pool(aspect) >= need, "exploration supplies " + aspect.getTag());
            return;
        }
        Aspect[] parts = aspect.getComponents();
        while (pool(aspect) < need) {
            for (int tries = 0; tries < 32; tries++) {
                // A compound built from two copies of one parent needs two of it; funding one
                // parent can combine and spend the other, so this loop retries up to 32 times
                // until both are present together.
                points(parts[0], parts[0] == parts[1] ? 2 : 1);
                points(parts[1], 1);
                if (pool(parts[0]) >= (parts[0] == parts[1] ? 2 : 1) && pool(parts[1]) >= 1) break;
            }
            atTable();
            int before = pool(aspect);
            // A first combination that discovers the aspect is expected to add 3 and later ones
            // add 1; needing 8 of an undiscovered aspect therefore takes 3, 4, 5, 6, 7, 8 = six
            // combines.
            int gain = ResearchKnowledge.load(player.getPersistentData()).hasDiscoveredAspect("current", aspect) ? 1 : 3;
            CombinePayload.handle(new CombinePayload(menu.containerId, parts[0].getTag(), parts[1].getTag()),
                    ProgressionAudit.context(player));
            check(pool(aspect) == before + gain, "table combines " + aspect.getTag()
                    + " and spends its parents (" + parts[0].getTag() + "=" + pool(parts[0]) + ","
                    + parts[1].getTag() + "=" + pool(parts[1]) + ", valid=" + menu.stillValid(player) + ")");
        }
    }

    /**
     * Completes one research entry the way a player would, visiting parents and hidden parents
     * first; entries already completed return at once, which also stops repeat visits.
     */
    static void research(String key) {
        if (ResearchProgress.completed(player.getPersistentData()).contains(key)) return;
        ResearchItem r = ResearchCategories.getResearch(key);
        check(r != null, "research exists: " + key);
        if (r.parents != null) for (String parent : r.parents) research(parent);
        if (r.parentsHidden != null) for (String parent : r.parentsHidden) research(parent);
        // Hidden or lost entries must already have their "@" clue from earlier node scans.
        if (r.isHidden() || r.isLost()) {
            check(ResearchProgress.completed(player.getPersistentData()).contains("@" + key),
                    "ordinary scans revealed the clue for " + key);
        }
        for (Aspect a : r.tags.getAspects()) {
            // Funds at least 8 points of each aspect in the entry's tags, or the tagged amount if
            // larger.
            points(a, Math.max(8, r.tags.getAmount(a)));
        }
        atTable();
        player.getInventory().add(new ItemStack(Items.PAPER));
        player.getInventory().add(new ItemStack(TC4Modern.SCRIBING_TOOLS.get()));
        // Opens the Thaumonomicon menu with id 12 so the research request with the same id is
        // answered; the paper and scribing tools added just before are what the book needs to
        // write notes.
        player.containerMenu = new ThaumonomiconMenu(12, player.getInventory());
        ResearchRequestPayload.handle(new ResearchRequestPayload(12, key), ProgressionAudit.context(player));
        // Some entries complete from the request alone; otherwise the notes written into the
        // inventory must be solved on the table.
        if (!ResearchProgress.completed(player.getPersistentData()).contains(key)) {
            ItemStack notes = ItemStack.EMPTY;
            for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
                ItemStack stack = player.getInventory().getItem(i);
                ResearchNoteData n = NoteData.read(stack);
                if (n != null && n.key.equals(key)) {
                    notes = stack;
                    break;
                }
            }
            check(!notes.isEmpty(), "book produces prerequisite-gated notes for " + key);
            // The table receives a copy in slot 1 and the inventory stack is shrunk, so only one
            // note for this key exists.
            table.inventory.setItem(1, notes.copy());
            notes.shrink(1);
            atTable();
            // Funds one point of every compound so each is discovered and appears in the known set
            // the solver gets.
            for (Aspect a : Aspect.getCompoundAspects()) points(a, 1);
            HashSet<Aspect> known = new HashSet<>(Arrays.asList(
                    ResearchKnowledge.load(player.getPersistentData()).getAspectsDiscovered("current").getAspects()));
            List<Object[]> plan = ProgressionAudit.solve(NoteData.read(table.inventory.getItem(1)), known);
            check(plan != null, "a legal hex route exists for " + key);
            // Each plan step is a hex and the aspect to write there; the aspect is topped up to
            // one point and the table menu restored before each placement payload.
            for (Object[] step : plan) {
                Aspect a = (Aspect) step[1];
                points(a, 1);
                atTable();
                HexUtils.Hex hex = (HexUtils.Hex) step[0];
                PlaceAspectPayload.handle(new PlaceAspectPayload(menu.containerId, hex.q, hex.r, a.getTag()),
                        ProgressionAudit.context(player));
            }
            ResearchNoteData done = NoteData.read(table.inventory.getItem(1));
            check(done != null && done.complete, "real placements solve " + key);
            // The solved note is taken off the table and used from the main hand, which must
            // complete the research for the final check.
            ItemStack discovery = table.inventory.removeItemNoUpdate(1);
            player.setItemInHand(InteractionHand.MAIN_HAND, discovery);
            discovery.getItem().use(level, player, InteractionHand.MAIN_HAND);
        }
        check(ResearchProgress.completed(player.getPersistentData()).contains(key),
                "novice learns " + key + " without research grants");
    }

    /**
     * Fills every primal in the wand to its capacity, generating up to 128 nodes at the scan spot
     * and draining each for 400 use ticks.
     */
    static void charge() {
        int capacity = WandData.capacity(wand);
        for (int attempt = 0; attempt < 128; attempt++) {
            boolean full = true;
            for (Aspect a : Aspect.getPrimalAspects()) if (WandData.get(wand, a) < capacity) full = false;
            if (full) return;
            BlockPos at = ProgressionAudit.BASE.offset(-8, 3, -8);
            level.removeBlock(at, false);
            check(AuraNodeFeature.createRandomNodeAt(level, at, RandomSource.create(4000 + nodes++),
                    false, false, false), "a charging node generates");
            // Stands the player below and three blocks along +z from the node, turned to look at
            // its center so the wand's use targets the node.
            player.moveTo(at.getX() + 0.5, at.getY() - 1.1, at.getZ() + 3.5, 180.0F, 0.0F);
            player.lookAt(EntityAnchorArgument.Anchor.EYES, Vec3.atCenterOf(at));
            player.setItemInHand(InteractionHand.MAIN_HAND, wand);
            wand.getItem().use(level, player, InteractionHand.MAIN_HAND);
            check(player.isUsingItem(), "the upgraded progression wand draws from a real node");
            // Feeds use ticks with remaining counting down from 400, as a held use would.
            for (int remaining = 400; remaining > 0; remaining--) {
                wand.getItem().onUseTick(level, player, wand, remaining);
            }
            player.stopUsingItem();
        }
        boolean full = true;
        for (Aspect a : Aspect.getPrimalAspects()) if (WandData.get(wand, a) < capacity) full = false;
        if (full) return;
        throw new IllegalStateException("TC4_PROGRESSION FAIL unable to fill wand from bounded nodes");
    }

    /**
     * Throws NoSuchElementException when no arcane recipe has this key.
     */
    static ItemStack arcane(String key) {
        ArcaneRecipes.Entry e = ArcaneRecipes.entries().stream().filter(x -> x.key().equals(key)).findFirst().orElseThrow();
        return arcane(e);
    }

    static ItemStack arcane(ArcaneRecipes.Entry e) {
        return arcane(e, null);
    }

    /**
     * Crafts one arcane recipe on the shared workbench; with earned null each ingredient is the
     * first option of its Ingredient, otherwise earned supplies the stack for each recipe index.
     */
    static ItemStack arcane(ArcaneRecipes.Entry e, List<ItemStack> earned) {
        // Charges first so every craft starts from a full wand.
        charge();
        BlockPos pos = ProgressionAudit.benchAt;
        player.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 1.5);
        ArcaneWorkbenchEntity bench = (ArcaneWorkbenchEntity) level.getBlockEntity(pos);
        // Clears the nine grid slots and slot 9, which holds the wand.
        for (int i = 0; i < 10; i++) bench.inventory.setItem(i, ItemStack.EMPTY);
        ArcaneWorkbenchMenu crafting = new ArcaneWorkbenchMenu(13, player.getInventory(),
                ContainerLevelAccess.create(level, pos), bench.inventory);
        player.containerMenu = crafting;
        bench.inventory.setItem(9, wand);
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        for (int i = 0; i < e.ingredients().size(); i++) {
            Ingredient ing = e.ingredients().get(i);
            // Maps recipe index i onto the 3x3 grid as row i/width, column i%width; for width 2,
            // index 3 lands in slot 4.
            if (!ing.isEmpty()) bench.inventory.setItem(i / e.width() * 3 + i % e.width(),
                    earned == null ? ing.getItems()[0].copyWithCount(1) : earned.get(i));
        }
        check(ItemStack.isSameItemSameComponents(crafting.getSlot(0).getItem(), e.output()),
                "real arcane result unlocks " + e.key());
        // Vis must drop across the click, proving the wand paid for the craft.
        int before = ProgressionAudit.vis(wand);
        crafting.clicked(0, 0, ClickType.PICKUP, player);
        ItemStack result = crafting.getCarried().copy();
        crafting.setCarried(ItemStack.EMPTY);
        check(ItemStack.matches(result, e.output()) && ProgressionAudit.vis(wand) < before,
                "arcane click consumes vis and gives " + e.key());
        for (int i = 0; i < 9; i++) {
            check(bench.inventory.getItem(i).isEmpty(), "arcane ingredients consumed " + e.key() + " slot " + i);
        }
        // Takes the wand back from slot 9 and reassigns the field, so later calls use the stack
        // now held by the bench.
        wand = bench.inventory.removeItemNoUpdate(9);
        crafting.removed(player);
        player.containerMenu = player.inventoryMenu;
        return result;
    }

    /**
     * Returns the output of the first crafting recipe for item whose first ingredient options
     * match; shapeless recipes are padded to a 3x3 input, shaped ones to width times height.
     */
    static ItemStack vanilla(Item item) {
        for (RecipeHolder<CraftingRecipe> holder : level.getRecipeManager().getAllRecipesFor(RecipeType.CRAFTING)) {
            CraftingRecipe r = holder.value();
            if (!r.getResultItem(level.registryAccess()).is(item)) continue;
            int w = r instanceof ShapedRecipe s ? s.getWidth() : 3;
            int h = r instanceof ShapedRecipe s ? s.getHeight() : 3;
            ArrayList<ItemStack> slots = new ArrayList<>();
            for (Ingredient ing : r.getIngredients()) slots.add(ing.isEmpty() ? ItemStack.EMPTY : ing.getItems()[0].copyWithCount(1));
            while (slots.size() < w * h) slots.add(ItemStack.EMPTY);
            CraftingInput input = CraftingInput.of(w, h, slots);
            if (r.matches(input, level)) {
                ItemStack output = r.assemble(input, level.registryAccess());
                check(output.is(item), "ordinary recipe assembles " + item);
                return output;
            }
        }
        // Reached only when no candidate recipe matched with those first options.
        throw new IllegalStateException("TC4_PROGRESSION FAIL no craft for " + item);
    }

    /**
     * Places a crafted block by using its item on the top face of the block below, putting stone
     * there first if it is air so there is a face to click.
     */
    static void place(BlockPos pos, ItemStack stack) {
        if (level.getBlockState(pos.below()).isAir()) level.setBlock(pos.below(), Blocks.STONE.defaultBlockState(), 3);
        level.removeBlock(pos, false);
        // Stands the player two blocks away on x and z, off the target cell.
        player.moveTo(pos.getX() + 2, pos.getY(), pos.getZ() + 2);
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        InteractionResult result = stack.useOn(new UseOnContext(player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos.below()).add(0, 0.5, 0), Direction.UP, pos.below(), false)));
        check(result.consumesAction() && !level.getBlockState(pos).isAir(),
                "crafted block places through its item at " + pos);
    }

    /**
     * Right-clicks the block at pos with the item and requires the stack to be emptied, so exactly
     * one item is taken.
     */
    static void put(BlockPos pos, ItemStack item) {
        player.setItemInHand(InteractionHand.MAIN_HAND, item);
        level.getBlockState(pos).useItemOn(item, level, player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        check(item.isEmpty(), "pedestal interaction consumes its one input");
    }

    /**
     * Right-clicks the matrix with the wand; depending on matrix state this activates the altar or
     * starts an infusion.
     */
    static void click() {
        player.setItemInHand(InteractionHand.MAIN_HAND, wand);
        level.getBlockState(ALTAR).useItemOn(wand, level, player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(ALTAR), Direction.UP, ALTAR, false));
    }

    /**
     * Researches, crafts the upgraded wand and the altar parts, builds the altar and activates it,
     * then loads the two furnaces and hands over to tick().
     */
    static void begin(ServerLevel l) {
        level = l;
        player = ProgressionAudit.novice;
        wand = ProgressionAudit.heldWand;
        table = (ResearchTableEntity) l.getBlockEntity(ProgressionAudit.BASE.offset(-2, 0, 0));
        menu = new ResearchTableMenu(11, player.getInventory(), ContainerLevelAccess.create(l, table.getBlockPos()),
                table.inventory, table.bonus.bonusAspects);
        research("CAP_gold");
        research("ROD_greatwood");
        research("INFUSION");
        research("CAP_thaumium");
        ItemStack cap = arcane("WandCapGold");
        ItemStack cap2 = arcane("WandCapGold");
        ItemStack rod = arcane("WandRodGreatwood");
        // Gold caps at grid slots 2 and 6 and the greatwood rod at slot 4 form the diagonal wand
        // layout.
        ArrayList<ItemStack> grid = new ArrayList<>(Collections.nCopies(9, ItemStack.EMPTY));
        grid.set(2, cap); grid.set(6, cap2); grid.set(4, rod);
        // Returns the wand recipe these stacks form given the completed research, or null if none.
        ArcaneRecipes.Entry recipe = WandParts.recipe(grid, ResearchProgress.completed(player.getPersistentData()));
        check(recipe != null, "crafted gold caps and greatwood rod match the wand recipe");
        wand = arcane(recipe, grid);
        check(cap.isEmpty() && cap2.isEmpty() && rod.isEmpty(),
                "upgraded wand consumes the actual previously crafted caps and rod");
        // Vis is counted in hundredths: 5000 is 50 vis, and 15000 below is 25 of each of six
        // primals.
        check(WandData.capacity(wand) == 5000 && ProgressionAudit.vis(wand) == 0,
                "crafted upgraded wand holds 50 vis and starts empty");

        ItemStack matrixItem = arcane("InfusionMatrix");
        // Takes two single pedestals from each of two crafts, giving four: the center and three
        // components.
        ArrayList<ItemStack> pedestals = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            ItemStack result = arcane("ArcanePedestal");
            pedestals.add(result.copyWithCount(1));
            pedestals.add(result.copyWithCount(1));
        }
        ItemStack stone = arcane("ArcaneStone1");
        check(stone.getCount() >= 4, "arcane stone provides four upper corners");
        ItemStack bricks = vanilla(TC4Modern.ARCANE_STONE_BRICKS.get().asItem());
        check(bricks.getCount() >= 4, "ordinary stone brick recipe provides four lower corners");
        // Clears a 15 by 15 by 8 volume around the altar, with a stone floor three blocks below
        // the matrix.
        for (int x = -7; x <= 7; x++) for (int z = -7; z <= 7; z++) for (int y = -3; y <= 4; y++)
            l.setBlock(ALTAR.offset(x, y, z), (y == -3 ? Blocks.STONE : Blocks.AIR).defaultBlockState(), 3);
        place(ALTAR.below(2), pedestals.removeFirst());
        // Each of the four diagonals gets bricks on the pedestal layer and arcane stone above it.
        for (int x : new int[]{-1, 1}) for (int z : new int[]{-1, 1}) {
            place(ALTAR.offset(x, -2, z), bricks.copyWithCount(1));
            place(ALTAR.offset(x, -1, z), stone.copyWithCount(1));
        }
        place(ALTAR, matrixItem);
        // place() put stone under the matrix because that cell was air; this removes it again,
        // leaving air between matrix and center pedestal.
        l.removeBlock(ALTAR.below(), false);
        charge();
        player.moveTo(ALTAR.getX() + 2, ALTAR.getY() - 1, ALTAR.getZ() + 2);
        int before = ProgressionAudit.vis(wand);
        click();
        matrix = (InfusionContent.MatrixEntity) l.getBlockEntity(ALTAR);
        // Activation must leave the matrix active, in a valid location and paid for with exactly
        // 15000.
        check(matrix.logic.active && matrix.logic.validLocation(matrix)
                        && ProgressionAudit.vis(wand) == before - 15000,
                "same novice activates crafted altar with exactly 25 of all six primals");

        for (BlockPos pos : COMPONENTS) place(pos, pedestals.removeFirst());
        // Fills every remaining air cell within six blocks on the pedestal layer, except the
        // center, with skeleton skulls; place() later clears the two jar cells again.
        for (int x = -6; x <= 6; x++) for (int z = -6; z <= 6; z++) {
            BlockPos pos = ALTAR.offset(x, -2, z);
            if ((x != 0 || z != 0) && l.getBlockState(pos).isAir()) {
                l.setBlock(pos, Blocks.SKELETON_SKULL.defaultBlockState(), 3);
            }
        }
        // The infusion's central item goes on the center pedestal.
        put(ALTAR.below(2), arcane("WandCapThaumiumInert"));

        place(SMELTER, vanilla(Items.FURNACE));
        FurnaceBlockEntity smelter = (FurnaceBlockEntity) level.getBlockEntity(SMELTER);
        // The smelter gets three balanced shards to smelt and eight coal as fuel.
        smelter.setItem(0, new ItemStack(TC4Modern.BALANCED_SHARD.get(), 3));
        smelter.setItem(1, new ItemStack(Items.COAL, 8));

        // An alchemical furnace with five alembics stacked above it; the two jars beside the altar
        // collect potentia (-1) and auram (+1).
        place(FURNACE, arcane("AlchemyFurnace"));
        for (int i = 1; i <= 5; i++) place(FURNACE.above(i), arcane("Alembic"));
        place(ALTAR.offset(-1, -2, -4), arcane("WardedJar"));
        place(ALTAR.offset(1, -2, -4), arcane("WardedJar"));
        AlchemicalFurnaceEntity furnace = (AlchemicalFurnaceEntity) level.getBlockEntity(FURNACE);
        check(furnace != null, "crafted distillation furnace survives setup");
        // Slot 0 is what distils, and tick() waits for it to empty; slot 1 is fuel.
        furnace.setItem(0, new ItemStack(Items.COAL, 8));
        furnace.setItem(1, new ItemStack(Items.COAL, 8));
        phase = 1;
        start = ProgressionAudit.ticks;
    }

    /**
     * Moves wanted essentia from each alembic to the jar in steps of eight through a newly crafted
     * phial, and returns the amount moved; an alembic holding 19 gives two steps and keeps 3.
     */
    static int transfer(Aspect wanted, BlockPos jar) {
        int n = 0;
        for (int i = 1; i <= 5; i++) {
            while (level.getBlockEntity(FURNACE.above(i)) instanceof AlembicEntity a
                    && a.state.aspect == wanted && a.state.amount >= 8) {
                int before = a.state.amount;
                ItemStack empty = vanilla(EssentiaDevices.PHIAL.get()).copyWithCount(1);
                ProgressionAudit.use(player, empty, FURNACE.above(i));
                check(a.state.amount == before - 8, "empty phial extracts eight distilled " + wanted.getTag());
                // Use leaves the filled phial somewhere in the inventory, so the slot holding
                // exactly eight of wanted is searched for.
                ItemStack filled = ItemStack.EMPTY;
                for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
                    ItemStack candidate = player.getInventory().getItem(slot);
                    AspectList contents = EssentiaItems.getAspects(candidate);
                    if (candidate.is(EssentiaDevices.ESSENTIA_PHIAL.get()) && contents != null
                            && contents.getAmount(wanted) == 8) {
                        filled = candidate;
                        break;
                    }
                }
                check(!filled.isEmpty(), "distillation yields a filled phial");
                WardedJarEntity target = (WardedJarEntity) level.getBlockEntity(jar);
                int had = target.state.amount;
                ProgressionAudit.use(player, filled, jar);
                check(target.state.amount == had + 8, "phial fills jar with distilled " + wanted.getTag());
                n += 8;
            }
        }
        return n;
    }

    /**
     * Advances the phase when its condition holds and returns true only after the infusion result
     * is checked; conditions are tested in order, so a phase can be skipped only if the next one
     * is already ready in the same tick.
     */
    static boolean tick() {
        now = ProgressionAudit.ticks;
        AlchemicalFurnaceEntity furnace = (AlchemicalFurnaceEntity) level.getBlockEntity(FURNACE);
        // Distillation is over once the input slot is empty and the furnace holds no vis.
        if (phase == 1 && furnace.getItem(0).isEmpty() && furnace.state.vis == 0) {
            transfer(Aspect.ENERGY, ALTAR.offset(-1, -2, -4));
            check(((WardedJarEntity) level.getBlockEntity(ALTAR.offset(-1, -2, -4))).state.amount >= 12,
                    "coal distillation supplies cap potentia");
            // Wisp essence is loaded next so the second batch yields auram.
            furnace.setItem(0, new ItemStack(PechTrades.mod("wisp_essence").getItem(), 4));
            phase = 2;
        }
        // Also waits until the smelter has output at least three items, one for each component
        // pedestal.
        if (phase == 2 && furnace.getItem(0).isEmpty() && furnace.state.vis == 0
                && ((FurnaceBlockEntity) level.getBlockEntity(SMELTER)).getItem(2).getCount() >= 3) {
            transfer(Aspect.AURA, ALTAR.offset(1, -2, -4));
            check(((WardedJarEntity) level.getBlockEntity(ALTAR.offset(1, -2, -4))).state.amount >= 6,
                    "wisp drops distil into cap auram");
            FurnaceBlockEntity smelter = (FurnaceBlockEntity) level.getBlockEntity(SMELTER);
            check(smelter.getItem(2).is(InfusionContent.SALIS.get()),
                    "ordinary furnace smelts supplied balanced shards into salis mundus");
            for (BlockPos pos : COMPONENTS) put(pos, smelter.removeItem(2, 1));
            player.moveTo(ALTAR.getX() + 2, ALTAR.getY() - 1, ALTAR.getZ() + 2);
            click();
            // 18 essentia is 12 potentia plus 6 auram, matching the two jar minimums checked
            // earlier.
            check(matrix.logic.crafting && matrix.logic.recipeEssentia.visSize() == 18,
                    "same researcher starts the 18-essentia infusion");
            phase = 3;
        }
        // The infusion ends when the matrix clears its crafting flag through natural ticks.
        if (phase == 3 && !matrix.logic.crafting) {
            InfusionContent.PedestalEntity center = (InfusionContent.PedestalEntity) level.getBlockEntity(ALTAR.below(2));
            check(center.item().is(WandParts.THAUMIUM_CAP.get()),
                    "natural ticks finish the novice's first infusion");
            for (BlockPos pos : COMPONENTS) check(((InfusionContent.PedestalEntity)
                    level.getBlockEntity(pos)).item().isEmpty(), "infusion consumes pedestal component");
            // Exact leftovers of 4 and 2 mean the jars held 16 and 8 before the infusion took 12
            // and 6.
            check(((WardedJarEntity) level.getBlockEntity(ALTAR.offset(-1, -2, -4))).state.amount == 4
                    && ((WardedJarEntity) level.getBlockEntity(ALTAR.offset(1, -2, -4))).state.amount == 2,
                    "infusion consumes exactly 12 potentia and 6 auram from actually distilled jars");
            System.out.println("TC4_PROGRESSION INFUSION ALL PASS same novice, real research/crafting/node charging/"
                    + "distillation/phials/altar/infusion; supplied gathering inputs");
            return true;
        }
        // Checked only when this tick did not finish; the message reports phase and furnace state
        // for the stalled step.
        if (now - start > 3000) throw new IllegalStateException("TC4_PROGRESSION FAIL distillation/infusion timeout phase "
                + phase + " furnace " + furnace.state.vis + " input " + furnace.getItem(0));
        return false;
    }
}

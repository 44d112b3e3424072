/*
 * Runs the server side of an infusion altar: a matrix block two above a central pedestal, with
 * four pillars at the diagonals on that level and item pedestals around it. serverTick drives
 * everything: it rescans the surroundings when flagged, rechecks the pillar layout at intervals,
 * and calls craftCycle every countDelay ticks while active and crafting. wand activates the matrix
 * first and, on a later use, calls craftingStart, which snapshots the matched recipe into the
 * recipe fields. craftCycle then consumes that snapshot in order (enchantment XP, then essentia,
 * then pedestal ingredients) before craftingFinish writes the result. Instability, seeded from the
 * symmetry score of getSurroundings, triggers random events through the inEv methods, all world
 * access goes through Host, and save and load persist the state as NBT.
 */
package thaumcraft.common.tiles.infusion;

import dev.dalmetec.tc4modern.NoteData;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Containers;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.aspects.AspectList;

/**
 * Server-side logic of the infusion matrix: locating pedestals and
 * stabilisers, starting and ticking the crafting cycle, and the
 * instability events.
 */
public final class InfusionMatrixLogic {

    /** The block's bridge into the world. */
    public interface Host {
        Level level();
        BlockPos pos();

        boolean isPedestal(BlockPos pos);
        boolean isPillar(BlockPos pos);
        ItemStack pedestalItem(BlockPos pos);
        void setPedestalItem(BlockPos pos, ItemStack stack);
        /**
         * Blocks for which this returns true are gathered by getSurroundings and lower the
         * symmetry score when mirrored.
         */
        boolean stabilises(BlockPos pos);

        /** Returns true if one unit of the aspect was drawn in. */
        boolean drainEssentia(Aspect aspect);
        boolean researchComplete(Player player, String key);

        /** Returns the matching recipe, or null. */
        InfusionRecipeMatch findRecipe(List<ItemStack> components, ItemStack input,
                                       Player player);

        void sync();
        void sound(String id, float volume, float pitch);
        /**
         * target is an entity id when a player is drained of XP, or 0 when an ingredient pedestal
         * is the source.
         */
        void fxSource(BlockPos from, int target);
        void fxZap(double fx, double fy, double fz, double tx, double ty, double tz);
        void fxSparkle(BlockPos pos);
        void fxFinish(BlockPos centerPedestal);

        void fluxGoo(BlockPos above);
        void fluxGas(BlockPos above);

        void taint(LivingEntity entity);
        void visExhaust(LivingEntity entity);
        void warp(Player player, int amount, boolean permanent);

        void playerCrafted(Player player, ItemStack center);
    }

    public record InfusionRecipeMatch(int type, List<ItemStack> components,
                                      ItemStack output, Holder<Enchantment> enchantment,
                                      int instability, AspectList essentia, int xp) {}

    /**
     * Pedestal positions found by getSurroundings, at most one per column, never the matrix's own
     * column; craftCycle and inEvEjectItem read it, so it must be filled before crafting.
     */
    public final List<BlockPos> pedestals = new ArrayList<>();
    public boolean active;
    public boolean crafting;
    public boolean checkSurroundings = true;
    /**
     * Score from getSurroundings: unpaired pedestals and items raise it, mirrored pairs cancel,
     * and mirrored stabilisers lower it, so it can be negative.
     */
    public int symmetry;
    /**
     * When positive, each cycle fires an event with chance (instability + 1) in 500; the
     * increments in craftCycle clamp it to 25, but the starting value is not clamped.
     */
    public int instability;
    /**
     * Tick counter; the modulo checks in serverTick schedule validation and craft cycles from it.
     */
    public int count;
    /**
     * Ticks between craft cycles: 10 normally, set to 20 after each drained XP level and reset to
     * 10 once recipeXP reaches zero.
     */
    public int countDelay = 10;
    /**
     * Countdown for the pedestal item currently being drawn in; it is shared by all ingredients
     * and is 0 when no draw is in progress.
     */
    public int itemCount;

    /**
     * Essentia still owed; craftCycle pays it down one unit per cycle and adds units to it as a
     * penalty.
     */
    public AspectList recipeEssentia = new AspectList();
    public List<ItemStack> recipeIngredients;
    public ItemStack recipeOutput;
    public Holder<Enchantment> recipeEnchantment;
    public ItemStack recipeInput;
    /**
     * Kept by name so that craftingFinish can look the player up again, including after a reload.
     */
    public String recipePlayer;
    public int recipeInstability;
    public int recipeXP;
    public int recipeType;

    /**
     * The rescan runs before validation so that the pedestal list is current. Validation runs
     * every 20 ticks while crafting and every 100 otherwise; at count 40, for example, only a
     * crafting matrix checks. An invalid layout clears active but leaves crafting set, so cycles
     * pause until the wand reactivates the matrix.
     */
    public void serverTick(Host host) {
        count++;
        if (checkSurroundings) {
            checkSurroundings = false;
            getSurroundings(host);
        }
        if (count % (crafting ? 20 : 100) == 0) {
            if (!validLocation(host)) {
                active = false;
                host.sync();
                return;
            }
        }
        if (active && crafting && count % countDelay == 0) {
            craftCycle(host);
            host.sync();
        }
    }

    /**
     * Needs a pedestal two blocks below the matrix and pillars at the four diagonal corners on
     * that same level.
     */
    public boolean validLocation(Host host) {
        BlockPos p = host.pos();
        return host.isPedestal(p.offset(0, -2, 0))
            && host.isPillar(p.offset(1, -2, 1))
            && host.isPillar(p.offset(1, -2, -1))
            && host.isPillar(p.offset(-1, -2, -1))
            && host.isPillar(p.offset(-1, -2, 1));
    }

    /**
     * Returns true only when the use changed something: the first use activates, and a later use
     * starts crafting. While a craft is running it returns false.
     */
    public boolean wand(Host host, Player player) {
        if (active && !crafting) {
            craftingStart(host, player);
            return true;
        } else if (!active && validLocation(host)) {
            active = true;
            host.sync();
            return true;
        }
        return false;
    }

    /**
     * Nothing starts unless the center pedestal holds an item, at least one surrounding pedestal
     * holds an item, and host.findRecipe matches. Each early return leaves crafting unchanged.
     */
    public void craftingStart(Host host, Player player) {
        if (!validLocation(host)) {
            active = false;
            host.sync();
            return;
        }
        // Rescans so that pedestals and symmetry match the current layout before the recipe is
        // matched and instability is seeded.
        getSurroundings(host);
        recipeInput = null;
        BlockPos center = host.pos().offset(0, -2, 0);
        if (!host.pedestalItem(center).isEmpty()) {
            recipeInput = host.pedestalItem(center).copy();
        }
        if (recipeInput == null) {
            return;
        }
        List<ItemStack> components = new ArrayList<>();
        for (BlockPos cc : pedestals) {
            if (host.isPedestal(cc) && !host.pedestalItem(cc).isEmpty()) {
                components.add(host.pedestalItem(cc).copy());
            }
        }
        if (components.isEmpty()) {
            return;
        }
        InfusionRecipeMatch recipe = host.findRecipe(components, recipeInput, player);
        if (recipe == null) {
            return;
        }
        // Each stack is copied with copy() so that the snapshot being consumed is separate from
        // the recipe's and the pedestals' stacks.
        recipeType = recipe.type();
        recipeIngredients = new ArrayList<>();
        for (ItemStack ing : recipe.components()) {
            recipeIngredients.add(ing.copy());
        }
        recipeOutput = recipe.output() == null ? null : recipe.output().copy();
        recipeEnchantment = recipe.enchantment();
        recipeInstability = recipe.instability();
        recipeEssentia = recipe.essentia().copy();
        recipeXP = recipe.xp();
        recipePlayer = player.getGameProfile().getName();

        // Starting instability: symmetry 3 and recipe instability 4 give 7, which is an event
        // chance of 8 in 500 per cycle.
        instability = symmetry + recipeInstability;
        crafting = true;
        host.sound("craftstart", 0.5f, 1.0f);
        host.sync();
    }

    /**
     * Each call does at most one unit of work and returns: an event, one XP level, one essentia
     * unit, or one step of an ingredient draw.
     */
    public void craftCycle(Host host) {
        var world = host.level();
        var rand = world.random;
        BlockPos pos = host.pos();
        boolean valid = false;
        BlockPos center = pos.offset(0, -2, 0);
        ItemStack centerItem = host.pedestalItem(center);
        // The craft stays valid only while the center pedestal still holds the same item, with the
        // same components, as the snapshot taken at start.
        if (host.isPedestal(center) && !centerItem.isEmpty()
            && ItemStack.isSameItemSameComponents(centerItem, recipeInput)) {
            valid = true;
        }
        // An invalid center always fires an event. Otherwise instability 10 fires when
        // nextInt(500) gives 0 to 10, which is 11 in 500. Of the 21 outcomes, plain ejection has 4
        // and a single zap has 3.
        if (!valid || (instability > 0 && rand.nextInt(500) <= instability)) {
            switch (rand.nextInt(21)) {
                case 0, 2, 10, 13 -> inEvEjectItem(host, 0);
                case 1, 11 -> inEvEjectItem(host, 2);
                case 3, 8, 14 -> inEvZap(host, false);
                case 4, 15 -> inEvEjectItem(host, 5);
                case 5, 16 -> inEvHarm(host, false);
                case 6, 17 -> inEvEjectItem(host, 1);
                case 7 -> inEvEjectItem(host, 4);
                case 9 -> {
                    world.explode(null, pos.getX() + 0.5, pos.getY() + 0.5,
                        pos.getZ() + 0.5, 1.5f + rand.nextFloat(),
                        Level.ExplosionInteraction.NONE);
                }
                case 12 -> inEvZap(host, true);
                case 18 -> inEvHarm(host, true);
                case 19 -> inEvEjectItem(host, 3);
                case 20 -> inEvWarp(host);
                default -> {
                }
            }
            // A valid cycle that fired an event spends its turn on it; an invalid one falls
            // through to the failure reset.
            if (valid) {
                return;
            }
        }
        // Failure clears the essentia debt and instability but leaves the ingredient, output and
        // input fields in place; the next craftingStart overwrites them.
        if (!valid) {
            instability = 0;
            crafting = false;
            recipeEssentia = new AspectList();
            host.sync();
            host.sound("craftfail", 1.0f, 0.6f);
            return;
        } else if (recipeType == 1 && recipeXP > 0) {
            // enchantment step: each cycle drains one level from a nearby player
            List<Player> targets = world.getEntitiesOfClass(Player.class,
                new AABB(pos).inflate(10.0));
            // With nobody in range the cycle only waits. Players are checked in list order, and
            // only the first one with a level pays.
            if (!targets.isEmpty()) {
                for (Player target : targets) {
                    if (target.experienceLevel > 0) {
                        target.giveExperienceLevels(-1);
                        recipeXP--;
                        target.hurt(world.damageSources().magic(),
                            rand.nextInt(2));
                        host.fxSource(pos, target.getId());
                        world.playSound(null, target.blockPosition(),
                            SoundEvents.FIRE_EXTINGUISH,
                            SoundSource.PLAYERS, 1.0f,
                            2.0f + rand.nextFloat() * 0.4f);
                        // Slows the following cycles to 20 ticks while XP is being drained.
                        countDelay = 20;
                        return;
                    }
                }
                // Players are present but none has a level, so there is one chance in three of
                // adding a random essentia unit as a penalty.
                Aspect[] ingEss = recipeEssentia.getAspects();
                if (ingEss != null && ingEss.length > 0 && rand.nextInt(3) == 0) {
                    Aspect as = ingEss[rand.nextInt(ingEss.length)];
                    recipeEssentia.add(as, 1);
                    // The bound 50 - 2 * recipeInstability must stay positive, so
                    // recipeInstability must be below 25; a value of 5 gives a 1 in 40 chance.
                    if (rand.nextInt(50 - recipeInstability * 2) == 0) {
                        instability++;
                    }
                    if (instability > 25) {
                        instability = 25;
                    }
                    host.sync();
                }
            }
            return;
        } else if (recipeType == 1 && recipeXP == 0) {
            // The XP is paid, so the normal delay returns and control falls through to the
            // essentia phase.
            countDelay = 10;
        }
        if (recipeEssentia.visSize() > 0) {
            // essentia phase: draw one unit per cycle until the recipe's essentia is paid
            for (Aspect aspect : recipeEssentia.getAspects()) {
                if (recipeEssentia.getAmount(aspect) > 0) {
                    if (host.drainEssentia(aspect)) {
                        recipeEssentia.reduce(aspect, 1);
                        host.sync();
                        return;
                    } else {
                        if (rand.nextInt(100 - recipeInstability * 3) == 0) {
                            instability++;
                        }
                        if (instability > 25) {
                            instability = 25;
                        }
                        host.sync();
                    }
                }
            }
            // No aspect could be drawn, so a rescan is flagged for the next tick.
            checkSurroundings = true;
            return;
        } else if (recipeIngredients.isEmpty()) {
            instability = 0;
            crafting = false;
            craftingFinish(host);
            recipeOutput = null;
            host.sync();
            return;
        } else {
            // Ingredients are tried in list order; the first one found on a pedestal is worked on
            // and the cycle returns.
            for (int i = 0; i < recipeIngredients.size(); i++) {
                for (BlockPos cc : pedestals) {
                    ItemStack stack = host.pedestalItem(cc);
                    if (host.isPedestal(cc) && !stack.isEmpty()
                        && sameIngredient(stack, recipeIngredients.get(i))) {
                        // Each ingredient takes six cycles: the first sets itemCount to 5 and
                        // plays the source effect, four more count it down to 1, and the sixth
                        // removes the ingredient and leaves itemCount at 0 for the next one.
                        if (itemCount == 0) {
                            itemCount = 5;
                            host.fxSource(cc, 0);
                        } else {
                            if (itemCount-- <= 1) {
                                // leave the crafting remainder on the pedestal
                                ItemStack is =
                                    stack.getCraftingRemainingItem();
                                host.setPedestalItem(cc,
                                    is.isEmpty() ? ItemStack.EMPTY : is.copy());
                                // Removing by index inside the loop is fine because the method
                                // returns immediately afterwards.
                                recipeIngredients.remove(i);
                            }
                        }
                        return;
                    }
                }
                // Ingredient i is on no pedestal. With chance 1 in (1 + i), which is 1 in 3 for i
                // = 2, a random essentia unit is added, and the essentia phase must pay it before
                // ingredients resume.
                Aspect[] ingEss = recipeEssentia.getAspects();
                if (ingEss != null && ingEss.length > 0 && rand.nextInt(1 + i) == 0) {
                    Aspect as = ingEss[rand.nextInt(ingEss.length)];
                    recipeEssentia.add(as, 1);
                    if (rand.nextInt(50 - recipeInstability * 2) == 0) {
                        instability++;
                    }
                    if (instability > 25) {
                        instability = 25;
                    }
                    host.sync();
                }
            }
        }
    }

    /** Matches a pedestal item against a recipe ingredient (item tag, any raw fish, or same item). */
    public static boolean sameIngredient(ItemStack actual, ItemStack expected) {
        // Reads the marker keys from the data of expected. A tag name that does not parse matches
        // nothing.
        var data = NoteData.tag(expected);
        boolean item;
        if (data.contains("TC4IngredientTag")) {
            net.minecraft.resources.ResourceLocation id =
                net.minecraft.resources.ResourceLocation.tryParse(
                    data.getString("TC4IngredientTag"));
            item = id != null && actual.is(net.minecraft.tags.TagKey.create(
                net.minecraft.core.registries.Registries.ITEM, id));
        } else if (data.getBoolean("TC4AnyRawFish")) {
            item = java.util.Set.of(net.minecraft.world.item.Items.COD,
                net.minecraft.world.item.Items.SALMON,
                net.minecraft.world.item.Items.TROPICAL_FISH,
                net.minecraft.world.item.Items.PUFFERFISH).contains(actual.getItem());
        } else {
            item = ItemStack.isSameItem(actual, expected);
        }
        // potion ingredients must also match in potion contents
        return item && (!expected.has(DataComponents.POTION_CONTENTS)
            || java.util.Objects.equals(actual.get(DataComponents.POTION_CONTENTS),
                expected.get(DataComponents.POTION_CONTENTS)));
    }

    /**
     * Targets living entities within 10 blocks of the matrix in the order the world returns them;
     * with all false only the first is hit. Each target takes 4 to 7 magic damage.
     */
    void inEvZap(Host host, boolean all) {
        var world = host.level();
        BlockPos pos = host.pos();
        for (LivingEntity target : world.getEntitiesOfClass(LivingEntity.class,
                new AABB(pos).inflate(10.0))) {
            host.fxZap(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
                target.getX(), target.getY() + target.getBbHeight() / 2.0f,
                target.getZ());
            target.hurt(world.damageSources().magic(),
                4 + world.random.nextInt(4));
            if (!all) {
                break;
            }
        }
    }

    /**
     * Each target is equally likely to be tainted or vis-exhausted; with all false the loop stops
     * after the first target.
     */
    void inEvHarm(Host host, boolean all) {
        var world = host.level();
        for (LivingEntity target : world.getEntitiesOfClass(LivingEntity.class,
                new AABB(host.pos()).inflate(10.0))) {
            if (world.random.nextBoolean()) {
                host.taint(target);
            } else {
                host.visExhaust(target);
            }
            if (!all) {
                break;
            }
        }
    }

    /**
     * Picks one random player within 10 blocks. One time in four that player gets 1 permanent
     * warp; otherwise the player gets 1 to 5 non-permanent warp.
     */
    void inEvWarp(Host host) {
        var world = host.level();
        List<Player> targets = world.getEntitiesOfClass(Player.class,
            new AABB(host.pos()).inflate(10.0));
        if (targets.isEmpty()) {
            return;
        }
        Player target = targets.get(world.random.nextInt(targets.size()));
        if (world.random.nextFloat() < 0.25f) {
            host.warp(target, 1, true);
        } else {
            host.warp(target, 1 + world.random.nextInt(5), false);
        }
    }

    /**
     * type chooses the effect. Types 0, 1, 2 and 5 drop the item, while 3 and 4 destroy it. Types
     * 1 and 3 add flux goo, 2 and 4 flux gas, and 5 an explosion of strength 1 with no block
     * interaction. Up to 50 random picks look for a pedestal that holds an item; if none is found,
     * nothing happens.
     */
    void inEvEjectItem(Host host, int type) {
        var world = host.level();
        BlockPos pos = host.pos();
        for (int q = 0; q < 50; q++) {
            if (pedestals.isEmpty()) {
                break;
            }
            BlockPos cc = pedestals.get(world.random.nextInt(pedestals.size()));
            if (host.isPedestal(cc) && !host.pedestalItem(cc).isEmpty()) {
                if (type >= 3 && type != 5) {
                    host.setPedestalItem(cc, ItemStack.EMPTY);
                } else {
                    ItemStack drop = host.pedestalItem(cc).copy();
                    host.setPedestalItem(cc, ItemStack.EMPTY);
                    Containers.dropItemStack(world, cc.getX(), cc.getY() + 1,
                        cc.getZ(), drop);
                }
                if (type == 1 || type == 3) {
                    host.fluxGoo(cc.above());
                    world.playSound(null, cc, SoundEvents.GENERIC_SWIM,
                        SoundSource.BLOCKS, 0.3f, 1.0f);
                } else if (type == 2 || type == 4) {
                    host.fluxGas(cc.above());
                    world.playSound(null, cc, SoundEvents.FIRE_EXTINGUISH,
                        SoundSource.BLOCKS, 0.3f, 1.0f);
                } else if (type == 5) {
                    world.explode(null, cc.getX() + 0.5, cc.getY() + 0.5,
                        cc.getZ() + 0.5, 1.0f, Level.ExplosionInteraction.NONE);
                }
                host.fxSparkle(cc);
                host.fxZap(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
                    cc.getX() + 0.5, cc.getY() + 1.5, cc.getZ() + 0.5);
                return;
            }
        }
    }

    /**
     * Does nothing if the center pedestal is gone. Type 0 replaces the center item with the
     * output. Type 1 raises the recipe enchantment on the center item by one level, so level 2
     * becomes 3 and an absent enchantment becomes 1.
     */
    void craftingFinish(Host host) {
        BlockPos center = host.pos().offset(0, -2, 0);
        if (!host.isPedestal(center)) {
            return;
        }
        if (recipeType == 0 && recipeOutput != null) {
            host.setPedestalItem(center, recipeOutput.copy());
        } else if (recipeType == 1 && recipeEnchantment != null) {
            ItemStack temp = host.pedestalItem(center).copy();
            int level = EnchantmentHelper.getItemEnchantmentLevel(
                recipeEnchantment, temp);
            temp.enchant(recipeEnchantment, level + 1);
            host.setPedestalItem(center, temp);
        }
        // The player is looked up by name among online players; if that player is offline, no
        // crafted notification is sent.
        if (recipePlayer != null) {
            net.minecraft.server.MinecraftServer server = host.level().getServer();
            Player p = server == null ? null : server.getPlayerList().getPlayerByName(recipePlayer);
            if (p != null) {
                host.playerCrafted(p, host.pedestalItem(center));
            }
        }
        recipeEssentia = new AspectList();
        host.sync();
        host.fxFinish(center);
    }

    /** Scans the 25x25 area around the matrix, from 5 above to 10 below, for pedestals and stabilisers. */
    public void getSurroundings(Host host) {
        List<BlockPos> stuff = new ArrayList<>();
        pedestals.clear();
        BlockPos pos = host.pos();
        for (int xx = -12; xx <= 12; xx++) {
            for (int zz = -12; zz <= 12; zz++) {
                boolean skip = false;
                // Each column is scanned from 5 above the matrix down to 10 below, so the first
                // pedestal below the matrix within 8 blocks horizontally is kept and the `skip`
                // flag ignores lower pedestals in that column.
                for (int yy = -5; yy <= 10; yy++) {
                    // Excluding the matrix's own column keeps the center pedestal out of
                    // pedestals.
                    if (xx == 0 && zz == 0) {
                        continue;
                    }
                    BlockPos p = new BlockPos(pos.getX() + xx,
                        pos.getY() - yy, pos.getZ() + zz);
                    // Any position not taken as a pedestal falls through to the stabiliser test,
                    // including pedestals lower in an already-claimed column.
                    if (!skip && yy > 0 && Math.abs(xx) <= 8 && Math.abs(zz) <= 8
                        && host.isPedestal(p)) {
                        pedestals.add(p);
                        skip = true;
                    } else if (host.stabilises(p)) {
                        stuff.add(p);
                    }
                }
            }
        }
        // Mirror positions are reflected through the matrix column at the same height. A lone
        // pedestal with an item adds 3. In a mirrored pair where both hold items each side nets 0,
        // and where only one holds an item that side nets +1.
        symmetry = 0;
        for (BlockPos cc : pedestals) {
            boolean items = false;
            int x2 = pos.getX() - cc.getX();
            int z = pos.getZ() - cc.getZ();
            if (host.isPedestal(cc)) {
                symmetry += 2;
                if (!host.pedestalItem(cc).isEmpty()) {
                    symmetry++;
                    items = true;
                }
            }
            BlockPos opposite = new BlockPos(pos.getX() + x2, cc.getY(),
                pos.getZ() + z);
            if (!host.isPedestal(opposite)) {
                continue;
            }
            symmetry -= 2;
            if (!host.pedestalItem(opposite).isEmpty() && items) {
                symmetry--;
            }
        }
        // Each stabiliser adds 0.1 and loses 0.2 if its mirror also stabilises, so one mirrored
        // pair gives -0.2. With a pedestal score of 3, the result is (int) 2.8, which is 2,
        // because the cast truncates toward zero.
        float sym = 0.0f;
        for (BlockPos cc : stuff) {
            int x = pos.getX() - cc.getX();
            int z = pos.getZ() - cc.getZ();
            if (host.stabilises(cc)) {
                sym += 0.1f;
            }
            if (!host.stabilises(new BlockPos(pos.getX() + x, cc.getY(),
                    pos.getZ() + z))) {
                continue;
            }
            sym -= 0.2f;
        }
        symmetry = (int) (symmetry + sym);
    }

    /**
     * Instability is stored as a short, and a null player is written as an empty string, which
     * load turns back into null. Empty stacks and null or empty stack fields are not written.
     */
    public void save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putBoolean("active", active);
        tag.putBoolean("crafting", crafting);
        tag.putShort("instability", (short) instability);
        recipeEssentia.writeToNBT(tag);
        if (recipeIngredients != null && !recipeIngredients.isEmpty()) {
            ListTag list = new ListTag();
            for (ItemStack s : recipeIngredients) {
                if (!s.isEmpty()) {
                    list.add(s.save(registries));
                }
            }
            tag.put("recipein", list);
        }
        if (recipeOutput != null && !recipeOutput.isEmpty()) {
            tag.put("recipeout", recipeOutput.save(registries));
        }
        if (recipeEnchantment != null) {
            tag.putString("recipeench",
                recipeEnchantment.getRegisteredName());
        }
        if (recipeInput != null && !recipeInput.isEmpty()) {
            tag.put("recipeinput", recipeInput.save(registries));
        }
        tag.putInt("recipeinst", recipeInstability);
        tag.putInt("recipetype", recipeType);
        tag.putInt("recipexp", recipeXP);
        tag.putString("recipeplayer", recipePlayer == null ? "" : recipePlayer);
    }

    /**
     * Missing keys read back as defaults: false, zero, an empty ingredient list and null stacks.
     * An enchantment key that is not in the registry loads as null, so craftingFinish then skips
     * the enchant step.
     */
    public void load(CompoundTag tag, HolderLookup.Provider registries) {
        active = tag.getBoolean("active");
        crafting = tag.getBoolean("crafting");
        instability = tag.getShort("instability");
        recipeEssentia = new AspectList();
        recipeEssentia.readFromNBT(tag);
        recipeIngredients = new ArrayList<>();
        // The ingredient list is read as compound entries (NBT type 10); stacks that fail to parse
        // are dropped.
        for (var t : tag.getList("recipein", 10)) {
            ItemStack.parse(registries, t).ifPresent(recipeIngredients::add);
        }
        recipeOutput = tag.contains("recipeout")
            ? ItemStack.parse(registries, tag.get("recipeout")).orElse(null)
            : null;
        recipeEnchantment = null;
        if (tag.contains("recipeench")) {
            ResourceKey<Enchantment> key = ResourceKey.create(
                Registries.ENCHANTMENT,
                ResourceLocation.parse(tag.getString("recipeench")));
            recipeEnchantment = registries.lookupOrThrow(Registries.ENCHANTMENT)
                .get(key).orElse(null);
        }
        recipeInput = tag.contains("recipeinput")
            ? ItemStack.parse(registries, tag.get("recipeinput")).orElse(null)
            : null;
        recipeInstability = tag.getInt("recipeinst");
        recipeType = tag.getInt("recipetype");
        recipeXP = tag.getInt("recipexp");
        recipePlayer = tag.getString("recipeplayer");
        if (recipePlayer.isEmpty()) {
            recipePlayer = null;
        }
    }
}

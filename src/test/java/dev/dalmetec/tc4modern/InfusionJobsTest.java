package dev.dalmetec.tc4modern;

import static dev.dalmetec.tc4modern.Play.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Launcher;
import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.nodes.NodeType;
import thaumcraft.common.tiles.infusion.InfusionEnchantments;
import thaumcraft.common.tiles.infusion.InfusionMatrixLogic;

/** Infusion and eldritch jobs, done as the single player of a started game. */
class InfusionJobsTest {
    @BeforeAll
    static void start() {
        Launcher.start(false);
        for (String key : List.of("INFUSION", "CAP_thaumium", "INFUSIONENCHANTMENT", "RUNICAUGMENTATION", "OCULUS")) {
            Launcher.command("tc4dev research " + key);
        }
    }

    @BeforeEach
    void heal() {
        reset();
    }

    /** Each job starts with a healthy survival player at the world spawn. */
    static void reset() {
        run(() -> {
            var p = player();
            p.setHealth(p.getMaxHealth());
            p.removeAllEffects();
            p.clearFire();
            p.setGameMode(GameType.SURVIVAL);
            p.teleportTo(0.5, 64, 0.5);
        });
    }

    static void run(Runnable work) {
        Launcher.onServerThread(work);
    }

    static <T> T get(Supplier<T> work) {
        return Launcher.onServerThread(work);
    }

    static BlockState state(Supplier<? extends Block> block) {
        return block.get().defaultBlockState();
    }

    static ItemStack item(String id) {
        return new ItemStack(BuiltInRegistries.ITEM.get(AlchemyContent.id(id)));
    }

    /** Air from pos-3 to pos+3 within r sideways, on a stone floor at pos-4. */
    static void clear(BlockPos pos, int r) {
        for (BlockPos at : BlockPos.betweenClosed(pos.offset(-r, -4, -r), pos.offset(r, 3, r))) {
            set(at.immutable(), at.getY() == pos.getY() - 4 ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState());
        }
    }

    static <T extends Entity> List<T> near(Class<T> type, BlockPos pos, double r) {
        return level().getEntitiesOfClass(type, new AABB(pos).inflate(r));
    }

    /** The item stacks lying within r of pos, taken away. */
    static List<ItemStack> pickUp(BlockPos pos, double r) {
        List<ItemStack> stacks = new ArrayList<>();
        run(() -> near(ItemEntity.class, pos, r).forEach(item -> {
            stacks.add(item.getItem());
            item.discard();
        }));
        return stacks;
    }

    static void standAt(BlockPos pos) {
        run(() -> player().teleportTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5));
    }

    static void tidy(BlockPos pos) {
        run(() -> near(Entity.class, pos, 48).stream().filter(e -> e != player()).forEach(Entity::discard));
        pickUp(pos, 48);
    }

    /** Right-clicks the top of the block with the stack, sneaking or not; returns what is left in hand. */
    static ItemStack useWith(BlockPos pos, ItemStack stack, boolean sneaking) {
        hold(stack);
        player().setShiftKeyDown(sneaking);
        useOn(pos, Direction.UP);
        player().setShiftKeyDown(false);
        return player().getMainHandItem();
    }

    static void putOn(BlockPos pedestal, ItemStack stack) {
        useWith(pedestal, stack, false);
    }

    static ItemStack pedestalItem(BlockPos pos) {
        return ((InfusionContent.PedestalEntity) level().getBlockEntity(pos)).item();
    }

    static ItemStack chargedWand(int each) {
        ItemStack wand = WandParts.make(WandParts.CAPS.get("gold"), WandParts.RODDEFS.get("greatwood"));
        Aspect.getPrimalAspects().forEach(a -> WandData.add(wand, a, each, true));
        return wand;
    }

    /**
     * Builds the altar under the matrix (pedestal, arcane stone on bricks at the diagonals, two rings of skulls that
     * steady it, four side pedestals) and forms it with the wand.
     */
    static InfusionMatrixLogic formedAltar(BlockPos matrix, ItemStack wand) {
        clear(matrix, 7);
        for (BlockPos at : BlockPos.betweenClosed(matrix.offset(-6, -2, -6), matrix.offset(6, -2, 6))) {
            if (Math.max(Math.abs(at.getX() - matrix.getX()), Math.abs(at.getZ() - matrix.getZ())) >= 5) {
                set(at.immutable(), Blocks.SKELETON_SKULL.defaultBlockState());
            }
        }
        set(matrix, state(InfusionContent.MATRIX));
        set(matrix.below(2), state(InfusionContent.PEDESTAL));
        for (Direction side : Direction.Plane.HORIZONTAL) {
            set(matrix.below(2).relative(side, 3), state(InfusionContent.PEDESTAL));
            BlockPos corner = matrix.below(2).relative(side).relative(side.getClockWise());
            set(corner, state(TC4Modern.ARCANE_STONE_BRICKS));
            set(corner.above(), state(TC4Modern.ARCANE_STONE));
        }
        hold(wand);
        useOn(matrix, Direction.NORTH);
        return ((InfusionContent.MatrixEntity) level().getBlockEntity(matrix)).logic;
    }

    /** Puts the centre item and the parts (east, west, south, north) on the pedestals, fills jars (aspect, amount...), wands. */
    static InfusionMatrixLogic infuse(BlockPos matrix, ItemStack wand, ItemStack centre, List<ItemStack> parts, Object... jars) {
        InfusionMatrixLogic logic = formedAltar(matrix, wand);
        putOn(matrix.below(2), centre);
        Direction[] sides = {Direction.EAST, Direction.WEST, Direction.SOUTH, Direction.NORTH};
        for (int i = 0; i < parts.size(); i++) {
            putOn(matrix.below(2).relative(sides[i], 3), parts.get(i));
        }
        for (int i = 0; i < jars.length; i += 2) {
            BlockPos pos = matrix.offset(i / 2 - 1, -2, -4);
            set(pos, state(EssentiaDevices.JAR));
            WardedJarEntity jar = (WardedJarEntity) level().getBlockEntity(pos);
            jar.state.aspect = (Aspect) jars[i];
            jar.state.amount = (Integer) jars[i + 1];
            jar.changed();
        }
        hold(wand);
        useOn(matrix, Direction.NORTH);
        assertTrue(logic.crafting, "craft started");
        return logic;
    }

    static void craft(InfusionMatrixLogic logic) {
        for (int i = 0; i < 1500 && logic.crafting; i += 10) {
            tick(10);
        }
        assertFalse(logic.crafting, "craft ended");
    }

    /** The wand forms the altar and starts the thaumium cap; essentia and components are used up. */
    @Test
    void infusionCraftsThaumiumCap() {
        BlockPos matrix = new BlockPos(40, 70, 40);
        ItemStack wand = chargedWand(50);
        int vis = WandData.get(wand, Aspect.ORDER);
        ItemStack salis = new ItemStack(InfusionContent.SALIS.get(), 3);
        InfusionMatrixLogic logic = infuse(matrix, wand, new ItemStack(WandParts.THAUMIUM_CAP_INERT.get()),
                List.of(salis, salis, salis), Aspect.ENERGY, 12, Aspect.AURA, 6);
        assertTrue(level().getBlockState(matrix.offset(1, -2, 1)).is(InfusionContent.PILLAR.get()), "altar formed");
        assertTrue(WandData.get(wand, Aspect.ORDER) < vis, "vis spent");
        assertTrue(logic.instability <= 0, "skulls steady the altar: " + logic.instability);
        craft(logic);
        assertEquals(WandParts.THAUMIUM_CAP.get(), pedestalItem(matrix.below(2)).getItem());
        assertTrue(pedestalItem(matrix.offset(3, -2, 0)).isEmpty(), "component used");
        assertEquals(0, ((WardedJarEntity) level().getBlockEntity(matrix.offset(-1, -2, -4))).state.amount);
        // An empty hand's use passes the item use on to the use without an item, which takes the cap.
        BlockHitResult hit = new BlockHitResult(matrix.below(2).getCenter(), Direction.UP, matrix.below(2), false);
        hold(ItemStack.EMPTY);
        assertEquals(ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION, get(() -> level().getBlockState(matrix.below(2))
                .useItemOn(ItemStack.EMPTY, level(), player(), InteractionHand.MAIN_HAND, hit)));
        run(() -> level().getBlockState(matrix.below(2)).useWithoutItem(level(), player(), hit));
        assertTrue(pedestalItem(matrix.below(2)).isEmpty() && player().getInventory().contains(new ItemStack(WandParts.THAUMIUM_CAP.get())),
                "taken off the pedestal");
    }

    /** Anvil and salis infuse Repair onto a worn pickaxe for experience; it then mends itself from the wand's vis. */
    @Test
    void repairInfusionMendsWithWandVis() {
        BlockPos matrix = new BlockPos(-40, 70, -40);
        ItemStack wand = chargedWand(50);
        ItemStack pick = item("thaumium_pickaxe");
        pick.setDamageValue(100);
        run(() -> {
            player().teleportTo(matrix.getX() + 0.5, matrix.getY() - 3, matrix.getZ() + 3.5);
            player().giveExperienceLevels(30);
        });
        int levels = player().experienceLevel;
        InfusionMatrixLogic logic = infuse(matrix, wand, pick, List.of(new ItemStack(Items.ANVIL), new ItemStack(InfusionContent.SALIS.get())),
                Aspect.MAGIC, 8, Aspect.CRAFT, 10, Aspect.ORDER, 10);
        craft(logic);
        assertTrue(player().experienceLevel < levels, "experience paid");
        var repair = InfusionEnchantments.holder(level().registryAccess(), BasicsEnchantments.REPAIR);
        assertEquals(1, EnchantmentHelper.getItemEnchantmentLevel(repair, pedestalItem(matrix.below(2))));
        ItemStack held = useWith(matrix.below(2), ItemStack.EMPTY, false);
        assertEquals(100, held.getDamageValue(), "taken from the pedestal");
        player().getInventory().setItem(20, wand);
        int order = WandData.get(wand, Aspect.ORDER);
        tick(81);
        assertTrue(held.getDamageValue() <= 98, "mended: " + held.getDamageValue());
        assertTrue(WandData.get(wand, Aspect.ORDER) < order, "paid with vis");
    }

    /** Blocks walked forward in 10 ticks from a standstill at pos. */
    static double walk(BlockPos pos) {
        run(() -> {
            player().teleportTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
            player().setYRot(0.0F);
            player().setDeltaMovement(0, 0, 0);
        });
        double z0 = player().getZ();
        for (int i = 0; i < 10; i++) {
            player().zza = 1.0F;
            tick(1);
        }
        return player().getZ() - z0;
    }

    /** Boots with Haste make the player walk faster. */
    @Test
    void hasteBootsSpeedWalking() {
        BlockPos pos = new BlockPos(-40, 64, 40);
        clear(pos.above(3), 3);
        double plain = walk(pos);
        ItemStack boots = item("thaumium_boots");
        boots.enchant(InfusionEnchantments.holder(level().registryAccess(), BasicsEnchantments.HASTE), 2);
        run(() -> player().setItemSlot(EquipmentSlot.FEET, boots));
        double hasted = walk(pos);
        run(() -> player().setItemSlot(EquipmentSlot.FEET, ItemStack.EMPTY));
        assertTrue(hasted > plain + 0.2, plain + " -> " + hasted);
    }

    /** Salis, a balanced shard and amber harden a robe by one runic point, which shields the player who wears it. */
    @Test
    void runicAugmentationHardensRobe() {
        BlockPos matrix = new BlockPos(80, 70, 0);
        ItemStack wand = chargedWand(50);
        InfusionMatrixLogic logic = infuse(matrix, wand, new ItemStack(TC4Modern.ROBE_CHEST.get()), List.of(new ItemStack(InfusionContent.SALIS.get()),
                new ItemStack(TC4Modern.BALANCED_SHARD.get()), new ItemStack(AlchemyContent.AMBER.get())),
                Aspect.ENERGY, 32, Aspect.ARMOR, 16, Aspect.MAGIC, 16);
        craft(logic);
        ItemStack robe = pedestalItem(matrix.below(2));
        assertEquals(1, NoteData.tag(robe).getByte("RS.HARDEN"));
        run(() -> player().setItemSlot(EquipmentSlot.CHEST, robe.copy()));
        player().getInventory().setItem(20, wand);
        tick(41);
        assertEquals(1, player().getPersistentData().getInt("TC4RunicMax"));
        run(() -> player().setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY));
    }

    /**
     * Four eldritch eyes go into the altar (not while sneaking, not a fifth); it calls an Eldritch Guardian, whom an
     * obelisk strengthens; breaking one piece of the obelisk brings the whole structure down.
     */
    @Test
    void eldritchEyesSummonGuardian() {
        BlockPos altarPos = new BlockPos(0, 70, 80);
        clear(altarPos.above(3), 13);
        run(() -> {
            level().setDayTime(18000);
            level().getServer().setDifficulty(Difficulty.NORMAL, true);
        });
        set(altarPos, state(CrimsonContent.ALTAR));
        CrimsonAltarEntity altar = (CrimsonAltarEntity) level().getBlockEntity(altarPos);
        assertFalse(useWith(altarPos, new ItemStack(WarpEntities.ELDRITCH_EYE.get()), true).isEmpty(), "sneaking keeps the eye");
        for (int i = 1; i <= 4; i++) {
            assertTrue(useWith(altarPos, new ItemStack(WarpEntities.ELDRITCH_EYE.get()), false).isEmpty(), "eye " + i);
        }
        assertEquals(4, altar.getEyes());
        assertFalse(useWith(altarPos, new ItemStack(WarpEntities.ELDRITCH_EYE.get()), false).isEmpty(), "no fifth eye");
        tick(550);
        // The altar calls every 40 ticks from the 120th, each time at a random spot, and about half of them have no floor: all
        // 11 calls in 550 ticks miss in one run of some 600, so up to 40 more are waited for.
        for (int n = 0; n < 40 && near(EldritchGuardian.class, altarPos, 40).isEmpty(); n++) {
            tick(40);
        }
        List<EldritchGuardian> guardians = near(EldritchGuardian.class, altarPos, 40);
        assertEquals(1, guardians.size());
        EldritchGuardian guardian = guardians.get(0);
        assertTrue(guardian.hasRestriction(), "guards the altar");
        // Held still two blocks from where the obelisk goes, away from the altar and the edge of the cleared ground: beside
        // where it wandered, the obelisk could take the altar's place (and the altar going takes the obelisk down with it),
        // or at the edge, breaking it could first generate the next chunk, whose trees reach into the cleared air.
        run(() -> {
            guardian.setNoAi(true);
            guardian.teleportTo(altarPos.getX() + 6.5, altarPos.getY(), altarPos.getZ() + 0.5);
        });
        BlockPos obelisk = altarPos.east(8);
        set(obelisk, state(CrimsonContent.OBELISK));
        for (int y = 1; y <= 3; y++) {
            set(obelisk.above(y), state(CrimsonContent.OBELISK_BODY));
        }
        tick(2);
        assertTrue(guardian.hasEffect(MobEffects.DAMAGE_BOOST) && guardian.hasEffect(MobEffects.REGENERATION), "buffed by the obelisk");
        assertTrue(breakBlock(obelisk.above(2)));
        for (int y = 0; y <= 3; y++) {
            assertTrue(level().getBlockState(obelisk.above(y)).isAir(), "gone at " + y);
        }
        tidy(altarPos);
    }

    /** A wand on a four-eyed altar under a dark node opens the portal; stepping in leads into the labyrinth and back. */
    @Test
    void outerPortalLeadsInAndBack() {
        BlockPos altarPos = new BlockPos(-1000, 70, -1000);
        clear(altarPos.above(3), 6);
        set(altarPos, state(CrimsonContent.ALTAR));
        set(altarPos.above(2), state(CrimsonContent.OBELISK));
        for (int i = 0; i < 4; i++) {
            useWith(altarPos, new ItemStack(WarpEntities.ELDRITCH_EYE.get()), false);
        }
        set(altarPos.above(), state(TC4Modern.AURA_NODE));
        ((AuraNodeEntity) level().getBlockEntity(altarPos.above())).nodeType = NodeType.DARK;
        ItemStack wand = WandParts.make(WandParts.CAPS.get("thaumium"), WandParts.RODDEFS.get("silverwood"));
        Aspect.getPrimalAspects().forEach(a -> WandData.add(wand, a, 100, true));
        int order = WandData.get(wand, Aspect.ORDER);
        hold(wand);
        useOn(altarPos, Direction.UP);
        assertTrue(((CrimsonAltarEntity) level().getBlockEntity(altarPos)).isOpen(), "portal opened");
        assertTrue(level().getBlockState(altarPos.above()).is(OuterPortal.BLOCK.get()));
        assertTrue(WandData.get(wand, Aspect.ORDER) < order, "vis paid");

        standAt(altarPos.above());
        tick(6);
        assertEquals(OuterDimension.KEY, level().dimension());
        assertTrue(ResearchProgress.completed(player().getPersistentData()).contains("ENTEROUTER"));
        BlockPos back = new BlockPos(altarPos.getX(), 53, altarPos.getZ());
        assertTrue(level().getBlockState(back).is(OuterPortal.BLOCK.get()), "the way back");
        int built = 0;
        for (Direction side : Direction.Plane.HORIZONTAL) {
            BlockPos centre = back.relative(side, 16);
            built += BlockPos.betweenClosedStream(centre.offset(-8, -3, -8), centre.offset(7, 7, 7))
                    .anyMatch(at -> !level().getBlockState(at).isAir()) ? 1 : 0;
        }
        assertTrue(built >= 1, "maze cells built around the arrival");

        run(() -> player().setPortalCooldown(0));
        standAt(back);
        tick(6);
        assertEquals(Level.OVERWORLD, level().dimension());
        assertTrue(player().distanceToSqr(altarPos.getX() + 0.5, altarPos.getY() + 1, altarPos.getZ() + 0.5) < 8);
        set(altarPos, Blocks.AIR.defaultBlockState());
        tidy(altarPos);
    }

    /**
     * A runed tablet opens the lock and its barriers after a countdown; urns and crates spill loot, glyphed stone a
     * fragment; a trap zaps the player beside it and a vent sends out crabs.
     */
    @Test
    void outerDevicesAndLoot() {
        BlockPos pos = new BlockPos(-100, 70, -60);
        clear(pos.above(3), 8);
        set(pos, state(OuterGate.LOCK));
        for (int y = 0; y <= 2; y++) {
            set(pos.east().above(y), state(OuterGate.BARRIER));
            set(pos.east(2).above(y), state(OuterGate.BARRIER));
        }
        assertFalse(useWith(pos, new ItemStack(Items.STICK), false).isEmpty(), "only the tablet works");
        assertTrue(useWith(pos, new ItemStack(OuterItems.TABLET.get()), false).isEmpty(), "tablet used up");
        tick(50);
        assertTrue(level().getBlockState(pos.east(2).above(2)).is(OuterGate.BARRIER.get()), "counting down");
        tick(60);
        assertTrue(level().getBlockState(pos).isAir() && level().getBlockState(pos.east(2).above(2)).isAir(), "opened");

        BlockPos urn = pos.south(4);
        List<Block> loot = List.of(OuterLoot.URNS.get(2).get(), OuterLoot.CRATES.get(0).get(), OuterContent.GLYPHED.get());
        int[][] counts = {{3, 5}, {1, 3}, {1, 1}};
        hold(new ItemStack(Items.DIAMOND_PICKAXE));
        for (int i = 0; i < 3; i++) {
            set(urn, loot.get(i).defaultBlockState());
            assertTrue(breakBlock(urn));
            List<ItemStack> drops = pickUp(urn, 2);
            assertTrue(drops.size() >= counts[i][0] && drops.size() <= counts[i][1], loot.get(i) + ": " + drops);
            assertTrue(i < 2 || drops.get(0).is(BasicsContent.KNOWLEDGE_FRAGMENT.get()), "a fragment");
        }

        BlockPos trap = pos.west(4);
        set(trap.below(), state(OuterDevices.TRAP));
        set(trap.north(6), OuterDevices.VENT.get().defaultBlockState().setValue(BlockStateProperties.FACING, Direction.UP));
        standAt(trap);
        float health = player().getHealth();
        tick(40);
        assertTrue(player().getHealth() < health, "zapped");
        standAt(trap.north(6).west(4));
        tick(200);
        assertFalse(near(EldritchCrab.class, trap, 16).isEmpty(), "a crab came out");
        tidy(pos);
    }

    /** In a new labyrinth, the runed tablet opens a boss room's lock and the room's boss wakes. */
    @Test
    void bossRoomLockWakesBoss() {
        ServerLevel outer = Launcher.server().getLevel(OuterDimension.KEY);
        OuterMazeData maze = OuterMazeData.get(outer);
        assertTrue(get(() -> maze.create(3000, 3000, 15, 15, 7L)));
        BlockPos lock = null;
        for (int cx = 2992; cx <= 3008 && lock == null; cx++) {
            for (int cz = 2992; cz <= 3008 && lock == null; cz++) {
                var cell = maze.cell(cx, cz);
                BlockPos corner = new BlockPos(cx * 16, 54, cz * 16);
                lock = cell == null || cell.feature < 2 || cell.feature > 5 ? null : get(() -> BlockPos.betweenClosedStream(
                        corner.offset(-1, 0, -1), corner.offset(16, 0, 16)).filter(at -> outer.getBlockState(at).is(OuterGate.LOCK.get()))
                        .map(BlockPos::immutable).findFirst().orElse(null));
            }
        }
        assertNotNull(lock, "a boss room door with a lock");
        BlockPos door = lock;
        run(() -> player().teleportTo(outer, door.getX() + 0.5, 52, door.getZ() + 0.5, 0, 0));
        assertTrue(useWith(door, new ItemStack(OuterItems.TABLET.get()), false).isEmpty(), "tablet used");
        tick(105);
        assertTrue(outer.getBlockState(door).isAir(), "lock opened");
        assertTrue(near(Mob.class, door, 40).stream().anyMatch(m -> m instanceof ThaumcraftBoss || m instanceof CultistPortal
                || m instanceof Taintacle), "the boss appeared");
        tidy(door);
        run(() -> player().teleportTo(player().server.overworld(), 0.5, 64, 0.5, 0, 0));
    }

    /** A boss (always a champion) takes at most 35 from a blow and is enraged; the golem's death blow takes its head. */
    @Test
    void bossCapsBlowsAndGolemLosesHead() {
        BlockPos pos = new BlockPos(-130, 70, -100);
        clear(pos.above(3), 6);
        EldritchGolem golem = MobsJobsTest.spawn(OuterBossContent.GOLEM, pos);
        run(() -> golem.setNoAi(true));
        assertTrue(Champions.type(golem) >= 0, "bosses are always champions");
        assertFalse(golem.getName().getString().contains("%s"), golem.getName().getString());
        float full = golem.getHealth() + golem.getAbsorptionAmount();
        run(() -> golem.hurt(level().damageSources().playerAttack(player()), 40));
        float lost = full - golem.getHealth() - golem.getAbsorptionAmount();
        assertTrue(lost > 0 && lost <= 35, "lost " + lost);
        assertEquals(200, golem.anger());
        run(() -> {
            golem.removeAllEffects();
            golem.setHealth(10);
            golem.setAbsorptionAmount(0);
            golem.invulnerableTime = 0;
            golem.hurt(level().damageSources().playerAttack(player()), 20);
        });
        assertTrue(golem.isAlive() && golem.isHeadless(), "headless, not dead");
        run(() -> {
            golem.anger(0);
            golem.hurt(level().damageSources().playerAttack(player()), 40);
        });
        assertEquals(0, golem.anger(), "not enraged while immune");
        tick(101);
        assertEquals(golem.getMaxHealth(), golem.getHealth(), 0.01, "healed for the second stage");
        tidy(pos);
    }

    /**
     * A coloured crimson banner takes a crystal's aspect, sneaking clears it, and the broken banner keeps colour and
     * aspect; the Crimson Rites teach CRIMSON; cultist plate protects.
     */
    @Test
    void crimsonGear() {
        BlockPos ground = new BlockPos(-100, 69, -120);
        clear(ground.above(4), 4);
        hold(CrimsonBanner.colored(14));
        useOn(ground, Direction.UP);
        BlockPos pos = ground.above();
        CrimsonBanner.Entity banner = (CrimsonBanner.Entity) level().getBlockEntity(pos);
        assertEquals(14, banner.color);
        assertEquals(1, useWith(pos, LiquidDeath.crystal(Aspect.FIRE, 2), false).getCount(), "one crystal used");
        assertEquals(Aspect.FIRE, banner.aspect);
        useWith(pos, ItemStack.EMPTY, true);
        assertNull(banner.aspect);
        useWith(pos, LiquidDeath.crystal(Aspect.WATER, 1), false);
        assertTrue(breakBlock(pos));
        ItemStack drop = pickUp(pos, 2).get(0);
        assertEquals(14, NoteData.tag(drop).getByte("color"));
        assertEquals(Aspect.WATER.getTag(), NoteData.tag(drop).getString("aspect"));

        hold(new ItemStack(BasicsContent.CRIMSON_RITES.get()));
        use();
        assertTrue(ResearchProgress.completed(player().getPersistentData()).contains("CRIMSON"));
        int bare = player().getArmorValue();
        run(() -> player().setItemSlot(EquipmentSlot.CHEST, item("cultist_plate_chestplate")));
        tick(1);
        assertEquals(bare + 6, player().getArmorValue());
        run(() -> player().setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY));
    }
}

package dev.dalmetec.tc4modern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import java.util.List;

import net.minecraft.world.Difficulty;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Launcher;
import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.nodes.NodeType;
import thaumcraft.common.tiles.infusion.InfusionEnchantments;
import thaumcraft.common.tiles.infusion.InfusionMatrixLogic;

/** Infusion and eldritch jobs (IE1–IE7), done as the single player of a started game. */
class InfusionJobsTest {
    @BeforeAll
    static void start() {
        Launcher.start(false);
        Launcher.command("tc4dev research INFUSION");
        Launcher.command("tc4dev research CAP_thaumium");
        Launcher.command("tc4dev research INFUSIONENCHANTMENT");
        Launcher.command("tc4dev research RUNICAUGMENTATION");
    }

    /** Each job starts with a healthy player standing at the world spawn. */
    @BeforeEach
    void heal() {
        Launcher.onServerThread(() -> {
            var player = Play.player();
            player.setHealth(player.getMaxHealth());
            player.removeAllEffects();
            player.setGameMode(GameType.SURVIVAL);
            player.teleportTo(0.5, 64, 0.5);
        });
    }

    static BlockState state(java.util.function.Supplier<? extends Block> block) {
        return block.get().defaultBlockState();
    }

    /** Air in a box of radius r around pos (y from -3 to +3), stone floor below. */
    static void clear(BlockPos pos, int r) {
        for (int x = -r; x <= r; x++) {
            for (int z = -r; z <= r; z++) {
                for (int y = -4; y <= 3; y++) {
                    Play.set(pos.offset(x, y, z), y == -4 ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState());
                }
            }
        }
    }

    /** The altar blueprint under a matrix at pos: pedestal two below, arcane stone on bricks at the diagonals. */
    static void buildAltar(BlockPos matrix) {
        Play.set(matrix, state(InfusionContent.MATRIX));
        Play.set(matrix.below(2), state(InfusionContent.PEDESTAL));
        for (int x : new int[] {-1, 1}) {
            for (int z : new int[] {-1, 1}) {
                Play.set(matrix.offset(x, -1, z), state(TC4Modern.ARCANE_STONE));
                Play.set(matrix.offset(x, -2, z), state(TC4Modern.ARCANE_STONE_BRICKS));
            }
        }
    }

    /** Skulls on the pedestal layer in two square rings (radius 5 and 6): mirrored pairs that keep the altar stable. */
    static void skullRings(BlockPos matrix) {
        for (int x = -6; x <= 6; x++) {
            for (int z = -6; z <= 6; z++) {
                int ring = Math.max(Math.abs(x), Math.abs(z));
                if (ring >= 5) {
                    Play.set(matrix.offset(x, -2, z), Blocks.SKELETON_SKULL.defaultBlockState());
                }
            }
        }
    }

    static ItemStack chargedWand(int each) {
        ItemStack wand = WandParts.make(WandParts.CAPS.get("gold"), WandParts.RODDEFS.get("greatwood"));
        for (Aspect aspect : Aspect.getPrimalAspects()) {
            WandData.add(wand, aspect, each, true);
        }
        return wand;
    }

    /** Puts one of the stack on the pedestal as the player does (right-click with it). */
    static void putOn(BlockPos pedestal, ItemStack stack) {
        Play.hold(stack);
        Play.useOn(pedestal, Direction.UP);
    }

    static void jar(BlockPos pos, Aspect aspect, int amount) {
        Play.set(pos, state(EssentiaDevices.JAR));
        WardedJarEntity jar = (WardedJarEntity) Play.level().getBlockEntity(pos);
        jar.state.aspect = aspect;
        jar.state.amount = amount;
        jar.changed();
    }

    /** Ticks until the craft ends (at most max ticks). */
    static void craft(InfusionMatrixLogic logic, int max) {
        for (int i = 0; i < max && logic.crafting; i += 10) {
            Play.tick(10);
        }
        assertFalse(logic.crafting, "craft ended");
    }

    static ItemStack pedestalItem(BlockPos pos) {
        return ((InfusionContent.PedestalEntity) Play.level().getBlockEntity(pos)).item();
    }

    /** IE1: a wand forms the altar, a second click starts the thaumium cap recipe; essentia and components are used up. */
    @Test
    void infusionCraftsThaumiumCap() {
        BlockPos matrix = new BlockPos(40, 70, 40);
        clear(matrix, 7);
        buildAltar(matrix);
        skullRings(matrix);
        ItemStack wand = chargedWand(50);
        int vis = WandData.get(wand, Aspect.ORDER);
        Play.hold(wand);
        Play.useOn(matrix, Direction.NORTH);
        assertTrue(Play.level().getBlockState(matrix.offset(1, -2, 1)).is(InfusionContent.PILLAR.get()), "altar formed");
        assertTrue(WandData.get(wand, Aspect.ORDER) < vis, "vis spent");

        BlockPos center = matrix.below(2);
        putOn(center, new ItemStack(WandParts.THAUMIUM_CAP_INERT.get()));
        for (BlockPos side : new BlockPos[] {matrix.offset(-3, -2, 0), matrix.offset(3, -2, 0), matrix.offset(0, -2, 3)}) {
            Play.set(side, state(InfusionContent.PEDESTAL));
            putOn(side, new ItemStack(InfusionContent.SALIS.get(), 2));
        }
        assertEquals(WandParts.THAUMIUM_CAP_INERT.get(), pedestalItem(center).getItem());
        jar(matrix.offset(-1, -2, -4), Aspect.ENERGY, 12);
        jar(matrix.offset(1, -2, -4), Aspect.AURA, 6);

        Play.hold(wand);
        Play.useOn(matrix, Direction.NORTH);
        var logic = ((InfusionContent.MatrixEntity) Play.level().getBlockEntity(matrix)).logic;
        assertTrue(logic.crafting, "craft started");
        assertTrue(logic.instability <= 0, "skull pairs steady the altar: " + logic.instability);
        craft(logic, 600);
        assertEquals(WandParts.THAUMIUM_CAP.get(), pedestalItem(center).getItem());
        assertTrue(pedestalItem(matrix.offset(-3, -2, 0)).isEmpty(), "component used");
        assertEquals(0, ((WardedJarEntity) Play.level().getBlockEntity(matrix.offset(-1, -2, -4))).state.amount);
    }

    /** A formed, active altar with stabilising skulls at matrix; the wand in hand. */
    static InfusionMatrixLogic formedAltar(BlockPos matrix, ItemStack wand) {
        clear(matrix, 7);
        buildAltar(matrix);
        skullRings(matrix);
        Play.hold(wand);
        Play.useOn(matrix, Direction.NORTH);
        return ((InfusionContent.MatrixEntity) Play.level().getBlockEntity(matrix)).logic;
    }

    /** IE2: sword + salis around a diamond sword, with a level of the player's experience, infuse sharpness onto it. */
    @Test
    void infusionEnchantsSharpness() {
        BlockPos matrix = new BlockPos(40, 70, -40);
        ItemStack wand = chargedWand(50);
        InfusionMatrixLogic logic = formedAltar(matrix, wand);
        putOn(matrix.below(2), new ItemStack(Items.DIAMOND_SWORD));
        Play.set(matrix.offset(-3, -2, 0), state(InfusionContent.PEDESTAL));
        Play.set(matrix.offset(3, -2, 0), state(InfusionContent.PEDESTAL));
        putOn(matrix.offset(-3, -2, 0), new ItemStack(Items.IRON_SWORD));
        putOn(matrix.offset(3, -2, 0), new ItemStack(InfusionContent.SALIS.get()));
        jar(matrix.offset(-1, -2, -4), Aspect.MAGIC, 4);
        jar(matrix.offset(1, -2, -4), Aspect.WEAPON, 8);
        Launcher.onServerThread(() -> {
            Play.player().teleportTo(matrix.getX() + 0.5, matrix.getY() - 3, matrix.getZ() + 3.5);
            Play.player().giveExperienceLevels(5);
        });
        int levels = Play.player().experienceLevel;
        Play.hold(wand);
        Play.useOn(matrix, Direction.NORTH);
        assertTrue(logic.crafting, "craft started");
        craft(logic, 600);
        ItemStack sword = pedestalItem(matrix.below(2));
        var sharpness = InfusionEnchantments.holder(Play.level().registryAccess(), Enchantments.SHARPNESS);
        assertEquals(1, EnchantmentHelper.getItemEnchantmentLevel(sharpness, sword));
        assertEquals(levels - 1, Play.player().experienceLevel, "one level paid");
        assertTrue(pedestalItem(matrix.offset(-3, -2, 0)).isEmpty(), "component used");
    }

    static ItemStack item(String id) {
        return new ItemStack(BuiltInRegistries.ITEM.get(AlchemyContent.id(id)));
    }

    /** IE2: anvil + salis infuse Repair onto a worn thaumium pickaxe, which then mends itself from the wand's vis. */
    @Test
    void repairInfusionMendsWithWandVis() {
        BlockPos matrix = new BlockPos(-40, 70, -40);
        ItemStack wand = chargedWand(50);
        InfusionMatrixLogic logic = formedAltar(matrix, wand);
        ItemStack pick = item("thaumium_pickaxe");
        pick.setDamageValue(100);
        putOn(matrix.below(2), pick);
        Play.set(matrix.offset(-3, -2, 0), state(InfusionContent.PEDESTAL));
        Play.set(matrix.offset(3, -2, 0), state(InfusionContent.PEDESTAL));
        putOn(matrix.offset(-3, -2, 0), new ItemStack(Items.ANVIL));
        putOn(matrix.offset(3, -2, 0), new ItemStack(InfusionContent.SALIS.get()));
        jar(matrix.offset(-1, -2, -4), Aspect.MAGIC, 8);
        jar(matrix.offset(1, -2, -4), Aspect.CRAFT, 10);
        jar(matrix.offset(0, -2, -5), Aspect.ORDER, 10);
        Launcher.onServerThread(() -> {
            Play.player().teleportTo(matrix.getX() + 0.5, matrix.getY() - 3, matrix.getZ() + 3.5);
            Play.player().giveExperienceLevels(30);
        });
        Play.hold(wand);
        Play.useOn(matrix, Direction.NORTH);
        assertTrue(logic.crafting, "craft started");
        craft(logic, 900);
        var repair = InfusionEnchantments.holder(Play.level().registryAccess(), BasicsEnchantments.REPAIR);
        assertEquals(1, EnchantmentHelper.getItemEnchantmentLevel(repair, pedestalItem(matrix.below(2))));

        Play.hold(ItemStack.EMPTY);
        Play.useOn(matrix.below(2), Direction.UP);
        ItemStack held = Play.player().getMainHandItem();
        assertEquals(100, held.getDamageValue(), "taken from the pedestal");
        Play.player().getInventory().setItem(20, wand);
        int vis = WandData.get(wand, Aspect.EARTH) + WandData.get(wand, Aspect.ORDER) + WandData.get(wand, Aspect.FIRE);
        Play.tick(81);
        assertTrue(held.getDamageValue() <= 98, "mended: " + held.getDamageValue());
        assertTrue(WandData.get(wand, Aspect.EARTH) + WandData.get(wand, Aspect.ORDER) + WandData.get(wand, Aspect.FIRE) < vis,
                "paid with vis");
    }

    /** Blocks walked forward in 10 ticks from a standstill at pos. */
    static double walk(BlockPos pos) {
        var player = Play.player();
        Launcher.onServerThread(() -> {
            player.teleportTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
            player.setYRot(0.0F);
            player.setDeltaMovement(0, 0, 0);
        });
        double z0 = player.getZ();
        for (int i = 0; i < 10; i++) {
            player.zza = 1.0F;
            Play.tick(1);
        }
        return player.getZ() - z0;
    }

    /** IE2: boots with Haste make the player walk faster. */
    @Test
    void hasteBootsSpeedWalking() {
        BlockPos pos = new BlockPos(-40, 64, 40);
        clear(pos.above(3), 3);
        Launcher.onServerThread(() -> {
            Play.player().getAbilities().flying = false;
            Play.player().setItemSlot(EquipmentSlot.FEET, ItemStack.EMPTY);
        });
        double plain = walk(pos);
        ItemStack boots = item("thaumium_boots");
        boots.enchant(InfusionEnchantments.holder(Play.level().registryAccess(), BasicsEnchantments.HASTE), 2);
        Launcher.onServerThread(() -> Play.player().setItemSlot(EquipmentSlot.FEET, boots));
        double hasted = walk(pos);
        assertTrue(hasted > plain + 0.2, plain + " -> " + hasted);
    }

    /** IE3: salis, a balanced shard and amber harden a robe by one runic point, which shields the player who wears it. */
    @Test
    void runicAugmentationHardensRobe() {
        BlockPos matrix = new BlockPos(80, 70, 0);
        ItemStack wand = chargedWand(50);
        InfusionMatrixLogic logic = formedAltar(matrix, wand);
        putOn(matrix.below(2), new ItemStack(TC4Modern.ROBE_CHEST.get()));
        BlockPos[] sides = {matrix.offset(-3, -2, 0), matrix.offset(3, -2, 0), matrix.offset(0, -2, 3), matrix.offset(0, -2, -3)};
        for (BlockPos side : sides) {
            Play.set(side, state(InfusionContent.PEDESTAL));
        }
        putOn(sides[0], new ItemStack(InfusionContent.SALIS.get()));
        putOn(sides[1], new ItemStack(TC4Modern.BALANCED_SHARD.get()));
        putOn(sides[2], new ItemStack(AlchemyContent.AMBER.get()));
        jar(matrix.offset(-1, -2, -5), Aspect.ENERGY, 32);
        jar(matrix.offset(1, -2, -5), Aspect.ARMOR, 16);
        jar(matrix.offset(0, -2, -6), Aspect.MAGIC, 16);
        Play.hold(wand);
        Play.useOn(matrix, Direction.NORTH);
        assertTrue(logic.crafting, "craft started");
        craft(logic, 1200);
        ItemStack robe = pedestalItem(matrix.below(2));
        assertEquals(1, NoteData.tag(robe).getByte("RS.HARDEN"));

        Launcher.onServerThread(() -> Play.player().setItemSlot(EquipmentSlot.CHEST, robe.copy()));
        Play.player().getInventory().setItem(20, wand);
        Play.tick(41);
        assertEquals(1, Play.player().getPersistentData().getInt("TC4RunicMax"));
        Launcher.onServerThread(() -> Play.player().setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY));
    }

    /** Right-clicks the top of a block with a fresh stack of the item, sneaking or not; returns what is left in hand. */
    static ItemStack useWith(BlockPos pos, ItemStack stack, boolean sneaking) {
        Play.hold(stack);
        Play.player().setShiftKeyDown(sneaking);
        Play.useOn(pos, Direction.UP);
        Play.player().setShiftKeyDown(false);
        return Play.player().getMainHandItem();
    }

    static <T extends Entity> List<T> near(Class<T> type, BlockPos pos, double r) {
        return Play.level().getEntitiesOfClass(type, new AABB(pos).inflate(r));
    }

    /** IE4: four eldritch eyes go into the altar (not while sneaking, not a fifth); the altar then calls an Eldritch Guardian. */
    @Test
    void eldritchEyesSummonGuardian() {
        BlockPos altarPos = new BlockPos(0, 70, 80);
        clear(altarPos.above(3), 13);
        Launcher.onServerThread(() -> {
            Play.level().setDayTime(18000);
            Play.level().getServer().setDifficulty(Difficulty.NORMAL, true);
        });
        Play.set(altarPos, state(CrimsonContent.ALTAR));
        CrimsonAltarEntity altar = (CrimsonAltarEntity) Play.level().getBlockEntity(altarPos);
        assertFalse(useWith(altarPos, new ItemStack(WarpEntities.ELDRITCH_EYE.get()), true).isEmpty(), "sneaking keeps the eye");
        assertEquals(0, altar.getEyes());
        for (int i = 1; i <= 4; i++) {
            assertTrue(useWith(altarPos, new ItemStack(WarpEntities.ELDRITCH_EYE.get()), false).isEmpty(), "eye " + i);
            assertEquals(i, altar.getEyes());
        }
        assertFalse(useWith(altarPos, new ItemStack(WarpEntities.ELDRITCH_EYE.get()), false).isEmpty(), "no fifth eye");
        Play.tick(550);
        List<EldritchGuardian> guardians = near(EldritchGuardian.class, altarPos, 40);
        assertEquals(1, guardians.size());
        assertTrue(guardians.get(0).hasRestriction(), "guards the altar");
        Launcher.onServerThread(() -> near(Mob.class, altarPos, 40).forEach(Entity::discard));
    }

    /** IE4: an obelisk strengthens eldritch mobs beside it; breaking one piece brings the whole structure down. */
    @Test
    void obeliskBuffsAndFallsWhole() {
        BlockPos base = new BlockPos(-80, 70, 0);
        clear(base.above(3), 8);
        Play.set(base.below(), state(CrimsonContent.ALTAR));
        Play.set(base, state(CrimsonContent.OBELISK));
        for (int y = 1; y <= 3; y++) {
            Play.set(base.above(y), state(CrimsonContent.OBELISK_BODY));
        }
        EldritchGuardian guardian = Launcher.onServerThread(() -> {
            EldritchGuardian mob = WarpEntities.ELDRITCH_GUARDIAN.get().create(Play.level());
            mob.moveTo(base.getX() + 3.5, base.getY(), base.getZ() + 0.5, 0, 0);
            Play.level().addFreshEntity(mob);
            return mob;
        });
        Play.tick(2);
        assertTrue(guardian.hasEffect(MobEffects.DAMAGE_BOOST) && guardian.hasEffect(MobEffects.REGENERATION));
        Launcher.onServerThread(guardian::discard);

        assertTrue(Play.breakBlock(base.above(2)));
        for (int y = -1; y <= 3; y++) {
            assertTrue(Play.level().getBlockState(base.above(y)).isAir(), "gone at " + y);
        }
    }

    /** IE5: a wand on a four-eyed altar under a dark node opens the portal; stepping in leads to the Outer Lands and back. */
    @Test
    void outerPortalLeadsInAndBack() {
        BlockPos altarPos = new BlockPos(-1000, 70, -1000);
        clear(altarPos.above(3), 6);
        Launcher.command("tc4dev research OCULUS");
        Play.set(altarPos, state(CrimsonContent.ALTAR));
        Play.set(altarPos.above(2), state(CrimsonContent.OBELISK));
        CrimsonAltarEntity altar = (CrimsonAltarEntity) Play.level().getBlockEntity(altarPos);
        for (int i = 0; i < 4; i++) {
            useWith(altarPos, new ItemStack(WarpEntities.ELDRITCH_EYE.get()), false);
        }
        Play.set(altarPos.above(), state(TC4Modern.AURA_NODE));
        ((AuraNodeEntity) Play.level().getBlockEntity(altarPos.above())).nodeType = NodeType.DARK;
        ItemStack wand = WandParts.make(WandParts.CAPS.get("thaumium"), WandParts.RODDEFS.get("silverwood"));
        for (Aspect aspect : Aspect.getPrimalAspects()) {
            WandData.add(wand, aspect, 100, true);
        }
        int order = WandData.get(wand, Aspect.ORDER);
        Play.hold(wand);
        Play.useOn(altarPos, Direction.UP);
        assertTrue(altar.isOpen(), "portal opened");
        assertTrue(Play.level().getBlockState(altarPos.above()).is(OuterPortal.BLOCK.get()));
        assertTrue(WandData.get(wand, Aspect.ORDER) < order, "vis paid");

        Launcher.onServerThread(() -> Play.player().teleportTo(altarPos.getX() + 0.5, altarPos.getY() + 1, altarPos.getZ() + 0.5));
        Play.tick(6);
        assertEquals(OuterDimension.KEY, Play.level().dimension());
        assertTrue(ResearchProgress.completed(Play.player().getPersistentData()).contains("ENTEROUTER"));
        BlockPos arrival = Play.player().blockPosition();
        assertTrue(Play.level().getBlockState(new BlockPos(altarPos.getX(), 53, altarPos.getZ())).is(OuterPortal.BLOCK.get()),
                "the way back stands in the maze");
        int built = 0;
        for (int cx = -1; cx <= 1; cx++) {
            for (int cz = -1; cz <= 1; cz++) {
                BlockPos centre = new BlockPos(altarPos.getX() + cx * 16, 50, altarPos.getZ() + cz * 16);
                boolean walls = false;
                for (BlockPos at : BlockPos.betweenClosed(centre.offset(-8, 0, -8), centre.offset(7, 10, 7))) {
                    walls |= !Play.level().getBlockState(at).isAir();
                }
                built += walls ? 1 : 0;
            }
        }
        assertTrue(built >= 2, "maze cells built around the arrival: " + built);

        Launcher.onServerThread(() -> Play.player().setPortalCooldown(0));
        Launcher.onServerThread(() -> Play.player().teleportTo(altarPos.getX() + 0.5, 53, altarPos.getZ() + 0.5));
        Play.tick(6);
        assertEquals(Level.OVERWORLD, Play.level().dimension(), "back from " + arrival);
        assertTrue(Play.player().distanceToSqr(altarPos.getX() + 0.5, altarPos.getY() + 1, altarPos.getZ() + 0.5) < 8);
        Play.set(altarPos, Blocks.AIR.defaultBlockState());
        Launcher.onServerThread(() -> near(Mob.class, altarPos, 40).forEach(Entity::discard));
    }

    /** Item stacks lying within r of pos (the entities are removed). */
    static List<ItemStack> pickUp(BlockPos pos, double r) {
        List<ItemStack> stacks = new java.util.ArrayList<>();
        Launcher.onServerThread(() -> near(ItemEntity.class, pos, r).forEach(item -> {
            stacks.add(item.getItem());
            item.discard();
        }));
        return stacks;
    }

    /** IE5: a runed tablet starts the lock; after its countdown the lock and the barriers joined to it are gone. */
    @Test
    void runedTabletOpensLock() {
        BlockPos lock = new BlockPos(-100, 70, -60);
        clear(lock.above(3), 4);
        Play.set(lock, OuterGate.LOCK.get().defaultBlockState());
        for (int y = 0; y <= 2; y++) {
            Play.set(lock.east().above(y), OuterGate.BARRIER.get().defaultBlockState());
            Play.set(lock.east(2).above(y), OuterGate.BARRIER.get().defaultBlockState());
        }
        assertFalse(useWith(lock, new ItemStack(Items.STICK), false).isEmpty(), "only the tablet works");
        assertTrue(useWith(lock, new ItemStack(OuterItems.TABLET.get()), false).isEmpty(), "tablet used up");
        Play.tick(50);
        assertTrue(Play.level().getBlockState(lock.east(2).above(2)).is(OuterGate.BARRIER.get()), "still counting down");
        Play.tick(60);
        assertTrue(Play.level().getBlockState(lock).isAir());
        for (int y = 0; y <= 2; y++) {
            assertTrue(Play.level().getBlockState(lock.east(2).above(y)).isAir(), "barrier " + y);
        }
    }

    /** IE5: broken urns and crates spill loot (more for rarer ones); glyphed stone gives a knowledge fragment. */
    @Test
    void outerContainersAndGlyphsDropLoot() {
        BlockPos pos = new BlockPos(-100, 70, -90);
        clear(pos.above(3), 4);
        Play.set(pos, OuterLoot.URNS.get(2).get().defaultBlockState());
        assertTrue(Play.breakBlock(pos));
        List<ItemStack> loot = pickUp(pos, 2);
        assertTrue(loot.size() >= 3 && loot.size() <= 5, "rare urn: " + loot);
        Play.set(pos, OuterLoot.CRATES.get(0).get().defaultBlockState());
        assertTrue(Play.breakBlock(pos));
        loot = pickUp(pos, 2);
        assertTrue(loot.size() >= 1 && loot.size() <= 3, "common crate: " + loot);
        Play.set(pos, OuterContent.GLYPHED.get().defaultBlockState());
        assertTrue(Play.breakBlock(pos));
        loot = pickUp(pos, 2);
        assertEquals(1, loot.size());
        assertTrue(loot.get(0).is(BasicsContent.KNOWLEDGE_FRAGMENT.get()));
    }

    /** IE5: a runed-stone trap zaps a player who stands by it; a crusted vent sends out crabs while a player is near. */
    @Test
    void outerTrapZapsAndVentBreedsCrabs() {
        BlockPos trap = new BlockPos(-130, 70, -60);
        clear(trap.above(3), 6);
        Play.set(trap.below(), OuterDevices.TRAP.get().defaultBlockState());
        Play.set(trap.offset(4, 0, 0), OuterDevices.VENT.get().defaultBlockState().setValue(BlockStateProperties.FACING, Direction.UP));
        Launcher.onServerThread(() -> Play.player().teleportTo(trap.getX() + 0.5, trap.getY(), trap.getZ() + 0.5));
        float health = Play.player().getHealth();
        Play.tick(40);
        assertTrue(Play.player().getHealth() < health, "zapped");
        Launcher.onServerThread(() -> Play.player().setHealth(Play.player().getMaxHealth()));
        Launcher.onServerThread(() -> Play.player().teleportTo(trap.getX() + 8.5, trap.getY(), trap.getZ() + 0.5));
        Play.tick(200);
        List<EldritchCrab> crabs = near(EldritchCrab.class, trap, 16);
        assertFalse(crabs.isEmpty(), "a crab came out");
        Launcher.onServerThread(() -> near(Mob.class, trap, 30).forEach(Entity::discard));
    }

    /** IE6: in a new Outer Lands labyrinth, the runed tablet opens a boss room's lock and the room's boss wakes. */
    @Test
    void bossRoomLockWakesBoss() {
        ServerLevel outer = Launcher.server().getLevel(OuterDimension.KEY);
        OuterMazeData maze = OuterMazeData.get(outer);
        int mx = 3000;
        int mz = 3000;
        assertTrue(Launcher.onServerThread(() -> maze.create(mx, mz, 15, 15, 7L)));
        BlockPos lock = null;
        for (int cx = mx - 8; cx <= mx + 8 && lock == null; cx++) {
            for (int cz = mz - 8; cz <= mz + 8 && lock == null; cz++) {
                var cell = maze.cell(cx, cz);
                if (cell == null || cell.feature < 2 || cell.feature > 5) {
                    continue;
                }
                BlockPos corner = new BlockPos(cx * 16, 54, cz * 16);
                lock = Launcher.onServerThread(() -> {
                    for (BlockPos at : BlockPos.betweenClosed(corner.offset(-1, 0, -1), corner.offset(16, 0, 16))) {
                        if (outer.getBlockState(at).is(OuterGate.LOCK.get())) {
                            return at.immutable();
                        }
                    }
                    return null;
                });
            }
        }
        assertTrue(lock != null, "a boss room door with a lock");
        BlockPos door = lock;
        Launcher.onServerThread(() -> Play.player().teleportTo(outer, door.getX() + 0.5, 52, door.getZ() + 0.5, 0, 0));
        assertTrue(useWith(door, new ItemStack(OuterItems.TABLET.get()), false).isEmpty(), "tablet used");
        Play.tick(105);
        assertTrue(outer.getBlockState(door).isAir(), "lock opened");
        List<Mob> guards = near(Mob.class, door, 40).stream()
                .filter(m -> m instanceof ThaumcraftBoss || m instanceof CultistPortal || m instanceof Taintacle).toList();
        assertFalse(guards.isEmpty(), "the boss appeared");
        Launcher.onServerThread(() -> {
            near(Mob.class, door, 60).forEach(Entity::discard);
            Play.player().teleportTo(Play.player().server.overworld(), 0.5, 64, 0.5, 0, 0);
        });
    }

    /** IE6: a boss takes at most 35 from one blow and is enraged by it; the golem's killing blow only knocks off its head. */
    @Test
    void bossCapsBlowsAndGolemLosesHead() {
        BlockPos pos = new BlockPos(-130, 70, -100);
        clear(pos.above(3), 6);
        EldritchGolem golem = Launcher.onServerThread(() -> {
            EldritchGolem mob = OuterBossContent.GOLEM.get().create(Play.level());
            mob.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 0, 0);
            mob.setNoAi(true);
            Play.level().addFreshEntity(mob);
            return mob;
        });
        assertTrue(Champions.type(golem) >= 0, "bosses are always champions");
        assertFalse(golem.getName().getString().contains("%s"), golem.getName().getString());
        float full = golem.getHealth() + golem.getAbsorptionAmount();
        Launcher.onServerThread(() -> golem.hurt(Play.level().damageSources().playerAttack(Play.player()), 40));
        float lost = full - golem.getHealth() - golem.getAbsorptionAmount();
        assertTrue(lost > 0 && lost <= 35, "lost " + lost);
        assertEquals(200, golem.anger());
        assertTrue(golem.hasEffect(MobEffects.DAMAGE_RESISTANCE));
        Launcher.onServerThread(() -> {
            golem.removeAllEffects();
            golem.setHealth(10);
            golem.setAbsorptionAmount(0);
            golem.invulnerableTime = 0;
            golem.hurt(Play.level().damageSources().playerAttack(Play.player()), 20);
        });
        assertTrue(golem.isAlive() && golem.isHeadless(), "headless, not dead");
        Play.tick(101);
        assertEquals(golem.getMaxHealth(), golem.getHealth(), 0.01, "healed for the second stage");
        Launcher.onServerThread(golem::discard);
    }

    /** IE7: a coloured crimson banner takes a crystal's aspect, sneaking clears it, and the broken banner keeps its colour. */
    @Test
    void crimsonBannerTakesAspectAndKeepsColour() {
        BlockPos ground = new BlockPos(-100, 69, -120);
        clear(ground.above(4), 4);
        Play.set(ground, Blocks.STONE.defaultBlockState());
        Play.hold(CrimsonBanner.colored(14));
        Play.useOn(ground, Direction.UP);
        BlockPos pos = ground.above();
        CrimsonBanner.Entity banner = (CrimsonBanner.Entity) Play.level().getBlockEntity(pos);
        assertEquals(14, banner.color);
        assertTrue(useWith(pos, LiquidDeath.crystal(Aspect.FIRE, 2), false).getCount() == 1, "one crystal used");
        assertEquals(Aspect.FIRE, banner.aspect);
        useWith(pos, ItemStack.EMPTY, true);
        assertEquals(null, banner.aspect);
        useWith(pos, LiquidDeath.crystal(Aspect.WATER, 1), false);
        assertTrue(Play.breakBlock(pos));
        List<ItemStack> drops = pickUp(pos, 2);
        assertEquals(1, drops.size(), drops.toString());
        assertEquals(14, NoteData.tag(drops.get(0)).getByte("color"));
        assertEquals(Aspect.WATER.getTag(), NoteData.tag(drops.get(0)).getString("aspect"));
    }

    /** IE7: reading the Crimson Rites teaches the CRIMSON research; cultist plate protects its wearer. */
    @Test
    void crimsonRitesAndCultistPlate() {
        Play.hold(new ItemStack(BasicsContent.CRIMSON_RITES.get()));
        Play.use();
        assertTrue(ResearchProgress.completed(Play.player().getPersistentData()).contains("CRIMSON"));
        int bare = Play.player().getArmorValue();
        Launcher.onServerThread(() -> {
            Play.player().setItemSlot(EquipmentSlot.CHEST, item("cultist_plate_chestplate"));
            Play.player().setItemSlot(EquipmentSlot.FEET, item("cultist_boots"));
        });
        Play.tick(1);
        assertEquals(bare + 8, Play.player().getArmorValue());
        Launcher.onServerThread(() -> {
            Play.player().setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
            Play.player().setItemSlot(EquipmentSlot.FEET, ItemStack.EMPTY);
        });
    }
}

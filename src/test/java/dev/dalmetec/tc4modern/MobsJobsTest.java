package dev.dalmetec.tc4modern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Launcher;
import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.nodes.NodeType;
import thaumcraft.common.tiles.infusion.InfusionEnchantments;

/** The mobs (MO1–MO9), met by the single player of a started game. */
class MobsJobsTest {
    @BeforeAll
    static void start() {
        Launcher.start(false);
        Launcher.onServerThread(() -> {
            Play.level().setDayTime(18000);
            Play.level().getServer().setDifficulty(Difficulty.NORMAL, true);
        });
    }

    /** Each job starts with a healthy survival player at the world spawn. */
    @BeforeEach
    void heal() {
        Launcher.onServerThread(() -> {
            var player = Play.player();
            player.setHealth(player.getMaxHealth());
            player.removeAllEffects();
            player.clearFire();
            player.setGameMode(GameType.SURVIVAL);
            player.teleportTo(0.5, 64, 0.5);
        });
    }

    /** A mob of the type at the centre of the block's top, added to the player's level. */
    static <T extends Mob> T spawn(Supplier<EntityType<T>> type, BlockPos pos) {
        return Launcher.onServerThread(() -> {
            T mob = type.get().create(Play.level());
            mob.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 0, 0);
            Play.level().addFreshEntity(mob);
            return mob;
        });
    }

    /** The player kills the mob with one blow. */
    static void kill(Mob mob) {
        Launcher.onServerThread(() -> {
            mob.invulnerableTime = 0;
            mob.hurt(Play.level().damageSources().playerAttack(Play.player()), 10000);
        });
        Play.tick(1);
    }

    static void standAt(BlockPos pos) {
        Launcher.onServerThread(() -> Play.player().teleportTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5));
    }

    static void cleanUp(BlockPos pos) {
        Launcher.onServerThread(() -> InfusionJobsTest.near(Mob.class, pos, 48).forEach(Entity::discard));
        InfusionJobsTest.pickUp(pos, 48);
    }

    /** MO1: a wisp struck by the player zaps back; slain, it leaves essence of its own aspect. */
    @Test
    void wispZapsAndLeavesEssence() {
        BlockPos pos = new BlockPos(120, 64, -120);
        InfusionJobsTest.clear(pos.above(3), 10);
        Wisp wisp = spawn(WispContent.WISP, pos.above(2));
        standAt(pos.offset(3, 0, 0));
        Play.tick(2);
        Aspect aspect = wisp.aspect();
        assertTrue(aspect != null, "an aspect of its own");
        Launcher.onServerThread(() -> wisp.hurt(Play.level().damageSources().playerAttack(Play.player()), 0.5F));
        assertEquals(Play.player(), wisp.getTarget());
        float health = Play.player().getHealth();
        for (int i = 0; i < 20 && Play.player().getHealth() >= health; i++) {
            standAt(pos.offset(3, 0, 0));
            Play.tick(20);
        }
        assertTrue(Play.player().getHealth() < health, "zapped");
        BlockPos at = wisp.blockPosition();
        kill(wisp);
        List<ItemStack> drops = InfusionJobsTest.pickUp(at, 4);
        assertTrue(drops.stream().anyMatch(s -> s.getItem() instanceof WispEssenceItem
                && EssentiaItems.getAspects(s).getAmount(aspect) > 0), drops.toString());
        cleanUp(pos);
    }

    /** MO2: a fire bat hanging under a ceiling drops when the player comes near and goes for them; fire does not hurt it. */
    @Test
    void fireBatWakesAndAttacks() {
        BlockPos pos = new BlockPos(120, 64, -160);
        InfusionJobsTest.clear(pos.above(3), 8);
        for (int x = -3; x <= 3; x++) {
            for (int z = -3; z <= 3; z++) {
                Play.set(pos.offset(x, 4, z), Blocks.STONE.defaultBlockState());
            }
        }
        standAt(pos.offset(6, 0, 0));
        Hellbat.FireBat bat = spawn(Hellbat.FIREBAT, pos.above(3));
        Play.tick(2);
        assertTrue(bat.isHanging(), "hangs from the ceiling");
        assertFalse(Launcher.onServerThread(() -> bat.hurt(Play.level().damageSources().inFire(), 5)), "fire-proof");
        standAt(pos.offset(1, 0, 0));
        float health = Play.player().getHealth();
        for (int i = 0; i < 30 && Play.player().getHealth() >= health && !Play.player().isOnFire() && bat.isAlive(); i++) {
            standAt(pos.offset(1, 0, 0));
            Play.tick(5);
        }
        assertFalse(bat.isHanging(), "woke up");
        assertEquals(Play.player(), bat.getTarget());
        assertTrue(Play.player().getHealth() < health || Play.player().isOnFire() || !bat.isAlive(), "bitten, burnt or blown up");
        cleanUp(pos);
    }

    /** MO3: a brainy zombie hunts the player; slain with Looting it always gives up its brain. */
    @Test
    void brainyZombieAttacksAndDropsBrain() {
        BlockPos pos = new BlockPos(160, 64, -120);
        InfusionJobsTest.clear(pos.above(3), 8);
        standAt(pos);
        BrainyZombie zombie = spawn(BrainyContent.NORMAL, pos.offset(4, 0, 0));
        float health = Play.player().getHealth();
        for (int i = 0; i < 30 && Play.player().getHealth() >= health; i++) {
            standAt(pos);
            Play.tick(5);
        }
        assertTrue(Play.player().getHealth() < health, "bitten");
        ItemStack sword = new ItemStack(Items.DIAMOND_SWORD);
        sword.enchant(InfusionEnchantments.holder(Play.level().registryAccess(), Enchantments.LOOTING), 5);
        Play.hold(sword);
        BlockPos at = zombie.blockPosition();
        kill(zombie);
        List<ItemStack> drops = InfusionJobsTest.pickUp(at, 4);
        assertTrue(drops.stream().anyMatch(s -> s.is(PechTrades.mod("zombie_brain").getItem())), drops.toString());
        cleanUp(pos);
    }

    /** MO3: a dark node calls giant brainy zombies around it at night while a player is near. */
    @Test
    void darkNodeRaisesGiants() {
        BlockPos pos = new BlockPos(160, 64, -160);
        InfusionJobsTest.clear(pos.above(3), 10);
        standAt(pos.offset(6, 0, 0));
        Play.set(pos, TC4Modern.AURA_NODE.get().defaultBlockState());
        ((AuraNodeEntity) Play.level().getBlockEntity(pos)).nodeType = NodeType.DARK;
        List<BrainyZombie> giants = List.of();
        for (int i = 0; i < 150 && giants.isEmpty(); i++) {
            standAt(pos.offset(6, 0, 0));
            Play.tick(50);
            giants = InfusionJobsTest.near(BrainyZombie.class, pos, 12).stream().filter(BrainyZombie::giant).toList();
        }
        assertFalse(giants.isEmpty(), "a giant rose");
        Play.set(pos, Blocks.AIR.defaultBlockState());
        cleanUp(pos);
    }

    /** MO4: a pech picks up thrown diamonds and is tamed by them; the player then trades with it through its menu. */
    @Test
    void pechTamedByBribeTrades() {
        BlockPos pos = new BlockPos(200, 64, -120);
        InfusionJobsTest.clear(pos.above(3), 12);
        standAt(pos.offset(11, 0, 0));
        PechEntity pech = spawn(PechContent.PECH, pos);
        Launcher.onServerThread(() -> Play.level().addFreshEntity(
                new ItemEntity(Play.level(), pos.getX() + 2.5, pos.getY(), pos.getZ() + 0.5, new ItemStack(Items.DIAMOND, 16))));
        for (int i = 0; i < 60 && !pech.tamed(); i++) {
            Play.tick(10);
        }
        assertTrue(pech.tamed(), "bribed");
        assertEquals(0, pech.anger());

        standAt(pech.blockPosition().offset(2, 0, 0));
        Play.player().getInventory().clearContent();
        Play.player().getInventory().setItem(20, new ItemStack(Items.DIAMOND, 3));
        Launcher.onServerThread(() -> Play.player().interactOn(pech, InteractionHand.MAIN_HAND));
        assertTrue(Play.player().containerMenu instanceof PechMenu, "trade menu open");
        PechMenu menu = (PechMenu) Play.player().containerMenu;
        int diamondSlot = 5;
        while (!menu.getSlot(diamondSlot).getItem().is(Items.DIAMOND)) {
            diamondSlot++;
        }
        int from = diamondSlot;
        Launcher.onServerThread(() -> menu.quickMoveStack(Play.player(), from));
        assertEquals(3, menu.getSlot(0).getItem().getCount(), "payment in place");
        assertTrue(Launcher.onServerThread(() -> menu.clickMenuButton(Play.player(), 0)));
        assertEquals(2, menu.getSlot(0).getItem().getCount(), "one diamond paid");
        assertFalse(menu.getSlot(1).getItem().isEmpty(), "a diamond always buys goods");
        Launcher.onServerThread(() -> Play.player().closeContainer());
        assertTrue(Play.player().getInventory().countItem(Items.DIAMOND) == 2, "payment left over comes back");
        cleanUp(pos);
    }

    /** MO5: a helmless eldritch crab that comes down on the player's head latches on, rides and bites; a helmed one cannot. */
    @Test
    void crabLandsOnPlayerAndRides() {
        BlockPos pos = new BlockPos(200, 64, -160);
        InfusionJobsTest.clear(pos.above(3), 8);
        standAt(pos);
        EldritchCrab helmed = spawn(CrabContent.CRAB, pos.offset(0, 2, 0));
        Launcher.onServerThread(() -> {
            helmed.setHelm(true);
            helmed.setTarget(Play.player());
        });
        Play.tick(3);
        assertFalse(helmed.isPassenger(), "a helm is too heavy to cling");
        Launcher.onServerThread(helmed::discard);
        EldritchCrab crab = spawn(CrabContent.CRAB, pos.offset(0, 2, 0));
        Launcher.onServerThread(() -> {
            crab.setHelm(false);
            crab.setTarget(Play.player());
        });
        float health = Play.player().getHealth();
        Play.tick(3);
        assertEquals(Play.player(), crab.getVehicle(), "riding the player");
        Play.tick(20);
        assertTrue(Play.player().getHealth() < health, "bitten");
        cleanUp(pos);
    }

    /** MO5: an inhabited zombie lets out a helmeted crab when it dies; the crab's helm breaks off at half health. */
    @Test
    void inhabitedZombieReleasesHelmedCrab() {
        BlockPos pos = new BlockPos(240, 64, -120);
        InfusionJobsTest.clear(pos.above(3), 8);
        standAt(pos.offset(6, 0, 0));
        InhabitedZombie zombie = spawn(CrabContent.ZOMBIE, pos);
        kill(zombie);
        Play.tick(25);
        assertFalse(zombie.isAlive());
        List<EldritchCrab> crabs = InfusionJobsTest.near(EldritchCrab.class, pos, 4);
        assertEquals(1, crabs.size());
        EldritchCrab crab = crabs.get(0);
        assertTrue(crab.hasHelm());
        int armour = crab.getArmorValue();
        Launcher.onServerThread(() -> crab.hurt(Play.level().damageSources().playerAttack(Play.player()), crab.getMaxHealth() / 2 + 4));
        assertFalse(crab.hasHelm(), "helm broken off");
        assertTrue(crab.getArmorValue() < armour);
        assertTrue(InfusionJobsTest.pickUp(crab.blockPosition(), 3).stream()
                .anyMatch(s -> s.is(PechTrades.mod("cultist_plate_chestplate").getItem())), "the helm falls");
        cleanUp(pos);
    }
}

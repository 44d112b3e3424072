/*
 * Runs a scripted crab and inhabited-zombie audit from the client tick when the
 * tc4modern.crabAuditOnly property is set, counting ticks and acting at fixed tick numbers. World
 * changes and checks go to the integrated server thread through server.execute, while screenshots,
 * screens and camera changes stay on the client. Entities built at tick 40 are kept in static
 * fields, so later ticks can inspect them. Each check prints a PASS or FAIL line, and a failure
 * also throws. At tick 210 a summary is printed and the client stops.
 */
package dev.dalmetec.tc4modern;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT)
public final class CrabAudit {
    /**
     * Arena origin: the floor is built one block below it, so mobs placed at its Y stand on stone.
     */
    static final BlockPos BASE = new BlockPos(860, 121, -90);
    /**
     * Counts client ticks only after a player exists, so tick 40 is 40 ticks after joining the
     * world.
     */
    static int ticks;
    /**
     * Written on the server thread and read on the client thread at tick 210, hence volatile; it
     * holds only the most recent failure name.
     */
    static volatile String failed;
    /**
     * Set inside the tick-40 server task and read by the tasks at ticks 70, 130 and 140.
     */
    static EldritchCrab rider, fighter;
    static InhabitedZombie zombie;
    static Cow victim, prey;
    /**
     * The victim's health just before the rider jumps, compared at tick 130.
     */
    static float before;
    /**
     * Crab count taken before the zombie dies, so tick 140 can require exactly one more.
     */
    static int crabsBefore;

    static void check(boolean ok, String name) {
        // Records the failure before throwing, so the final summary still sees it even when the
        // exception ends the rest of the current task.
        if (!ok) failed = name;
        System.out.println("TC4_CRAB " + (ok ? "PASS " : "FAIL ") + name);
        if (!ok) throw new IllegalStateException(name);
    }

    /**
     * Places a new crab at the centre of the block at (x, z) from BASE by adding .5, with or
     * without its shell, and adds it to the level.
     */
    static EldritchCrab crab(ServerLevel l, int x, int z, boolean helm) {
        EldritchCrab c = CrabContent.CRAB.get().create(l);
        c.moveTo(BASE.getX()+x+.5, BASE.getY(), BASE.getZ()+z+.5, 0, 0);
        c.setHelm(helm);
        l.addFreshEntity(c);
        return c;
    }

    // Scripted client-side audit, only active when the tc4modern.crabAuditOnly system property is set.
    @SubscribeEvent
    static void tick(ClientTickEvent.Post event) {
        if (!Boolean.getBoolean("tc4modern.crabAuditOnly")) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        ++ticks;
        IntegratedServer server = mc.getSingleplayerServer();
        UUID id = mc.player.getUUID();
        // Setup runs once on the server thread: it moves the player, clears the area, builds the
        // arena and spawns every test entity.
        if (ticks == 40) server.execute(() -> {
            ServerPlayer p = server.getPlayerList().getPlayer(id);
            ServerLevel l = server.overworld();
            // Puts the player 7 blocks north of BASE at yaw 0, which faces south toward the arena,
            // with a small downward pitch.
            p.teleportTo(l, BASE.getX()+.5, BASE.getY()+1, BASE.getZ()-7, 0, 7);
            p.setGameMode(GameType.CREATIVE);
            p.getAbilities().flying = true;
            p.onUpdateAbilities();
            p.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, 1200, 0, false, false));
            l.setDayTime(18000);
            // Discards every non-player entity within 40 blocks so earlier mobs and items cannot
            // affect later counts or drop searches.
            l.getEntitiesOfClass(Entity.class, new AABB(BASE).inflate(40), e -> !(e instanceof Player)).forEach(Entity::discard);
            // Builds a 33 by 29 footprint (x -16..16, z -3..25) with a stone floor at y-1 and ten
            // layers of air above it; flag 3 updates neighbours and sends the change to clients.
            for (int x=-16;x<=16;++x) for (int z=-3;z<=25;++z) for (int y=-1;y<10;++y)
                l.setBlock(BASE.offset(x,y,z), (y==-1?Blocks.STONE:Blocks.AIR).defaultBlockState(), 3);

            EldritchCrab helmet = crab(l,-5,3,true); helmet.setNoAi(true);
            // The speed is compared within a tolerance because .275 need not be stored exactly as
            // an attribute value, while the bare check at .3 compares exactly.
            check(helmet.getMaxHealth()==20f && helmet.getArmorValue()==5 && Math.abs(helmet.getAttributeValue(Attributes.MOVEMENT_SPEED)-.275)<.0001, "helmet gives original armor, health and speed");
            EldritchCrab bare = crab(l,-2,3,false); bare.setNoAi(true);
            check(bare.getArmorValue()==0 && bare.getAttributeValue(Attributes.MOVEMENT_SPEED)==.3, "bare crab is faster and unarmored");
            check(!bare.addEffect(new MobEffectInstance(MobEffects.POISON,100)), "crab refuses poison");
            check(bare.getType().is(EntityTypeTags.ARTHROPOD), "crab has arthropod damage tag");

            EldritchCrab shell = crab(l,10,12,true); shell.setNoAi(true);
            // An 11-point hit on a 20-health crab leaves 9, below half health, which is the case
            // that should strip the shell.
            shell.hurt(shell.damageSources().genericKill(), 11);
            check(!shell.hasHelm() && shell.getArmorValue()==0 && shell.getAttributeValue(Attributes.MOVEMENT_SPEED)==.3, "half-health hit removes shell and changes armor/speed");
            check(l.getEntitiesOfClass(ItemEntity.class, shell.getBoundingBox().inflate(2)).stream().anyMatch(e -> e.getItem().is(PechTrades.mod("cultist_plate_chestplate").getItem())), "lost shell drops cultist plate chestpiece");
            shell.discard();
            // Saves and loads through NBT into a fresh entity that is never added to the level, so
            // only the saved data can supply the shell flag.
            CompoundTag tag = new CompoundTag(); helmet.saveWithoutId(tag);
            EldritchCrab copy = CrabContent.CRAB.get().create(l); copy.load(tag);
            check(copy.hasHelm() && copy.getArmorValue()==5, "shell flag and armor persist");

            zombie = CrabContent.ZOMBIE.get().create(l);
            zombie.moveTo(BASE.getX()+3, BASE.getY(), BASE.getZ()+3, 180, 0);
            // finalizeSpawn runs before the zombie is added, so its spawn equipment, including the
            // helmet checked below, is already set.
            zombie.finalizeSpawn(l, l.getCurrentDifficultyAt(zombie.blockPosition()), MobSpawnType.SPAWN_EGG, null);
            zombie.setNoAi(true); l.addFreshEntity(zombie);
            check(zombie.getMaxHealth()==30f && zombie.getAttributeValue(Attributes.ATTACK_DAMAGE)==5 && zombie.getAttributeValue(Attributes.SPAWN_REINFORCEMENTS_CHANCE)==0, "inhabited zombie original combat attributes");
            check(zombie.getItemBySlot(EquipmentSlot.HEAD).is(PechTrades.mod("cultist_plate_helmet").getItem()), "inhabited zombie spawns wearing cultist helmet");

            rider = crab(l,-5,10,false);
            victim = EntityType.COW.create(l); victim.moveTo(rider.getX(), BASE.getY(), rider.getZ(), 0, 0); victim.setNoAi(true); l.addFreshEntity(victim);
            // The rider is placed 1.4 above the cow it targets and marked not on ground, so it
            // starts airborne; tick 70 expects it mounted 30 ticks later.
            rider.setTarget(victim); rider.setPos(victim.getX(), victim.getY()+1.4, victim.getZ()); rider.setOnGround(false); before = victim.getHealth();
            // The armored crab gets a cow 2 blocks east as its target, and its attack is judged at
            // tick 130.
            fighter = crab(l,3,12,true); prey = EntityType.COW.create(l); prey.moveTo(fighter.getX()+2, BASE.getY(), fighter.getZ(), 0, 0); prey.setNoAi(true); l.addFreshEntity(prey); fighter.setTarget(prey);
        });
        if (ticks == 70) server.execute(() -> check(rider.isPassenger() && rider.getVehicle()==victim, "airborne bare crab jumps onto target"));
        if (ticks == 100) LiquidDeathAudit.shot(mc, "crab-family.png");
        if (ticks == 130) server.execute(() -> {
            // A dead host also passes, since the mounted attack may kill it before tick 130.
            check(victim.getHealth()<before || !victim.isAlive(), "mounted crab naturally damages its host");
            check(prey.getHealth()<prey.getMaxHealth() || !prey.isAlive(), "armored crab naturally attacks target");
            // Freezing both crabs stops them moving, so the later crab count and position checks
            // are stable.
            fighter.setNoAi(true); rider.setNoAi(true);
            ServerLevel l = server.overworld();
            crabsBefore = l.getEntitiesOfClass(EldritchCrab.class, new AABB(BASE).inflate(40)).size();
            // A non-zero last-hurt-by-player time makes the next death count as a player kill for
            // vanilla drop and experience handling.
            zombie.lastHurtByPlayerTime = 100;
            zombie.hurt(zombie.damageSources().genericKill(), 1000);
        });
        if (ticks == 140) server.execute(() -> {
            ServerLevel l = server.overworld();
            List<EldritchCrab> near = l.getEntitiesOfClass(EldritchCrab.class, new AABB(BASE).inflate(40));
            // Ten ticks after the lethal hit, the zombie must be removed and the crab count must
            // be exactly one above the count taken at tick 130.
            check(zombie.isRemoved() && near.size()==crabsBefore+1, "inhabited zombie death releases exactly one crab");
            // A squared distance below 9 means within 3 blocks of the zombie's last position.
            check(near.stream().anyMatch(c -> c.hasHelm() && c.distanceToSqr(zombie) < 9), "released crab wears shell at corpse position");
            check(l.getEntitiesOfClass(ItemEntity.class, zombie.getBoundingBox().inflate(2)).stream().noneMatch(e -> e.getItem().is(Items.ROTTEN_FLESH) || e.getItem().is(PechTrades.mod("cultist_plate_helmet").getItem())), "inhabited death avoids vanilla flesh and equipment loot");
            ServerPlayer p = server.getPlayerList().getPlayer(id);
            p.getInventory().clearContent(); int slot=0;
            // Fills slots 0 and 1 with the two spawn eggs, whose ids are the entity paths plus
            // _spawn_egg.
            for (String name : List.of("eldritch_crab","inhabited_zombie")) p.getInventory().setItem(slot++, new ItemStack(BuiltInRegistries.ITEM.get(AlchemyContent.id(name+"_spawn_egg"))));
            // Sends the inventory change to the client so the following screenshots show it.
            p.containerMenu.broadcastChanges();
            // Floats a copy of the main-hand stack 2 blocks in front of the player, without
            // gravity or pickup, so the egg shows in the screenshots as a dropped item.
            ItemEntity drop = new ItemEntity(l, p.getX(), p.getY()+.5, p.getZ()+2, p.getMainHandItem().copy());
            drop.setNoGravity(true); drop.setNeverPickUp(); drop.setDeltaMovement(Vec3.ZERO); l.addFreshEntity(drop);
        });
        if (ticks == 160) LiquidDeathAudit.shot(mc, "crab-eggs-hand.png");
        if (ticks == 170) mc.setScreen(new InventoryScreen(mc.player));
        if (ticks == 180) { LiquidDeathAudit.shot(mc, "crab-eggs-inventory.png"); mc.setScreen(null); }
        if (ticks == 190) mc.options.setCameraType(CameraType.THIRD_PERSON_FRONT);
        if (ticks == 200) LiquidDeathAudit.shot(mc, "crab-eggs-third.png");
        if (ticks == 210) {
            mc.options.setCameraType(CameraType.FIRST_PERSON);
            // The renderer counters are read on the client thread; the exception is caught so the
            // summary and stop still run, while check has already recorded any failure.
            try { check(CrabClient.crabs>0 && CrabClient.zombies>0, "crab and inhabited zombie renderers used"); } catch (IllegalStateException ignored) {}
            System.out.println(failed == null ? "TC4_CRAB ALL PASS" : "TC4_CRAB FAILED " + failed);
            mc.stop();
        }
    }
}

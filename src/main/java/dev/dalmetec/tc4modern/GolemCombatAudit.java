/*
 * Runs a scripted in-game check of golem combat on the client tick, only when the system property
 * tc4modern.golemCombatAuditOnly is true. At client tick 40 it builds a walled-off stone arena on
 * the server thread, then runs direct checks of GolemCombatGoal.valid, the attack toggles, and
 * save/restore. It leaves a guard golem, a zombie, a butcher golem and cows in place for the real
 * AI to act on. Later ticks confirm the kills, open the guard's menu over the network and click a
 * toggle. Each step prints a PASS line or throws on failure, and the client stops after the last
 * step.
 */
package dev.dalmetec.tc4modern;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT)
public final class GolemCombatAudit {
    /**
     * Arena origin; every golem, mob and cleared block position is an offset from here.
     */
    static final BlockPos BASE = new BlockPos(190, 121, -90);
    /**
     * Set by setup on the server thread and read again by the tick-400 and tick-420 steps, so
     * setup must run first.
     */
    static StrawGolem guard, butcher;
    static Zombie zombie;
    /**
     * Counts client ticks only once a player exists; the fixed milestones 10, 40, 400, 420, 470
     * and 490 order the whole sequence.
     */
    static int ticks;
    /**
     * Written on the server thread at tick 400 and read on the client thread at tick 420, hence
     * volatile.
     */
    static volatile boolean done;

    /**
     * A failure throws rather than returning, so whatever thread runs the check aborts at the
     * first broken expectation.
     */
    static void check(boolean pass, String name) {
        if (!pass) throw new IllegalStateException("TC4_COMBAT FAIL " + name);
        System.out.println("TC4_COMBAT PASS " + name);
    }

    /**
     * Spawned mobs have AI off and persistence on, so they stay where placed and never despawn
     * while the golems act on them.
     */
    static <T extends LivingEntity> T spawn(ServerPlayer player, EntityType<T> type, BlockPos pos) {
        T e = type.create(player.level());
        e.moveTo(pos.getX() + .5, pos.getY(), pos.getZ() + .5, 0, 0);
        if (e instanceof Mob m) { m.setNoAi(true); m.setPersistenceRequired(); }
        player.level().addFreshEntity(e);
        return e;
    }

    /**
     * Must run on the server thread; the tick handler submits it through server.execute at tick
     * 40.
     */
    static void setup(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        player.removeAllEffects(); player.setHealth(player.getMaxHealth());
        player.setGameMode(GameType.CREATIVE);
        player.connection.teleport(BASE.getX() + 8, BASE.getY() + 4, BASE.getZ() - 7, 40, 20);
        player.getAbilities().flying = true; player.onUpdateAbilities();
        // Turning off natural spawning and discarding nearby non-player entities keeps stray mobs
        // from becoming extra targets or cows.
        level.getGameRules().getRule(GameRules.RULE_DOMOBSPAWNING).set(false, level.getServer());
        level.setDayTime(18000);
        level.getEntitiesOfClass(Entity.class, new AABB(BASE).inflate(35)).stream().filter(e -> !(e instanceof Player)).forEach(Entity::discard);
        // Clears a 35 by 13 block area to air up to three blocks high over a stone floor at y-1;
        // flag 3 updates neighbours and sends the change to clients.
        for (int x = -5; x < 30; x++) for (int z = -5; z < 8; z++) for (int y = -1; y < 4; y++)
            level.setBlock(BASE.offset(x, y, z), (y == -1 ? Blocks.STONE : Blocks.AIR).defaultBlockState(), 3);

        // The final argument is the core number that the later checks read back as 4 for the guard
        // and 9 for the butcher.
        guard = GolemHarvestAudit.golem(player, GolemMaterial.IRON, BASE, 4);
        guard.owner = player.getUUID();
        zombie = spawn(player, EntityType.ZOMBIE, BASE.offset(4, 0, 0));
        Pig pig = spawn(player, EntityType.PIG, BASE.offset(1, 0, 3));
        Creeper creeper = spawn(player, EntityType.CREEPER, BASE.offset(2, 0, 3));
        // This goal instance is used only to call valid and is never added to the golem's goal
        // selector.
        GolemCombatGoal logic = new GolemCombatGoal(guard);
        check(logic.valid(zombie) && !logic.valid(pig) && !logic.valid(creeper) && !logic.valid(player),
                "guard default hostiles only, owner safe");

        // Without upgrade 4, valid rejects creepers and every non-hostile target, which is why pig
        // and creeper only become valid here.
        guard.installUpgrade(4);
        check(logic.valid(pig) && logic.valid(creeper), "Order enables animals and creepers");
        GolemMenu menu = new GolemMenu(99, player.getInventory(), guard);
        // Buttons 80 to 83 each set one disable bit, after which even the zombie is no longer a
        // valid target.
        for (int i = 0; i < 4; i++) check(menu.clickMenuButton(player, 80 + i), "guard toggle " + i);
        check(!logic.valid(zombie) && !logic.valid(pig) && !logic.valid(creeper), "disabled attack categories enforced");
        // Clears the flags and upgrades so the guard later fights with default settings, attacking
        // hostiles only.
        menu.removed(player); guard.getEntityData().set(StrawGolem.ATTACK_FLAGS, 0); guard.restoreUpgrades(0);

        // Moved 20 blocks east to test isWithinRestriction, then put back beside the guard for the
        // live fight.
        zombie.moveTo(BASE.getX() + 20, BASE.getY(), BASE.getZ(), 0, 0);
        check(!logic.valid(zombie), "home radius bounds target");
        zombie.moveTo(BASE.getX() + 4, BASE.getY(), BASE.getZ() + .5, 0, 0);

        butcher = GolemHarvestAudit.golem(player, GolemMaterial.IRON, BASE.offset(22, 0, 0), 9);
        // Three adult cows plus a baby: enough() lets the butcher kill only while more than two
        // valid cows remain, so it stops at two.
        for (int i = 0; i < 3; i++) spawn(player, EntityType.COW, BASE.offset(23 + i, 0, 1));
        Cow baby = spawn(player, EntityType.COW, BASE.offset(24, 0, 3)); baby.setBaby(true);
        check(!new GolemCombatGoal(butcher).valid(baby), "butcher excludes babies");
        Wolf wolf = spawn(player, EntityType.WOLF, BASE.offset(23, 0, 3)); wolf.setTame(true, false);
        check(!new GolemCombatGoal(butcher).valid(wolf), "butcher excludes tame animals");

        // Round-trips the butcher through save data into a fresh StrawGolem, which is then reused
        // to test item restore from the guard.
        CompoundTag tag = new CompoundTag(); butcher.addAdditionalSaveData(tag);
        StrawGolem reloaded = new StrawGolem(Golemancy.ENTITY.get(), level);
        reloaded.readAdditionalSaveData(tag);
        check(reloaded.core() == 9, "butcher core persists");
        // 6 sets bits 2 and 4, disabling animals and players, so the check confirms the item form
        // carries attack flags as well as the core.
        guard.getEntityData().set(StrawGolem.ATTACK_FLAGS, 6);
        ItemStack saved = guard.asItem();
        reloaded.restoreItem(saved);
        check(reloaded.core() == 4 && reloaded.getEntityData().get(StrawGolem.ATTACK_FLAGS) == 6,
                "guard item preserves attack toggles");
        guard.getEntityData().set(StrawGolem.ATTACK_FLAGS, 0);
        for (String key : List.of("CoreGuard", "CoreButcher"))
            check(CrucibleRecipes.byKey().get(key) != null, "recipe " + key);
    }

    @SubscribeEvent
    static void tick(ClientTickEvent.Post event) {
        // Without this system property the handler does nothing, so normal play is unaffected.
        if (!Boolean.getBoolean("tc4modern.golemCombatAuditOnly")) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        ticks++;
        // Respawns a player who loaded in dead so mc.player can be teleported and given creative
        // mode in setup.
        if (ticks == 10 && mc.player.isDeadOrDying()) mc.player.respawn();
        IntegratedServer server = mc.getSingleplayerServer();
        UUID id = mc.player.getUUID();
        // The player is looked up by UUID on the server side because setup needs the ServerPlayer,
        // not the client player.
        if (ticks == 40) server.execute(() -> setup(server.getPlayerList().getPlayer(id)));
        // After 360 ticks of live AI, the zombie must be dead and exactly two adult cows must
        // survive within ten blocks of the butcher.
        if (ticks == 400) server.execute(() -> {
            check(!zombie.isAlive(), "guard naturally navigates and kills hostile");
            long adults = butcher.level().getEntitiesOfClass(Cow.class, new AABB(BASE.offset(22, 0, 0)).inflate(10))
                    .stream().filter(c -> c.isAlive() && !c.isBaby()).count();
            check(adults == 2, "butcher leaves two adult cows");
            done = true;
        });
        if (ticks == 420) {
            check(done, "server checks complete");
            // Screenshot is taken on the client before the menu opens, then the player is moved
            // next to the guard.
            LiquidDeathAudit.shot(mc, "golem-combat.png");
            server.execute(() -> {
                ServerPlayer player = server.getPlayerList().getPlayer(id);
                player.connection.teleport(guard.getX() + 1, guard.getY(), guard.getZ() - 1, 0, 0);
                // The buffer carries the guard's entity id so the client side can bind its screen
                // to that golem.
                player.openMenu(guard, (Consumer<RegistryFriendlyByteBuf>) buf -> buf.writeVarInt(guard.getId()));
            });
        }
        if (ticks == 470) {
            check(mc.screen instanceof GolemClient.Screen, "guard actual client menu");
            // Sends button 80 through the client game mode to the server, exercising the networked
            // toggle rather than the direct call used in setup.
            mc.gameMode.handleInventoryButtonClick(mc.player.containerMenu.containerId, 80);
        }
        if (ticks == 490) {
            // Bit 1 being set on the client-side menu's golem shows that the server-side toggle
            // reached the client.
            check(mc.player.containerMenu instanceof GolemMenu current
                    && (current.golem.getEntityData().get(StrawGolem.ATTACK_FLAGS) & 1) != 0,
                    "network guard toggle synchronized");
            LiquidDeathAudit.shot(mc, "golem-guard-settings.png");
            mc.player.closeContainer();
            System.out.println("TC4_COMBAT ALL PASS");
            mc.stop();
        }
    }
}

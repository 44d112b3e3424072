/*
 * Runs a scripted in-game check of the tentacle mobs and the primordial pearl, driven by a client
 * tick counter, when the system property tc4modern.taintacleAuditOnly is true. Each step fires on
 * a fixed tick: world changes and assertions are handed to the integrated server with
 * server.execute, while screenshots, screens and camera changes run on the client. The static
 * fields carry the spawned entities, the baseline values and the failure message from one step to
 * later ones, so the steps only make sense in tick order. At the last step the client checks run,
 * a one-line summary is printed and the client is stopped.
 */
package dev.dalmetec.tc4modern;

import java.util.UUID;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.nodes.NodeModifier;

@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT)
public final class TaintacleAudit {
    /**
     * Arena centre; every entity and block placed here is an offset from it.
     */
    static final BlockPos BASE = new BlockPos(680, 121, -90);
    /**
     * The tick counter starts once a player exists. failed is written on the server thread and
     * read on the client thread, which is why it is volatile.
     */
    static int ticks; static volatile String failed;
    /**
     * Set on the server at tick 40 and read by later steps. outside sits 25 blocks east, beyond
     * the 15-block half-width of the prepared area.
     */
    static Taintacle normal, small, giant, outside;
    /**
     * cow and start are the melee victim and its health before the attack. distant is kept for the
     * debug print. x is the normal tentacle's starting X, used by the rooted-movement check.
     */
    static Cow cow, distant; static float start; static double x;

    // Logs the result, remembers the first failure and aborts the current step on failure.
    static void check(boolean ok, String message) {
        // Recording the message before throwing lets the final summary report it even though the
        // exception ends the current server task.
        if (!ok) failed = message;
        System.out.println("TC4_TAINTACLE " + (ok ? "PASS " : "FAIL ") + message);
        if (!ok) throw new IllegalStateException(message);
    }

    static Taintacle spawn(ServerLevel level, EntityType<Taintacle> type, BlockPos pos) {
        // Pins the spawn to the block centre and marks it persistent so the mob is not despawned
        // during the run.
        Taintacle entity = type.create(level);
        entity.moveTo(pos.getX() + .5, pos.getY(), pos.getZ() + .5, 0, 0);
        entity.setPersistenceRequired();
        level.addFreshEntity(entity);
        return entity;
    }

    @SubscribeEvent static void tick(ClientTickEvent.Post ev) {
        // Without the property, the handler does nothing on every tick.
        if (!Boolean.getBoolean("tc4modern.taintacleAuditOnly")) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        IntegratedServer server = mc.getSingleplayerServer();
        UUID id = mc.player.getUUID();
        // Counting starts only after the player check, so tick 40 is 40 ticks after a player first
        // exists.
        ++ticks;
        // Setup and first assertions. The player is placed 10 blocks north of BASE and 2 above it,
        // in creative flight, with the time set to 6000.
        if (ticks == 40) server.execute(() -> {
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            ServerLevel level = server.overworld();
            player.teleportTo(level, BASE.getX() + .5, BASE.getY() + 2, BASE.getZ() - 10, 0, 12);
            player.setGameMode(GameType.CREATIVE); player.getAbilities().flying = true; player.onUpdateAbilities(); level.setDayTime(6000);
            // Removes leftover non-player entities within 48 blocks so earlier runs cannot affect
            // the counts.
            level.getEntitiesOfClass(Entity.class, new AABB(BASE).inflate(48), e -> !(e instanceof Player)).forEach(Entity::discard);
            // Prepares a 31 by 24 column area (dx -15..15, dz -5..18). Each column gets
            // TaintBiomes.spread, a stone floor at y-1 and air from y 0 to 9.
            for (int dx = -15; dx <= 15; ++dx) for (int dz = -5; dz <= 18; ++dz) {
                BlockPos pos = BASE.offset(dx, 0, dz);
                TaintBiomes.spread(level, pos);
                for (int y = -1; y <= 9; ++y)
                    level.setBlock(pos.offset(0, y, 0), (y == -1 ? Blocks.STONE : Blocks.AIR).defaultBlockState(), 3);
            }
            normal = spawn(level, TaintacleContent.NORMAL.get(), BASE);
            small = spawn(level, TaintacleContent.SMALL.get(), BASE.offset(-4, 0, 0));
            giant = spawn(level, TaintacleContent.GIANT.get(), BASE.offset(6, 0, 5));
            // No floor is placed at dx 25, and disabling gravity keeps this tentacle at BASE
            // height.
            outside = spawn(level, TaintacleContent.NORMAL.get(), BASE.offset(25, 0, 0)); outside.setNoGravity(true);
            x = normal.getX();
            check(ResearchClues.matchesItemTrigger("PRIMPEARL", "tc4modern:primordial_pearl")
                && BasicsBookRecipes.researchIcon("PRIMPEARL") != null, "pearl research clue and book icon");
            // The sum must equal 96, which is six primals at 16 each.
            check(AspectTable.get("tc4modern:primordial_pearl").values().stream().mapToInt(Integer::intValue).sum() == 96,
                "pearl six primal aspects at 16 each");
            check(ScanTarget.entity(normal).aspects().get("vitium") == 3 && ScanTarget.entity(small).aspects().get("vitium") == 1, "original tentacle scan aspects");
            check(normal.getMaxHealth() == 50 && small.getMaxHealth() == 8 && giant.getMaxHealth() == 125, "original health 50/8/125");
            check(normal.getBbHeight() == 3 && small.getBbHeight() == 1 && giant.getBbHeight() == 6, "original dimensions");
            // Asks for 3 blocks sideways and 2 up. The check after it expects X and Y to stay
            // exactly where they were.
            normal.move(MoverType.SELF, new Vec3(3, 2, 3));
            check(normal.getX() == x && normal.getY() == BASE.getY(), "rooted movement rejects horizontal motion and ascent");
            cow = EntityType.COW.create(level);
            // The cow stands one block south of the normal tentacle with AI off, so only the
            // tentacle's own attack can change its health.
            cow.moveTo(normal.getX(), BASE.getY(), normal.getZ() + 1, 0, 0); cow.setNoAi(true); level.addFreshEntity(cow);
            start = cow.getHealth();
        });
        if (ticks == 100) LiquidDeathAudit.shot(mc, "taintacle-family.png");
        // Sixty ticks after setup, the attack and environment results are checked, then the
        // distant-target and giant tests start.
        if (ticks == 120) server.execute(() -> {
            check(cow.getHealth() < start || !cow.isAlive(), "natural close attack");
            // Of the three, only outside stands outside the spread area. Its 50 health is compared
            // with normal, which must stay at full.
            check(outside.getHealth() < 50, "damage outside taint biome");
            check(normal.getHealth() == 50, "tainted biome protects normal from environmental damage");
            ServerLevel level = server.overworld();
            cow.discard(); giant.setNoAi(true);
            Cow target = EntityType.COW.create(level);
            target.moveTo(BASE.getX() + .5, BASE.getY(), BASE.getZ() + 7.5, 0, 0); target.setNoAi(true); level.addFreshEntity(target);
            // The target stands 7 blocks south of BASE, on taint fibres and flagged on the ground.
            // Its 200 health keeps it alive long enough for a summon.
            level.setBlock(target.blockPosition(), TC4Modern.TAINT_FIBRES.get().defaultBlockState(), 3); target.setOnGround(true);
            normal.setTarget(target); distant = target; target.getAttribute(Attributes.MAX_HEALTH).setBaseValue(200); target.setHealth(200);
            giant.hurt(giant.damageSources().generic(), 80);
            // With 125 health, an 80-point hit capped at 35 leaves 90, so at least 90 shows the
            // cap applied.
            check(giant.anger() > 0 && giant.getHealth() >= 90, "giant caps large hit at 35 and enrages");
        });
        if (ticks == 150) server.execute(() -> System.out.println("TC4_TAINTACLE DEBUG target=" + normal.getTarget()
            + " ground=" + distant.onGround() + " pos=" + distant.position() + " block=" + distant.level().getBlockState(distant.blockPosition())
            + " biome=" + distant.level().getBiome(distant.blockPosition()) + " cooldown=" + normal.attackTicks));
        // Looks within 2 blocks of the target's position for a small tentacle.
        if (ticks == 190) server.execute(() -> check(!server.overworld().getEntitiesOfClass(Taintacle.class, new AABB(BASE.offset(0, 0, 7)).inflate(2), Taintacle::small).isEmpty(),
            "distant grounded target summons small tentacle"));
        if (ticks == 210) LiquidDeathAudit.shot(mc, "taintacle-anger.png");
        // The small tentacle spawned at tick 40 is 230 ticks old by tick 270, past the 200-tick
        // lifetime.
        if (ticks == 270) server.execute(() -> check(!small.isAlive(), "small lifetime expires after 200 ticks"));
        if (ticks == 290) server.execute(() -> {
            ServerLevel level = server.overworld(); ServerPlayer player = server.getPlayerList().getPlayer(id);
            Taintacle g1 = spawn(level, TaintacleContent.GIANT.get(), BASE.offset(-10, 0, 10));
            Taintacle g2 = spawn(level, TaintacleContent.GIANT.get(), BASE.offset(-10, 0, 12));
            // The original giant is removed first, so g2 is the only other giant when g1 dies.
            giant.discard(); g1.setHealth(0); g1.die(g1.damageSources().generic());
            check(level.getEntitiesOfClass(ItemEntity.class, new AABB(BASE).inflate(30), e -> e.getItem().is(TaintacleContent.PEARL.get())).isEmpty(), "no pearl while another giant remains");
            g2.setHealth(0); g2.die(g2.damageSources().generic());
            check(level.getEntitiesOfClass(ItemEntity.class, new AABB(BASE).inflate(30), e -> e.getItem().is(TaintacleContent.PEARL.get())).size() == 1,
                "last giant drops exactly one primordial pearl");
            BlockPos pos = BASE.offset(-8, 1, -3); level.setBlock(pos, TC4Modern.AURA_NODE.get().defaultBlockState(), 3);
            AuraNodeEntity node = (AuraNodeEntity) level.getBlockEntity(pos);
            // Fills each primal to 100 in both current and base vis, giving the range check after
            // the pearl use a known start.
            for (Aspect a : Aspect.getPrimalAspects()) { node.reservoir.aspects.add(a, 100); node.reservoir.aspectsBase.add(a, 100); }
            node.reservoir.modifier = NodeModifier.FADING;
            ItemStack stack = new ItemStack(TaintacleContent.PEARL.get(), 2); player.setItemInHand(InteractionHand.MAIN_HAND, stack);
            InteractionResult result = stack.getItem().onItemUseFirst(stack, new UseOnContext(player,
                InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false)));
            // A stack of 2 must drop to 1, even though the player is in creative.
            check(result.consumesAction() && stack.getCount() == 1, "pearl node use consumes one even in creative");
            for (Aspect a : Aspect.getPrimalAspects())
                check(node.reservoir.getNodeVisBase(a) >= 98 && node.reservoir.getNodeVisBase(a) <= (ResearchProgress.completed(player.getPersistentData()).contains("PRIMNODE") ? 106 : 103), "original node base delta " + a.getTag());
            // Leaves exactly one pearl in the selected hotbar slot for the held-item screenshot.
            player.getInventory().clearContent(); player.getInventory().setItem(0, new ItemStack(TaintacleContent.PEARL.get()));
            player.getInventory().selected = 0;
            ItemEntity drop = new ItemEntity(level, player.getX(), player.getY(), player.getZ() + 2, new ItemStack(TaintacleContent.PEARL.get()));
            // Never-pickup and no gravity keep the pearl floating in view instead of entering the
            // inventory.
            drop.setNoGravity(true); drop.setNeverPickUp(); level.addFreshEntity(drop);
            player.containerMenu.broadcastChanges();
        });
        // Resets the player's position and motion, then spawns a fresh floating pearl half a block
        // higher for the screenshots that follow.
        if (ticks == 305) server.execute(() -> {
            ServerPlayer player = server.getPlayerList().getPlayer(id); player.setDeltaMovement(Vec3.ZERO);
            player.teleportTo(server.overworld(), BASE.getX() + .5, BASE.getY() + 2, BASE.getZ() - 10, 0, 12);
            player.getAbilities().flying = true; player.onUpdateAbilities();
            ItemEntity drop = new ItemEntity(player.level(), player.getX(), player.getY() + .5, player.getZ() + 2, new ItemStack(TaintacleContent.PEARL.get()));
            drop.setDeltaMovement(Vec3.ZERO); drop.setNoGravity(true); drop.setNeverPickUp(); player.level().addFreshEntity(drop);
        });
        if (ticks == 320) LiquidDeathAudit.shot(mc, "taintacle-pearl-hand.png");
        if (ticks == 330) mc.setScreen(new InventoryScreen(mc.player));
        if (ticks == 345) { LiquidDeathAudit.shot(mc, "taintacle-pearl-inventory.png"); mc.setScreen(null); }
        if (ticks == 350) mc.options.setCameraType(CameraType.THIRD_PERSON_FRONT);
        if (ticks == 355) LiquidDeathAudit.shot(mc, "taintacle-pearl-third-person.png");
        if (ticks == 359) mc.options.setCameraType(CameraType.FIRST_PERSON);
        // These checks run on the client. The try catches check's exception so the summary line
        // and mc.stop still run.
        if (ticks == 360) { try { check(TaintacleClient.rendered > 0, "client renderer used");
            check(mc.getResourceManager().getResource(AlchemyContent.id("textures/models/taintacle.png")).isPresent(), "original texture imported");
            } catch (IllegalStateException e) { /* failed already holds the message for the summary */ }
            System.out.println(failed == null ? "TC4_TAINTACLE ALL PASS" : "TC4_TAINTACLE FAILED " + failed); mc.stop();
        }
    }
}

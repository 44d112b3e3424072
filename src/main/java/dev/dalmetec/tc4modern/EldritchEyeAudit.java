/*
 * A client-side self-test that runs only when the system property tc4modern.eldritchEyeAuditOnly
 * is true. It drives the integrated server through a scripted altar scenario and prints PASS/FAIL
 * lines. The tick handler counts client ticks once a player exists and hands work to the server
 * thread: at 100 it builds an arena and exercises eye insertion, persistence and recipe lookup; at
 * 180 it takes a screenshot; at 650 it counts guardians; at 675 it prints a summary and stops the
 * client. Failures are recorded in a shared volatile field that the summary reads.
 */
package dev.dalmetec.tc4modern;

import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import thaumcraft.api.entities.IEldritchMob;

@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT)
final class EldritchEyeAudit {
    static final BlockPos BASE = new BlockPos(880, 121, -90);
    /**
     * The altar sits three blocks along +z from the arena base.
     */
    static final BlockPos ALTAR = BASE.offset(0, 0, 3);
    static int ticks;
    /**
     * Holds the most recent failure message, or null if every check passed; volatile because
     * server-thread tasks write it and the client thread reads it.
     */
    static volatile String failed;

    /**
     * Prints every result, but only the last failure message is kept for the summary.
     */
    static void check(boolean yes, String message) {
        if (!yes) failed = message;
        System.out.println("TC4_EYE " + (yes ? "PASS " : "FAIL ") + message);
    }

    static void setup(ServerPlayer player) {
        var level = player.serverLevel();
        player.setGameMode(GameType.CREATIVE);
        player.getAbilities().flying = true;
        player.onUpdateAbilities();
        player.getInventory().clearContent();
        level.setDayTime(18000);
        player.server.setDifficulty(Difficulty.NORMAL, true);
        // Non-players within 40 blocks are discarded, so the later guardian count only sees
        // entities spawned after setup.
        level.getEntitiesOfClass(Entity.class, new AABB(BASE).inflate(40))
                .stream().filter(e -> !(e instanceof Player)).forEach(Entity::discard);
        // Lays a 27×27 smooth-stone floor one block below the base and clears five layers of air
        // above it; flag 3 sends block updates and notifies clients.
        for (int x = -13; x <= 13; x++) for (int z = -13; z <= 13; z++) for (int y = -1; y < 5; y++) {
            level.setBlock(BASE.offset(x, y, z), (y == -1 ? Blocks.SMOOTH_STONE : Blocks.AIR)
                    .defaultBlockState(), 3);
        }
        level.setBlock(ALTAR, CrimsonContent.ALTAR.get().defaultBlockState(), 3);
        // The cast assumes the altar block created a CrimsonAltarEntity at that position.
        var altar = (CrimsonAltarEntity) level.getBlockEntity(ALTAR);
        var eye = new ItemStack(WarpEntities.ELDRITCH_EYE.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, eye);
        var hit = new BlockHitResult(Vec3.atCenterOf(ALTAR), Direction.UP, ALTAR, false);

        // Sneaking is toggled on only for this one use, so the insertions that follow are made
        // standing.
        player.setShiftKeyDown(true);
        level.getBlockState(ALTAR).useItemOn(eye, level, player, InteractionHand.MAIN_HAND, hit);
        player.setShiftKeyDown(false);
        check(altar.getEyes() == 0 && !eye.isEmpty(), "sneaking does not insert an eye");

        // Each use gets a fresh stack, so the eye count should reach a+1 and the stack should be
        // emptied even though the player is in creative mode.
        for (int a = 0; a < 4; a++) {
            eye = new ItemStack(WarpEntities.ELDRITCH_EYE.get());
            player.setItemInHand(InteractionHand.MAIN_HAND, eye);
            level.getBlockState(ALTAR).useItemOn(eye, level, player, InteractionHand.MAIN_HAND, hit);
            check(altar.getEyes() == a + 1 && eye.isEmpty(), "eye " + (a + 1) + " inserts and consumes even in creative");
        }
        // At four eyes the altar must refuse a fifth, leaving the count at 4 and the stack
        // untouched.
        eye = new ItemStack(WarpEntities.ELDRITCH_EYE.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, eye);
        level.getBlockState(ALTAR).useItemOn(eye, level, player, InteractionHand.MAIN_HAND, hit);
        check(altar.getEyes() == 4 && !eye.isEmpty(), "fifth eye rejected");

        // Round trip: the saved tag is loaded into a new altar entity, and both its eye count and
        // its client update tag must read 4.
        var tag = altar.saveWithoutMetadata(level.registryAccess());
        check(tag.getBoolean("spawner") && tag.getByte("spawntype") == 1, "third eye enables guardian spawning");
        var copy = new CrimsonAltarEntity(ALTAR, level.getBlockState(ALTAR));
        copy.loadWithComponents(tag, level.registryAccess());
        check(copy.getEyes() == 4 && copy.getUpdateTag(level.registryAccess()).getByte("eyes") == 4,
                "eyes persist and sync to client");

        // orElseThrow throws if the recipe is missing, which the caller's catch turns into a
        // failure message.
        var recipe = InfusionItemRecipes.all().stream().filter(r -> r.key().equals("EldritchEye"))
                .findFirst().orElseThrow();
        check(recipe.instability() == 5 && recipe.central().get() == Items.ENDER_EYE &&
                InfusionItemRecipes.match(recipe.componentStacks(), new ItemStack(Items.ENDER_EYE), Set.of("OCULUS")) == recipe,
                "original research-gated infusion resolves");
        check(BasicsBookRecipes.researchIcon("OCULUS") != null, "OCULUS research icon");
        // Places the player facing the altar for the screenshot taken at tick 180.
        player.connection.teleport(BASE.getX() + 2, BASE.getY() + 1.2, BASE.getZ(), 30, 20);
        player.containerMenu.broadcastChanges();
    }

    @SubscribeEvent
    static void tick(ClientTickEvent.Post event) {
        // The property is read every tick; without it the handler does nothing.
        if (!Boolean.getBoolean("tc4modern.eldritchEyeAuditOnly")) return;
        var mc = Minecraft.getInstance();
        if (mc.player == null) return;
        ticks++;
        var server = mc.getSingleplayerServer();
        var id = mc.player.getUUID();
        // Setup runs on the server thread, and any exception is stored in failed instead of ending
        // the run.
        if (ticks == 100) server.execute(() -> {
            try { setup(server.getPlayerList().getPlayer(id)); }
            catch (Exception ex) { failed = ex.toString(); ex.printStackTrace(); }
        });
        if (ticks == 180) LiquidDeathAudit.shot(mc, "eldritch-eye-altar.png");
        // Gives the altar the 550 ticks since setup to spawn its guardian, then requires exactly
        // one that keeps a home restriction and the eldritch interface.
        if (ticks == 650) server.execute(() -> {
            try {
                var level = server.getPlayerList().getPlayer(id).serverLevel();
                var guardians = level.getEntitiesOfClass(EldritchGuardian.class, new AABB(BASE).inflate(40));
                check(guardians.size() == 1, "altar naturally spawns exactly one nearby guardian: " + guardians.size());
                check(guardians.stream().allMatch(g -> g.hasRestriction() && g instanceof IEldritchMob),
                        "guardian keeps altar home and eldritch identity");
            } catch (Exception ex) { failed = ex.toString(); ex.printStackTrace(); }
        });
        // Prints the overall result and shuts the client down, ending the run.
        if (ticks == 675) {
            System.out.println(failed == null ? "TC4_EYE ALL PASS" : "TC4_EYE FAILED " + failed);
            mc.stop();
        }
    }
}

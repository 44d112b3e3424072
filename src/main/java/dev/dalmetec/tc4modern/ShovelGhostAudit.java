/*
 * Runs a timed client-side script that checks the elemental shovel places dirt as a 3x3 patch. The
 * counter in ticks drives three milestones: at 80 the server thread builds the test area and
 * equips the player; at 140 the client right-clicks the floor; at 200 both sides count dirt, a
 * screenshot is taken and the game stops. The flag in ready is set on the server thread and read
 * on the client thread, so the 60-tick gaps are what let each step land before the next.
 */
package dev.dalmetec.tc4modern;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Shovel 3x3 placement check, run on the client only when the
 * shovelGhostAuditOnly property is set: prepares a 7x7 dirt floor with air
 * above, gives the player the shovel and a stack of dirt, right-clicks the
 * center, then checks that server and client both see 3x3 dirt, takes a
 * screenshot and stops the game.
 */
@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT)
final class ShovelGhostAudit
{
    /**
     * Counts client ticks only while a player and level exist, so milestones are measured from
     * joining the world.
     */
    static int ticks;
    /**
     * Volatile because prepare writes it on the server thread while tick reads it on the client
     * thread.
     */
    static volatile boolean ready;
    /**
     * Test area sits 20 blocks west and north of InfusionAudit.POS.
     */
    static final BlockPos ORIGIN = InfusionAudit.POS.offset(-20, 0, -20);

    /**
     * A failure throws and so aborts any checks after it; a pass only logs.
     */
    static void check(final boolean condition, final String what)
    {
        if (!condition)
        {
            throw new IllegalStateException("TC4_SHOVEL FAIL " + what);
        }
        System.out.println("TC4_SHOVEL PASS " + what);
    }

    /**
     * Must run on the server thread, which is why tick schedules it through server.execute.
     */
    static void prepare(final ServerPlayer player)
    {
        var level = player.serverLevel();
        player.setGameMode(GameType.SURVIVAL);
        // Clears a 7x7 column from one below ORIGIN up to four above: dy -1 becomes dirt, dy 0 to
        // 4 air, 294 blocks in all. Flag 3 updates neighbours and sends the change to clients.
        for (int dx = -3; dx <= 3; dx++)
        {
            for (int dz = -3; dz <= 3; dz++)
            {
                for (int dy = -1; dy <= 4; dy++)
                {
                    level.setBlock(ORIGIN.offset(dx, dy, dz),
                        dy == -1 ? Blocks.DIRT.defaultBlockState() : Blocks.AIR.defaultBlockState(), 3);
                }
            }
        }
        player.getInventory().clearContent();
        // Selects hotbar slot 0 so the shovel is the main-hand item; the dirt goes in slot 2.
        player.getInventory().selected = 0;
        player.getInventory().setItem(0, new ItemStack(ElementalTools.item("shovel")));
        player.getInventory().setItem(2, new ItemStack(Items.DIRT, 64));
        // Flying keeps the player at the teleport spot instead of falling into the cleared area.
        player.getAbilities().mayfly = true;
        player.getAbilities().flying = true;
        player.onUpdateAbilities();
        // 2.5 blocks north of the center, looking down towards it.
        player.connection.teleport(ORIGIN.getX() + 0.5, ORIGIN.getY() + 2, ORIGIN.getZ() - 2.5, 0.0F, 50.0F);
        // Set last, so it is true only once every setup step has run.
        ready = true;
    }

    @SubscribeEvent
    static void tick(final ClientTickEvent.Post event)
    {
        if (!Boolean.getBoolean("tc4modern.shovelGhostAuditOnly"))
        {
            return;
        }
        var mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null)
        {
            return;
        }
        ticks++;
        // The integrated server of a singleplayer world; the script reads its overworld directly.
        var server = mc.getSingleplayerServer();
        var id = mc.player.getUUID();
        if (ticks == 80)
        {
            // The player is looked up by UUID when the task runs on the server, not on the client
            // thread.
            server.execute(()-> prepare(server.getPlayerList().getPlayer(id)));
        }
        if (ticks == 140)
        {
            // Fails if prepare has not run yet or the shovel has not synced to the client's main
            // hand.
            check(ready && mc.player.getMainHandItem().getItem() == ElementalTools.item("shovel"),
                "client holds the shovel");
            // Hits the top face of the dirt floor block under ORIGIN, so placement targets the
            // ORIGIN layer.
            var center = ORIGIN.below();
            mc.gameMode.useItemOn(mc.player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(center).add(0, 0.5, 0), Direction.UP, center, false));
        }
        if (ticks == 200)
        {
            // Counts dirt in the 3x3 around ORIGIN on each side; 9 means the full patch.
            int server9 = 0;
            int client9 = 0;
            for (int dx = -1; dx <= 1; dx++)
            {
                for (int dz = -1; dz <= 1; dz++)
                {
                    var pos = ORIGIN.offset(dx, 0, dz);
                    if (server.overworld().getBlockState(pos).is(Blocks.DIRT))
                    {
                        server9++;
                    }
                    if (mc.level.getBlockState(pos).is(Blocks.DIRT))
                    {
                        client9++;
                    }
                }
            }
            // Screenshot and stop come before the checks, so both still happen if a check throws.
            LiquidDeathAudit.shot(mc, "shovel-3x3.png");
            mc.stop();
            check(server9 == 9, "server placed 3x3 dirt (" + server9 + ")");
            check(client9 == 9, "client sees all 3x3 dirt (" + client9 + ")");
        }
    }
}

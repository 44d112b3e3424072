/*
 * Stages a fixed scene in single-player and captures screenshots of it, but only when the JVM
 * system property tc4modern.renderFixShowOnly is true. Each client tick after a player exists
 * advances a counter, and certain counter values trigger steps. At 100 a task on the integrated
 * server thread clears the area, places blocks and golems and moves the player. Screenshots follow
 * at 150, 175 and 215, with a second camera move at 155 in between, and the client stops after the
 * last one.
 */
package dev.dalmetec.tc4modern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/** Scripted client show: builds a row of lit blocks, a door, a workbench with a wand and two golems, then takes screenshots */
@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT)
public final class RenderFixShow {
    /**
     * Anchor position for every placed block, entity query and camera move below.
     */
    static final BlockPos BASE = new BlockPos(760, 121, -90);
    /**
     * Counts only ticks with a player present, so the schedule starts once the world has loaded.
     */
    static int ticks;

    static BlockState block(String id) {
        return BuiltInRegistries.BLOCK.get(AlchemyContent.id(id)).defaultBlockState();
    }

    @SubscribeEvent static void tick(ClientTickEvent.Post event) {
        if(!Boolean.getBoolean("tc4modern.renderFixShowOnly")) return;
        Minecraft mc = Minecraft.getInstance();
        if(mc.player == null) return;
        ticks++;
        IntegratedServer server = mc.getSingleplayerServer();
        var id = mc.player.getUUID();
        // The world edits run through server.execute so they happen on the server thread; the
        // lambda looks the player up again by UUID to get the server-side ServerPlayer.
        if(ticks == 100) server.execute(() -> {
            ServerPlayer player = server.getPlayerList().getPlayer(id); var level = server.overworld();
            if(player.level() != server.overworld()) player.teleportTo(server.overworld(), BASE.getX(), BASE.getY(), BASE.getZ(), 0F, 0F);
            player.setGameMode(GameType.CREATIVE); player.getAbilities().flying = true; player.onUpdateAbilities(); level.setDayTime(6000L);
            // Removes every non-player entity within 12 blocks of BASE, including golems left by
            // an earlier run.
            level.getEntitiesOfClass(Entity.class, new AABB(BASE).inflate(12)).stream()
                .filter(e -> !(e instanceof Player)).forEach(Entity::discard);
            // Clears a box of 17 × 11 × 6 blocks (x −8..8, z −4..6, y −1..4), with grass at y −1
            // as the floor and air above it; flag 3 notifies neighbours and sends the change to
            // clients.
            for(int x = -8; x <= 8; x++) for(int z = -4; z <= 6; z++) for(int y = -1; y < 5; y++)
                level.setBlock(BASE.offset(x, y, z), (y == -1 ? Blocks.GRASS_BLOCK : Blocks.AIR).defaultBlockState(), 3);
            String[] row = {"lamp_growth", "lamp_fertility", "arcane_lamp", "candle_4", "candle_14", "arcane_pedestal", "mnemonic_matrix", "wand_pedestal", "greatwood_leaves"};
            for(int i = 0; i < row.length; i++) {
                // Lit-capable blocks such as the lamps are switched on so their lit model is
                // shown; the others keep their default state.
                BlockState state = block(row[i]); if(state.hasProperty(BlockStateProperties.LIT)) state = state.setValue(BlockStateProperties.LIT, true);
                // The offset works out to −6 + i, so the nine entries fill x −6 through 2 at z 2,
                // leaving x 3 free for the door and x 5 for the workbench.
                level.setBlock(BASE.offset(-6 + i * 1 + i / 2 * 0, 0, 2), state, 3);
            }
            level.setBlock(BASE.offset(3, 0, 2), WardedArcana.DOOR.get().defaultBlockState(), 3);
            // A door is two blocks, so the upper half is placed separately with DOUBLE_BLOCK_HALF
            // set to UPPER.
            level.setBlock(BASE.offset(3, 1, 2), WardedArcana.DOOR.get().defaultBlockState().setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.UPPER), 3);
            level.setBlock(BASE.offset(5, 0, 2), TC4Modern.ARCANE_WORKBENCH.get().defaultBlockState(), 3);
            // Slot 9 of the workbench gets a wand built from gold caps and a greatwood rod, so the
            // workbench renders with a wand on it.
            if(level.getBlockEntity(BASE.offset(5, 0, 2)) instanceof ArcaneWorkbenchEntity workbench)
                workbench.inventory.setItem(9, WandParts.make(WandParts.CAPS.get("gold"), WandParts.RODDEFS.get("greatwood")));
            GolemHarvestAudit.golem(player, GolemMaterial.IRON, BASE.offset(-2, 0, 4), -1);
            GolemHarvestAudit.golem(player, GolemMaterial.THAUMIUM, BASE.offset(0, 0, 4), -1);
            // Puts the camera half a block west and 2.5 blocks north of BASE, facing south and
            // pitched 22° down, so the row and golems are in view.
            player.connection.teleport(BASE.getX() - .5, BASE.getY() + 1.6, BASE.getZ() - 2.5, 0F, 22F);
        });
        if(ticks == 150) {
            // Runs 50 ticks after the setup was queued, and prints each nearby golem's material
            // and displayed name next to the screenshot.
            LiquidDeathAudit.shot(mc, "renderfix-row.png");
            for(var golem : mc.level.getEntitiesOfClass(StrawGolem.class, new AABB(BASE).inflate(8)))
                System.out.println("TC4_RENDERFIX golem name " + golem.material() + " -> " + golem.getName().getString());
        }
        // Moves the camera to just above the workbench at x + 5.5 and pitches it 35° down for the
        // two wand shots.
        if(ticks == 155) server.execute(() -> server.getPlayerList().getPlayer(id).connection.teleport(BASE.getX() + 5.5, BASE.getY() + 1.5, BASE.getZ() + .6, 0F, 35F));
        if(ticks == 175) LiquidDeathAudit.shot(mc, "renderfix-wand-a.png");
        // The DONE marker on stdout is printed just before the client shuts down.
        if(ticks == 215) { LiquidDeathAudit.shot(mc, "renderfix-wand-b.png"); System.out.println("TC4_RENDERFIX DONE"); mc.stop(); }
    }
}

package dev.dalmetec.tc4modern;

import net.minecraft.world.entity.EquipmentSlot;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.aspects.AspectList;

/**
 * Visual audit for the goggles in-world aspect tags and the Baubles screen: on
 * login the server builds a small platform with an aura node, a Deconstructor
 * and infused stones, fills hotbar and bauble slots, discovers all primals and
 * gives the player goggles; the client screenshots the view with the helmet on
 * and again with it off, logging the target and tag scale, then shots the
 * Baubles and inventory screens. Zero cost without the property.
 */
@EventBusSubscriber(modid = "tc4modern")
public final class GogglesClientAudit {
    static boolean enabled() {
        return Boolean.getBoolean("tc4modern.gogglesAudit");
    }

    /**
     * Registered on both sides; the ServerPlayer check limits this setup to the server side.
     */
    @SubscribeEvent
    public static void joined(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedInEvent event) {
        if (!enabled() || !(event.getEntity() instanceof net.minecraft.server.level.ServerPlayer player)) {
            return;
        }
        var level = player.serverLevel();
        player.setGameMode(net.minecraft.world.level.GameType.CREATIVE);
        // Fixed time 6000 with the daylight cycle off, so every shot has the same lighting.
        level.setDayTime(6000L);
        level.getGameRules().getRule(net.minecraft.world.level.GameRules.RULE_DAYLIGHT)
                .set(false, level.getServer());
        // Clears a 9x9 area (x -4..4, z -2..6): a stone floor at y 199 and four air layers from y
        // 200 up.
        net.minecraft.core.BlockPos base = new net.minecraft.core.BlockPos(0, 200, 0);
        for (int x = -4; x <= 4; x++) {
            for (int z = -2; z <= 6; z++) {
                level.setBlock(base.offset(x, -1, z), net.minecraft.world.level.block.Blocks.STONE.defaultBlockState(), 3);
                for (int y = 0; y < 4; y++) {
                    level.setBlock(base.offset(x, y, z), net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3);
                }
            }
        }
        // an aura node in front of the player holding every primal plus two compounds
        net.minecraft.core.BlockPos nodePos = base.offset(0, 1, 3);
        level.setBlock(nodePos, TC4Modern.AURA_NODE.get().defaultBlockState(), 3);
        // The cast throws if the placed block does not create an AuraNodeEntity.
        AuraNodeEntity node = (AuraNodeEntity) level.getBlockEntity(nodePos);
        AspectList aspects = new AspectList();
        for (Aspect primal : Aspect.getPrimalAspects()) {
            // Each primal's amount depends on its tag length, so a 5-letter tag shows 25.
            aspects.add(primal, 20 + primal.getTag().length());
        }
        // With six primals this gives eight tags, so the goggles draw a row of five and a row of
        // three.
        aspects.add(Aspect.MAGIC, 12).add(Aspect.PLANT, 7);
        node.reservoir.aspects = aspects;
        // A separate copy, so the base does not alias the live list.
        node.reservoir.aspectsBase = aspects.copy();
        node.changed();
        // a Deconstructor holding a stack of oak logs
        net.minecraft.core.BlockPos tablePos = base.offset(-1, 0, 2);
        level.setBlock(tablePos, BasicsContent.DECONSTRUCTOR.get().defaultBlockState(), 3);
        if (level.getBlockEntity(tablePos) instanceof DeconstructorEntity table) {
            table.setItem(0, new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.OAK_LOG, 64));
            table.state.aspect = Aspect.TREE;
            table.changed();
        }
        // three infused stones beside the Deconstructor
        var registry = net.minecraft.core.registries.BuiltInRegistries.BLOCK;
        level.setBlock(base.offset(1, 0, 2),
                registry.get(AlchemyContent.id("air_infused_stone")).defaultBlockState(), 3);
        level.setBlock(base.offset(2, 0, 2),
                registry.get(AlchemyContent.id("fire_infused_stone")).defaultBlockState(), 3);
        level.setBlock(base.offset(2, 0, 3),
                registry.get(AlchemyContent.id("order_infused_stone")).defaultBlockState(), 3);
        // hotbar: the Deconstructor and the Alembic
        player.getInventory().setItem(0, new net.minecraft.world.item.ItemStack(BasicsContent.DECONSTRUCTOR.get()));
        player.getInventory().setItem(1,
                new net.minecraft.world.item.ItemStack(EssentiaDevices.ALEMBIC.get()));
        // Selects slot 0, the Deconstructor.
        player.getInventory().selected = 0;
        // bauble slots: a Lesser Amulet of Vis and a Miner's Ring; a Focus Pouch
        // and a second ring go into the inventory
        var baubles = BaublesInventory.of(player);
        baubles.setItem(0, new net.minecraft.world.item.ItemStack(
                net.minecraft.core.registries.BuiltInRegistries.ITEM
                        .get(AlchemyContent.id("vis_amulet_lesser"))));
        baubles.setItem(1, new net.minecraft.world.item.ItemStack(MinersRingItem.RING.get()));
        player.getInventory().setItem(2,
                new net.minecraft.world.item.ItemStack(net.minecraft.core.registries.BuiltInRegistries.ITEM
                        .get(AlchemyContent.id("focus_pouch"))));
        player.getInventory().setItem(3, new net.minecraft.world.item.ItemStack(MinersRingItem.RING.get()));
        // discover the primals so the tag row shows real aspect icons
        java.util.HashMap<String, Integer> known = new java.util.HashMap<>();
        for (Aspect primal : Aspect.getPrimalAspects()) {
            known.put(primal.getTag(), 1);
        }
        // Only the primals are discovered; MAGIC and PLANT draw with the unknown icon unless the
        // player already knows them.
        ResearchKnowledge.discover(player.getPersistentData(), "goggles_audit", known);
        ThaumometerItem.sync(player, "");
        player.setItemSlot(EquipmentSlot.HEAD, new net.minecraft.world.item.ItemStack(TC4Modern.GOGGLES.get()));
        double eye = base.getY() + player.getEyeHeight();
        // Yaw 0 faces +Z toward the node. Standing eye height 1.62 gives 201.62 against a node
        // centre of 201.5, so the pitch is atan2(0.12, 2.5), about 2.7 degrees down.
        float pitch = (float) Math.toDegrees(Math.atan2(eye - (nodePos.getY() + 0.5), 2.5));
        player.connection.teleport(base.getX() + 0.5, base.getY(), base.getZ() + 0.5, 0f, pitch);
        System.out.println("TC4_GOGGLES_AUDIT ready node=" + nodePos);
    }

    @EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT)
    static final class Client {
        /**
         * Counts only ticks spent in a world, so the schedule below is measured from joining.
         */
        private static int ticks;

        @SubscribeEvent
        static void tick(net.neoforged.neoforge.client.event.ClientTickEvent.Post event) {
            if (!enabled()) {
                return;
            }
            var mc = net.minecraft.client.Minecraft.getInstance();
            if (mc.player == null || mc.level == null) {
                return;
            }
            ticks++;
            // Relative to the working directory, not the game directory.
            java.nio.file.Path out = java.nio.file.Path.of("goggles-audit");
            try {
                java.nio.file.Files.createDirectories(out);
                // Tick 200 shoots with the helmet on. The server then removes it, and tick 260
                // shoots without it, leaving 60 ticks for the change to reach the client.
                if (ticks == 200 || ticks == 260) {
                    String name = ticks == 200 ? "goggles-on.png" : "goggles-off.png";
                    var hit = mc.hitResult;
                    String target = hit instanceof net.minecraft.world.phys.BlockHitResult block
                            ? mc.level.getBlockState(block.getBlockPos()).toString() : String.valueOf(hit);
                    try (var image = net.minecraft.client.Screenshot.takeScreenshot(mc.getMainRenderTarget())) {
                        image.writeToFile(out.resolve(name));
                    }
                    // Lines accumulate across runs, because the file is appended to rather than
                    // replaced.
                    java.nio.file.Files.writeString(out.resolve("result.txt"), name
                            + " tagscale=" + GogglesAspectTags.tagscale
                            + " target=" + target + "\n",
                            java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
                    System.out.println("TC4_GOGGLES_AUDIT " + name + " tagscale=" + GogglesAspectTags.tagscale
                            + " target=" + target);
                    if (ticks == 200) {
                        // Requires an integrated server; the helmet change runs on the server
                        // thread, and the player is looked up there by UUID.
                        var server = mc.getSingleplayerServer();
                        java.util.UUID id = mc.player.getUUID();
                        server.execute(() -> server.getPlayerList().getPlayer(id)
                                .setItemSlot(net.minecraft.world.entity.EquipmentSlot.HEAD,
                                        net.minecraft.world.item.ItemStack.EMPTY));
                    }
                }
                if (ticks == 280) {
                    // open the Baubles screen through the server
                    net.neoforged.neoforge.network.PacketDistributor.sendToServer(
                            BaublesNetwork.Open.INSTANCE);
                }
                if (ticks == 320 || ticks == 360) {
                    String name = ticks == 320 ? "baubles-screen.png" : "inventory-screen.png";
                    // log the open screen and whether the miner's ring grants haste
                    System.out.println("TC4_BAUBLES_AUDIT " + name
                            + " screen=" + String.valueOf(mc.screen)
                            + " haste=" + mc.player.hasEffect(
                                    net.minecraft.world.effect.MobEffects.DIG_SPEED));
                    try (var image = net.minecraft.client.Screenshot.takeScreenshot(mc.getMainRenderTarget())) {
                        image.writeToFile(out.resolve(name));
                    }
                }
                // Runs two ticks after the Baubles shot, so the later inventory shot at tick 360
                // is taken in survival.
                if (ticks == 322) {
                    // switch to survival while the Baubles screen is open
                    final var server = mc.getSingleplayerServer();
                    final java.util.UUID id = mc.player.getUUID();
                    server.execute(() -> server.getPlayerList().getPlayer(id)
                            .setGameMode(net.minecraft.world.level.GameType.SURVIVAL));
                }
                if (ticks == 340) {
                    // back to the full inventory, as the button does
                    BaublesScreen.Client.backToInventory();
                }
                // Stops the client after the last shot at tick 360.
                if (ticks == 380) {
                    mc.stop();
                }
            } catch (java.io.IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
        }
    }

}

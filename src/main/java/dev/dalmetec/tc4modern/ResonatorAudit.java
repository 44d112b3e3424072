/*
 * Client tick handler enabled by the tc4modern.resonatorAuditOnly system property. At tick 40 a
 * server task uses the resonator on a freshly placed essentia tube and on plain stone, and looks
 * up its arcane recipe. At tick 60 the client reads its chat history for the suction message and
 * stops. The tick 60 step depends on the messages that the tick 40 task sent. Results are only
 * printed; no failure is recorded.
 */
package dev.dalmetec.tc4modern;

/** Resonator audit: reading an essentia tube, ignoring plain blocks, its arcane recipe and the chat output. */
@net.neoforged.fml.common.EventBusSubscriber(modid = "tc4modern", value = net.neoforged.api.distmarker.Dist.CLIENT)
final class ResonatorAudit {
    static int ticks;

    static void check(boolean ok, String label) {
        System.out.println("TC4_RESONATOR " + (ok ? "PASS " : "FAIL ") + label);
    }

    @net.neoforged.bus.api.SubscribeEvent
    static void tick(net.neoforged.neoforge.client.event.ClientTickEvent.Post e) {
        if (!Boolean.getBoolean("tc4modern.resonatorAuditOnly")) return;
        var mc = net.minecraft.client.Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;
        ticks++;
        var s = mc.getSingleplayerServer();
        var id = mc.player.getUUID();

        if (ticks == 40) s.execute(() -> {
            var p = s.getPlayerList().getPlayer(id);
            var l = p.serverLevel();
            // The tube goes 30 blocks above the player, and the stone goes one block east of it.
            var pos = p.blockPosition().above(30);
            var tube = net.minecraft.core.registries.BuiltInRegistries.BLOCK
                .get(AlchemyContent.id("essentia_tube"));
            l.setBlock(pos, tube.defaultBlockState(), 3);

            var stack = new net.minecraft.world.item.ItemStack(TC4Modern.RESONATOR.get());
            p.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, stack);
            // Calling onItemUseFirst directly with the server level takes the branch that sends
            // chat messages and returns SUCCESS.
            var r = stack.getItem().onItemUseFirst(stack,
                new net.minecraft.world.item.context.UseOnContext(p,
                    net.minecraft.world.InteractionHand.MAIN_HAND,
                    new net.minecraft.world.phys.BlockHitResult(
                        net.minecraft.world.phys.Vec3.atCenterOf(pos),
                        net.minecraft.core.Direction.UP, pos, false)));
            check(r == net.minecraft.world.InteractionResult.SUCCESS,
                "resonator taps an essentia tube (" + r + ")");

            // a plain block with no transport is ignored.
            l.setBlock(pos.east(),
                net.minecraft.world.level.block.Blocks.STONE.defaultBlockState(), 3);
            var r2 = stack.getItem().onItemUseFirst(stack,
                new net.minecraft.world.item.context.UseOnContext(p,
                    net.minecraft.world.InteractionHand.MAIN_HAND,
                    new net.minecraft.world.phys.BlockHitResult(
                        net.minecraft.world.phys.Vec3.atCenterOf(pos.east()),
                        net.minecraft.core.Direction.UP, pos.east(), false)));
            // Stone has no block entity, so the resonator returns PASS before sending anything.
            check(r2 == net.minecraft.world.InteractionResult.PASS, "plain stone is ignored");

            // the arcane recipe gives the resonator.
            check(ArcaneRecipes.entries().stream().anyMatch(x -> x.key().equals("Resonator")
                && x.output().is(TC4Modern.RESONATOR.get())),
                "arcane recipe Resonator gives the item");
        });

        // the resonator's messages have reached the chat by now; look for the suction line.
        if (ticks == 60) {
            var msgs = new java.util.ArrayList<String>();
            try {
                // The chat history is read from the private allMessages field by reflection. Any
                // reflective failure is rethrown unchecked out of the tick handler.
                var f = net.minecraft.client.gui.components.ChatComponent.class
                    .getDeclaredField("allMessages");
                f.setAccessible(true);
                for (Object m : (java.util.List<?>) f.get(mc.gui.getChat()))
                    msgs.add(((net.minecraft.client.GuiMessage) m).content().getString());
            } catch (ReflectiveOperationException x) { throw new IllegalStateException(x); }
            // Any one of three substrings counts as the suction line; the label shows at most the
            // first three messages.
            check(msgs.stream().anyMatch(s2 -> s2.contains("Поток") || s2.contains("Suction")
                    || s2.contains("силой")),
                "chat shows the suction line " + msgs.subList(0, Math.min(3, msgs.size())));
            mc.stop();
        }
    }
}

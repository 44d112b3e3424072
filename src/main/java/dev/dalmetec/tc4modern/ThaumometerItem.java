/*
 * Runs a one-second scan of whatever the player is looking at, abandoning it if the aim changes.
 * Using the item on a block, an entity or the air calls begin, which stores the aimed target's
 * identity in the player's persistent data and starts a very long use. onUseTick checks each tick
 * that the same target is still aimed and feeds the client rune effect. After SCAN_TICKS ticks,
 * the server records the scan, sends gained aspects and clues, and syncs knowledge. Other items
 * also call sync to push the knowledge snapshot to a client.
 */
package dev.dalmetec.tc4modern;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;

/** TC4 Thaumometer: aim at terrain or a living entity and use for one second. */
public class ThaumometerItem extends Item {
    /**
     * Ticks of continuous use needed before the scan is recorded; 20 ticks is one second at the
     * normal tick rate.
     */
    public static final int SCAN_TICKS = 20;
    private static final String START = "tc4modern_scan_start";

    public ThaumometerItem(Properties properties) { super(properties); }
    /**
     * Far longer than SCAN_TICKS, so the use never runs out before onUseTick stops it.
     */
    public int getUseDuration(ItemStack stack, LivingEntity entity) { return 72000; }

    @Override public InteractionResult useOn(UseOnContext context) {
        // Without a player there is nothing to aim, so the click is passed on.
        if (context.getPlayer() == null) return InteractionResult.PASS;
        begin(context.getLevel(), context.getPlayer(), context.getHand()); return InteractionResult.CONSUME;
    }

    @Override public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        begin(level, player, hand); return InteractionResultHolder.consume(player.getItemInHand(hand));
    }

    @Override public InteractionResult interactLivingEntity(ItemStack stack, Player player, net.minecraft.world.entity.LivingEntity target, InteractionHand hand) {
        begin(player.level(), player, hand); return InteractionResult.CONSUME;
    }

    private void begin(Level level, Player player, InteractionHand hand) {
        ScanTarget target = ScanTarget.look(player);
        if (target == null) return;
        // onUseTick compares against this stored identity. With no target, nothing is stored and
        // no use starts.
        player.getPersistentData().putString(START, target.identity());
        player.startUsingItem(hand);
    }

    @Override public void onUseTick(Level level, net.minecraft.world.entity.LivingEntity entity, ItemStack stack, int remaining) {
        if (!(entity instanceof Player player)) return;
        ScanTarget target = ScanTarget.look(player);
        // The scan stops as soon as the player looks away or at something different.
        if (target == null || !target.identity().equals(player.getPersistentData().getString(START))) {
            player.stopUsingItem(); return;
        }
        if (level.isClientSide) ScanRunes.scanTick(player, target, remaining);
        // Elapsed ticks are the full duration minus remaining. For example, remaining 71985 gives
        // 15 elapsed and keeps waiting, while remaining 71980 gives 20 and completes the scan.
        if (getUseDuration(stack, entity) - remaining < SCAN_TICKS) return;
        if (player instanceof ServerPlayer server) {
            // Records the scan against the target's knowledge key and aspects. What the callback
            // receives as gained is sent as an aspect gain and also passed along with the clue.
            // The returned status reaches the client through sync.
            String status = ResearchKnowledge.scan(player.getPersistentData(), target.knowledgeKey(), target.aspects(), gained -> {
                AspectGain.send(server, gained);
                // Entity and node scans reveal only the entity clue; other scans also pass
                // their own knowledge key.
                boolean isCreature = target.knowledgeKey().startsWith("entity:");
            boolean isNode = target.knowledgeKey().startsWith("node:");

            ResearchClues.revealClue(server, target.entityClue(),
                    isCreature || isNode ? null : target.knowledgeKey(), gained);
            });
            sync(server, status);
        }
        // Runs on both sides once the scan tick is reached, so every scan needs a fresh use.
        player.stopUsingItem();
    }

    public static void sync(ServerPlayer player, String status) {
        // Knowledge is initialized before the snapshot is taken from the tc4modern_knowledge
        // compound, and the status string travels in the same payload.
        ResearchKnowledge.initialize(player.getPersistentData());
        PacketDistributor.sendToPlayer(player, new ScanPayload(status,
                ResearchConfig.snapshot(player.getPersistentData().getCompound("tc4modern_knowledge"))));
    }
}

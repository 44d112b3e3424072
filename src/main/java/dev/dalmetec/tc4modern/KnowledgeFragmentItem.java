/*
 * Adds 1 or 2 research points of each primal aspect to a server player's stored current pool, then
 * syncs the knowledge and sends the gains to the client.
 */
package dev.dalmetec.tc4modern;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.aspects.AspectList;
import thaumcraft.common.lib.research.PlayerKnowledge;

public final class KnowledgeFragmentItem extends Item {
    public KnowledgeFragmentItem(Properties properties) { super(properties); }

    /**
     * Grants 1-2 research points of each primal aspect to the current pool.
     * Survival use consumes the fragment; creative use keeps it.
     */
    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // instabuild is the creative flag. The shrink runs on both client and server, so the
        // client's stack count follows the server's.
        if (!player.getAbilities().instabuild) stack.shrink(1);
        // Knowledge is loaded, changed and saved only on the server.
        if (!level.isClientSide && player instanceof ServerPlayer server) {
            PlayerKnowledge knowledge = ResearchKnowledge.load(server.getPersistentData());
            AspectList gained = new AspectList();
            for (Aspect a : Aspect.getPrimalAspects()) {
                // nextInt(2) yields 0 or 1, so q is 1 or 2.
                short q = (short) (1 + level.random.nextInt(2));
                knowledge.addAspectPool("current", a, q);
                gained.add(a, q);
            }
            // Saved once after all six additions. The sync and gain message follow, so the client
            // sees the stored totals.
            ResearchKnowledge.save(server.getPersistentData(), knowledge);
            ThaumometerItem.sync(server, "");
            AspectGain.send(server, gained);
        }
        // consume is returned on both sides, even when the shrink emptied the stack.
        return InteractionResultHolder.consume(stack);
    }
}

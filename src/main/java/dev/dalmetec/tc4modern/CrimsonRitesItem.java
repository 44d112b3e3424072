/*
 * Item that, when used, marks the CRIMSON research complete for a server-side player. When
 * ResearchProgress.complete succeeds it syncs the thaumometer state, sends a
 * ResearchCompletedPayload to that player and plays a learn sound.
 */
package dev.dalmetec.tc4modern;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;

public final class CrimsonRitesItem extends Item {
    public CrimsonRitesItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        if (player instanceof ServerPlayer serverPlayer && ResearchProgress.complete(player, "CRIMSON")) {
            ThaumometerItem.sync(serverPlayer, "research_complete");
            PacketDistributor.sendToPlayer(serverPlayer, new ResearchCompletedPayload("CRIMSON"));
            // Passing null as the player sends the sound to every nearby listener, the user
            // included.
            level.playSound(null, player.blockPosition(), SoundEvent.createVariableRangeEvent(AlchemyContent.id("learn")),
                    SoundSource.PLAYERS, 1.0F, 1.0F);
        }
        // Returns success on both sides whether or not research was granted; the stack is returned
        // as it is, so nothing is consumed.
        return InteractionResultHolder.sidedSuccess(player.getItemInHand(hand), level.isClientSide);
    }
}

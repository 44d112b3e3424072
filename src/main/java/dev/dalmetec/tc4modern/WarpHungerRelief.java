/*
 * Reacts when a server player finishes using an item while under unnatural hunger. Rotten flesh or
 * a zombie brain shortens the effect by 600 ticks and lowers it one level, removing it when either
 * runs out. Any other food only sends a warning message.
 */
package dev.dalmetec.tc4modern;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;

@EventBusSubscriber(modid = "tc4modern")
public final class WarpHungerRelief {
    private WarpHungerRelief() {}

    @SubscribeEvent
    public static void finished(LivingEntityUseItemEvent.Finish event) {
        // Only server-side players are handled; other entities return here.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        MobEffectInstance hunger = player.getEffect(WarpEffects.UNNATURAL_HUNGER);
        if (hunger == null) return;

        ItemStack food = event.getItem();
        if (food.is(Items.ROTTEN_FLESH) || food.is(ZombieBrainContent.ITEM.get())) {
            int duration = hunger.getDuration() - 600;
            int amplifier = hunger.getAmplifier() - 1;
            player.removeEffect(WarpEffects.UNNATURAL_HUNGER);
            // 1000 ticks at amplifier 1 becomes 400 ticks at amplifier 0; at amplifier 0, or with
            // 600 ticks or fewer left, the effect stays removed.
            if (duration > 0 && amplifier >= 0) {
                MobEffectInstance relieved = new MobEffectInstance(WarpEffects.UNNATURAL_HUNGER, duration,
                        amplifier, true, true);
                // The replacement instance gets an empty cure set, so the reapplied effect has no
                // cure items.
                relieved.getCures().clear();
                player.addEffect(relieved);
            }
            player.sendSystemMessage(Component.translatable("warp.text.hunger.2")
                    .withStyle(ChatFormatting.DARK_GREEN, ChatFormatting.ITALIC));
        } else if (food.has(DataComponents.FOOD)) {
            player.sendSystemMessage(Component.translatable("warp.text.hunger.1")
                    .withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC));
        }
    }
}

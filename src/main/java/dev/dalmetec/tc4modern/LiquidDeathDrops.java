/*
 * On the server, when a living entity dies from LiquidDeath.DAMAGE, this adds crystal item drops
 * based on the aspects that ScanTarget reports for it. Each aspect independently has a one-in-two
 * chance to drop, as a crystal with a random amount, spawned at the entity's eye height.
 */
package dev.dalmetec.tc4modern;

import java.util.Map;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;

import thaumcraft.api.aspects.Aspect;

@EventBusSubscriber(modid = "tc4modern")
public final class LiquidDeathDrops {
    @SubscribeEvent
    public static void drops(LivingDropsEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity.level().isClientSide || !event.getSource().is(LiquidDeath.DAMAGE)) return;
        for (Map.Entry<String, Integer> entry : ScanTarget.entity(entity).aspects().entrySet()) {
            if (entity.level().random.nextBoolean()) continue;
            Aspect aspect = Aspect.getAspect(entry.getKey());
            // Unknown aspect names and counts below 1 are skipped; a positive count is also needed
            // because nextInt requires a positive bound.
            if (aspect == null || entry.getValue() < 1) continue;
            // A count of 5 gives nextInt in 0..4, so 1 + nextInt is 1..5, then / 2 gives 0..2,
            // which the max clamps to 1..2.
            int amount = Math.max(1, (1 + entity.level().random.nextInt(entry.getValue())) / 2);
            event.getDrops().add(new ItemEntity(entity.level(), entity.getX(),
                    entity.getY() + entity.getEyeHeight(), entity.getZ(), LiquidDeath.crystal(aspect, amount)));
        }
    }
}

/*
 * Adds a zombie brain to the drops of recently hit zombies on the server side, with a chance
 * raised by the killer's Looting level.
 */
package dev.dalmetec.tc4modern;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;

@EventBusSubscriber(modid = "tc4modern")
public final class ZombieBrainDrops {
    @SubscribeEvent
    public static void drops(LivingDropsEvent event) {
        LivingEntity zombie = event.getEntity();
        // The instanceof check also admits subclasses of Zombie; BrainyZombie is filtered out
        // next.
        if (zombie.level().isClientSide || !(zombie instanceof Zombie) || !event.isRecentlyHit())
            return;
        if (zombie instanceof BrainyZombie)
            return;

        int looting = 0;
        // Looting stays 0 when there is no living killer.
        if (event.getSource().getEntity() instanceof LivingEntity killer) {
            Holder.Reference<Enchantment> enchantment = zombie.registryAccess()
                    .registryOrThrow(Registries.ENCHANTMENT).getHolderOrThrow(Enchantments.LOOTING);
            looting = EnchantmentHelper.getItemEnchantmentLevel(enchantment, killer.getMainHandItem());
        }

        // nextInt(10) gives 0 to 9, and the brain drops when that value minus looting is below 1:
        // 1 in 10 with no Looting, 4 in 10 with Looting III, and always from Looting 9 up.
        if (zombie.level().random.nextInt(10) - looting < 1) {
            // Spawned at the zombie's eye height rather than at its feet.
            event.getDrops().add(new ItemEntity(zombie.level(), zombie.getX(),
                    zombie.getY() + zombie.getEyeHeight(), zombie.getZ(),
                    new ItemStack(ZombieBrainContent.ITEM.get())));
        }
    }
}

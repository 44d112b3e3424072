package dev.dalmetec.tc4modern;

import baubles.api.BaubleType;
import baubles.api.IBauble;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.RegisterEvent;

/** The miner's ring: a ring bauble that keeps its wearer digging faster (Haste I). */
@EventBusSubscriber(modid = "tc4modern", bus = EventBusSubscriber.Bus.MOD)
public final class MinersRingItem extends Item implements IBauble {
    public static final DeferredHolder<Item, Item> RING = DeferredHolder.create(Registries.ITEM, AlchemyContent.id("miners_ring"));

    MinersRingItem() {
        super(new Item.Properties().stacksTo(1).rarity(Rarity.UNCOMMON));
    }

    @SubscribeEvent
    static void register(RegisterEvent event) {
        event.register(Registries.ITEM, helper -> helper.register(RING.getId(), new MinersRingItem()));
    }

    @Override
    public BaubleType getBaubleType(ItemStack stack) {
        return BaubleType.RING;
    }

    /**
     * Once a second on the server, renews three seconds of ambient Haste I, so the effect ends
     * soon after the ring comes off.
     */
    @Override
    public void onWornTick(ItemStack stack, LivingEntity wearer) {
        if (!wearer.level().isClientSide && wearer.tickCount % 20 == 0) {
            wearer.addEffect(new MobEffectInstance(MobEffects.DIG_SPEED, 60, 0, true, false));
        }
    }
}

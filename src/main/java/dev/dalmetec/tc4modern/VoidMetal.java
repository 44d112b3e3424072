package dev.dalmetec.tc4modern;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.registries.RegisterEvent;

/** The void metal ingot and behaviour shared by gear made of void metal. */
@EventBusSubscriber(modid = "tc4modern", bus = EventBusSubscriber.Bus.MOD)
public final class VoidMetal {
    private VoidMetal() {
    }

    /** The ingot; its nuggets are registered with the wand parts. */
    @SubscribeEvent
    static void register(RegisterEvent event) {
        event.register(Registries.ITEM, helper -> helper.register(AlchemyContent.id("void_ingot"), new Item(new Item.Properties())));
    }

    /** Ticks between the one-point repairs. */
    static final int REPAIR_INTERVAL = 20;

    /**
     * Void metal mends itself: called from inventoryTick, it takes one point of damage off the
     * stack every second while its holder carries or wears it. Server only.
     */
    public static void repair(ItemStack stack, Level level, Entity holder) {
        if (!level.isClientSide && stack.isDamaged() && holder.tickCount % REPAIR_INTERVAL == 0) {
            stack.setDamageValue(stack.getDamageValue() - 1);
        }
    }
}

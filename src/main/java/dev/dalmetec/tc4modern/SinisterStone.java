/*
 * Registers the stone item on the mod bus and holds two static hooks that other code can replace.
 * On the client, inventoryTick hands the holder to the update hook each tick, while warp is
 * reported through IWarpingGear.
 */
package dev.dalmetec.tc4modern;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.RegisterEvent;

import thaumcraft.api.IWarpingGear;

/**
 * Sinister Stone: a rare single-stack item that adds 1 warp while carried.
 */
@EventBusSubscriber(modid = "tc4modern", bus = EventBusSubscriber.Bus.MOD)
public final class SinisterStone extends Item implements IWarpingGear {
    /**
     * Resolves to the SinisterStone instance that register adds under this id.
     */
    public static final DeferredHolder<Item, SinisterStone> ITEM =
            DeferredHolder.create(Registries.ITEM,
                    AlchemyContent.id("sinister_stone"));

    /** Hook for node sightings; a no-op unless replaced. */
    static BiConsumer<Level, BlockPos>
            nodeSeen = (l, p) -> {};

    /** Client-side hook called every inventory tick with the holder; a no-op
     *  unless replaced. */
    static Consumer<Entity>
            update = e -> {};

    /**
     * Package-private, so only register in this package creates the single instance.
     */
    SinisterStone() {
        super(new Properties().stacksTo(1).rarity(Rarity.RARE));
    }

    @SubscribeEvent
    static void register(RegisterEvent event) {
        event.register(Registries.ITEM,
                h -> h.register(ITEM.getId(), new SinisterStone()));
    }

    @Override
    public void inventoryTick(ItemStack stack, Level level,
                              Entity holder, int slot,
                              boolean selected) {
        // The server side does nothing here. The hook gets the entity carrying the stack, whatever
        // slot the stack is in.
        if (level.isClientSide) update.accept(holder);
    }

    @Override
    public int getWarp(ItemStack stack, Player player) {
        // A constant that ignores the stack and the player.
        return 1;
    }
}

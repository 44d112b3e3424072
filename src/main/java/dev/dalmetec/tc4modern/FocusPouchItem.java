/*
 * A one-per-stack belt bauble that keeps up to 18 items in the container data component. contents
 * reads them and store writes them. Using the pouch opens its menu on the server and passes which
 * hand holds it.
 */
package dev.dalmetec.tc4modern;

import baubles.api.BaubleType;
import baubles.api.IBauble;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.Level;

public final class FocusPouchItem extends Item implements IBauble {
    public FocusPouchItem() {
        super(new Item.Properties().stacksTo(1).rarity(Rarity.RARE));
    }

    @Override
    public BaubleType getBaubleType(ItemStack stack) {
        return BaubleType.BELT;
    }

    /**
     * Always returns exactly 18 entries, padding with empty stacks and ignoring stored slots
     * beyond 18. Each entry is a copy, so editing the list leaves the stack unchanged until store
     * is called.
     */
    public static List<ItemStack> contents(ItemStack stack) {
        List<ItemStack> items = new ArrayList<>(Collections.nCopies(18, ItemStack.EMPTY));
        ItemContainerContents data = stack.getOrDefault(DataComponents.CONTAINER, ItemContainerContents.EMPTY);
        for (int a = 0; a < 18 && a < data.getSlots(); a++) items.set(a, data.getStackInSlot(a).copy());
        return items;
    }

    /**
     * Replaces the whole component with the given list.
     */
    public static void store(ItemStack stack, List<ItemStack> items) {
        stack.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(items));
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        // The menu opens only on the server; the buffer writer sends the off-hand flag so the
        // client can build a matching menu.
        if (player instanceof ServerPlayer serverPlayer) {
            serverPlayer.openMenu(
                new SimpleMenuProvider(
                    (id, inventory, menuPlayer) -> new FocusPouchMenu(id, inventory, hand == InteractionHand.OFF_HAND),
                    getName(player.getItemInHand(hand))
                ),
                (RegistryFriendlyByteBuf buffer) -> buffer.writeBoolean(hand == InteractionHand.OFF_HAND)
            );
        }
        // Returns success on both sides without consuming the pouch.
        return InteractionResultHolder.sidedSuccess(player.getItemInHand(hand), level.isClientSide);
    }
}

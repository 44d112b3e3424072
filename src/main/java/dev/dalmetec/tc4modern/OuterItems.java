package dev.dalmetec.tc4modern;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Items found in the Outer Lands. The runed tablet lies in the key room of each labyrinth and
 * opens the lock of its boss room ({@link OuterGate.LockBlock}), which uses it up.
 */
@EventBusSubscriber(modid = "tc4modern", bus = EventBusSubscriber.Bus.MOD)
public final class OuterItems {
    private OuterItems() {
    }

    public static final DeferredItem<Item> TABLET = DeferredItem.createItem(AlchemyContent.id("runed_tablet"));

    @SubscribeEvent
    static void register(RegisterEvent event) {
        event.register(Registries.ITEM, helper -> helper.register(TABLET.getId(),
                new Item(new Item.Properties().stacksTo(1).rarity(Rarity.RARE)) {
                    @Override
                    public void appendHoverText(ItemStack stack, Item.TooltipContext context,
                                                List<Component> tooltip, TooltipFlag flag) {
                        tooltip.add(Component.translatable("item.tc4modern.runed_tablet.text")
                                .withStyle(ChatFormatting.DARK_PURPLE));
                    }
                }));
    }
}

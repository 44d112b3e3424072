package dev.dalmetec.tc4modern;

import java.util.List;

import baubles.api.BaubleType;
import baubles.api.IBauble;
import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.RegisterEvent;

import thaumcraft.api.aspects.Aspect;

/**
 * Goods a pech trades away that are items of their own: the focus pouch with its menu, and the
 * lesser amulet of vis. {@link AccessoryItem} is also the class of the full vis amulet, which the
 * wand pedestal registers.
 */
@EventBusSubscriber(modid = "tc4modern", bus = EventBusSubscriber.Bus.MOD)
public final class PechRewards {
    private PechRewards() {
    }

    public static final DeferredItem<Item> POUCH = DeferredItem.createItem(AlchemyContent.id("focus_pouch"));
    public static final DeferredItem<Item> VIS_AMULET_LESSER = DeferredItem.createItem(AlchemyContent.id("vis_amulet_lesser"));
    public static final DeferredHolder<MenuType<?>, MenuType<FocusPouchMenu>> POUCH_MENU =
            DeferredHolder.create(Registries.MENU, AlchemyContent.id("focus_pouch"));

    @SubscribeEvent
    static void register(RegisterEvent event) {
        event.register(Registries.ITEM, helper -> {
            helper.register(POUCH.getId(), new FocusPouchItem());
            // 2500 hundredths hold 25 vis of each primal, a tenth of the full amulet.
            helper.register(VIS_AMULET_LESSER.getId(), new AccessoryItem(false, 2500, Rarity.UNCOMMON, "VISAMULET"));
        });
        // The pouch writes which hand holds it, so the client's menu edits the same stack.
        event.register(Registries.MENU, helper -> helper.register(POUCH_MENU.getId(), IMenuTypeExtension.create(
                (id, inventory, buffer) -> new FocusPouchMenu(id, inventory, buffer.readBoolean()))));
    }

    /**
     * A vis-storing amulet or ring worn as a bauble. The stored vis sits in the custom data as one
     * int per primal tag, in hundredths, like a wand's; the wand pedestal fills it up to capacity
     * and a worn amulet tops up the wand in hand.
     */
    public static class AccessoryItem extends Item implements IBauble {
        /** Rings are worn in a ring slot and are not charged by the pedestal. */
        public final boolean ring;
        /** Vis held per primal, in hundredths. */
        public final int capacity;
        /** Research entry that teaches how to make this accessory. */
        public final String research;

        public AccessoryItem(boolean ring, int capacity, Rarity rarity, String research) {
            super(new Item.Properties().stacksTo(1).rarity(rarity));
            this.ring = ring;
            this.capacity = capacity;
            this.research = research;
        }

        @Override
        public BaubleType getBaubleType(ItemStack stack) {
            return ring ? BaubleType.RING : BaubleType.AMULET;
        }

        @Override
        public void onWornTick(ItemStack stack, LivingEntity wearer) {
            if (!ring && wearer instanceof Player player) Accessories.visAmuletTick(stack, player);
        }

        @Override
        public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
            var data = NoteData.tag(stack);
            // One line per primal: stored over capacity, in whole vis.
            for (Aspect aspect : Aspect.getPrimalAspects())
                tooltip.add(Component.literal(" §" + aspect.getChatcolor() + aspect.getName() + "§r x "
                        + data.getInt(aspect.getTag()) / 100 + "/" + capacity / 100).withStyle(ChatFormatting.GRAY));
        }
    }
}

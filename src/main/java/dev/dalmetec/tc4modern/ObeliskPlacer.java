package dev.dalmetec.tc4modern;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * A creative tool that builds an eldritch obelisk where it is used, laid out as in the crimson
 * ring: the altar on the clicked face, the obelisk two above it and four body blocks on top.
 * The placer is not used up.
 */
public final class ObeliskPlacer extends Item {
    public static final DeferredHolder<Item, Item> ITEM = DeferredHolder.create(Registries.ITEM, AlchemyContent.id("obelisk_placer"));

    ObeliskPlacer() {
        super(new Item.Properties().stacksTo(1).rarity(Rarity.EPIC));
    }

    @Override
    public InteractionResult onItemUseFirst(ItemStack stack, UseOnContext context) {
        Level level = context.getLevel();
        if (!level.isClientSide) {
            BlockPos altar = context.getClickedPos().relative(context.getClickedFace());
            level.setBlockAndUpdate(altar, CrimsonContent.ALTAR.get().defaultBlockState());
            level.setBlockAndUpdate(altar.above(2), CrimsonContent.OBELISK.get().defaultBlockState());
            for (int body = 3; body <= 6; body++) {
                level.setBlockAndUpdate(altar.above(body), CrimsonContent.OBELISK_BODY.get().defaultBlockState());
            }
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @EventBusSubscriber(modid = "tc4modern", bus = EventBusSubscriber.Bus.MOD)
    static final class Registration {
        @SubscribeEvent
        static void register(RegisterEvent event) {
            event.register(Registries.ITEM, helper -> helper.register(ITEM.getId(), new ObeliskPlacer()));
        }
    }
}

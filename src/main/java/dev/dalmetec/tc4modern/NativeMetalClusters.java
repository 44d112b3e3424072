/*
 * Registers seven cluster items during item registration and later attaches aspect tags to three
 * of them; both steps build each id from the metal name plus "_cluster", so the two name lists
 * must stay in step.
 */
package dev.dalmetec.tc4modern;

import dev.dalmetec.tc4modern.api.TC4Addons;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.aspects.AspectList;

/**
 * Registers the native cluster items (iron, gold, copper, cinnabar, tin, silver and lead) and
 * gives the tin, silver and lead ones their aspects.
 */
@EventBusSubscriber(modid = "tc4modern", bus = EventBusSubscriber.Bus.MOD)
public final class NativeMetalClusters {
    @SubscribeEvent
    static void register(RegisterEvent e) {
        e.register(Registries.ITEM, h -> {
            for (String metal : List.of("iron", "gold", "copper", "cinnabar", "tin", "silver", "lead")) {
                h.register(AlchemyContent.id(metal + "_cluster"), new Item(new Item.Properties()));
            }
        });
    }

    @SubscribeEvent
    static void setup(FMLCommonSetupEvent e) {
        // enqueueWork runs the tagging on the main thread after parallel mod setup, by which point
        // the items are already registered.
        e.enqueueWork(() -> {
            for (String metal : List.of("tin", "silver", "lead")) {
                var aspects = new AspectList()
                        .add(Aspect.ORDER, 1)
                        .add(Aspect.METAL, 5)
                        .add(Aspect.EARTH, 1);
                // Each metal gets ORDER 1, METAL 5 and EARTH 1, plus a fourth add at 2: CRYSTAL
                // for tin, GREED for silver, and ORDER a second time for lead.
                aspects.add(metal.equals("tin") ? Aspect.CRYSTAL : metal.equals("silver")
                        ? Aspect.GREED : Aspect.ORDER, 2);
                TC4Addons.registerObjectTag(AlchemyContent.id(metal + "_cluster"), aspects);
            }
        });
    }
}

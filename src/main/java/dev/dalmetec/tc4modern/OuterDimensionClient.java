/*
 * Registers the Outer Lands client visuals under the "outer_lands" id: no sky, fog at every
 * position, and one fixed fog colour.
 */
package dev.dalmetec.tc4modern;

import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterDimensionSpecialEffectsEvent;

/**
 * Outer Lands visuals: no sky, fog everywhere with a fixed dark fog colour.
 */
@EventBusSubscriber(modid = "tc4modern", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class OuterDimensionClient {

    @SubscribeEvent
    static void effects(RegisterDimensionSpecialEffectsEvent event) {
        // Arguments in order: cloud height 1.0, no ground, no sky, no forced bright lightmap, and
        // constant ambient light.
        event.register(AlchemyContent.id("outer_lands"), new DimensionSpecialEffects(1.0F, false,
                DimensionSpecialEffects.SkyType.NONE, false, true) {
            @Override
            public Vec3 getBrightnessDependentFogColor(Vec3 color, float sun) {
                // The incoming colour and sun brightness are ignored, so the fog stays the same at
                // every time of day.
                return new Vec3(0.09411764705882353, 0.07529411764705882, 0.09411764705882353);
            }

            @Override
            public boolean isFoggyAt(int x, int z) {
                return true;
            }
        });
    }
}

/*
 * Registers client-only visuals for the devices on the mod event bus. Colour handlers tint
 * Levitator blocks and items, with tint index 0 pale yellow and every other index violet. During
 * client setup, hook lambdas are stored in static fields of Levitator and ArtificeDevices; through
 * these the device code reads the sneak key and spawns sparkles or rune particles.
 */
package dev.dalmetec.tc4modern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;

@EventBusSubscriber(modid = "tc4modern", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
final class ArtificeDeviceClient {
    @SubscribeEvent
    static void blockColors(RegisterColorHandlersEvent.Block event) {
        // Block and item handlers use the same two colours so that the placed block and the held
        // item match.
        event.register((state, level, pos, tint) ->
                        tint == 0 ? 0xFFFFCC : 0xDD11FF,
                Levitator.BLOCK.get());
    }

    @SubscribeEvent
    static void itemColors(RegisterColorHandlersEvent.Item event) {
        event.register((stack, tint) -> tint == 0 ? 0xFFFFCC : 0xDD11FF, Levitator.BLOCK.get());
    }

    @SubscribeEvent
    static void setup(FMLClientSetupEvent event) {
        // enqueueWork defers the hook assignments to the main thread instead of the parallel setup
        // thread.
        event.enqueueWork(() -> {
            Levitator.shift = () -> Minecraft.getInstance().options.keyShift.isDown();
            Levitator.sparkle = (level, pos) -> {
                // Sparkles appear at a random x and z between 0.2 and 0.8 inside the block, level
                // with its top face.
                var r = level.random;
                FociFx.sparkle(pos.getX() + .2 + r.nextFloat() * .6, pos.getY() + 1,
                        pos.getZ() + .2 + r.nextFloat() * .6, 1, 3, -.3f);
            };
            ArtificeDevices.travelSparkles = (level, pos) ->
                    FociFx.blockSparkle(pos, 0x8000, 5);
            ArtificeDevices.wardRunes = (level, pos) -> {
                // Runes are drawn once, for the first non-player creature near the ward.
                for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                        new AABB(pos).inflate(1))) {
                    // Players never trigger runes; only other living entities within one block of
                    // the ward do.
                    if (e instanceof Player) continue;
                    var r = level.random;
                    // Rune height is y+0.6 plus a random share of the larger of 0.8 and the
                    // creature's eye height. For example, an entity with eye height 0.5 gets runes
                    // between y+0.6 and y+1.4. The cast assumes the hook only ever gets a client
                    // level.
                    ScanRunes.blockRunes((ClientLevel) level,
                            pos.getX(),
                            pos.getY() + .6 + r.nextFloat() * Math.max(.8, e.getEyeHeight()),
                            pos.getZ(),
                            .6f + r.nextFloat() * .4f, 0, .3f + r.nextFloat() * .7f, 20, 0);
                    break;
                }
            };
        });
    }
}

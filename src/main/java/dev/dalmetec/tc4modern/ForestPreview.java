/*
 * Prepares a creative-mode look at the Magical Forest biome when a player joins an integrated
 * server with the tc4modern.forestPreview system property set. It finds the nearest matching biome
 * and freezes the time and weather. It then drops the player, flying, above the forest canopy with
 * five mod items and a chat message.
 */
package dev.dalmetec.tc4modern;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/** Opt-in integrated-server preview: spawn in a Magical Forest in creative mode. */
@EventBusSubscriber(modid = "tc4modern")
public final class ForestPreview {
  @SubscribeEvent
  public static void joined(PlayerEvent.PlayerLoggedInEvent event) {
    if (!Boolean.getBoolean("tc4modern.forestPreview")
        || !(event.getEntity() instanceof ServerPlayer player)) return;
    ServerLevel level = player.serverLevel();
    // 3D search around the origin near surface height.
    var found = level.findClosestBiome3d(
        biome -> biome.is(MagicalForestContent.BIOME), new BlockPos(0, 70, 0), 6400, 64, 128);
    // Failing to find the biome throws out of the login handler instead of leaving the player at
    // spawn.
    if (found == null) throw new IllegalStateException("No magical forest found in preview world");
    BlockPos center = found.getFirst();
    player.setGameMode(GameType.CREATIVE);
    // With the daylight cycle off, the time stays at 1000. Clear weather is set for 6000 ticks and
    // the weather cycle is disabled.
    level.setDayTime(1_000L);
    level.getGameRules().getRule(GameRules.RULE_DAYLIGHT).set(false, level.getServer());
    level.getGameRules().getRule(GameRules.RULE_WEATHER_CYCLE).set(false, level.getServer());
    level.setWeatherParameters(6_000, 0, false, false);
    // Uses the MOTION_BLOCKING heightmap at the found column plus 3, so the player lands above
    // leaves and trees.
    player.teleportTo(center.getX() + 0.5,
        level.getHeight(Heightmap.Types.MOTION_BLOCKING, center.getX(), center.getZ()) + 3,
        center.getZ() + 0.5);
    player.getAbilities().flying = true;
    // Sends the flying ability change to the client.
    player.onUpdateAbilities();
    for (var item : List.of(TC4Modern.THAUMOMETER.get(), TC4Modern.AURA_NODE_ITEM.get(),
        BasicsContent.MANA_BEAN.get(), BasicsContent.DECONSTRUCTOR.get().asItem(),
        BasicsContent.NODE_JAR.get().asItem())) player.getInventory().add(new ItemStack(item));
    player.sendSystemMessage(Component.literal("Тестовый магический лес. Творческий режим; деревья, стручки и их аспекты можно осмотреть самостоятельно."));
    System.out.println("TC4_FOREST_PREVIEW ready at " + center);
  }
}

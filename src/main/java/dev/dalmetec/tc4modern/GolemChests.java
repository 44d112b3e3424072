/*
 * Makes a golem's chest use a short, timed lid animation instead of a lasting open state.
 * `interact` raises the chest's open count by one and starts a five-tick countdown for that
 * position, per server level. After each level tick, `tick` counts every timer down; when one runs
 * out, it sends the current player count again, which removes the golem's extra one. Open and
 * close sounds play only when no player has the chest open.
 */
package dev.dalmetec.tc4modern;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/** A golem opens a chest on a five-tick timer rather than holding it open. */
@EventBusSubscriber(modid = "tc4modern")
final class GolemChests {
  /**
   * Remaining ticks per chest position for each level; the weak keys let an unloaded level be
   * dropped along with its timers.
   */
  static final Map<ServerLevel, Map<BlockPos, Integer>> OPEN = new WeakHashMap<>();
  static int opened, closed;

  static void interact(Level level, BlockPos pos) {
    if (!GolemConfig.chestInteract() || !(level instanceof ServerLevel server) ||
        !(level.getBlockEntity(pos) instanceof ChestBlockEntity)) return;
    // `put` returns the old value, so a chest that is already timing just gets its timer reset to
    // 5 without a second open event.
    if (OPEN.computeIfAbsent(server, k -> new HashMap<>()).put(pos.immutable(), 5) != null) return;
    int players = ChestBlockEntity.getOpenCount(level, pos);
    // The lid count includes the golem; tick() closes it again after five ticks.
    level.blockEvent(pos, level.getBlockState(pos).getBlock(), 1, players + 1);
    if (players == 0) sound(level, pos, SoundEvents.CHEST_OPEN);
    opened++;
  }

  static void sound(Level level, BlockPos pos, SoundEvent sound) {
    BlockState state = level.getBlockState(pos);
    double x = pos.getX() + 0.5;
    double y = pos.getY() + 0.5;
    double z = pos.getZ() + 0.5;
    // For a double chest, the sound moves half a block toward the connected half, which places it
    // between the two halves.
    if (state.hasProperty(ChestBlock.TYPE) && state.getValue(ChestBlock.TYPE) != ChestType.SINGLE) {
      var d = ChestBlock.getConnectedDirection(state);
      x += d.getStepX() * 0.5;
      z += d.getStepZ() * 0.5;
    }
    level.playSound(null, x, y, z, sound, SoundSource.BLOCKS, 0.5F, level.random.nextFloat() * 0.1F + 0.9F);
  }

  @SubscribeEvent
  static void tick(LevelTickEvent.Post event) {
    if (!(event.getLevel() instanceof ServerLevel server)) return;
    var open = OPEN.get(server);
    if (open == null || open.isEmpty()) return;
    var it = open.entrySet().iterator();
    while (it.hasNext()) {
      var e = it.next();
      // `setValue` returns the old count: old values 5, 4, 3 and 2 keep the entry, and on the
      // fifth tick old value 1 removes it and closes the chest.
      if (e.setValue(e.getValue() - 1) > 1) continue;
      it.remove();
      BlockPos pos = e.getKey();
      if (!(server.getBlockEntity(pos) instanceof ChestBlockEntity)) continue;
      int players = ChestBlockEntity.getOpenCount(server, pos);
      // Sends the count without the golem, which closes the lid if no player is viewing the chest.
      server.blockEvent(pos, server.getBlockState(pos).getBlock(), 1, players);
      if (players == 0) sound(server, pos, SoundEvents.CHEST_CLOSE);
      closed++;
    }
  }
}

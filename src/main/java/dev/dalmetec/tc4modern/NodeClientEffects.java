/*
 * Client-side effects for nodes, driven by block positions: they spawn NodeBoltParticle bolts,
 * NodeConversionBurst flashes and a zap sound. Methods taking a Level cast it to ClientLevel, so
 * callers must pass the client level.
 */
package dev.dalmetec.tc4modern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;

final class NodeClientEffects {
   /**
    * Counts predation calls on this client; it is only incremented here.
    */
   static int predationEffects;

   static void predation(BlockPos from, BlockPos to) {
      ClientLevel level = Minecraft.getInstance().level;
      // Without a client level there are no effects, and the count does not change.
      if (level == null) {
         return;
      }

      NodeBoltParticle.spawn(
         level,
         from.getX() + 0.5,
         from.getY() + 0.5,
         from.getZ() + 0.5,
         to.getX() + 0.5,
         to.getY() + 0.5,
         to.getZ() + 0.5
      );
      // A quiet zap at the source block, with pitch drawn between 1.0 and 1.2.
      level.playLocalSound(
         from.getX() + 0.5,
         from.getY() + 0.5,
         from.getZ() + 0.5,
         SoundEvent.createVariableRangeEvent(AlchemyContent.id("zap")),
         SoundSource.BLOCKS,
         0.1F,
         1.0F + level.random.nextFloat() * 0.2F,
         false
      );
      predationEffects++;
   }

   static void burst(Level level, double x, double y, double z) {
      burst(level, x, y, z, 1.0F);
   }

   static void burst(Level level, double x, double y, double z, float size) {
      Minecraft.getInstance().particleEngine.add(new NodeConversionBurst((ClientLevel)level, x, y, z, size));
   }

   /**
    * Each bolt appears with even odds. Starts are random within the middle half of the block in x
    * and z, and ends are at the centre of the block below.
    */
   static void converter(Level level, BlockPos pos, boolean stabilizer) {
      ClientLevel client = (ClientLevel)level;
      if (level.random.nextBoolean()) {
         NodeBoltParticle.spawn(
            client,
            pos.getX() + 0.25F + level.random.nextFloat() * 0.5F,
            pos.getY() + 0.5F,
            pos.getZ() + 0.25F + level.random.nextFloat() * 0.5F,
            pos.getX() + 0.5F,
            pos.getY() - 0.5F,
            pos.getZ() + 0.5F
         );
      }

      // Only stabilizers add a second bolt, rising from two blocks down to that same end point.
      if (level.random.nextBoolean() && stabilizer) {
         NodeBoltParticle.spawn(
            client,
            pos.getX() + 0.25F + level.random.nextFloat() * 0.5F,
            pos.getY() - 1.5F,
            pos.getZ() + 0.25F + level.random.nextFloat() * 0.5F,
            pos.getX() + 0.5F,
            pos.getY() - 0.5F,
            pos.getZ() + 0.5F
         );
      }
   }

}

/*
 * Turns each of these villagers, on its first server tick, into a vanilla villager with the wizard
 * or banker profession at level 1 with 1 xp. On the client, or once removed, it only runs the
 * normal villager tick, and its type name reads as a plain villager.
 */
package dev.dalmetec.tc4modern;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.Level;

public final class ThaumcraftVillager extends Villager
{
   public ThaumcraftVillager(EntityType<? extends Villager> type, Level level)
   {
      super(type, level);
   }

   @Override
   protected Component getTypeName()
   {
      return EntityType.VILLAGER.getDescription();
   }

   boolean wizard()
   {
      // Any entity type other than WIZARD is treated as a banker.
      return getType() == VillageContent.WIZARD.get();
   }

   @Override
   public void tick()
   {
      if (level().isClientSide || isRemoved())
      {
         super.tick();
         return;
      }

      // replace this entity with a vanilla villager of the matching profession
      boolean wizard = wizard();
      // convertTo can return null, in which case no profession or xp is set.
      Villager converted = convertTo(EntityType.VILLAGER, true);
      if (converted != null)
         converted.setVillagerData(converted.getVillagerData().setProfession((wizard ? VillageContent.WIZARD_PROFESSION : VillageContent.BANKER_PROFESSION).get()).setLevel(1));
      if (converted != null)
         converted.setVillagerXp(1);
   }
}

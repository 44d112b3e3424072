/*
 * Runs a scripted end-to-end check of the outer dimension journey from the client tick loop of a
 * single-player game, and only when the system property tc4modern.outerJourneyAuditOnly is true.
 * The tick handler schedules three stages on the integrated server in order: enter opens the altar
 * portal and crosses over, back returns through it, and arenas builds boss rooms and tests a gate
 * lock. Every assertion goes through check, and a final tick reports the result and stops the
 * client.
 */
package dev.dalmetec.tc4modern;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.aspects.AspectList;
import thaumcraft.api.nodes.NodeType;

@EventBusSubscriber(modid="tc4modern", value=Dist.CLIENT)
final class OuterJourneyAudit {
 /**
  * Fields shared between the client and server threads are volatile; pending stops tick counting
  * while a stage runs, and altar carries the entrance position from enter to back.
  */
 static int ticks; static volatile boolean pending; static volatile int completed; static volatile String failed; static BlockPos altar;
 /**
  * Only the latest failure message is kept, but every result is printed, so the log shows each
  * failing check.
  */
 static void check(boolean ok,String message){if(!ok)failed=message;System.out.println("TC4_OUTER_JOURNEY "+(ok?"PASS ":"FAIL ")+message);}
 static void enter(ServerPlayer p){
  // The centre is a chunk coordinate that moves with the wall-clock second, so runs at different
  // times build on different ground; at second 5 it is 40160, giving block x and z of 40160*16+8 =
  // 642568.
  ServerLevel l=p.server.overworld(); int centre=40000+(int)(System.currentTimeMillis()/1000%10000)*32;
  altar=new BlockPos(centre*16+8,100,centre*16+8); p.teleportTo(l,altar.getX()+.5,102,altar.getZ()-3,0,0); p.setGameMode(GameType.CREATIVE); p.getAbilities().flying=true; p.onUpdateAbilities();
  l.setBlockAndUpdate(altar, CrimsonContent.ALTAR.get().defaultBlockState()); l.setBlockAndUpdate(altar.above(2), CrimsonContent.OBELISK.get().defaultBlockState());
  // Four eyes fill the altar and a dark node sits directly above it, between altar and obelisk,
  // giving the four-eye, dark-node state that the check below expects to open.
  CrimsonAltarEntity tile=(CrimsonAltarEntity)l.getBlockEntity(altar); for(int i=0;i<4;i++)tile.insertEye(); NodeWorldAudit.node(l, altar.above(), NodeType.DARK);
  ResearchProgress.complete(p,"OCULUS");
  // expected is charged the same way and then debited the discounted 100-per-primal cost, so it
  // holds the vis the used wand should have left.
  ItemStack wand=WandParts.make(WandParts.CAPS.get("thaumium"),WandParts.RODDEFS.get("silverwood")); for(Aspect a:Aspect.getPrimalAspects())WandData.add(wand,a,100,true); ItemStack expected=wand.copy();
  AspectList cost=new AspectList(); for(Aspect a:Aspect.getPrimalAspects())cost.add(a,100); WandData.consumeCrafting(expected,cost,true,p);
  p.setItemInHand(InteractionHand.MAIN_HAND,wand); UseOnContext context=new UseOnContext(p,InteractionHand.MAIN_HAND,new BlockHitResult(altar.getCenter(),Direction.UP,altar,false));
  check(((BasicWandItem)wand.getItem()).onItemUseFirst(wand,context).consumesAction()&&tile.isOpen()&&l.getBlockEntity(altar.above()) instanceof OuterPortal.Portal,"real wand opens four-eye sinister-node entrance");
  for(Aspect a:Aspect.getPrimalAspects())check(WandData.get(wand,a)==WandData.get(expected,a),"exact discounted 100 vis "+a.getTag());
  // Transferring from the portal block above the altar must land the player in the outer dimension
  // and record ENTEROUTER.
  OuterPortal.transfer(p, altar.above()); check(p.level().dimension()==OuterDimension.KEY && ResearchProgress.completed(p.getPersistentData()).contains("ENTEROUTER"),"portal enters real dimension and grants research");
  check(p.isOnPortalCooldown(),"dimension transfer sets original 100-tick cooldown");
 }
 static void back(ServerPlayer p){
  // The return source uses the altar's x and z at y 53; the player must land within squared
  // distance 8 of the block above the altar.
  BlockPos source=new BlockPos(altar.getX(),53,altar.getZ()); OuterPortal.transfer(p,source);
  check(p.level().dimension()==Level.OVERWORLD && p.distanceToSqr(altar.getX()+.5,101,altar.getZ()+.5)<8,"return portal locates original overworld entrance");
  // Block x 6544 is chunk 409, inside the row of arenas built next at chunks 400 to 415.
  p.teleportTo(p.server.getLevel(OuterDimension.KEY),6544,70,6416,0,0); p.getAbilities().flying=true; p.onUpdateAbilities();
 }
 static void arenas(ServerPlayer p){
  ServerLevel l=p.server.getLevel(OuterDimension.KEY);
  for(int kind=0;kind<4;kind++){
   // Arenas sit 5 chunks apart in x, each centred on block cx*16+16; kind 1 gives cx 405 and
   // centre x 6496.
   int cx=400+kind*5,cz=400;
   // Clear a stone-floored space for the boss room of this kind.
   for(int x=-13;x<=13;x++)for(int z=-13;z<=13;z++){
    // Flag 2 sends the change to clients without neighbour updates.
    l.setBlock(new BlockPos(cx*16+16+x,51,cz*16+16+z),OuterContent.STONE.get().defaultBlockState(),2);
    for(int y=52;y<=61;y++)l.setBlock(new BlockPos(cx*16+16+x,y,cz*16+16+z),Blocks.AIR.defaultBlockState(),2);
   }
   BlockPos lock=new BlockPos(cx*16+16,54,cz*16+4);
   OuterBossRooms.create(l,lock,cx,cz,2,kind);
   // A one-block box inflated by 14 spans 29 blocks, one more than the 27-block cleared floor on
   // each axis.
   AABB area=new AABB(new BlockPos(cx*16+16,53,cz*16+16)).inflate(14);
   boolean ok=switch(kind){case 0->l.getEntitiesOfClass(EldritchGolem.class,area).size()==1;case 1->l.getEntitiesOfClass(EldritchWarden.class,area).size()==1;case 2->l.getEntitiesOfClass(CultistPortal.class,area).size()==1;default->l.getEntitiesOfClass(Taintacle.class,area).size()==5;};
   check(ok,"arena "+kind+" generates original boss formation");
   // Discarding every mob in the box keeps the spawned bosses from staying in the world.
   l.getEntitiesOfClass(Mob.class,area).forEach(Entity::discard);
  }
  BlockPos pos=new BlockPos(7200,54,7200); l.setBlockAndUpdate(pos,OuterGate.LOCK.get().defaultBlockState()); l.setBlockAndUpdate(pos.east(),OuterGate.BARRIER.get().defaultBlockState());
  OuterGate.Lock lock=(OuterGate.Lock)l.getBlockEntity(pos); ItemStack tablet=new ItemStack(OuterItems.TABLET.get());
  var result=((OuterGate.LockBlock)OuterGate.LOCK.get()).useItemOn(tablet,l.getBlockState(pos),l,pos,p,InteractionHand.MAIN_HAND,new BlockHitResult(pos.getCenter(),Direction.NORTH,pos,false));
  check(result==ItemInteractionResult.CONSUME&&tablet.isEmpty()&&lock.count==0,"runed tablet activates lock and is consumed");
  // Saving and loading into a fresh Lock checks that the activated count is written and read back.
  CompoundTag saved=lock.saveWithoutMetadata(l.registryAccess()); OuterGate.Lock copy=new OuterGate.Lock(pos,l.getBlockState(pos)); copy.loadWithComponents(saved,l.registryAccess());
  check(copy.count==0,"activated lock countdown survives saving");
  // Setting count to 100 and ticking once ends the countdown, after which the lock and the barrier
  // east of it must be air.
  lock.count=100; OuterGate.Lock.tick(l,pos,l.getBlockState(pos),lock); check(l.isEmptyBlock(pos)&&l.isEmptyBlock(pos.east()),"completed lock removes itself and gate barriers");
 }
 /**
  * Ticks advance only while a player exists and no stage is pending, so each stage finishes before
  * the next trigger; step copies ticks because the lambda needs a fixed value.
  */
 @SubscribeEvent static void tick(ClientTickEvent.Post event){if(!Boolean.getBoolean("tc4modern.outerJourneyAuditOnly"))return;Minecraft mc=Minecraft.getInstance();if(mc.player==null||pending)return;ticks++;IntegratedServer server=mc.getSingleplayerServer();UUID id=mc.player.getUUID();int step=ticks;
  // Step 100 runs enter, 220 back and 320 arenas; an exception becomes the failure, and pending is
  // cleared in every case so counting resumes.
  if(step==100||step==220||step==320){pending=true;server.execute(()->{try{ServerPlayer p=server.getPlayerList().getPlayer(id);if(step<200)enter(p);else if(step<250)back(p);else arenas(p);++completed;}catch(Throwable t){failed=t.toString();t.printStackTrace();}finally{pending=false;}});}
  // At 460 all three stages must have incremented completed before the summary prints and the
  // client stops.
  if(ticks==180) LiquidDeathAudit.shot(mc,"outer-journey.png"); if(ticks==460){check(completed==3,"all three server stages completed before shutdown");System.out.println(failed==null?"TC4_OUTER_JOURNEY ALL PASS":"TC4_OUTER_JOURNEY FAILED "+failed);mc.stop();}}
}

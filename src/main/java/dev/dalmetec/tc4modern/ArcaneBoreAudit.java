/*
 * Runs an in-game self-test of the arcane bore from client ticks, enabled only when the system
 * property tc4modern.boreAuditOnly is true. Setup work is queued onto the integrated server
 * thread, while render, GUI and screenshot checks stay on the client thread. The two threads share
 * the static bore and stage fields, with stage marking how far the server side has got. Every
 * assertion goes through check, so the first failure throws and halts the schedule, and the run
 * ends with mc.stop once the book pages have been captured.
 */
package dev.dalmetec.tc4modern;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.IntStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.research.ResearchCategories;

/**
 * Subscribed on the client dist only, so tick fires on the client thread and must hand world
 * changes to the server through server.execute.
 */
@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT)
final class ArcaneBoreAudit {
    static final BlockPos POS = InfusionAudit.POS;
    /**
     * The test area sits 12 east and 10 south of the shared infusion altar, two blocks down, so it
     * stays clear of the altar.
     */
    static final BlockPos BASE = POS.offset(12, -2, 10);
    static final BlockPos BORE = BASE.above();
    static int ticks;
    /**
     * Volatile because prepare and finish set it on the server thread while tick reads it on the
     * client thread: 1 means setup is done, 2 means the GUI is open, 3 means the infusion has
     * finished.
     */
    static volatile int stage;
    /**
     * Set by prepare and read again on the server at tick 180, when the wear on its pickaxe shows
     * whether natural ticks have mined.
     */
    static ArcaneBore.BoreEntity bore;
    /**
     * Eight pedestal spots in a ring at offsets of ±3 and 0 around the altar centre, two below;
     * startInfusion fills them in this order from the recipe's component list.
     */
    static final List<BlockPos> PEDS = List.of(POS.offset(-3,-2,-3),POS.offset(0,-2,-3),POS.offset(3,-2,-3),POS.offset(-3,-2,0),POS.offset(3,-2,0),POS.offset(-3,-2,3),POS.offset(0,-2,3),POS.offset(3,-2,3));

    /**
     * Prints a PASS line for each assertion that holds; a failure throws instead, which stops the
     * rest of the calling step.
     */
    static void check(boolean ok, String label) { if (!ok) throw new IllegalStateException("TC4_BORE FAIL " + label); System.out.println("TC4_BORE PASS " + label); }

    static void prepare(ServerPlayer p) {
        p.removeAllEffects(); p.setHealth(p.getMaxHealth()); p.getInventory().selected = 0;
        InfusionAudit.prepare(p); InfusionAudit.matrix.logic.crafting = false; RunicAudit.clear(p);
        ServerLevel l = p.serverLevel(); l.setDayTime(6000); l.setWeatherParameters(10000,0,false,false);
        // Clears a box 10 wide (x −4..5), 20 deep (z −3..16) and 8 high with a stone floor at y
        // −1, using flag 2 so clients see the change without neighbour updates.
        for (int x=-4;x<=5;x++) for (int z=-3;z<=16;z++) for (int y=-1;y<=6;y++) l.setBlock(BASE.offset(x,y,z), y==-1?Blocks.STONE.defaultBlockState():Blocks.AIR.defaultBlockState(),2);
        l.setBlock(BASE, ArcaneBore.BASE.get().defaultBlockState().setValue(ArcaneBore.FACE,Direction.EAST),3);
        l.setBlock(BORE, ArcaneBore.BORE.get().defaultBlockState().setValue(ArcaneBore.FACE,Direction.SOUTH),3);
        // One manual tick, with no redstone and empty slots, has to leave the bore idle.
        bore = (ArcaneBore.BoreEntity)l.getBlockEntity(BORE); ArcaneBore.BoreEntity.tick(l,BORE,bore.getBlockState(),bore);
        check(!bore.gettingPower()&&!bore.validItems(),"redstone and both tools required");
        ItemStack focus=new ItemStack(FociWorld.EXCAVATION.get()), pick=new ItemStack(Items.DIAMOND_PICKAXE);
        bore.setItem(0,focus); bore.setItem(1,pick); check(bore.validItems(),"excavation focus and damageablepick valid");
        // At one point of durability left the pick no longer counts as valid, so the bore never
        // breaks the tool; damage is then reset to 0.
        pick.setDamageValue(pick.getMaxDamage()-1); check(!bore.validItems(),"stops one durability before broken"); pick.setDamageValue(0);
        pick.enchant(l.registryAccess().lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(Enchantments.FORTUNE),3);
        pick.enchant(l.registryAccess().lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(Enchantments.EFFICIENCY),2);
        // setChanged is expected to recompute fortune, speed and area from the pick's
        // enchantments.
        bore.setChanged(); check(bore.fortune==3&&bore.speed==2&&bore.area==0,"pickfortune+efficiency properties");
        check(!bore.canPlaceItem(0,pick)&&!bore.canPlaceItem(1,focus)&&bore.canPlaceItem(1,pick),"slot filters");
        // The test expects shift-click from menu slot 32 to reach player inventory slot 3, which
        // holds the iron pickaxe.
        ArcaneBore.Menu menu=new ArcaneBore.Menu(17,p.getInventory(),bore); p.getInventory().setItem(3,new ItemStack(Items.IRON_PICKAXE)); bore.setItem(1,ItemStack.EMPTY); menu.quickMoveStack(p,32);
        check(bore.getItem(1).is(Items.IRON_PICKAXE)&&p.getInventory().getItem(3).isEmpty(),"actual shiftclick installs pickaxe");
        bore.setItem(1,pick);
        ArcaneBore.BaseEntity base=(ArcaneBore.BaseEntity)l.getBlockEntity(BASE);
        // Every face except EAST pulls with suction 128; EAST, the base's facing, reports 0, and
        // that is where the chest goes at the output step.
        for(Direction f:Direction.values()) check(base.getSuctionAmount(f)==(f==Direction.EAST?0:128)&&base.isConnectable(f)&&base.canInputFrom(f)&&!base.canOutputTo(f),"base original entropy suction "+f);
        // A jar under the base holding 3 entropy loses exactly 1 on one tick, which buys 20
        // sped-up blocks.
        l.setBlock(BASE.below(), EssentiaDevices.JAR.get().defaultBlockState(),3); WardedJarEntity entropyJar=(WardedJarEntity)l.getBlockEntity(BASE.below()); entropyJar.state.aspect=Aspect.ENTROPY; entropyJar.state.amount=3; entropyJar.changed(); bore.speedyTime=0; ArcaneBore.BoreEntity.tick(l,BORE,bore.getBlockState(),bore); check(entropyJar.state.amount==2&&bore.speedyTime==20,"actual entropy jar gives20 acceleratedblocks"); l.removeBlock(BASE.below(),false);
        // An energized node 3 west and 1 up supplies 100 entropy vis; one tick drains all of it
        // and sets speedyTime to 20, that is 100 divided by 5.
        BlockPos nodePos=BORE.west(3).above(); l.setBlock(nodePos,TC4Modern.ENERGIZED_NODE.get().defaultBlockState(),3); EnergizedNodeEntity node=(EnergizedNodeEntity)l.getBlockEntity(nodePos); node.auraBase.add(Aspect.ENTROPY,100); node.energy.visBase.add(Aspect.ENTROPY,100); node.energy.vis.add(Aspect.ENTROPY,100); VisNetwork.register(l,node); VisNetwork.invalidate(); bore.speedyTime=0; ArcaneBore.BoreEntity.tick(l,BORE,bore.getBlockState(),bore); check(bore.speedyTime==20&&node.energy.vis.getAmount(Aspect.ENTROPY)==0,"actual100entropyvis dividedby5 gives20 acceleratedblocks"); l.removeBlock(nodePos,false);
        l.setBlock(BASE.east(), Blocks.CHEST.defaultBlockState(),3); ChestBlockEntity chest=(ChestBlockEntity)l.getBlockEntity(BASE.east()); bore.output(new ItemStack(Items.DIAMOND,11)); check(chest.getItem(0).is(Items.DIAMOND)&&chest.getItem(0).getCount()==11,"actual item output inserts chest"); chest.clearContent();
        // A 7×7 stone wall 5 blocks south gives findNext a target; with speed 0 and no speedyTime
        // its count is 40, and one mine call then clears the block, costs 1 durability and sends
        // cobblestone to the chest.
        for(int x=-3;x<=3;x++) for(int y=-3;y<=3;y++) l.setBlock(BORE.offset(x,y,5),Blocks.STONE.defaultBlockState(),3); bore.speedyTime=0; bore.speed=0; bore.findNext(); check(bore.toDig&&bore.count==40,"unpoweredentropy still selectsblock at4x slower"); BlockPos target=bore.dig; bore.speedyTime=20; bore.mine(); check(l.isEmptyBlock(target)&&pick.getDamageValue()==1&&chest.getItem(0).is(Items.COBBLESTONE),"actual mining removesstate damagespick inserts drop"); chest.clearContent();
        BlockPos ore=BORE.south(5); l.setBlock(ore,Blocks.DIAMOND_ORE.defaultBlockState(),3); ItemStack silk=new ItemStack(Items.DIAMOND_PICKAXE); silk.enchant(l.registryAccess().lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(Enchantments.SILK_TOUCH),1); bore.setItem(1,silk); bore.dig=ore; bore.mine(); check(IntStream.range(0,chest.getContainerSize()).anyMatch(i->chest.getItem(i).is(Items.DIAMOND_ORE)),"actual silktouch preservesore"); chest.clearContent();
        ItemStack elemental=new ItemStack(ElementalTools.item("pickaxe")); elemental.enchant(l.registryAccess().lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(Enchantments.FORTUNE),20); bore.setItem(1,elemental); l.setBlock(ore,Blocks.IRON_ORE.defaultBlockState(),3); bore.dig=ore; bore.mine(); check(chest.getItem(0).is(BuiltInRegistries.ITEM.get(AlchemyContent.id("iron_cluster"))),"actual nativecluster fromelementalpick"); chest.clearContent(); bore.setItem(1,pick);
        // The first repair call only computes the vis cost and leaves damage at 20; once repairVis
        // is filled with exactly that cost, the second call heals 2 and uses up the whole buffer.
        ItemStack repairPick=new ItemStack(ElementalTools.item("pickaxe")); repairPick.enchant(l.registryAccess().lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(BasicsEnchantments.REPAIR),2); repairPick.setDamageValue(20); bore.setItem(1,repairPick); bore.repair(); check(bore.repairCost.size()>0&&repairPick.getDamageValue()==20,"repair first computes originalprimalcost without freehealing"); for(Aspect a:bore.repairCost.getAspects())bore.repairVis.add(a,bore.repairCost.getAmount(a)); bore.repair(); check(repairPick.getDamageValue()==18&&bore.repairVis.visSize()==0,"repairII heals2 andconsumesexactbufferedvis"); bore.setItem(1,pick);
        // 19.75 saved and reloaded comes back as 19, and the pick keeps the 1 damage from the
        // mining step.
        bore.speedyTime=19.75F; CompoundTag saved=bore.saveWithFullMetadata(l.registryAccess()); ArcaneBore.BoreEntity copy=new ArcaneBore.BoreEntity(BORE,bore.getBlockState()); copy.loadWithComponents(saved,l.registryAccess()); check(copy.speedyTime==19&&copy.getItem(1).getDamageValue()==1&&copy.getItem(0).is(FociWorld.EXCAVATION.get()),"originalSpeedyTime short truncation and toolNBT persist");
        bore.speedyTime=200;
        // A 7×7×6 stone block plus a redstone block west of the base give the bore something to
        // mine on natural ticks; flight keeps the player clear of the drilling.
        for(int x=-3;x<=3;x++) for(int y=-3;y<=3;y++) for(int z=5;z<=10;z++) l.setBlock(BORE.offset(x,y,z),Blocks.STONE.defaultBlockState(),3); l.setBlock(BASE.west(), Blocks.REDSTONE_BLOCK.defaultBlockState(),3); check(bore.gettingPower(),"base redstone activatesmounted bore"); craftBase(p); startInfusion(p); p.getAbilities().mayfly=true; p.getAbilities().flying=true; p.onUpdateAbilities();
        // The camera looks back at the bore for the tick-160 screenshot; stage 1 unlocks the
        // client checks.
        p.connection.teleport(BORE.getX()-4,BORE.getY()+2,BORE.getZ()-5,-30,15); stage=1;
    }
    /**
     * Builds the grid from the first accepted item of each ingredient and requires the recipe to
     * match only with ARCANEBORE research. A 50-per-primal wand copy charged through
     * consumeCrafting serves as the expected result. Taking the workbench output must then empty
     * all nine grid slots and leave the real wand equal to that copy for each primal.
     */
    static void craftBase(ServerPlayer p){ ArcaneRecipes.Entry r=ArcaneRecipes.entries().stream().filter(e->e.key().equals("ArcaneBoreBase")).findFirst().orElseThrow(); List<ItemStack> grid=r.ingredients().stream().map(i->i.getItems()[0].copy()).toList(); check(r.matches(grid,Set.of("ARCANEBORE"))&&!r.matches(grid,Set.of()),"base recipe exact research gate"); ItemStack wand=WandParts.make(WandParts.CAPS.get("gold"),WandParts.RODDEFS.get("greatwood")); for(Aspect a:Aspect.getPrimalAspects())WandData.add(wand,a,50,true); ItemStack expected=wand.copy(); WandData.consumeCrafting(expected,r.cost(),true,p); SimpleContainer table=new SimpleContainer(10); for(int i=0;i<9;i++)table.setItem(i,grid.get(i)); table.setItem(9,wand); ArcaneWorkbenchMenu menu=new ArcaneWorkbenchMenu(22,p.getInventory(),ContainerLevelAccess.NULL,table); check(menu.getSlot(0).getItem().is(ArcaneBore.BASE.get().asItem()),"actual arcaneworkbench producesbase"); ItemStack result=menu.getSlot(0).remove(1); menu.getSlot(0).onTake(p,result); for(int i=0;i<9;i++)check(table.getItem(i).isEmpty(),"base component consumed "+i); for(Aspect a:Aspect.getPrimalAspects())check(WandData.get(wand,a)==WandData.get(expected,a),"base exact discountedvis "+a.getTag()); menu.removed(p); }
    /**
     * The central item goes on the pedestal two below the altar and the components onto PEDS,
     * after the pedestals from the boots audit are removed. One jar per recipe aspect is placed
     * every 2 blocks from x −4 on the z −4 row, holding exactly that aspect's amount. Loose items
     * within 30 blocks are discarded before the wand click, so only the placed inputs count.
     */
    static void startInfusion(ServerPlayer p){ ServerLevel l=p.serverLevel(); InfusionItemRecipes.Recipe r=ElementalToolsAudit.recipe("ArcaneBore"); ((InfusionContent.PedestalEntity)l.getBlockEntity(POS.below(2))).setItem(new ItemStack(r.central().get())); for(BlockPos at:TravellerBootsAudit.PEDESTALS) l.setBlock(at,Blocks.AIR.defaultBlockState(),3); for(int i=0;i<8;i++){BlockPos at=PEDS.get(i); l.setBlock(at,InfusionContent.PEDESTAL.get().defaultBlockState(),3); ((InfusionContent.PedestalEntity)l.getBlockEntity(at)).setItem(r.componentStacks().get(i));} for(int x=-8;x<=8;x++)l.setBlock(POS.offset(x,-2,-4),Blocks.AIR.defaultBlockState(),3); int i=0; for(Aspect a:r.aspects().getAspects()){BlockPos at=POS.offset(i++*2-4,-2,-4); l.setBlock(at,EssentiaDevices.JAR.get().defaultBlockState(),3); WardedJarEntity jar=(WardedJarEntity)l.getBlockEntity(at); jar.state.aspect=a; jar.state.amount=r.aspects().getAmount(a); jar.changed();} l.getEntitiesOfClass(ItemEntity.class,new AABB(POS).inflate(30)).forEach(Entity::discard); InfusionAudit.click(p,p.getInventory().items.stream().filter(WandData::isWand).findFirst().orElseThrow()); check(InfusionAudit.matrix.logic.crafting&&InfusionAudit.matrix.logic.recipeIngredients.size()==8&&InfusionAudit.matrix.logic.recipeEssentia.visSize()==112,"actual8component112essentia infusion starts"); }
    /**
     * Checks five jars because the essentia row was laid out at x −4, −2, 0, 2 and 4.
     */
    static void finish(ServerPlayer p){ ServerLevel l=p.serverLevel(); check(!InfusionAudit.matrix.logic.crafting&&((InfusionContent.PedestalEntity)l.getBlockEntity(POS.below(2))).item().is(ArcaneBore.BORE.get().asItem()),"natural altar producesarcane bore"); for(BlockPos at:PEDS)check(((InfusionContent.PedestalEntity)l.getBlockEntity(at)).item().isEmpty(),"altar consumescomponent "+at); for(int i=0;i<5;i++)check(((WardedJarEntity)l.getBlockEntity(POS.offset(i*2-4,-2,-4))).state.amount==0,"altar exactessentia "+i); stage=3; }

    // Client-tick driven schedule: server setup, render checks, GUI check, then book screenshots.
    @SubscribeEvent static void tick(ClientTickEvent.Post e){ if(!Boolean.getBoolean("tc4modern.boreAuditOnly"))return; Minecraft mc=Minecraft.getInstance(); if(mc.player==null||mc.level==null)return; ticks++; if(ticks==10&&mc.player.isDeadOrDying())mc.player.respawn(); IntegratedServer server=mc.getSingleplayerServer(); UUID id=mc.player.getUUID();
        // Queued on the server so prepare runs on the thread that owns the world.
        if(ticks==80)server.execute(()->prepare(server.getPlayerList().getPlayer(id)));
        // Runs 80 ticks after setup, so the bore has had time to render its beams and spawn
        // debris.
        if(ticks==160){
            ArcaneBoreClient.BoreDebris debris=new ArcaneBoreClient.BoreDebris(mc.level,mc.player.position(),mc.player.position().add(10,0,0),Blocks.STONE.defaultBlockState(),false); check(debris.getQuadSize(0)>=.04F&&debris.getQuadSize(0)<=.07F,"debris original world size .04 to .07"); check(debris.getU1()-debris.getU0()>0,"debris cropped sprite UV");
            check(stage==1,"server boremechanicsprepared"); check(ArcaneBoreClient.rendered>0&&ArcaneBoreClient.beamsRendered>0&&ArcaneBoreClient.particlesSpawned>0,"actual originalmodel doublebeam debris rendered"); LiquidDeathAudit.shot(mc,"arcane-bore-drilling.png");
        }
        // A pick damage above 1 proves that natural ticks have mined beyond the manual step that
        // left it at 1.
        if(ticks==180)server.execute(()->{ServerPlayer p=server.getPlayerList().getPlayer(id); check(bore.items.get(1).getDamageValue()>1,"natural ticks mine spiralwall"); p.openMenu(bore,BORE); stage=2;});
        if(ticks==200){
            check(stage==2&&mc.screen instanceof ArcaneBoreClient.Screen,"actual server opens originalbore GUI"); LiquidDeathAudit.shot(mc,"arcane-bore-gui.png"); mc.player.closeContainer();
        }
        // Quick mode opens pages 0, 2 and 4 of the ARCANEBORE entry every 20 ticks from tick 220
        // and stops the client at the fourth slot, skipping the long infusion wait.
        if(Boolean.getBoolean("tc4modern.boreQuickAuditOnly")&&ticks>=220&&(ticks-220)%20==0){int i=(ticks-220)/20; if(i>=3){mc.stop();return;} Inventory inv=mc.player.getInventory(); ThaumonomiconScreen book=new ThaumonomiconScreen(new ThaumonomiconMenu(0,inv),inv,Component.empty()); book.auditOpen(ResearchCategories.getResearch("ARCANEBORE"),i*2); mc.setScreen(book);}
        // Screenshots trail each page open by 5 ticks so the screen has been drawn.
        if(Boolean.getBoolean("tc4modern.boreQuickAuditOnly")&&ticks>=225&&(ticks-225)%20==0)LiquidDeathAudit.shot(mc,"arcane-bore-book-"+((ticks-225)/20)+".png");
        // Tick 1700 leaves the started infusion time to finish; the book pages are then shown and
        // captured as in quick mode, but only after stage 3 confirms the altar output.
        if(ticks==1700)server.execute(()->finish(server.getPlayerList().getPlayer(id))); if(ticks>=1720&&(ticks-1720)%20==0){check(stage==3,"altarcomplete"); int i=(ticks-1720)/20; if(i>=3){mc.stop();return;} Inventory inv=mc.player.getInventory(); ThaumonomiconScreen book=new ThaumonomiconScreen(new ThaumonomiconMenu(0,inv),inv,Component.empty()); book.auditOpen(ResearchCategories.getResearch("ARCANEBORE"),i*2); mc.setScreen(book);} if(ticks>=1725&&(ticks-1725)%20==0)LiquidDeathAudit.shot(mc,"arcane-bore-book-"+((ticks-1725)/20)+".png"); }
}

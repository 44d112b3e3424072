/*
 * Client-driven audit that builds a test strip of alchemy machines in the world and checks their
 * behaviour over a fixed tick schedule. The client tick handler counts ticks once a player exists
 * and the system property is set, then hands work to the integrated server with srv.execute. At
 * tick 40 it clears the area, runs pure recipe and state checks, places the machines and sets up
 * the player's view. Ticks 150 and 180 inspect what the machines did in between. Later ticks take
 * a screenshot and stop the client, and a timeout throws.
 */
package dev.dalmetec.tc4modern;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.IntStream;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.common.tiles.essentia.AlchemyMachineState;
import thaumcraft.common.tiles.essentia.VoidJarState;

@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT)
public final class AlchemyMachinesAudit {
    /**
     * World origin of the test strip; every position is an offset from here via at().
     */
    static final BlockPos BASE = new BlockPos(-160, 120, -160);
    /**
     * Counted on the client thread, and only after the gate and player checks pass, so the
     * schedule starts once a player is in the world.
     */
    static int ticks;
    /**
     * Written inside a server-thread task and read on the client thread at tick 210, hence
     * volatile.
     */
    static volatile boolean done;

    /**
     * A failed check throws, which aborts the rest of the server task it runs in, so later checks
     * in that batch never print.
     */
    static void check(boolean ok, String message) {
        if (!ok) throw new IllegalStateException("TC4_ALCHEMY_MACHINES FAIL " + message);
        System.out.println("TC4_ALCHEMY_MACHINES PASS " + message);
    }
    static BlockPos at(int x,int y,int z){return BASE.offset(x,y,z);}
    /**
     * Machines sit one block up at z 0, so a column index x names each machine; the cast assumes
     * that block holds an AlchemyMachineEntity.
     */
    static AlchemyMachineEntity machine(ServerLevel l,int x){return(AlchemyMachineEntity)l.getBlockEntity(at(x,1,0));}

    @SubscribeEvent static void tick(ClientTickEvent.Post e) {
        // Boolean.getBoolean reads a JVM system property, so the audit is inert unless it is
        // launched with that property set to true.
        if(!Boolean.getBoolean("tc4modern.alchemyMachinesAuditOnly"))return;
        Minecraft mc=Minecraft.getInstance();if(mc.player==null)return;
        // The UUID is captured here so the server-thread task can look up its own ServerPlayer,
        // rather than using the client-side player object.
        var srv=mc.getSingleplayerServer();var uuid=mc.player.getUUID();ticks++;
        if(ticks==40)srv.execute(()->{var p=srv.getPlayerList().getPlayer(uuid);var l=p.serverLevel();l.setDayTime(6000);
            for(var i:l.getEntitiesOfClass(ItemEntity.class,new AABB(BASE).inflate(20)))i.discard();
            // Clears an 18x8 footprint from x -2 to 15 and z -3 to 4, with a stone floor at y -1
            // and air above up to y 3. Flag 3 updates neighbours and sends the change to clients.
            for(int x=-2;x<16;x++)for(int z=-3;z<5;z++)for(int y=-1;y<4;y++)l.setBlock(at(x,y,z),(y<0? Blocks.STONE:Blocks.AIR).defaultBlockState(),3);
            for(String name:List.of("Centrifuge","EssentiaCrystalizer","JarVoid","AlchemicalConstruct")){
                var r=ArcaneRecipes.entries().stream().filter(a->a.key().equals(name)).findFirst().orElseThrow();
                var grid=new ArrayList<ItemStack>(Collections.nCopies(9,ItemStack.EMPTY));
                // Ingredients are stored row-major at the recipe's own width and are copied into a
                // 3-wide grid. For a 2-wide recipe, the cell at x 1, y 1 is index 1*2+1=3 and
                // lands in grid slot 1*3+1=4.
                for(int y=0;y<r.height();y++)for(int x=0;x<r.width();x++){var ing=r.ingredients().get(y*r.width()+x);if(!ing.isEmpty())grid.set(y*3+x,ing.getItems()[0]);}
                // The same grid must match when the recipe's research is held and fail with an
                // empty research set.
                check(r.matches(grid,Set.of(r.research()))&&!r.matches(grid,Set.of()),"recipe and research gate "+name);}

            var slow=new AlchemyMachineState(true);slow.input=Aspect.WATER;var produced=new AtomicInteger();
            // The third callback returns 0 here, and each output passed to the fourth callback
            // bumps the shared counter.
            for(int i=0;i<999;i++)slow.tick(false,null,n->0,a->produced.incrementAndGet(),l.random);
            check(produced.get()==0&&slow.progress==199,"crystallizer without vis takes 200 steps at five-tick intervals");
            // After 999 idle steps progress is asserted at 199, so the thousandth call must finish
            // the crystal and clear the input.
            slow.tick(false,null,n->0,a->produced.incrementAndGet(),l.random);check(produced.get()==1&&slow.input==null,"unaccelerated crystal completes on tick1000");
            // This time the third callback returns what it is asked for. The counter is shared
            // with the slow run, so a total of 2 means exactly one crystal within 25 ticks.
            var fast=new AlchemyMachineState(true);fast.input=Aspect.WATER;for(int i=0;i<25;i++)fast.tick(false,null,n->n,a->produced.incrementAndGet(),l.random);
            check(produced.get()==2,"Terra-vis accelerates crystallization with original remaining-progress clamp");

            // The centrifuge sits one block above the jar, so its down-facing input side touches
            // that jar.
            TubeAudit.jar(l,at(0,0,0),Aspect.MAGIC,64,null);l.setBlock(at(0,1,0),AlchemyMachines.CENTRIFUGE.get().defaultBlockState(),3);
            check(machine(l,0).getSuctionAmount(Direction.DOWN)==128&&!machine(l,0).canInputFrom(Direction.UP)&&machine(l,0).canOutputTo(Direction.UP),"centrifuge input below/output above/suction128");
            check(machine(l,0).addEssentia(Aspect.FIRE,1,Direction.DOWN)==0,"centrifuge rejects primal input");
            TubeAudit.jar(l,at(3,0,0),Aspect.WATER,64,null);l.setBlock(at(3,1,0),AlchemyMachines.CRYSTALIZER.get().defaultBlockState(),3);
            // The chest above the crystallizer is where the tick-180 check expects the finished
            // crystal.
            l.setBlock(at(3,2,0),Blocks.CHEST.defaultBlockState(),3);
            // Same layout as column 0 but with a redstone block beside it, so at tick 150 this
            // centrifuge should have drawn nothing.
            TubeAudit.jar(l,at(6,0,0),Aspect.MAGIC,64,null);l.setBlock(at(6,1,0),AlchemyMachines.CENTRIFUGE.get().defaultBlockState(),3);l.setBlock(at(6,1,1),Blocks.REDSTONE_BLOCK.defaultBlockState(),3);
            l.setBlock(at(9,0,0),AlchemyMachines.VOID_JAR.get().defaultBlockState(),3);
            var v=(WardedJarEntity)l.getBlockEntity(at(9,0,0));v.state.aspectFilter=Aspect.FIRE;
            check(v.getSuctionAmount(Direction.UP)==48&&v.getMinimumSuction()==48,"labeled void jar suction48");
            // All 80 are accepted, yet the stored amount stops at 64.
            check(v.addEssentia(Aspect.FIRE,80,Direction.UP)==80&&v.state.amount==64,"void jar consumes overflow and caps64");
            check(v.getSuctionAmount(Direction.UP)==32&&v.addEssentia(Aspect.FIRE,9,Direction.UP)==9&&v.state.amount==64,"full void jar still consumes matching excess at suction32");
            check(v.addEssentia(Aspect.WATER,1,Direction.UP)==0,"filled void jar refuses mismatched aspect");
            // The jar is marked changed before saving, then its data is round-tripped into a fresh
            // entity to check that the filter and state subtype survive.
            v.changed();var saved=v.saveWithoutMetadata(l.registryAccess());var reload=new WardedJarEntity(at(9,0,0),v.getBlockState());reload.loadWithComponents(saved,l.registryAccess());
            check(reload.state.amount==64&&reload.state.aspectFilter==Aspect.FIRE&&reload.state instanceof VoidJarState,"void behavior and label persist");
            var label=new ItemStack(EssentiaDevices.LABEL.get());var phial=EssentiaItems.phialOf(Aspect.FIRE,8);var input=CraftingInput.of(2,1,List.of(phial,label));
            // The check assembles once. The next line assembles again to get a marked label for
            // the clear recipe.
            var recipe=new LabelRecipes.Aspect(CraftingBookCategory.MISC);check(recipe.matches(input,l)&&EssentiaItems.getAspects(recipe.assemble(input,l.registryAccess())).getAspects()[0]==Aspect.FIRE,"JARLABEL eight essentia -> labeled aspect");
            var marked=recipe.assemble(input,l.registryAccess());var clear=new LabelRecipes.Clear(CraftingBookCategory.MISC);
            check(clear.matches(CraftingInput.of(1,1,List.of(marked)),l),"JARLABEL clear marked label");

            l.setBlock(at(12,0,0),EssentiaDevices.FURNACE.get().defaultBlockState(),3);l.setBlock(at(12,1,0),EssentiaDevices.ALEMBIC.get().defaultBlockState(),3);
            l.setBlock(at(12,2,0),EssentiaDevices.ALEMBIC.get().defaultBlockState(),3);var f=(AlchemicalFurnaceEntity)l.getBlockEntity(at(12,0,0));
            // Slot 0 gets two cobblestone and slot 1 gets coal, so by tick 150 a smelt should have
            // used up cobblestone and fed the alembic above.
            f.setItem(0,new ItemStack(Items.COBBLESTONE,2));f.setItem(1,new ItemStack(Items.COAL));
            // Creative flight and the teleport place the player above and beside the strip for the
            // later screenshot.
            p.setGameMode(GameType.CREATIVE);p.getAbilities().flying=true;p.onUpdateAbilities();p.connection.teleport(BASE.getX()+4,BASE.getY()+3,BASE.getZ()-4,0,20);});
        // srv.overworld() is used here, so these checks assume the strip was built in the
        // overworld.
        if(ticks==150)srv.execute(()->{var l=srv.overworld();var c=machine(l,0);check(c.state.output==Aspect.VOID||c.state.output==Aspect.ENERGY,"centrifuge outputs one original component of Praecantatio: "+c.state.output);check(c.getEssentiaAmount(Direction.UP)==1&&c.state.input==null,"centrifuge holds exactly one output");
            check(machine(l,6).state.input==null&&machine(l,6).getSuctionAmount(Direction.DOWN)==0,"redstone halts centrifuge draw");
            check(machine(l,3).state.input==Aspect.WATER&&machine(l,3).state.progress>0,"crystallizer draws one water and progresses");
            var f=(AlchemicalFurnaceEntity)l.getBlockEntity(at(12,0,0));var a=(AlembicEntity)l.getBlockEntity(at(12,1,0));
            check(f.getItem(0).getCount()<2&&a.state.amount>0,"DISTILESSENTIA real furnace fuel+smelt feeds alembic ("+a.state.amount+")");
            // Forcing progress to 199 lets the crystallizer finish on its next step, well before
            // the chest check at tick 180.
            machine(l,3).state.progress=199;});
        if(ticks==180)srv.execute(()->{var l=srv.overworld();var chest=(ChestBlockEntity)l.getBlockEntity(at(3,2,0));
            // Scans every chest slot for a crystal whose aspect is Water.
            check(IntStream.range(0,chest.getContainerSize()).mapToObj(chest::getItem).anyMatch(s->s.is(LiquidDeath.CRYSTAL.get())&&EssentiaItems.getAspects(s).getAspects()[0]==Aspect.WATER),"crystallizer inserts correct crystal into inventory opposite input");
            // Taking from below must yield 0 and taking from above must yield 1, so output is only
            // reachable from the top.
            var c=machine(l,0);var a=c.state.output;check(c.takeEssentia(a,1,Direction.DOWN)==0&&c.takeEssentia(a,1,Direction.UP)==1,"centrifuge extraction only above");
            System.out.println("TC4_ALCHEMY_MACHINES ALL PASS");done=true;});
        // GUI scale and display size are set ten ticks before the screenshot so the resize has
        // settled.
        if(ticks==195){mc.options.guiScale().set(2);mc.resizeDisplay();}if(ticks==205) LiquidDeathAudit.shot(mc,"alchemy-machines.png");
        // The client stops only if the server checks set done. Otherwise ticks keep counting until
        // the timeout throws past 400.
        if(ticks==210){AlchemyBookRecipes.audit();if(done)mc.stop();}if(ticks>400)throw new IllegalStateException("Alchemy machines audit timeout");
    }
}

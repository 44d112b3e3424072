/*
 * Scripted self-check that runs only when the system property tc4modern.stabilizerAudit is true.
 * On login, the server side builds a cleared platform with a basic and an advanced node
 * stabilizer, each under an aura node holding air, equips the player, and verifies that the
 * advanced stabilizer's infusion recipe needs its research key. A client tick counter then drives
 * timed steps that run checks on the server thread: lock and regeneration levels, forced-seed
 * stabilize outcomes, and redstone disabling the advanced stabilizer. It takes screenshots along
 * the way and then stops the game. check prints PASS or throws FAIL, so any failed check aborts
 * the run.
 */
package dev.dalmetec.tc4modern;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.nodes.NodeModifier;
import thaumcraft.api.nodes.NodeType;

@EventBusSubscriber(modid = "tc4modern")
public final class StabilizerAudit {
    static boolean enabled() { return Boolean.getBoolean("tc4modern.stabilizerAudit"); }
    static final BlockPos BASE = new BlockPos(0, 120, 5);
    static void check(boolean b, String s) { if (!b) throw new IllegalStateException("TC4_STABILIZER_AUDIT FAIL " + s); System.out.println("TC4_STABILIZER_AUDIT PASS " + s); }
    @SubscribeEvent static void join(PlayerEvent.PlayerLoggedInEvent e) {
        // Only server-side players trigger setup.
        if (!enabled() || !(e.getEntity() instanceof ServerPlayer p)) return;
        var l = p.serverLevel(); p.getInventory().clearContent(); p.getAbilities().invulnerable=true; p.onUpdateAbilities();
        // Mobs and dropped items within 80 blocks of BASE are discarded so they cannot interfere.
        for(var m:l.getEntitiesOfClass(Mob.class,new AABB(BASE).inflate(80))) m.discard();
        for(var i:l.getEntitiesOfClass(ItemEntity.class,new AABB(BASE).inflate(80))) i.discard();
        // Builds a 17x17 stone floor at y=-1 relative to BASE with six layers of air above it.
        for(int x=-8;x<=8;x++)for(int z=-8;z<=8;z++)for(int y=-1;y<6;y++)l.setBlock(BASE.offset(x,y,z),y==-1?Blocks.STONE.defaultBlockState():Blocks.AIR.defaultBlockState(),3);
        // The basic stabilizer goes at x=-2 and the advanced one at x=2, each with a node above it
        // holding 30 base air and 20 current air.
        for(int x:new int[]{-2,2}){var c=BASE.offset(x,0,0);l.setBlock(c,x<0?TC4Modern.NODE_STABILIZER.get().defaultBlockState():TC4Modern.NODE_STABILIZER_ADV.get().defaultBlockState(),3);l.setBlock(c.above(),TC4Modern.AURA_NODE.get().defaultBlockState(),3);var node=(AuraNodeEntity)l.getBlockEntity(c.above());node.reservoir.aspectsBase.add(Aspect.AIR,30);node.reservoir.aspects.add(Aspect.AIR,20);node.changed();}
        // Slot 2 is left empty and selected, with the thaumometer and advanced stabilizer in slots
        // 0 and 1.
        p.getInventory().setItem(0,new ItemStack(TC4Modern.THAUMOMETER.get()));p.getInventory().setItem(1,new ItemStack(TC4Modern.NODE_STABILIZER_ADV_ITEM.get()));p.getInventory().selected=2;p.connection.teleport(.5,120,.5,0,0);
        // The same components must match with the research key and return null with an empty
        // research set.
        var recipe=InfusionItemRecipes.all().stream().filter(r->r.key().equals("NodeStabilizerAdv")).findFirst().orElseThrow();var comps=recipe.components().stream().map(s->new ItemStack(s.get())).toList();check(InfusionItemRecipes.match(comps,new ItemStack(recipe.central().get()),Set.of("NODESTABILIZERADV"))==recipe,"original infusion and research gate");check(InfusionItemRecipes.match(comps,new ItemStack(recipe.central().get()),Set.of())==null,"locked infusion rejected");
    }
    @EventBusSubscriber(modid="tc4modern",value=Dist.CLIENT) static class Client {
        /**
         * The static counter advances only once a player and level exist, driving the timed steps
         * below.
         */
        static int ticks; @SubscribeEvent static void tick(ClientTickEvent.Post e){if(!enabled())return;var mc=Minecraft.getInstance();if(mc.player==null||mc.level==null)return;ticks++;
        if(ticks==20)mc.player.getInventory().selected=2;
        // Runs on the integrated server thread. It expects lock 1 and regeneration 1200 for the
        // basic node, and lock 2 and 12000 for the advanced node. Seeds are searched so a fresh
        // source first yields the listed draws before stabilize is checked against the unstable
        // and fading nodes. It then places redstone beside the advanced stabilizer. The screenshot
        // is taken without waiting for that task.
        if(ticks==80){mc.getSingleplayerServer().execute(()->{var l=mc.getSingleplayerServer().overworld();for(int x:new int[]{-2,2}){var node=(AuraNodeEntity)l.getBlockEntity(BASE.offset(x,1,0));check(node.reservoir.lock==(x<0?1:2),"lock level "+node.reservoir.lock);check(node.reservoir.regeneration==(x<0?1200:12000),"regeneration "+node.reservoir.regeneration);if(x>0){long seed=0;while(true){var r=RandomSource.create(seed);if(r.nextBoolean()&&r.nextInt(5000)==42)break;seed++;}node.nodeType=NodeType.UNSTABLE;check(NodeStabilizerEntity.stabilize(node,RandomSource.create(seed))&&node.nodeType==NodeType.NORMAL,"unstable node normalizes");seed=0;while(RandomSource.create(seed).nextInt(6250)!=69)seed++;node.reservoir.modifier=NodeModifier.FADING;check(NodeStabilizerEntity.stabilize(node,RandomSource.create(seed))&&node.reservoir.modifier==NodeModifier.PALE,"fading node rescued");node.reservoir.modifier=null;}}l.setBlock(BASE.offset(3,0,0),Blocks.REDSTONE_BLOCK.defaultBlockState(),3);});shot(mc,"stabilizers-active.png");}
        // After the redstone has had time to act, the advanced node is expected to show lock 0 and
        // regeneration 600.
        if(ticks==150){mc.getSingleplayerServer().execute(()->{var node=(AuraNodeEntity)mc.getSingleplayerServer().overworld().getBlockEntity(BASE.offset(2,1,0));check(node.reservoir.lock==0&&node.reservoir.regeneration==600,"redstone disables lock and restores recharge");});shot(mc,"advanced-disabled.png");}
        if(ticks==170)mc.stop();
        } static void shot(Minecraft mc,String name){try{var p=Path.of("stabilizer-audit");Files.createDirectories(p);try(NativeImage img=Screenshot.takeScreenshot(mc.getMainRenderTarget())){img.writeToFile(p.resolve(name));}}catch(IOException e){throw new UncheckedIOException(e);}}
    }
}

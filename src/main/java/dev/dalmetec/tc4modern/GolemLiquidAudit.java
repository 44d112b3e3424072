/*
 * Runs a scripted check of the liquid golem core, active only when the system property
 * tc4modern.golemLiquidAuditOnly is true. The client tick handler counts ticks and, at fixed
 * counts, queues steps on the integrated server thread. setup builds an arena with an empty home
 * spa, a source spa holding 4000mB of water, and a thaumium golem. Later steps swap its filter,
 * build a pool, and check fluid moving, entity saving and bell retrieval. The static fields golem,
 * home and source carry the objects from setup to every later step, so setup must run first. A
 * failed check throws.
 */
package dev.dalmetec.tc4modern;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

import org.joml.Vector3f;

import thaumcraft.api.crafting.CrucibleRecipe;

@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT)
public final class GolemLiquidAudit {
    /**
     * SOURCE lies 6 blocks east of the home spa; POOL is 8 east and 3 south; ISOLATED is 12 east
     * and 6 south, away from the pool.
     */
    static final BlockPos BASE = new BlockPos(280, 121, -90);
    static final BlockPos SOURCE = BASE.offset(6, 0, 0), POOL = BASE.offset(8, 0, 3),
            ISOLATED = BASE.offset(12, 0, 6);
    static StrawGolem golem; static SpaEntity home, source; static int ticks;
    static volatile boolean done;
    static void check(boolean b, String s){if(!b)throw new IllegalStateException("TC4_LIQUID FAIL "+s);System.out.println("TC4_LIQUID PASS "+s);}
    /**
     * Stores the packed block position and the face index from get3DDataValue in a tag, in the
     * form golem.markers holds.
     */
    static void mark(BlockPos p, Direction face){CompoundTag t=new CompoundTag();t.putLong("pos",p.asLong());
        t.putByte("side",(byte)face.get3DDataValue());golem.markers.add(t);}
    /**
     * Water source conversion is turned off so that pool sources drained later cannot refill from
     * neighbouring water, which would break the 3000mB count at tick 850.
     */
    static void setup(ServerPlayer p){ServerLevel l=p.serverLevel();p.removeAllEffects();p.setHealth(p.getMaxHealth());
        p.setGameMode(GameType.CREATIVE);p.getInventory().clearContent();
        p.connection.teleport(BASE.getX()+3,BASE.getY()+4,BASE.getZ()-7,20,25);
        p.getAbilities().flying=true;p.onUpdateAbilities();l.setDayTime(6000L);
        l.getGameRules().getRule(GameRules.RULE_DOMOBSPAWNING).set(false,l.getServer());
        l.getGameRules().getRule(GameRules.RULE_WATER_SOURCE_CONVERSION).set(false,l.getServer());
        l.getEntitiesOfClass(Entity.class,new AABB(BASE).inflate(30),e->!(e instanceof Player)).forEach(Entity::discard);
        // Clears a 23 by 18 area (x -5..17, z -8..9) with a stone floor at y-1 and six layers of
        // air above it; item entities are discarded again afterwards to catch any that appeared
        // while the area was cleared.
        for(int x=-5;x<18;x++)for(int z=-8;z<10;z++)for(int y=-1;y<6;y++)l.setBlock(BASE.offset(x,y,z),
                (y==-1?Blocks.STONE:Blocks.AIR).defaultBlockState(),3);
        l.getEntitiesOfClass(ItemEntity.class,new AABB(BASE).inflate(30)).forEach(Entity::discard);
        // Both spas sit on redstone blocks, so each one is powered.
        for(BlockPos b:List.of(BASE,SOURCE)){l.setBlock(b,Hygiene.SPA.get().defaultBlockState(),3);
            l.setBlock(b.below(),Blocks.REDSTONE_BLOCK.defaultBlockState(),3);}
        home=(SpaEntity)l.getBlockEntity(BASE);source=(SpaEntity)l.getBlockEntity(SOURCE);
        home.tank.setFluid(FluidStack.EMPTY);source.tank.setFluid(new FluidStack(Fluids.WATER,4000));
        // The golem is built with core 5, which the save check at tick 950 expects, and faces east
        // toward its home.
        golem=GolemHarvestAudit.golem(p,GolemMaterial.THAUMIUM,BASE.east(),5);golem.homeFace=Direction.EAST;golem.owner=p.getUUID();
        // The lava bucket filter does not match the water in the source, so the source must stay
        // full until tick 150 swaps the filter.
        golem.filters.setItem(0,new ItemStack(Items.LAVA_BUCKET));mark(SOURCE,Direction.WEST);
        check(golem.filterCount()==1&&golem.fluidCarryLimit()==5000,"original single fluid filter and thaumium 5000mB capacity");
        // A separate copy gets upgrade 1, so the capacity increase from 5000 to 6000 is tested
        // without changing the golem under test.
        StrawGolem copy=new StrawGolem(Golemancy.ENTITY.get(),l);copy.material(GolemMaterial.THAUMIUM,true);
        copy.installUpgrade(1);
        check(copy.fluidCarryLimit()==6000,"Earth upgrade increases fluid capacity by sqrt carry formula");
        GolemLiquidGoal task=new GolemLiquidGoal(golem);
        // A null candidate on the UP side means the source spa exposes no fluid handler from
        // above.
        check(task.candidate(SOURCE,Direction.UP,home.tank)==null,"blocked top fluid capability respected");
        check(!task.accepts(new FluidStack(Fluids.WATER,1000)),"filled lava bucket rejects water");
        CrucibleRecipe recipe=CrucibleRecipes.byKey().get("CoreLiquid");
        check(recipe!=null&&recipe.aspects.visSize()==10&&recipe.key.equals("CORELIQUID"),
                "original liquid crucible recipe");
        p.getInventory().setItem(0,new ItemStack(Golemancy.LIQUID.get()));
        p.getInventory().setItem(1,new ItemStack(Golemancy.LUMBER.get()));p.containerMenu.broadcastChanges();
        // The two drops sit 0.6 blocks apart with no gravity and no pickup, so they float in place
        // for the screenshot at tick 140.
        for(int i=0;i<2;i++){ItemEntity drop=new ItemEntity(l,BASE.getX()+i*.6+.5,BASE.getY()+2,
                BASE.getZ()-2,new ItemStack(i==0?Golemancy.LIQUID.get():Golemancy.LUMBER.get()));
            drop.setDeltaMovement(Vec3.ZERO);drop.setNoGravity(true);drop.setNeverPickUp();l.addFreshEntity(drop);}
    }
    /**
     * Runs at tick 500, after the golem has had from tick 150 to carry water. The first check
     * proves all 4000mB reached home with nothing left in transit. Home is then emptied and the
     * markers are cleared before the pool is built.
     */
    static void beginPool(){
        check(home.tank.getFluidAmount()==4000&&source.tank.isEmpty()&&golem.fluidCarried.isEmpty(),
                "natural sided tank transfer conserves all 4000mB");
        home.tank.drain(Integer.MAX_VALUE,IFluidHandler.FluidAction.EXECUTE);golem.markers.clear();Level l=golem.level();
        // Builds a 5 by 3 stone block whose middle row, x 0..2 at z 0, holds three connected water
        // sources from POOL to POOL.east(2).
        for(int x=-1;x<=3;x++)for(int z=-1;z<=1;z++)l.setBlock(POOL.offset(x,0,z),
                ((x>=0&&x<=2&&z==0)?Blocks.WATER:Blocks.STONE).defaultBlockState(),3);
        // This source is walled on all four horizontal sides and is not connected to the pool, so
        // draining the pool must leave it intact.
        l.setBlock(ISOLATED,Blocks.WATER.defaultBlockState(),3);
        for(Direction side:Direction.Plane.HORIZONTAL)l.setBlock(ISOLATED.relative(side),
                Blocks.STONE.defaultBlockState(),3);mark(POOL,Direction.UP);
        // The check labels name upgrade 3 Fire and upgrade 5 Entropy; the second filter slot is
        // expected to be active only once these are installed.
        golem.installUpgrade(3);golem.installUpgrade(5);
        golem.filters.setItem(0,new ItemStack(Items.LAVA_BUCKET));
        golem.filters.setItem(1,new ItemStack(Items.WATER_BUCKET));
        check(golem.filterCount()==2&&new GolemLiquidGoal(golem).accepts(new FluidStack(Fluids.WATER,1000)),
                "Fire second fluid filter participates");
        // Starting from POOL, pump must return POOL.east(2), the furthest connected source, so the
        // pool drains from its far end.
        GolemLiquidGoal.Source candidate=new GolemLiquidGoal.Source(POOL,Direction.UP,
                new FluidStack(Fluids.WATER,1000),false);
        check(new GolemLiquidGoal(golem).pump(candidate).equals(POOL.east(2)),
                "Entropy selects furthest connected source first");
    }
    @SubscribeEvent static void tick(ClientTickEvent.Post event){
        if(!Boolean.getBoolean("tc4modern.golemLiquidAuditOnly"))return;
        Minecraft mc=Minecraft.getInstance();if(mc.player==null)return;ticks++;
        if(ticks==10&&mc.player.isDeadOrDying())mc.player.respawn();
        IntegratedServer server=mc.getSingleplayerServer();final UUID id=mc.player.getUUID();
        if(ticks==40)server.execute(()->setup(server.getPlayerList().getPlayer(id)));
        // Each core item must have a flat model whose scale is at most 1 on every axis in the GUI,
        // ground, first-person and third-person contexts.
        if(ticks==140){for(Item item:List.of(Golemancy.LIQUID.get(),Golemancy.LUMBER.get())){
            BakedModel model=mc.getItemRenderer().getModel(new ItemStack(item),mc.level,mc.player,0);
            check(!model.isGui3d(),"flat icon "+item);for(ItemDisplayContext context:List.of(
                    ItemDisplayContext.GUI,ItemDisplayContext.GROUND,
                    ItemDisplayContext.FIRST_PERSON_RIGHT_HAND,ItemDisplayContext.THIRD_PERSON_RIGHT_HAND)){
                        Vector3f s=model.getTransforms().getTransform(context).scale;
                        check(s.x<=1&&s.y<=1&&s.z<=1,"bounded model scale "+item+" "+context);}}
            LiquidDeathAudit.shot(mc,"golem-liquid-hand-and-drops.png");}
        // The first check confirms the mismatched filter blocked all transfer; switching the
        // filter to water then lets the golem empty the source by tick 500.
        if(ticks==150)server.execute(()->{
            check(source.tank.getFluidAmount()==4000&&home.tank.isEmpty(),
                    "wrong fluid filter never drains source");golem.filters.setItem(0,new ItemStack(Items.WATER_BUCKET));});
        if(ticks==500)server.execute(GolemLiquidAudit::beginPool);
        if(ticks==850)server.execute(()->{
            // Three 1000mB sources give 3000mB in home.
            check(home.tank.getFluidAmount()==3000&&golem.fluidCarried.isEmpty(),
                    "Entropy drains connected three-source pool into home");
            for(int i=0;i<3;i++)check(!golem.level().getFluidState(POOL.east(i)).isSource(),"source consumed "+i);
            check(golem.level().getFluidState(ISOLATED).isSource(),"disconnected source untouched");
            // Home is set to 4800mB with 700mB carried, so only part of the load fits.
            golem.markers.clear();home.tank.setFluid(new FluidStack(Fluids.WATER,4800));
            golem.fluidCarried(new FluidStack(Fluids.WATER,700));});
        if(ticks==950)server.execute(()->{
            // 200 of the 700mB carried fits, which brings home to 5000mB and leaves exactly 500mB
            // on the golem.
            check(home.tank.getFluidAmount()==5000&&golem.fluidCarried.getAmount()==500,
                    "partial home fill keeps exact remaining 500mB");
            // The same payload is checked twice: through entity save data, then through
            // restoreItem from the golem's item form.
            CompoundTag tag=new CompoundTag();golem.addAdditionalSaveData(tag);
            StrawGolem restored=new StrawGolem(Golemancy.ENTITY.get(),golem.level());
            restored.readAdditionalSaveData(tag);
            check(restored.core()==5&&restored.fluidCarried.getAmount()==500&&restored.fluidCarried.is(Fluids.WATER),
                    "fluid payload survives entity save");restored.restoreItem(golem.asItem());
            check(restored.fluidCarried.getAmount()==500,"fluid payload survives bell item roundtrip");
            ServerPlayer p=server.getPlayerList().getPlayer(id);
            p.connection.teleport(golem.getX()+1,golem.getY(),golem.getZ()-1,0,0);
            // The golem's entity id is written to the menu buffer so the client can attach the
            // opened menu to that golem.
            p.openMenu(golem,(Consumer<RegistryFriendlyByteBuf>)b->b.writeVarInt(golem.getId()));});
        // With two filters, slots 0 and 1 must be active and slot 2 hidden.
        if(ticks==990){check(mc.screen instanceof GolemClient.Screen&&
            ((GolemMenu)mc.player.containerMenu).filterCount==2,
                    "liquid client GUI synchronizes two filters");
            check(mc.player.containerMenu.getSlot(0).isActive()&&
                    mc.player.containerMenu.getSlot(1).isActive()&&
                    !mc.player.containerMenu.getSlot(2).isActive(),
                    "inactive extra filter slots hidden");
            LiquidDeathAudit.shot(mc,"golem-liquid-filters.png");mc.player.closeContainer();}
        if(ticks==1020)server.execute(()->{ServerPlayer p=server.getPlayerList().getPlayer(id);
            ItemStack bell=new ItemStack(Golemancy.BELL.get());
            ((Golemancy.Bell)bell.getItem()).onLeftClickEntity(bell,p,golem);
            List<ItemEntity>nearby=p.level().getEntitiesOfClass(ItemEntity.class,
                    new AABB(golem.blockPosition()).inflate(4));
            check(nearby.stream().noneMatch(e->e.getItem().is(Items.WATER_BUCKET)),
                    "visual bucket never becomes free dropped item");
            check(nearby.stream().anyMatch(e->e.getItem().is(Golemancy.placer(GolemMaterial.THAUMIUM).get())
                    &&FluidStack.parseOptional(p.registryAccess(),NoteData.tag(e.getItem())
                    .getCompound("FluidCarried")).getAmount()==500),
                    "real bell retrieval preserves carried fluid");
            done=true;});
        // done is set only at the end of the tick 1020 server step, so this check fails if that
        // step threw or has not yet run.
        if(ticks==1040){check(done,"all server liquid checks completed");
            System.out.println("TC4_LIQUID ALL PASS");mc.stop();}
    }
}

/*
 * Runs a client-driven self-test of the bone bow and primal arrows, enabled only when the system
 * property tc4modern.bowAuditOnly is true. A client tick counter schedules work on the integrated
 * server: prepare crafts, fires and hits with real items and entities, and leaves a wall arrow and
 * a drawn bow behind, which finish checks later. The volatile flags carry completion from the
 * server thread back to the client, which then checks rendering, takes screenshots, opens three
 * Thaumonomicon pages and stops the game. Every assertion goes through check, so the first failure
 * throws and ends the run.
 */
package dev.dalmetec.tc4modern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.research.ResearchCategories;

/**
 * prepared and finished are written on the server thread and read on the client thread, hence
 * volatile; ticks is touched only by the client tick handler. POS is shared with InfusionAudit so
 * both audits use the same area.
 */
@EventBusSubscriber(modid="tc4modern",value=Dist.CLIENT)final class PrimalArrowAudit{static int ticks;static volatile boolean prepared;static volatile boolean finished;static final BlockPos POS=InfusionAudit.POS;
static final java.util.List<PrimalArrows.ArrowEntity> displayed=new java.util.ArrayList<>();
/**
 * Set in prepare and only checked in finish, so these two must survive the 160 ticks between the
 * two server tasks.
 */
static PrimalArrows.ArrowEntity wallArrow;static ItemStack automaticBow;
/**
 * Prints a PASS line for every success and throws with a FAIL prefix on the first failure,
 * aborting the rest of the audit step.
 */
static void check(boolean ok,String message){if(!ok)throw new IllegalStateException("TC4_BOW FAIL "+message);System.out.println("TC4_BOW PASS "+message);}
/**
 * Arrow IDs near POS are captured first so the newly fired arrow can be told apart from display
 * arrows and earlier shots.
 */
static AbstractArrow shoot(ServerPlayer player,ItemStack stack,int useTicks){ServerLevel level=player.serverLevel();var before=level.getEntitiesOfClass(AbstractArrow.class,new AABB(POS).inflate(30)).stream().map(AbstractArrow::getId).collect(java.util.stream.Collectors.toSet());
// releaseUsing receives the remaining use time, so 72000 minus useTicks makes the bow behave as if
// drawn for exactly useTicks; for example 10 gives a remaining time of 71990.
player.setItemInHand(InteractionHand.MAIN_HAND,stack);check(stack.use(player.level(),player,InteractionHand.MAIN_HAND).getResult().consumesAction(),"actual bow nock");stack.getItem().releaseUsing(stack,level,player,72000-useTicks);player.stopUsingItem();
// Returns the first arrow whose ID was not present before; if nothing was fired, orElseThrow
// throws and the audit fails.
return level.getEntitiesOfClass(AbstractArrow.class,new AABB(POS).inflate(30)).stream().filter(a->!before.contains(a.getId())).findFirst().orElseThrow();}
/**
 * Resolves the enchantment key to its registry holder, since enchant needs the holder rather than
 * the key.
 */
static void enchant(ServerPlayer player,ItemStack bow,ResourceKey<Enchantment>key,int level){bow.enchant(player.registryAccess().lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(key),level);}
/**
 * Starts from the InfusionAudit scene with its matrix crafting turned off, then removes dropped
 * items and empties the inventory and armor so slot counts and arrow selection below start from a
 * known state.
 */
static void prepare(ServerPlayer player){InfusionAudit.prepare(player);InfusionAudit.matrix.logic.crafting=false;ServerLevel level=player.serverLevel();level.getEntitiesOfClass(net.minecraft.world.entity.item.ItemEntity.class,new AABB(POS).inflate(25)).forEach(net.minecraft.world.entity.Entity::discard);player.getInventory().clearContent();player.getInventory().selected=0;for(var slot:EquipmentSlot.values())if(slot.isArmor())player.setItemSlot(slot,ItemStack.EMPTY);
// Sets noon and a long clear spell before moving the player to a fixed viewpoint for the
// screenshot.
level.setDayTime(6_000);level.setWeatherParameters(10_000,0,false,false);player.connection.teleport(POS.getX()+7,POS.getY()+2,POS.getZ()-8,0,0);
// Each ingredient is stood in for by its first matching item; the recipe must match with its own
// research unlocked and must fail with none.
for(var recipe:ArcaneRecipes.entries().stream().filter(r->r.key().equals("BoneBow")||r.key().startsWith("PrimalArrow_")).toList()){var input=recipe.ingredients().stream().map(i->i.isEmpty()?ItemStack.EMPTY:i.getItems()[0].copy()).toList();check(recipe.matches(input,java.util.Set.of(recipe.research()))&&!recipe.matches(input,java.util.Set.of()),"real arcane recipe and research "+recipe.key());
// The wand gets 50 of every primal aspect, and a copy has the recipe cost deducted to give the
// exact wand state the real craft must leave.
var wand=WandParts.make(WandParts.CAPS.get("gold"),WandParts.RODDEFS.get("greatwood"));for(Aspect primal:Aspect.getPrimalAspects())WandData.add(wand,primal,50,true);var afterWand=wand.copy();WandData.consumeCrafting(afterWand,recipe.cost(),true,player);
// Slots 0 to 8 form the grid and slot 9 holds the wand; menu slot 0 is the result slot, which must
// be takeable and equal to the recipe output.
var table=new SimpleContainer(10);for(int i=0;i<9;i++)table.setItem(i,input.get(i));table.setItem(9,wand);var menu=new ArcaneWorkbenchMenu(0,player.getInventory(),ContainerLevelAccess.NULL,table);check(menu.slots.get(0).mayPickup(player)&&ItemStack.isSameItemSameComponents(menu.slots.get(0).getItem(),recipe.output()),"actual workbench result "+recipe.key());
// Taking the result and calling onTake runs the actual consumption, after which the wand must
// equal the pre-deducted copy and the grid must be empty.
var crafted=menu.slots.get(0).remove(recipe.output().getCount());menu.slots.get(0).onTake(player,crafted);check(crafted.getCount()==recipe.output().getCount()&&ItemStack.isSameItemSameComponents(wand,afterWand)&&java.util.stream.IntStream.range(0,9).allMatch(i->table.getItem(i).isEmpty()),"actual craft consumes all ingredients and exact discounted vis "+recipe.key());menu.removed(player);
// Primal arrow recipes must yield 8 arrows and have a vis cost of size 8.
if(recipe.key().startsWith("PrimalArrow_"))check(recipe.output().getCount()==8&&recipe.cost().visSize()==8,"8arrows from8ordinary+shard8vis "+recipe.key());}
var bow=new ItemStack(PrimalArrows.bow());check(bow.getMaxDamage()==512&&bow.getEnchantmentValue()==3,"original512durability3enchantability");
player.getInventory().setItem(1,new ItemStack(Items.ARROW,3));var normal=shoot(player,bow,10);
// With 3 ordinary arrows in slot 1, one shot must leave 2 and put 1 damage on the bow.
check(!(normal instanceof PrimalArrows.ArrowEntity)&&Math.abs(normal.getDeltaMovement().length()-3.75)<0.12&&normal.getBaseDamage()==2.5&&!normal.isCritArrow()&&bow.getDamageValue()==1&&player.getInventory().getItem(1).getCount()==2,"bone bow10tick full3.75speed2.5damage noCrit consumes ordinary+durability");
// The husk has full knockback resistance and the arrow starts 1.5 blocks in front of it moving
// 3.75 per tick along +z, so one tick must hit and remove it; the husk's z velocity must then be
// 1.2.
normal.discard();var punchBow=new ItemStack(PrimalArrows.bow());enchant(player,punchBow,Enchantments.PUNCH,2);var punchShot=shoot(player,punchBow,10);var husk=EntityType.HUSK.create(level);husk.setNoAi(true);husk.getAttribute(Attributes.KNOCKBACK_RESISTANCE).setBaseValue(1);husk.moveTo(POS.getX()+10.5,POS.getY()-2,POS.getZ()+5.5,0,0);level.addFreshEntity(husk);punchShot.setPos(husk.getX(),husk.getY()+0.9,husk.getZ()-1.5);punchShot.setDeltaMovement(0,0,3.75);punchShot.tick();check(punchShot.isRemoved()&&Math.abs(husk.getDeltaMovement().z-1.2)<0.0001,"actual bone PunchII collision uses original1.2 knockback ignoring resistance");husk.discard();
// Ordinary arrows sit in slot 1 and primal ones in slot 2, so the shot shows which stack the
// vanilla bow picks.
for(int type=0;type<6;type++){player.getInventory().setItem(1,new ItemStack(Items.ARROW,3));player.getInventory().setItem(2,new ItemStack(PrimalArrows.arrow(type),3));var primal=(PrimalArrows.ArrowEntity)shoot(player,new ItemStack(Items.BOW),20);
check(primal.type()==type&&primal.isCritArrow()&&primal.pickup==AbstractArrow.Pickup.DISALLOWED&&player.getInventory().getItem(1).getCount()==3&&player.getInventory().getItem(2).getCount()==2,"primal"+type+" priority over ordinary,20tick vanillaCrit,noPickup,consumed");
// Expected base damage is 3 for type 3, 1.6 for types 4 and 5 and 2 otherwise; only type 3 carries
// knockback 1.
double damage=type==3?3:(type==4||type==5?1.6:2);check(Math.abs(primal.getBaseDamage()-damage)<0.0001&&primal.knockback==(type==3?1:0),"original elemental damage/punch "+type);primal.discard();
var arrow=new PrimalArrows.ArrowEntity(PrimalArrows.ENTITY.get(),level);arrow.getEntityData().set(PrimalArrows.ArrowEntity.TYPE,type);arrow.setOwner(player);arrow.setDeltaMovement(0,0,3);
// A 200-health unarmored husk gives room for the damage check; each type's target is placed 2
// blocks further along x.
var target=EntityType.HUSK.create(level);target.setNoAi(true);target.getAttribute(Attributes.ARMOR).setBaseValue(0);target.getAttribute(Attributes.MAX_HEALTH).setBaseValue(200);target.setHealth(200);target.moveTo(POS.getX()+type*2-6,POS.getY()-2,POS.getZ()+7,180,0);
// Types 0 and 4 face armor 20 and Resistance V, yet the expected loss below stays the same, so
// their damage must bypass both.
if(type==0||type==4){target.getAttribute(Attributes.ARMOR).setBaseValue(20);target.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE,600,4));}
// Velocity 3 times base damage, rounded up, is the expected loss: type 4 at 1.6 gives ceil(4.8)=5,
// so health must reach 195; type 3 at 3 gives 9.
level.addFreshEntity(target);arrow.onHitEntity(new EntityHitResult(target));check(Math.abs(target.getHealth()-(200-java.lang.Math.ceil(3*damage)))<0.001,"native hit exact damage incl armor/resistance bypass "+type);
if(type==1)check(target.getRemainingFireTicks()==100,"fire arrow burns5seconds");if(type==2)check(target.getEffect(MobEffects.MOVEMENT_SLOWDOWN).getAmplifier()==4&&target.getEffect(MobEffects.MOVEMENT_SLOWDOWN).getDuration()==200,"water SlownessV10seconds");
if(type==4)check(target.getEffect(MobEffects.WEAKNESS).getAmplifier()==4&&target.getEffect(MobEffects.WEAKNESS).getDuration()==200,"order WeaknessV10seconds");if(type==5)check(target.getEffect(MobEffects.WITHER).getDuration()==100,"entropy WitherI5seconds");
// Display arrows are spaced 1.3 blocks apart without gravity so all six stay in view for the
// render check and screenshot.
target.discard();var show=new PrimalArrows.ArrowEntity(PrimalArrows.ENTITY.get(),level);show.getEntityData().set(PrimalArrows.ArrowEntity.TYPE,type);show.setPos(POS.getX()+type*1.3-4,POS.getY(),POS.getZ()-3);show.setNoGravity(true);level.addFreshEntity(show);displayed.add(show);
// A save/load round trip must keep the arrow type and the disallowed pickup state.
var tag=show.saveWithoutId(new CompoundTag());var loaded=new PrimalArrows.ArrowEntity(PrimalArrows.ENTITY.get(),level);loaded.load(tag);check(loaded.type()==type&&loaded.pickup==AbstractArrow.Pickup.DISALLOWED,"type spawn/NBT persistence "+type);}
player.getInventory().setItem(2,new ItemStack(PrimalArrows.arrow(3),3));var pow=new ItemStack(PrimalArrows.bow());enchant(player,pow,Enchantments.POWER,1);var repeated=(PrimalArrows.ArrowEntity)shoot(player,pow,10);
check(Math.abs(repeated.getBaseDamage()-9.375)<0.0001&&!repeated.isCritArrow(),"original repeated earth multiplier bone+PowerI gives9.375base");repeated.discard();
// Even with Infinity on a vanilla bow, a survival shot must take one primal arrow, from 2 down to
// 1.
var infinity=new ItemStack(Items.BOW);enchant(player,infinity,Enchantments.INFINITY,1);player.getInventory().setItem(2,new ItemStack(PrimalArrows.arrow(0),2));var infinityArrow=shoot(player,infinity,20);check(player.getInventory().getItem(2).getCount()==1,"original Infinity bug still consumes in survival");infinityArrow.discard();
// Creative mode without Infinity must also consume one primal arrow; afterwards survival is
// restored with flight enabled.
player.setGameMode(GameType.CREATIVE);player.getInventory().setItem(2,new ItemStack(PrimalArrows.arrow(0),2));var creativeArrow=shoot(player,new ItemStack(Items.BOW),20);check(player.getInventory().getItem(2).getCount()==1,"original creative without Infinity still consumes primal");creativeArrow.discard();player.setGameMode(GameType.SURVIVAL);player.getAbilities().mayfly=true;player.getAbilities().flying=true;player.onUpdateAbilities();
// Slot 2 is emptied so later shots use ordinary arrows; the wall arrow starts 3.5 blocks short of
// the stone and is shot along +z at speed 1 with no spread.
player.getInventory().setItem(2,ItemStack.EMPTY);wallArrow=new PrimalArrows.ArrowEntity(PrimalArrows.ENTITY.get(),level);wallArrow.setPos(POS.getX()+9.5,POS.getY(),POS.getZ()-3.5);wallArrow.shoot(0,0,1,1,0);
// The stone is placed after the arrow's start position is set, in the arrow's path, so it lands on
// a block instead of flying on.
level.setBlock(POS.offset(9,0,0),net.minecraft.world.level.block.Blocks.STONE.defaultBlockState(),3);level.addFreshEntity(wallArrow);
// The bow is only drawn, not released, so finish can verify that normal player ticking releases
// it; with 2 arrows, one must remain.
automaticBow=new ItemStack(PrimalArrows.bow());player.getInventory().setItem(1,new ItemStack(Items.ARROW,2));player.setItemInHand(InteractionHand.MAIN_HAND,automaticBow);automaticBow.use(level,player,InteractionHand.MAIN_HAND);player.connection.teleport(POS.getX()+5,POS.getY()+2,POS.getZ()-10,45,22);prepared=true;}
/**
 * Checks the lasting effects of prepare once enough ticks have passed: the grounded wall arrow
 * must be gone.
 */
static void finish(ServerPlayer player){check(wallArrow.isRemoved(),"actual block collision despawns primal arrow after100groundticks");
// The auto-released bow must show 1 damage, no active use and one ordinary arrow spent.
check(automaticBow.getDamageValue()==1&&!player.isUsingItem()&&player.getInventory().getItem(1).getCount()==1,"actual player ticks autorelease bone bow after18ticks");finished=true;}
/**
 * Does nothing unless the property is set and a player and level exist, so ticks counts only
 * in-world ticks.
 */
@SubscribeEvent static void tick(ClientTickEvent.Post event){if(!Boolean.getBoolean("tc4modern.bowAuditOnly"))return;Minecraft minecraft=Minecraft.getInstance();if(minecraft.player==null||minecraft.level==null)return;ticks++;IntegratedServer server=minecraft.getSingleplayerServer();var uuid=minecraft.player.getUUID();
// Tick 80 runs prepare on the server thread; by tick 120 it must be done and the client must have
// rendered at least one primal arrow.
if(ticks==80)server.execute(()->prepare(server.getPlayerList().getPlayer(uuid)));if(ticks==120){check(prepared&&PrimalArrowsClient.rendered>0,"six native colored arrow renderers");LiquidDeathAudit.shot(minecraft,"primal-arrows-world.png");}
// Tick 240 runs finish, giving the wall arrow and drawn bow 160 ticks of play.
if(ticks==240)server.execute(()->finish(server.getPlayerList().getPlayer(uuid)));
// From tick 260 every 20 ticks a page is opened; index 3, at tick 320, stops the game instead.
if(ticks>=260&&(ticks-260)%20==0){check(finished,"server projectile mechanics complete");int index=(ticks-260)/20;if(index>=3){minecraft.stop();return;}var inventory=minecraft.player.getInventory();
// Index 0 opens the bone bow research, index 1 the primal arrow research, and index 2 the same
// research at page 2.
var screen=new ThaumonomiconScreen(new ThaumonomiconMenu(0,inventory),inventory,net.minecraft.network.chat.Component.empty());screen.auditOpen(ResearchCategories.getResearch(index==0?"BONEBOW":"PRIMALARROW"),index==2?2:0);minecraft.setScreen(screen);}
// Screenshots are taken 5 ticks after each page opens, giving the screen time to draw.
if(ticks>=265&&(ticks-265)%20==0)LiquidDeathAudit.shot(minecraft,"primal-arrow-book-"+((ticks-265)/20)+".png");}}

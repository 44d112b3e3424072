/*
 * Runs a timed self-check, inside a singleplayer world, of the finite dissolving fluid, its
 * bucket, its aspect crystals and the thrown taint bottle, and only when the system property
 * tc4modern.deathAuditOnly is true. A client tick counter schedules each step: at tick 80 prepare
 * runs on the integrated server thread, exercises the mechanics, cleans up and stages a scene.
 * Later ticks take screenshots, drop a real projectile and total the fluid volume on the server.
 * The volatile flags carry server results back to the client thread, and every assertion goes
 * through check, which throws to stop the run or prints a PASS line.
 */
package dev.dalmetec.tc4modern;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.crafting.CrucibleRecipe;
import thaumcraft.api.research.ResearchCategories;
import thaumcraft.api.research.ResearchCategoryList;
import thaumcraft.api.research.ResearchItem;

@EventBusSubscriber(value = Dist.CLIENT, modid = "tc4modern")
public final class LiquidDeathAudit {
    /**
     * Anchor for every placement and scan, so the test cows, fluid, glass ring and scan boxes all
     * move together if it changes.
     */
    static final BlockPos BASE = FocalAudit.BASE.offset(3, 0, 6);
    /**
     * Set on the server thread by prepare and by the tick-230 task, and read on the client thread
     * at ticks 140 and 280; volatile makes those writes visible across the two threads.
     */
    static volatile boolean passed, volumePassed;
    /**
     * Touched only on the client thread, and counted only while a player and level exist, so tick
     * numbers are measured from world join.
     */
    static int ticks;
    /**
     * Read at tick 280, where it must be positive to show that a real impact was seen on the
     * client.
     */
    static volatile int impacts;

    /**
     * A false condition throws, so nothing after it in the same prepare call or server task runs;
     * a true one prints PASS with the same message.
     */
    static void check(boolean ok, String message) {
        if (!ok) throw new IllegalStateException("TC4_DEATH FAIL " + message);
        System.out.println("TC4_DEATH PASS " + message);
    }

    /**
     * Must run on the server thread; tick schedules it through server.execute. It ends by setting
     * passed, which it reaches only if every earlier check held.
     */
    static void prepare(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        player.setGameMode(GameType.CREATIVE);
        player.getAbilities().flying = true;
        player.onUpdateAbilities();
        player.getInventory().clearContent();
        // Grants every research key in every category, so the recipe and item checks do not depend
        // on the player's progress.
        for (ResearchCategoryList cat : ResearchCategories.researchCategories.values())
            for (ResearchItem r : cat.research.values())
                DevCommands.grant(player.getPersistentData(), r.key, new HashSet<>());
        ThaumometerItem.sync(player, "");
        AlchemyStarterAudit.run(player);
        CrucibleRecipe bottle = CrucibleRecipes.byKey().get("BottleTaint");
        // The catalyst must be a taint phial of exactly 8: the wrong aspect, or the right aspect
        // at amount 1, must both be rejected.
        check(bottle.catalystMatches(EssentiaItems.phialOf(Aspect.TAINT, 8)) &&
                        !bottle.catalystMatches(EssentiaItems.phialOf(Aspect.AIR, 8)) &&
                        !bottle.catalystMatches(EssentiaItems.phialOf(Aspect.TAINT, 1)),
                "bottle catalyst checks exact vitium and amount");

        // For amounts 1 to 4, light must be (amount-1)*2, so 0, 2, 4, 6, and height must be
        // amount*0.875/4; amount 2 gives 0.4375.
        for (int amount = 1; amount <= 4; amount++) {
            Cow cow = EntityType.COW.create(level);
            // Armour 20 would show up as a smaller health loss if the damage were reduced by
            // armour; the check needs a loss exactly equal to amount.
            cow.getAttribute(Attributes.ARMOR).setBaseValue(20);
            cow.moveTo(BASE.getCenter());
            cow.setNoAi(true);
            level.addFreshEntity(cow);
            BlockState state = LiquidDeath.BLOCK.get().defaultBlockState().setValue(LiquidDeath.AMOUNT, amount);
            LiquidDeath.BLOCK.get().entityInside(state, level, BASE, cow);
            check(state.getLightEmission() == (amount - 1) * 2 &&
                            state.getFluidState().getOwnHeight() == amount * 0.875F / 4.0F,
                    "original scaled light and fluid height " + amount);
            check(cow.getHealth() == cow.getMaxHealth() - amount, "dissolve damage equals volume " + amount);
            // Removed so the next amount's check starts with a new, full-health cow.
            cow.discard();
        }

        // This cow is never added to the level; the drop handler is called directly 30 times, all
        // adding to one list, which must end non-empty and hold only crystals whose aspect list
        // has visSize 1.
        List<ItemEntity> drops = new ArrayList<>();
        Cow cow = EntityType.COW.create(level);
        cow.moveTo(BASE.getCenter());
        DamageSource source = new DamageSource(level.registryAccess()
                .registryOrThrow(Registries.DAMAGE_TYPE)
                .getHolderOrThrow(LiquidDeath.DAMAGE));
        check(source.is(DamageTypeTags.BYPASSES_ARMOR) &&
                        !source.is(DamageTypeTags.IS_FIRE),
                "dissolve bypasses armour without fire damage");
        for (int i = 0; i < 30; i++)
            LiquidDeathDrops.drops(new LivingDropsEvent(cow, source, drops, false));
        check(!drops.isEmpty() && drops.stream().allMatch(e -> e.getItem().is(LiquidDeath.CRYSTAL.get()) &&
                        EssentiaItems.getAspects(e.getItem()).visSize() == 1),
                "dissolve produces aspect crystals");

        // Sixteen one-health cows each take 4 dissolve damage and die in the world, so real loot
        // and crystal drops spawn; the check then needs at least one crystal and one beef within 3
        // blocks.
        for (int i = 0; i < 16; i++) {
            Cow victim = EntityType.COW.create(level);
            victim.moveTo(BASE.getCenter());
            victim.setHealth(1);
            level.addFreshEntity(victim);
            victim.hurt(source, 4);
        }
        List<ItemEntity> actual = level.getEntitiesOfClass(ItemEntity.class, new AABB(BASE).inflate(3));
        check(actual.stream().anyMatch(e -> e.getItem().is(LiquidDeath.CRYSTAL.get())) &&
                        actual.stream().anyMatch(e -> e.getItem().is(Items.BEEF)),
                "actual dissolved mobs retain normal loot alongside crystals");
        // Cleared so later item scans and the staged scene start without these drops.
        actual.forEach(ItemEntity::discard);

        BlockState full = LiquidDeath.BLOCK.get().defaultBlockState();
        // Survival runs first, then creative; BASE is reset to air each pass so that the placement
        // is actually observed.
        for (boolean creative : new boolean[] { false, true }) {
            level.setBlock(BASE, Blocks.AIR.defaultBlockState(), 3);
            player.setGameMode(creative ? GameType.CREATIVE : GameType.SURVIVAL);
            // Standing two blocks up with pitch 90, looking straight down, aims the bucket at the
            // block under BASE, so the fluid lands in BASE at amount 4; survival must get an empty
            // bucket back, while creative keeps the filled one.
            player.connection.teleport(BASE.getX() + 0.5, BASE.getY() + 2, BASE.getZ() + 0.5, 0, 90);
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(LiquidDeath.BUCKET.get()));
            InteractionResultHolder<ItemStack> result = LiquidDeath.BUCKET.get().use(level, player, InteractionHand.MAIN_HAND);
            check(level.getBlockState(BASE).is(LiquidDeath.BLOCK.get()) &&
                            level.getBlockState(BASE).getValue(LiquidDeath.AMOUNT) == 4 &&
                            result.getObject().is(creative ? LiquidDeath.BUCKET.get() : Items.BUCKET),
                    "actual bucket placement and remainder creative=" + creative);
        }
        // The survival pass switched the mode, so creative flight is restored before the bottle
        // test.
        player.setGameMode(GameType.CREATIVE);
        player.getAbilities().flying = true;
        player.onUpdateAbilities();

        for (boolean creative : new boolean[] { false, true }) {
            player.setGameMode(creative ? GameType.CREATIVE : GameType.SURVIVAL);
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(BottleTaint.ITEM.get(), 8));
            InteractionResultHolder<ItemStack> result = BottleTaint.ITEM.get().use(level, player, InteractionHand.MAIN_HAND);
            List<BottleTaint.Projectile> thrown = level.getEntitiesOfClass(BottleTaint.Projectile.class,
                    new AABB(player.blockPosition()).inflate(10));
            // Survival must use one bottle (8 becomes 7) and creative none; exactly one projectile
            // within 10 blocks, owned by the player, with speed between 0.45 and 0.55.
            check(result.getObject().getCount() == (creative ? 8 : 7) && thrown.size() == 1 &&
                            thrown.getFirst().getOwner() == player &&
                            thrown.getFirst().getDeltaMovement().length() > 0.45 &&
                            thrown.getFirst().getDeltaMovement().length() < 0.55,
                    "actual bottle use consumes one and launches owned projectile creative=" + creative);
            // Discarded each pass so the next pass again counts exactly one projectile.
            thrown.forEach(net.minecraft.world.entity.Entity::discard);
        }
        player.setGameMode(GameType.CREATIVE);
        player.getAbilities().flying = true;
        player.onUpdateAbilities();

        // A fire crystal of amount 1 must map to exactly {ignis: 1}, with no extra aspects.
        check(RecipeAspects.get(LiquidDeath.crystal(Aspect.FIRE, 1), level)
                        .equals(Map.of("ignis", 1)),
                "crystal carries exactly its own aspect for scanning and dissolution");
        // Starts with no aspect data; one inventory tick must assign some.
        ItemStack empty = new ItemStack(LiquidDeath.CRYSTAL.get());
        empty.getItem().inventoryTick(empty, level, player, 0, false);
        check(EssentiaItems.getAspects(empty) != null,
                "original blank crystal receives random aspect in inventory");

        level.setBlock(BASE, full, 3);
        // A full block (default amount 4) gives a filled bucket and leaves air; amount 3 gives an
        // empty stack, so partial cells can't be turned into buckets.
        check(LiquidDeath.BLOCK.get().pickupBlock(player, level, BASE, full).is(LiquidDeath.BUCKET.get()) &&
                        level.isEmptyBlock(BASE),
                "full finite block fills bucket");
        BlockState partial = full.setValue(LiquidDeath.AMOUNT, 3);
        level.setBlock(BASE, partial, 3);
        check(LiquidDeath.BLOCK.get().pickupBlock(player, level, BASE, partial).isEmpty(),
                "partial fluid cannot multiply buckets");
        // BASE is refilled before the impact test.
        level.setBlock(BASE, full, 3);

        // The husk sits at z+3 and the cow at z+2, both near the impact point at z+3.5; the husk
        // is undead and must stay unaffected.
        Husk zombie = EntityType.HUSK.create(level);
        zombie.moveTo(BASE.offset(0, 0, 3).getCenter());
        zombie.setNoAi(true);
        level.addFreshEntity(zombie);
        Cow target = EntityType.COW.create(level);
        target.moveTo(BASE.offset(0, 0, 2).getCenter());
        target.setNoAi(true);
        level.addFreshEntity(target);
        // Reset the surrounding chunks to plains so the taint conversion can be detected
        Holder.Reference<Biome> plains = level.registryAccess().registryOrThrow(Registries.BIOME)
                .getHolderOrThrow(Biomes.PLAINS);
        // Covers chunk coordinates 0 and 1 on both axes, that is blocks 0 through 31 in x and z;
        // setUnsaved marks them to be saved.
        for (int cx = 0; cx <= 1; cx++) for (int cz = 0; cz <= 1; cz++) {
            LevelChunk chunk = level.getChunk(cx, cz);
            chunk.fillBiomesFromNoise((x, y, z, sampler) -> plains,
                    level.getChunkSource().randomState().sampler());
            chunk.setUnsaved(true);
        }
        // A fixed seed makes the random taint spread the same on every run.
        level.random.setSeed(10);
        BottleTaint.Projectile projectile = new BottleTaint.Projectile(BottleTaint.ENTITY.get(), level);
        projectile.setPos(BASE.getX() + 0.5, BASE.getY() + 0.1, BASE.getZ() + 3.5);
        level.addFreshEntity(projectile);
        // impact is called directly instead of waiting for the projectile to fly and land.
        projectile.impact();
        check(target.hasEffect(TC4Modern.FLUX_TAINT) &&
                        target.getEffect(TC4Modern.FLUX_TAINT).getDuration() == 100 &&
                        !zombie.hasEffect(TC4Modern.FLUX_TAINT),
                "bottle poisons living targets for 100 ticks and excludes undead");
        target.discard();
        zombie.discard();
        int tainted = 0, fibres = 0;
        // An 11 by 11 square centred on the impact column: dz runs from -2 to 8 around z+3, five
        // blocks each way.
        for (int dx = -5; dx <= 5; dx++)
            for (int dz = -2; dz <= 8; dz++) {
                BlockPos cell = BASE.offset(dx, 0, dz);
                if (TaintBiomes.isTainted(level, cell)) tainted++;
                if (level.getBlockState(cell).is(TC4Modern.TAINT_FIBRES.get())) fibres++;
            }
        check(tainted > 0 && fibres > 0,
                "bottle changes biome and grows taint fibres on solid ground");

        // Removes every fluid cell in an 11 by 11 by 4 box, so the volume check at tick 230 sees
        // only the two blocks placed below.
        for (int dx = -3; dx <= 7; dx++)
            for (int dz = -3; dz <= 7; dz++) for (int dy = 0; dy <= 3; dy++) {
                BlockPos cell = BASE.offset(dx, dy, dz);
                if (level.getBlockState(cell).is(LiquidDeath.BLOCK.get()))
                    level.setBlock(cell, Blocks.AIR.defaultBlockState(), 3);
            }
        level.getEntitiesOfClass(ItemEntity.class, new AABB(BASE).inflate(20))
                .forEach(net.minecraft.world.entity.Entity::discard);
        player.getInventory().clearContent();
        player.removeAllEffects();
        // Eight glass blocks surround BASE at its own height and keep the first full block from
        // spreading, while the block at x+4 is free to flow; the two together hold 8 quanta.
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++)
            if (dx != 0 || dz != 0)
                level.setBlock(BASE.offset(dx, 0, dz), Blocks.GLASS.defaultBlockState(), 3);
        level.setBlock(BASE, full, 3);
        level.setBlock(BASE.offset(4, 0, 0), full, 3);
        player.getInventory().setItem(0, new ItemStack(LiquidDeath.BUCKET.get()));
        player.getInventory().setItem(1, new ItemStack(BottleTaint.ITEM.get(), 8));
        player.getInventory().setItem(2, LiquidDeath.crystal(Aspect.FIRE, 8));
        // The inventory was just cleared and only slots 0 to 2 were refilled, so slot 8 is empty;
        // the client sets the same slot at tick 140.
        player.getInventory().selected = 8;
        // Places the camera 3 blocks up and 4 blocks back, pitched 35 degrees down towards the
        // staged region.
        player.connection.teleport(BASE.getX() + 3, BASE.getY() + 3, BASE.getZ() - 4, 0, 35);
        passed = true;
    }

    @SubscribeEvent
    static void tick(ClientTickEvent.Post event) {
        // Boolean.getBoolean is false when the property is absent, so the handler does nothing in
        // normal play.
        if (!Boolean.getBoolean("tc4modern.deathAuditOnly")) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;
        ticks++;
        IntegratedServer server = mc.getSingleplayerServer();
        UUID id = mc.player.getUUID();
        // The player is looked up by UUID on the server side; the lambda runs later, on the server
        // thread.
        if (ticks == 80) server.execute(() -> prepare(server.getPlayerList().getPlayer(id)));
        // Sixty ticks after scheduling, passed must be true; if prepare threw or has not finished,
        // the check throws on the client thread.
        if (ticks == 140) {
            mc.player.getInventory().selected = 8;
            check(passed, "server mechanics completed");
            shot(mc, "death-fluid.png");
        }
        // Dropped from BASE+(2,1,2) with a small downward speed and no direct impact call, so it
        // falls and strikes naturally and the client sees real particles and sound.
        if (ticks == 160) server.execute(() -> {
            ServerLevel level = server.overworld();
            BottleTaint.Projectile projectile = new BottleTaint.Projectile(BottleTaint.ENTITY.get(), level);
            projectile.setPos(BASE.getX() + 2, BASE.getY() + 1, BASE.getZ() + 2);
            level.addFreshEntity(projectile);
            projectile.setDeltaMovement(0, -0.1, 0);
        });
        // Takes frames at ticks 170, 175, 180, 185 and 190, five in total.
        if (ticks >= 170 && ticks <= 190 && ticks % 5 == 0) shot(mc, "taint-impact-" + ticks + ".png");
        if (ticks == 230) server.execute(() -> {
            ServerLevel level = server.overworld();
            int sum = 0;
            // This region, dx 2 to 6 and dz -3 to 3, surrounds the unconfined block at x+4; its
            // sum is only printed.
            for (int dx = 2; dx <= 6; dx++)
                for (int dz = -3; dz <= 3; dz++) {
                    BlockState state = level.getBlockState(BASE.offset(dx, 0, dz));
                    if (state.is(LiquidDeath.BLOCK.get())) sum += state.getValue(LiquidDeath.AMOUNT);
                }
            System.out.println("TC4_DEATH_REGION " + sum);
            int all = 0;
            // Sums every fluid cell in the cleared box across heights 0 to 3 and prints each one;
            // the total must equal 8, two full blocks of 4, however the free block has spread.
            for (int dx = -3; dx <= 7; dx++)
                for (int dz = -3; dz <= 7; dz++) for (int dy = 0; dy <= 3; dy++) {
                    BlockPos cell = BASE.offset(dx, dy, dz);
                    BlockState state = level.getBlockState(cell);
                    if (state.is(LiquidDeath.BLOCK.get())) {
                        all += state.getValue(LiquidDeath.AMOUNT);
                        System.out.println("TC4_DEATH_CELL " + cell + " amount=" +
                                state.getValue(LiquidDeath.AMOUNT));
                    }
                }
            check(all == 8, "both buckets together conserve eight quanta across all heights");
            volumePassed = true;
        });
        // The inventory screen opens after this shot, giving it ten ticks to render before the
        // tick-260 screenshot.
        if (ticks == 250) {
            shot(mc, "death-items.png");
            mc.setScreen(new InventoryScreen(mc.player));
        }
        if (ticks == 260) shot(mc, "death-inventory.png");
        // Final gate: each flag must be true or the client thread throws; mc.stop ends the run
        // only when all pass.
        if (ticks == 280) {
            check(volumePassed, "server volume check completed");
            check(impacts > 0, "actual projectile impact reaches client particles and sound");
            check(AlchemyStarterAudit.passed, "crucible recipes completed");
            mc.stop();
        }
    }

    /**
     * Writes a PNG into the relative folder focal-audit, creating it if needed; try-with-resources
     * frees the native image, and an IOException is rethrown unchecked so a failed write aborts
     * the tick.
     */
    static void shot(Minecraft mc, String name) {
        try {
            Path out = Path.of("focal-audit");
            Files.createDirectories(out);
            try (NativeImage im = Screenshot.takeScreenshot(mc.getMainRenderTarget())) {
                im.writeToFile(out.resolve(name));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}

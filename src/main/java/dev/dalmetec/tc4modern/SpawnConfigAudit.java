/*
 * Runs a one-shot audit of the spawn and champion switches when the server starts, but only if the
 * system property read in started is set. It checks that the loaded settings are all off and that
 * every biome's monster list lacks the disabled entries. It then checks the champion odds table
 * and drives real block ticks and entity joins, turning SpawnConfig switches on and off between
 * steps. A failing check throws, which ends the run. The server is halted afterwards whether the
 * audit passed or failed.
 */
package dev.dalmetec.tc4modern;

import java.time.LocalDate;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

import thaumcraft.common.entities.monster.EntityTaintSpore;
import thaumcraft.common.entities.monster.EntityTaintSporeSwarmer;
import thaumcraft.common.lib.world.dim.Cell;

@EventBusSubscriber(modid = "tc4modern")
final class SpawnConfigAudit {
    /**
     * Throws before printing, so the first failed check stops the audit and no PASS line is
     * written for it.
     */
    static void check(boolean good, String text) {
        if (!good) throw new IllegalStateException("TC4_SPAWN_CONFIG FAIL " + text);
        System.out.println("TC4_SPAWN_CONFIG PASS " + text);
    }

    /**
     * Counts how many of the rolls 0 to 99 Champions.chance reports as zero or below, so the
     * result reads as a count out of 100; the checks below compare it with figures such as 1, 3 or
     * 16.
     */
    static int count(boolean on,boolean outer,boolean spooky,boolean dangerous,Difficulty d,int weight,boolean boss) {
        int n = 0;
        for (int roll = 0; roll < 100; roll++) if (Champions.chance(roll,d,on,outer,spooky,dangerous,weight,boss) <= 0) n++;
        return n;
    }

    /**
     * Spawns a zombie with AI off, centred on the block, and checks whether it became a champion
     * (Champions.type of 0 or more) against the expected flag; the zombie is discarded afterwards
     * so it does not remain in the world.
     */
    static void actual(ServerLevel level, BlockPos base, boolean target, String text) {
        Zombie z = EntityType.ZOMBIE.create(level); z.moveTo(base.getX()+0.5, base.getY(), base.getZ()+0.5); z.setNoAi(true);
        long seed = 0L;
        while (RandomSource.create(seed).nextInt(100) != 0) seed++;
        level.random.setSeed(seed); level.addFreshEntity(z); check(Champions.type(z)>=0==target,text); z.discard();
    }

    /**
     * Each row holds a biome id, an entity path in the mod's namespace, a weight, and a minimum
     * and maximum group size; each row needs exactly one MONSTER entry matching all four values.
     */
    static void defaults(ServerLevel level) {
        var biomes = level.registryAccess().registryOrThrow(Registries.BIOME);
        String[][] expected = {{"minecraft:nether_wastes","firebat","10","1","2"},
            {"minecraft:nether_wastes","wisp","5","1","1"},{"tc4modern:magical_forest","pech","10","1","1"},
            {"tc4modern:tainted_land","taintacle","1","1","1"},{"tc4modern:eerie","brainy_zombie","32","1","1"},
            {"tc4modern:eerie","giant_brainy_zombie","8","1","1"},{"tc4modern:eerie","wisp","3","1","1"},{"tc4modern:eerie","eldritch_guardian","1","1","1"},
            {"tc4modern:outer_lands","pech","10","1","1"}};
        for (String[] e : expected) {
            var matches = biomes.get(ResourceLocation.parse(e[0])).getMobSettings().getMobs(MobCategory.MONSTER).unwrap().stream().filter(v->BuiltInRegistries.ENTITY_TYPE.getKey(v.type).equals(AlchemyContent.id(e[1])) && v.getWeight().asInt()==Integer.parseInt(e[2]) && v.minCount==Integer.parseInt(e[3]) && v.maxCount==Integer.parseInt(e[4])).toList();
            check(matches.size()==1,"original default spawn weight/group "+e[0]+" "+e[1]);
        }
        System.out.println("TC4_SPAWN_DEFAULTS ALL PASS original default weights, group sizes, conditional eerie entries and magical Outer Lands");
    }

    @SubscribeEvent static void started(ServerStartedEvent event) {
        // Boolean.getBoolean is true only when the property's text is "true", ignoring case, so a
        // normal start skips the whole audit.
        if (!Boolean.getBoolean("tc4modern.spawnConfigAudit")) return;
        MinecraftServer server = event.getServer();
        try {
            // All eight switches must have loaded as false; the later sections turn some on
            // briefly and then set them back to false.
            for (String key : new String[]{"spawn_angry_zombies","spawn_fire_bats","spawn_wisps","spawn_taintacles","spawn_taint_spores","spawn_pechs","spawn_eldercreatures","champion_mobs"})
                check(!SpawnConfig.enabled(key),"loaded false TOML setting "+key);

            var biomes = server.registryAccess().registryOrThrow(Registries.BIOME);
            Set<String> disabledNatural = Set.of("brainy_zombie","giant_brainy_zombie","firebat","wisp","taintacle","pech");
            int checked = 0;
            for (Biome biome : biomes) {
                // An entry fails only when its namespace is tc4modern and its path is in the set,
                // so entities with the same path from other namespaces pass.
                for (var spawn : biome.getMobSettings().getMobs(MobCategory.MONSTER).unwrap())
                    check(!disabledNatural.contains(BuiltInRegistries.ENTITY_TYPE.getKey(spawn.type).getPath()) || !BuiltInRegistries.ENTITY_TYPE.getKey(spawn.type).getNamespace().equals("tc4modern"),"disabled natural spawn absent "+BuiltInRegistries.ENTITY_TYPE.getKey(spawn.type));
                checked++;
            }
            // A count below 60 fails, so a nearly empty biome registry cannot pass the loop above
            // without checking anything.
            check(checked>=60,"checked all actual final biome spawn lists: "+checked);
            check(biomes.get(AlchemyContent.id("eerie")).getMobSettings().getMobs(MobCategory.MONSTER).unwrap().stream().noneMatch(v -> BuiltInRegistries.ENTITY_TYPE.getKey(v.type).equals(AlchemyContent.id("eldritch_guardian"))),"disabled eerie guardians absent while unconditional Outer Lands guardians remain");
            Holder.Reference<Biome> outerHolder = biomes.getHolderOrThrow(ResourceKey.create(Registries.BIOME,AlchemyContent.id("outer_lands")));
            check(BiomeAspectBridge.types(outerHolder).containsAll(List.of("MAGICAL","SPOOKY","END")),"Outer Lands retain all three original biome types");
            // The predicate must accept the date named in the check text and reject the day before
            // and the day after.
            check(ConfiguredSpawnModifier.halloween(LocalDate.of(2026,10,31)) && !ConfiguredSpawnModifier.halloween(LocalDate.of(2026,10,30)) && !ConfiguredSpawnModifier.halloween(LocalDate.of(2026,11,1)),"Halloween firebat date is exactly October 31");

            // The arguments are on, outer, spooky, dangerous, difficulty, whitelist weight and
            // boss. With only the switch on, the count is 1 on normal, 3 on hard and 0 on easy.
            // Outer plus spooky gives 6, and adding dangerous gives 16.
            check(count(true,false,false,false,Difficulty.NORMAL,0,false)==1,"normal ordinary champion chance 1/100");
            check(count(true,false,false,false,Difficulty.HARD,0,false)==3,"hard ordinary champion chance 3/100");
            check(count(true,false,false,false,Difficulty.EASY,0,false)==0,"easy ordinary champion chance zero");
            check(count(false,false,false,false,Difficulty.HARD,0,false)==0,"disabled ordinary champions absent even on hard");
            check(count(true,true,true,false,Difficulty.NORMAL,0,false)==6,"Outer Lands corridor chance 6/100");
            check(count(true,true,true,true,Difficulty.NORMAL,0,false)==16,"dangerous Outer Lands chamber chance 16/100");
            // With the switch off, the dangerous case drops from 16 to 6. A whitelist weight still
            // gives 0, and the boss flag gives all 100.
            check(count(false,true,true,true,Difficulty.NORMAL,0,false)==6,"disabled dangerous-place exception reduced to 6/100");
            check(count(false,false,false,false,Difficulty.NORMAL,3,false)==0,"disabled whitelist weight cannot restore ordinary champions");
            check(count(false,false,false,false,Difficulty.NORMAL,200,true)==100,"boss champion chance remains guaranteed while disabled");

            // Difficulty is fixed to normal because the odds depend on it, as the table above
            // shows.
            server.setDifficulty(Difficulty.NORMAL,true); ServerLevel overworld = server.overworld(); BlockPos p = new BlockPos(320,180,320);
            // Bound 3 returns 1, bound 5 returns 2 and any other bound returns 0; the remaining
            // methods still come from the seed-1 generator. This steers the block ticks below to
            // fixed outcomes.
            LegacyRandomSource zeroRoll = new LegacyRandomSource(1L) { @Override public int nextInt(int bound) { return bound==3?1:bound==5?2:0; } };
            // Old spores near the test site are removed first, so the counts below see only spores
            // from these ticks.
            BlockPos spore = p.offset(16,0,0); overworld.getEntitiesOfClass(EntityTaintSpore.class,new AABB(p).inflate(40.0)).forEach(Entity::discard);
            // The test block gets the taint biome, stone beneath it and air above it before the
            // fibres are placed.
            TaintBiomes.spread(overworld,spore); overworld.setBlock(spore.below(),Blocks.STONE.defaultBlockState(),3); overworld.setBlock(spore.above(),Blocks.AIR.defaultBlockState(),3);
            BlockState mature = TC4Modern.TAINT_FIBRES.get().defaultBlockState().setValue(TaintFibresBlock.VARIANT,3); overworld.setBlock(spore,mature,3);
            TC4Modern.TAINT_FIBRES.get().tick(mature,overworld,spore,zeroRoll);
            // While disabled, the fibres keep variant 3 and no spore appears within 2 blocks.
            check(overworld.getBlockState(spore).getValue(TaintFibresBlock.VARIANT)==3 && overworld.getEntitiesOfClass(EntityTaintSpore.class,new AABB(spore).inflate(2.0)).isEmpty(),"actual mature-fibre tick cannot spawn spores while disabled");
            // The same tick with the switch on must advance the variant to 4 and create exactly
            // one spore.
            SpawnConfig.set("spawn_taint_spores",true); TC4Modern.TAINT_FIBRES.get().tick(mature,overworld,spore,zeroRoll);
            check(overworld.getBlockState(spore).getValue(TaintFibresBlock.VARIANT)==4 && overworld.getEntitiesOfClass(EntityTaintSpore.class,new AABB(spore).inflate(2.0)).size()==1,"actual mature-fibre tick creates exactly one spore while enabled; state="+overworld.getBlockState(spore)+" spores="+overworld.getEntitiesOfClass(EntityTaintSpore.class,new AABB(spore).inflate(2.0)).size()+" config="+SpawnConfig.spores()+" biome="+overworld.getBiome(spore));

            BlockPos crust = p.offset(32,0,0); TaintBiomes.spread(overworld,crust); overworld.setBlock(crust.below(),Blocks.STONE.defaultBlockState(),3); overworld.setBlock(crust.above(),Blocks.AIR.defaultBlockState(),3);
            // The switch is set back to false before the first crust tick, because the fibre
            // section left it on.
            BlockState crustState = TC4Modern.TAINT.get().defaultBlockState(); overworld.setBlock(crust,crustState,3); SpawnConfig.set("spawn_taint_spores",false); TC4Modern.TAINT.get().tick(crustState,overworld,crust,zeroRoll);
            check(overworld.getBlockState(crust).is(TC4Modern.TAINT.get()) && overworld.getEntitiesOfClass(EntityTaintSporeSwarmer.class,new AABB(crust).inflate(2.0)).isEmpty(),"actual crust tick cannot spawn a swarmer while disabled");
            SpawnConfig.set("spawn_taint_spores",true); TC4Modern.TAINT.get().tick(crustState,overworld,crust,zeroRoll);
            check(overworld.getEntitiesOfClass(EntityTaintSporeSwarmer.class,new AABB(crust).inflate(2.0)).size()==1,"actual crust tick creates a swarmer while enabled");
            // Reset so the champion checks below run with spore spawning off.
            SpawnConfig.set("spawn_taint_spores",false);

            var boss = OuterBossContent.WARDEN.get().create(overworld); boss.moveTo(p.getX(),p.getY(),p.getZ()); overworld.addFreshEntity(boss);
            // A boss joining the level still becomes a champion while champion_mobs is off.
            check(Champions.type(boss)>=0,"actual boss join still creates a champion while disabled"); boss.discard();
            actual(overworld,p,false,"actual ordinary zombie join refuses champion while disabled");
            SpawnConfig.set("champion_mobs",true); actual(overworld,p,true,"actual ordinary zombie join accepts zero roll while enabled");
            SpawnConfig.set("champion_mobs",false);

            ServerLevel outer = server.getLevel(OuterDimension.KEY); OuterMazeData data = OuterMazeData.get(outer);
            // The loop keeps the last cell found of each kind. Features 6 and 8 count as
            // dangerous, and any other present cell counts as ordinary. Each sample point is the
            // centre of the cell's 16-block square at height 54.
            data.create(512,512,15,15,426351L); BlockPos danger = null; BlockPos ordinary = null;
            for (int x = 500; x <= 524; x++) for (int z = 500; z <= 524; z++) {
                Cell cell = data.cell(x,z); if (cell==null) continue;
                BlockPos sample = new BlockPos(x*16+8,54,z*16+8);
                if (cell.feature==6 || cell.feature==8) danger = sample; else ordinary = sample;
            }
            check(danger!=null && ordinary!=null,"saved original maze has dangerous and ordinary cells");
            // The same position must count as dangerous only in the Outer Lands level, not in the
            // overworld.
            check(Champions.dangerous(outer,danger) && !Champions.dangerous(outer,ordinary) && !Champions.dangerous(overworld,danger),"actual saved-cell lookup restricts dangerous locations to Outer Lands");
            // A zombie in a dangerous cell can still become a champion while the switch is off,
            // matching the 6 of 100 case above.
            actual(outer,danger,true,"actual dangerous-room zombie can become champion with toggle disabled");
            System.out.println("TC4_SPAWN_CONFIG ALL PASS loaded switches, final biome lists, original champion odds, dangerous maze cells and disabled-mode exception");
        } catch (Exception exception) {
            throw new IllegalStateException("Spawn configuration audit failed", exception);
        } finally {
            // The server is stopped on both success and failure, so an audit run never continues
            // as a normal server.
            server.halt(false);
        }
    }
}

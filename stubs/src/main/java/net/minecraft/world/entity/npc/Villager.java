// Stand-in for net.minecraft.world.entity.npc.Villager (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.entity.npc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import java.util.Optional;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * Profession and level in synced {@link VillagerData}; offers are drawn from {@link VillagerTrades#TRADES} for each level reached
 * (two per level); trading adds experience and levels the villager up at the game's thresholds. An unemployed villager
 * takes a free job site near it.
 */
public class Villager extends AgeableMob {
    public static final EntityDataAccessor<VillagerData> DATA_VILLAGER_DATA = SynchedEntityData.defineId(Villager.class, EntityDataSerializers.VILLAGER_DATA);

    public MerchantOffers offers;
    public int villagerXp;
    public Player tradingPlayer;
    /** The job site this villager took, or null. */
    public BlockPos jobSite;

    public Villager(EntityType<? extends Villager> type, Level level) {
        this(type, level, VillagerType.PLAINS);
    }

    public Villager(EntityType<? extends Villager> type, Level level, VillagerType villagerType) {
        super(type, level);
        setVillagerData(getVillagerData().setType(villagerType).setProfession(VillagerProfession.NONE));
    }

    public static AttributeSupplier.Builder createAttributes() {
        return AgeableMob.createMobAttributes().add(Attributes.MOVEMENT_SPEED, 0.5);
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(8, new WaterAvoidingRandomStrollGoal(this, 0.35));
        goalSelector.addGoal(9, new LookAtPlayerGoal(this, Player.class, 8.0F));
        goalSelector.addGoal(10, new RandomLookAroundGoal(this));
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_VILLAGER_DATA, new VillagerData(VillagerType.PLAINS, VillagerProfession.NONE, 1));
    }

    public VillagerData getVillagerData() {
        return entityData.get(DATA_VILLAGER_DATA);
    }

    public void setVillagerData(VillagerData data) {
        VillagerData old = getVillagerData();
        if (old.getProfession() != data.getProfession()) {
            offers = null;
        }
        entityData.set(DATA_VILLAGER_DATA, data);
    }

    public int getVillagerXp() {
        return villagerXp;
    }

    public void setVillagerXp(int xp) {
        villagerXp = xp;
    }

    public MerchantOffers getOffers() {
        // The game's villager fills a null list with its current level's trades only; here every
        // level from 1 up to the current one adds two.
        if (offers == null) {
            offers = new MerchantOffers();
            for (int lvl = 1; lvl <= getVillagerData().getLevel(); lvl++) {
                addOffersForLevel(lvl);
            }
        }
        return offers;
    }

    public void setOffers(MerchantOffers offers) {
        this.offers = offers;
    }

    protected void updateTrades() {
        addOffersForLevel(getVillagerData().getLevel());
    }

    public void addOffersForLevel(int lvl) {
        Int2ObjectMap<VillagerTrades.ItemListing[]> pools = VillagerTrades.TRADES.get(getVillagerData().getProfession());
        if (pools == null || pools.get(lvl) == null) {
            return;
        }
        List<VillagerTrades.ItemListing> pool = new ArrayList<>(Arrays.asList(pools.get(lvl)));
        int added = 0;
        while (added < 2 && !pool.isEmpty()) {
            MerchantOffer offer = pool.remove(random.nextInt(pool.size())).getOffer(this, random);
            if (offer != null) {
                offers.add(offer);
                added++;
            }
        }
    }

    /** Counts a trade: uses, experience, and a level up when the experience passes the next threshold. */
    public void notifyTrade(MerchantOffer offer) {
        offer.increaseUses();
        villagerXp += offer.getXp();
        int lvl = getVillagerData().getLevel();
        // The game's villager levels up 40 ticks later and rewards the player with experience
        // orbs; here the level rises at once and no orb appears.
        if (VillagerData.canLevelUp(lvl) && villagerXp >= VillagerData.getMaxXpPerLevel(lvl)) {
            setVillagerData(getVillagerData().setLevel(lvl + 1));
            getOffers();
            updateTrades();
        }
    }

    public Player getTradingPlayer() {
        return tradingPlayer;
    }

    public void setTradingPlayer(Player player) {
        tradingPlayer = player;
    }

    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType spawnType, SpawnGroupData spawnGroupData) {
        // The game's villager also takes its biome's type when spawned by egg, command, spawner or
        // dispenser; here the type stays as given.
        if (spawnType == MobSpawnType.BREEDING) {
            setVillagerData(getVillagerData().setProfession(VillagerProfession.NONE));
        }
        return super.finalizeSpawn(level, difficulty, spawnType, spawnGroupData);
    }

    @Override
    public void tick() {
        super.tick();
        if (!level().isClientSide && tickCount % 20 == 0 && getVillagerData().getProfession() == VillagerProfession.NONE) {
            acquireJobSite();
        }
    }

    /**
     * What the game's villager brain does for an unemployed adult: the nearest job site within reach (16 blocks across, 4
     * up or down) that no other villager holds gives the villager the profession that takes it.
     */
    public void acquireJobSite() {
        if (isBaby()) {
            return;
        }
        BlockPos at = blockPosition();
        BlockPos best = null;
        VillagerProfession bestProfession = null;
        for (BlockPos p : BlockPos.betweenClosed(at.offset(-16, -4, -16), at.offset(16, 4, 16))) {
            BlockState state = level().getBlockState(p);
            if (state.isAir() || best != null && p.distSqr(at) >= best.distSqr(at)) {
                continue;
            }
            Optional<Holder<PoiType>> poi = PoiTypes.forState(state);
            if (poi.isEmpty()) {
                continue;
            }
            VillagerProfession profession = BuiltInRegistries.VILLAGER_PROFESSION.stream()
                    .filter(v -> v != VillagerProfession.NONE && v.acquirableJobSite().test(poi.get())).findFirst().orElse(null);
            BlockPos site = p.immutable();
            if (profession != null && level().getEntitiesOfClass(Villager.class, new AABB(site).inflate(48),
                    v -> v != this && site.equals(v.jobSite)).isEmpty()) {
                best = site;
                bestProfession = profession;
            }
        }
        // The game's villager must walk to the site before taking the job; here the job is taken
        // at once, reachable or not.
        if (best != null) {
            jobSite = best;
            setVillagerData(getVillagerData().setProfession(bestProfession));
        }
    }

    @Override
    protected net.minecraft.network.chat.Component getTypeName() {
        ResourceLocation key = BuiltInRegistries.VILLAGER_PROFESSION.getKey(getVillagerData().getProfession());
        if (key == null || getVillagerData().getProfession() == VillagerProfession.NONE) {
            return super.getTypeName();
        }
        String ns = key.getNamespace().equals("minecraft") ? "" : key.getNamespace() + ".";
        return net.minecraft.network.chat.Component.translatable(getType().getDescriptionId() + "." + ns + key.getPath());
    }

    @Override
    public AgeableMob getBreedOffspring(ServerLevel level, AgeableMob other) {
        // The game's offspring takes a type from the biome or a parent and is finalized as bred;
        // this one is always plains and not finalized.
        return new Villager(EntityType.VILLAGER, level);
    }

    @Override
    public boolean removeWhenFarAway(double distanceSqr) {
        return false;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        VillagerData data = getVillagerData();
        CompoundTag d = new CompoundTag();
        ResourceLocation key = BuiltInRegistries.VILLAGER_PROFESSION.getKey(data.getProfession());
        d.putString("profession", key != null ? key.toString() : "minecraft:none");
        d.putString("type", data.getType().name);
        d.putInt("level", data.getLevel());
        tag.put("VillagerData", d);
        // Offers are not saved, unlike the game's villager, so after reloading they are drawn
        // afresh from the pools.
        tag.putInt("Xp", villagerXp);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("VillagerData")) {
            CompoundTag d = tag.getCompound("VillagerData");
            VillagerProfession profession = BuiltInRegistries.VILLAGER_PROFESSION.get(ResourceLocation.parse(d.getString("profession")));
            // The saved type is ignored, so every loaded villager becomes plains.
            setVillagerData(new VillagerData(VillagerType.PLAINS, profession != null ? profession : VillagerProfession.NONE, d.getInt("level")));
        }
        villagerXp = tag.getInt("Xp");
    }
}

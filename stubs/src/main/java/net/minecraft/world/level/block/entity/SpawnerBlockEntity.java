// Stand-in for net.minecraft.world.level.block.entity.SpawnerBlockEntity (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.state.BlockState;

/** A monster spawner's settings: which entity it spawns and its delays, saved as the game saves them. */
public class SpawnerBlockEntity extends BlockEntity {
    public CompoundTag spawnEntity = new CompoundTag();
    public int spawnDelay = 20;
    public int minSpawnDelay = 200;
    public int maxSpawnDelay = 800;
    public int spawnCount = 4;
    public int maxNearbyEntities = 6;
    public int requiredPlayerRange = 16;
    public int spawnRange = 4;

    public SpawnerBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.MOB_SPAWNER, pos, state);
    }

    /**
     * The random argument is ignored, and the entity tag is replaced outright, so any other data
     * it held is lost. The game writes the id into the existing entity tag of the next spawn
     * instead.
     */
    public void setEntityId(EntityType<?> type, RandomSource random) {
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(type);
        spawnEntity = new CompoundTag();
        spawnEntity.putString("id", id.toString());
        setChanged();
    }

    /** The id of the entity this spawner makes, or null. */
    public ResourceLocation getEntityId() {
        return spawnEntity.contains("id") ? ResourceLocation.tryParse(spawnEntity.getString("id")) : null;
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Neither here nor in saveAdditional is SpawnPotentials read or written, and SpawnData
        // carries only its entity tag. The game's spawner keeps both.
        spawnDelay = tag.getShort("Delay");
        CompoundTag data = tag.getCompound("SpawnData");
        spawnEntity = data.getCompound("entity");
        if (tag.contains("MinSpawnDelay", 99)) {
            minSpawnDelay = tag.getShort("MinSpawnDelay");
            maxSpawnDelay = tag.getShort("MaxSpawnDelay");
            spawnCount = tag.getShort("SpawnCount");
        }
        if (tag.contains("MaxNearbyEntities", 99)) {
            maxNearbyEntities = tag.getShort("MaxNearbyEntities");
            requiredPlayerRange = tag.getShort("RequiredPlayerRange");
        }
        if (tag.contains("SpawnRange", 99)) {
            spawnRange = tag.getShort("SpawnRange");
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putShort("Delay", (short) spawnDelay);
        tag.putShort("MinSpawnDelay", (short) minSpawnDelay);
        tag.putShort("MaxSpawnDelay", (short) maxSpawnDelay);
        tag.putShort("SpawnCount", (short) spawnCount);
        tag.putShort("MaxNearbyEntities", (short) maxNearbyEntities);
        tag.putShort("RequiredPlayerRange", (short) requiredPlayerRange);
        tag.putShort("SpawnRange", (short) spawnRange);
        CompoundTag data = new CompoundTag();
        data.put("entity", spawnEntity.copy());
        tag.put("SpawnData", data);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        return saveWithoutMetadata(registries);
    }
}

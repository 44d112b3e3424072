// Stand-in for net.minecraft.world.level.storage.loot.entries.LootPoolEntryType (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.level.storage.loot.entries;

import com.mojang.serialization.MapCodec;

import net.minecraft.resources.ResourceLocation;

public class LootPoolEntryType {
    public final ResourceLocation id;
    public final MapCodec<? extends LootPoolEntryContainer> codec;

    public LootPoolEntryType(ResourceLocation id, MapCodec<? extends LootPoolEntryContainer> codec) {
        this.id = id;
        this.codec = codec;
    }

    public MapCodec<? extends LootPoolEntryContainer> codec() {
        return codec;
    }
}

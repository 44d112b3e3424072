/*
 * Accessor mixin exposing StructureTemplatePool's rawTemplates as a getter and a setter, its
 * templates list, and a setter for maxSize, so pool contents can be read and rewritten.
 */
package dev.dalmetec.tc4modern.mixin;

import com.mojang.datafixers.util.Pair;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.List;

import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Access to a template pool's element lists and maximum size. */
@Mixin(StructureTemplatePool.class)
public interface VillagePoolAccessor {
    @Accessor("rawTemplates")
    List<Pair<StructurePoolElement, Integer>> tc4modern$raw();

    @Mutable
    @Accessor("rawTemplates")
    void tc4modern$raw(List<Pair<StructurePoolElement, Integer>> raw);

    @Accessor("templates")
    ObjectArrayList<StructurePoolElement> tc4modern$templates();

    /**
     * Only a setter is exposed for maxSize.
     */
    @Accessor("maxSize")
    void tc4modern$maxSize(int maxSize);
}

// Stand-in for net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.level.levelgen.structure.pools;

import java.util.List;
import java.util.function.Function;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.LiquidSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorList;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/** One entry of a template pool: something the jigsaw can place, with its size, box and jigsaw connectors. */
public abstract class StructurePoolElement {
    public static final Codec<StructurePoolElement> CODEC = BuiltInRegistries.STRUCTURE_POOL_ELEMENT.byNameCodec()
            .dispatch("element_type", StructurePoolElement::getType, StructurePoolElementType::codec);

    public volatile StructureTemplatePool.Projection projection;

    public static <E extends StructurePoolElement> RecordCodecBuilder<E, StructureTemplatePool.Projection> projectionCodec() {
        return StructureTemplatePool.Projection.CODEC.fieldOf("projection").forGetter(StructurePoolElement::getProjection);
    }

    public StructurePoolElement(StructureTemplatePool.Projection projection) {
        this.projection = projection;
    }

    public abstract Vec3i getSize(StructureTemplateManager manager, Rotation rotation);

    public abstract List<StructureTemplate.StructureBlockInfo> getShuffledJigsawBlocks(StructureTemplateManager manager,
            BlockPos pos, Rotation rotation, RandomSource random);

    public abstract BoundingBox getBoundingBox(StructureTemplateManager manager, BlockPos pos, Rotation rotation);

    public abstract boolean place(StructureTemplateManager manager, WorldGenLevel level, StructureManager structureManager,
            ChunkGenerator generator, BlockPos pos, BlockPos anchor, Rotation rotation, BoundingBox box,
            RandomSource random, LiquidSettings liquidSettings, boolean keepJigsaws);

    public abstract StructurePoolElementType<?> getType();

    public StructurePoolElement setProjection(StructureTemplatePool.Projection projection) {
        this.projection = projection;
        return this;
    }

    public StructureTemplatePool.Projection getProjection() {
        StructureTemplatePool.Projection p = projection;
        if (p == null) throw new IllegalStateException();
        return p;
    }

    public int getGroundLevelDelta() {
        return 1;
    }

    public static Function<StructureTemplatePool.Projection, EmptyPoolElement> empty() {
        return projection -> EmptyPoolElement.INSTANCE;
    }

    public static Function<StructureTemplatePool.Projection, SinglePoolElement> single(String id) {
        return projection -> new SinglePoolElement(ResourceLocation.parse(id), Holder.direct(new StructureProcessorList(List.of())), projection);
    }

    public static Function<StructureTemplatePool.Projection, SinglePoolElement> single(String id,
            Holder<StructureProcessorList> processors) {
        return projection -> new SinglePoolElement(ResourceLocation.parse(id), processors, projection);
    }
}

// Stand-in for net.minecraft.world.level.levelgen.structure.pools.SinglePoolElement (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.level.levelgen.structure.pools;

import java.util.ArrayList;
import java.util.List;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Vec3i;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.LiquidSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorList;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/** A pool element that places a saved template, through its processor list. */
public class SinglePoolElement extends StructurePoolElement {
    /**
     * Minecraft's codec also reads a processors field (and a liquid-settings override); this one
     * decodes only location and projection, so each decoded element gets an empty processor list.
     */
    public static final MapCodec<SinglePoolElement> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            ResourceLocation.CODEC.fieldOf("location").forGetter(e -> e.template),
            projectionCodec()
    ).apply(i, (location, projection) -> new SinglePoolElement(location,
            Holder.direct(new StructureProcessorList(List.of())), projection)));

    public final ResourceLocation template;
    public final Holder<StructureProcessorList> processors;

    public SinglePoolElement(ResourceLocation template, Holder<StructureProcessorList> processors,
            StructureTemplatePool.Projection projection) {
        super(projection);
        this.template = template;
        this.processors = processors;
    }

    public StructureTemplate getTemplate(StructureTemplateManager manager) {
        return manager.getOrCreate(template);
    }

    @Override
    public Vec3i getSize(StructureTemplateManager manager, Rotation rotation) {
        return getTemplate(manager).getSize(rotation);
    }

    @Override
    public List<StructureTemplate.StructureBlockInfo> getShuffledJigsawBlocks(StructureTemplateManager manager, BlockPos pos,
            Rotation rotation, RandomSource random) {
        List<StructureTemplate.StructureBlockInfo> jigsaws = new ArrayList<>(getTemplate(manager)
                .filterBlocks(pos, new StructurePlaceSettings().setRotation(rotation), Blocks.JIGSAW));
        for (int i = jigsaws.size() - 1; i > 0; i--) {
            java.util.Collections.swap(jigsaws, i, random.nextInt(i + 1));
        }
        return jigsaws;
    }

    @Override
    public BoundingBox getBoundingBox(StructureTemplateManager manager, BlockPos pos, Rotation rotation) {
        return getTemplate(manager).getBoundingBox(new StructurePlaceSettings().setRotation(rotation), pos);
    }

    @Override
    public boolean place(StructureTemplateManager manager, WorldGenLevel level, StructureManager structureManager,
            ChunkGenerator generator, BlockPos pos, BlockPos anchor, Rotation rotation, BoundingBox box,
            RandomSource random, LiquidSettings liquidSettings, boolean keepJigsaws) {
        // Minecraft adds its own processors here, ignoring structure blocks and, unless jigsaws
        // are kept, replacing them, then handles data markers; this stub uses only the element's
        // list and leaves jigsaw replacement to placeInWorld.
        StructurePlaceSettings settings = new StructurePlaceSettings().setRotation(rotation).setBoundingBox(box)
                .setKeepJigsaws(keepJigsaws).setLiquidSettings(liquidSettings);
        for (StructureProcessor processor : processors.value().list()) settings.addProcessor(processor);
        return getTemplate(manager).placeInWorld(level, pos, anchor, settings, random, 18);
    }

    @Override
    public StructurePoolElementType<?> getType() {
        return StructurePoolElementType.SINGLE;
    }

    @Override
    public String toString() {
        return "Single[" + template + "]";
    }
}

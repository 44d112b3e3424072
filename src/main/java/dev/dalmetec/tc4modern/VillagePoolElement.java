/*
 * Defines a custom jigsaw pool element that stands for either the wizard tower or the banker home
 * in village generation; it is serialised through CODEC and identified by getType(). When a
 * template name is given, house() lazily wraps a vanilla single-template element whose processor
 * swaps cartography tables for the banker job-site block. In that case size, bounds, connectors
 * and placement all delegate to the wrapped element, and placement then spawns a banker beside the
 * job site. Without a template, the element reports fixed dimensions and a single entrance
 * connector itself, and hands placement to VillageBuildings.place.
 */
package dev.dalmetec.tc4modern;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.FrontAndTop;
import net.minecraft.core.Holder;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.JigsawBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElementType;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;
import net.minecraft.world.level.levelgen.structure.templatesystem.AlwaysTrueTest;
import net.minecraft.world.level.levelgen.structure.templatesystem.BlockMatchTest;
import net.minecraft.world.level.levelgen.structure.templatesystem.LiquidSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.ProcessorRule;
import net.minecraft.world.level.levelgen.structure.templatesystem.RuleProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorList;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/** One jigsaw pool element for the wizard tower or the banker home. */
public final class VillagePoolElement extends StructurePoolElement {
    /**
     * The map codec stores the wizard flag, the optional template name and the projection. A
     * missing template field decodes to Optional.empty(), which selects the built-in building.
     */
    public static final MapCodec<VillagePoolElement> CODEC = RecordCodecBuilder.mapCodec(inst -> inst.group(
            Codec.BOOL.fieldOf("wizard").forGetter(e -> e.wizard),
            Codec.STRING.optionalFieldOf("template").forGetter(e -> e.template),
            projectionCodec()).apply(inst, VillagePoolElement::new));

    final boolean wizard;
    final Optional<String> template;
    /**
     * Built on the first call to house() and reused afterwards; it stays null for elements without
     * a template.
     */
    private StructurePoolElement house;

    public boolean wizardType() { return wizard; }

    /**
     * Builds a template-less element, as the flat test towers in the audit do.
     */
    VillagePoolElement(boolean wizard, StructureTemplatePool.Projection projection) {
        this(wizard, Optional.empty(), projection);
    }

    VillagePoolElement(boolean wizard, Optional<String> template, StructureTemplatePool.Projection projection) {
        super(projection);
        this.wizard = wizard;
        this.template = template;
    }

    StructurePoolElement house() {
        // The rule replaces every cartography table in the template with the block from
        // jobSite(false), wherever it stands, since AlwaysTrueTest accepts any location. The
        // wrapped element inherits this element's projection.
        if (house == null && template.isPresent()) {
            var rule = new ProcessorRule(new BlockMatchTest(Blocks.CARTOGRAPHY_TABLE),
                    AlwaysTrueTest.INSTANCE, VillageContent.jobSite(false).defaultBlockState());
            var processors = Holder.direct(new StructureProcessorList(List.of(new RuleProcessor(List.of(rule)))));
            house = StructurePoolElement.single(template.get(), processors)
                    .apply(getProjection());
        }
        return house;
    }

    @Override
    public Vec3i getSize(StructureTemplateManager manager, Rotation rotation) {
        // Without a template the size is fixed: 8 wide, 12 tall and 12 long for the wizard, and 4,
        // 6 and 6 for the banker. x and z swap on quarter turns, so a wizard under CLOCKWISE_90
        // reports (12, 12, 8).
        if (house() != null) return house().getSize(manager, rotation);
        var quarter = rotation == Rotation.CLOCKWISE_90
                || rotation == Rotation.COUNTERCLOCKWISE_90;
        int width = wizard ? 8 : 4, length = wizard ? 12 : 6;
        return new Vec3i(quarter ? length : width, wizard ? 12 : 6, quarter ? width : length);
    }

    @Override
    public BoundingBox getBoundingBox(StructureTemplateManager manager, BlockPos pos, Rotation rotation) {
        if (house() != null) return house().getBoundingBox(manager, pos, rotation);
        // The built-in box runs from (0, 0, 0) to (7, 11, 11) for the wizard and from (0, 0, -1)
        // to (3, 5, 4) for the banker, whose box starts one block before the origin on z.
        // fromCorners orders the rotated corners into a proper min and max.
        var min = new BlockPos(0, 0, wizard ? 0 : -1).rotate(rotation).offset(pos);
        var max = new BlockPos(wizard ? 7 : 3, wizard ? 11 : 5, wizard ? 11 : 4)
                .rotate(rotation).offset(pos);
        return BoundingBox.fromCorners(min, max);
    }

    @Override
    public List<StructureTemplate.StructureBlockInfo> getShuffledJigsawBlocks(
            StructureTemplateManager manager, BlockPos pos, Rotation rotation, RandomSource random) {
        // A template house supplies its own jigsaw blocks.
        if (house() != null) return house().getShuffledJigsawBlocks(manager, pos, rotation, random);
        // The single connector names and targets building_entrance and uses the empty pool, so
        // nothing more is attached through it, and it turns into air once placed. With one entry,
        // the list needs no shuffling.
        var nbt = new CompoundTag();
        nbt.putString("name", "minecraft:building_entrance");
        nbt.putString("target", "minecraft:building_entrance");
        nbt.putString("pool", "minecraft:empty");
        nbt.putString("joint", "aligned");
        nbt.putString("final_state", "minecraft:air");
        // North plus top-up is the unrotated connector orientation.
        var state = Blocks.JIGSAW.defaultBlockState().setValue(
                JigsawBlock.ORIENTATION, FrontAndTop.fromFrontAndTop(Direction.NORTH, Direction.UP))
                .rotate(rotation);
        // The connector sits at (3, 0, 0) for the wizard, where the audit expects the entrance
        // stair, and at (1, 0, -1) for the banker, on the front z edge of its box.
        return List.of(new StructureTemplate.StructureBlockInfo(
                new BlockPos(wizard ? 3 : 1, 0, wizard ? 0 : -1).rotate(rotation).offset(pos), state, nbt));
    }

    @Override
    public boolean place(StructureTemplateManager manager, WorldGenLevel world, StructureManager structures,
            ChunkGenerator generator, BlockPos pos, BlockPos anchor, Rotation rotation, BoundingBox bounds,
            RandomSource random, LiquidSettings liquidSettings, boolean keepJigsaws) {
        if (house() == null) {
            return VillageBuildings.place(world, pos, rotation, bounds, wizard);
        }
        // A failed template placement is reported unchanged and spawns nobody.
        if (!house().place(manager, world, structures, generator, pos, anchor, rotation, bounds,
                random, liquidSettings, keepJigsaws)) return false;
        var open = house().getBoundingBox(manager, pos, rotation);
        // When bounds cover only part of the house, the scan is limited to the overlap of the
        // house box and bounds. The banker is therefore spawned only by a call whose bounds
        // contain the job site, and a call whose bounds miss the house returns early.
        if (!open.intersects(bounds)) return true;
        // Spawn the banker next to the first job site found in the placed part.
        for (var spot : BlockPos.betweenClosed(
                Math.max(open.minX(), bounds.minX()), Math.max(open.minY(), bounds.minY()),
                Math.max(open.minZ(), bounds.minZ()), Math.min(open.maxX(), bounds.maxX()),
                Math.min(open.maxY(), bounds.maxY()), Math.min(open.maxZ(), bounds.maxZ()))) {
            // Only the first job-site block found is used: the loop tries its four horizontal
            // neighbours for a free block with free headroom, then ends whether or not a banker
            // was spawned.
            if (!world.getBlockState(spot).is(VillageContent.jobSite(false))) continue;
            for (var side : Direction.Plane.HORIZONTAL) {
                var seat = spot.relative(side);
                if (world.isEmptyBlock(seat) && world.isEmptyBlock(seat.above())) {
                    VillageBuildings.spawn(world, false, seat.immutable());
                    break;
                }
            }
            break;
        }
        return true;
    }

    /**
     * Links the element to its registered type, which is how the codec above is found to save and
     * load it.
     */
    public StructurePoolElementType<?> getType() { return VillagePools.TYPE.get(); }

    @Override
    public String toString() { return "TC4Village[" + (wizard ? "wizard" : "banker")
            + template.map(t -> " " + t).orElse("") + "]"; }
}

// Stand-in for net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

import org.jetbrains.annotations.Nullable;

/** A saved block layout: blocks (with block entity data) at positions relative to its corner. */
public class StructureTemplate {
    public final List<StructureBlockInfo> blocks = new ArrayList<>();
    public Vec3i size = Vec3i.ZERO;
    public String author = "?";

    public StructureTemplate() {
    }

    public StructureTemplate(Vec3i size, List<StructureBlockInfo> blocks) {
        this.size = size;
        this.blocks.addAll(blocks);
    }

    public Vec3i getSize() {
        return size;
    }

    public Vec3i getSize(Rotation rotation) {
        return rotation == Rotation.CLOCKWISE_90 || rotation == Rotation.COUNTERCLOCKWISE_90
                ? new Vec3i(size.getZ(), size.getY(), size.getX()) : size;
    }

    public static BlockPos calculateRelativePosition(StructurePlaceSettings settings, BlockPos pos) {
        // Minecraft also applies the settings' mirror and rotates about their pivot; here the
        // position turns about the origin only.
        return pos.rotate(settings.getRotation());
    }

    public BoundingBox getBoundingBox(StructurePlaceSettings settings, BlockPos start) {
        BlockPos far = new BlockPos(Math.max(0, size.getX() - 1), Math.max(0, size.getY() - 1), Math.max(0, size.getZ() - 1));
        return BoundingBox.fromCorners(start, far.rotate(settings.getRotation()).offset(start));
    }

    /** The template's blocks of one kind, moved and turned to where they would be placed. */
    public List<StructureBlockInfo> filterBlocks(BlockPos pos, StructurePlaceSettings settings, Block block) {
        List<StructureBlockInfo> out = new ArrayList<>();
        for (StructureBlockInfo info : blocks) {
            if (info.state().is(block)) {
                out.add(new StructureBlockInfo(calculateRelativePosition(settings, info.pos()).offset(pos),
                        info.state().rotate(settings.getRotation()), info.nbt()));
            }
        }
        return out;
    }

    /**
     * Places the blocks: each one moved, turned and run through the processors, clipped to the settings' box; jigsaw
     * blocks become their final state unless kept. Returns false for an empty template.
     */
    public boolean placeInWorld(ServerLevelAccessor level, BlockPos offset, BlockPos pivot, StructurePlaceSettings settings,
            RandomSource random, int flags) {
        if (blocks.isEmpty()) return false;
        BoundingBox box = settings.getBoundingBox();
        for (StructureBlockInfo info : blocks) {
            BlockPos at = calculateRelativePosition(settings, info.pos()).offset(offset);
            StructureBlockInfo placed = new StructureBlockInfo(at, info.state(), info.nbt());
            for (StructureProcessor processor : settings.getProcessors()) {
                if (placed == null) break;
                placed = processor.processBlock(level, offset, pivot, info, placed, settings);
            }
            if (placed == null) continue;
            if (box != null && !box.isInside(placed.pos())) continue;
            BlockState state = placed.state();
            CompoundTag nbt = placed.nbt();
            // Minecraft parses the whole final_state string, properties included, in a jigsaw
            // replacement processor; this stub keeps only the block id before '[' and places its
            // default state.
            if (state.is(Blocks.JIGSAW) && !settings.keepJigsaws && nbt != null) {
                String name = nbt.getString("final_state");
                int bracket = name.indexOf('[');
                state = net.minecraft.core.registries.BuiltInRegistries.BLOCK
                        .get(net.minecraft.resources.ResourceLocation.parse(bracket < 0 ? name : name.substring(0, bracket)))
                        .defaultBlockState();
                nbt = null;
            }
            state = state.rotate(settings.getRotation());
            if (state.is(Blocks.STRUCTURE_VOID)) continue;
            // Unlike Minecraft, which waterlogs blocks according to the liquid settings and then
            // places the template's entities, this stub ignores liquidSettings and places no
            // entities.
            level.setBlock(placed.pos(), state, flags);
            if (nbt != null) {
                BlockEntity blockEntity = level.getBlockEntity(placed.pos());
                if (blockEntity != null) {
                    CompoundTag data = nbt.copy();
                    data.putInt("x", placed.pos().getX());
                    data.putInt("y", placed.pos().getY());
                    data.putInt("z", placed.pos().getZ());
                    blockEntity.loadWithComponents(data, level.registryAccess());
                    blockEntity.setChanged();
                }
            }
        }
        return true;
    }

    public static class StructureBlockInfo {
        public final BlockPos pos;
        public final BlockState state;
        @Nullable
        public final CompoundTag nbt;

        public StructureBlockInfo(BlockPos pos, BlockState state, @Nullable CompoundTag nbt) {
            this.pos = pos;
            this.state = state;
            this.nbt = nbt;
        }

        public BlockPos pos() {
            return pos;
        }

        public BlockState state() {
            return state;
        }

        @Nullable
        public CompoundTag nbt() {
            return nbt;
        }

        @Override
        public String toString() {
            return "<StructureBlockInfo | " + pos + " | " + state + " | " + nbt + ">";
        }
    }
}

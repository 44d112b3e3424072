// Part of the stand-in host (not Minecraft or NeoForge code): small vanilla-style villages, since the game's own
// structure files are not available. Plain buildings of the stand-in's own design, joined by jigsaw connectors.
package standin;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.FrontAndTop;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.JigsawBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * The village templates, per village kind (plains, desert, savanna, snowy, taiga): a 7x7 meeting point with a street
 * connector on each side; a 3x9 street with house connectors on both sides and a street connector at its far end; a
 * small house and a cartographer's house (with a cartography table and a chest), each entered from its north side.
 */
public final class VanillaVillages {
    public static final String[] KINDS = {"plains", "desert", "savanna", "snowy", "taiga"};

    private VanillaVillages() {
    }

    public static String cartographer(String kind) {
        return kind.equals("plains") || kind.equals("savanna") ? kind + "_cartographer_1" : kind + "_cartographer_house_1";
    }

    /** Puts every village template into the manager. */
    public static void addTemplates(StructureTemplateManager manager) {
        for (String kind : KINDS) {
            String base = "village/" + kind + "/";
            // The game has several templates in each of these pools; here only the one suffixed _1
            // is added for each.
            manager.put(id(base + "town_centers/" + kind + "_meeting_point_1"), meetingPoint(kind));
            manager.put(id(base + "streets/" + kind + "_street_1"), street(kind));
            manager.put(id(base + "houses/" + kind + "_small_house_1"), house(kind, false));
            manager.put(id(base + "houses/" + cartographer(kind)), house(kind, true));
        }
    }

    static ResourceLocation id(String path) {
        return ResourceLocation.withDefaultNamespace(path);
    }

    static BlockState ground(String kind) {
        return switch (kind) {
            case "desert" -> Blocks.SAND.defaultBlockState();
            case "snowy" -> Blocks.SNOW_BLOCK.defaultBlockState();
            default -> Blocks.DIRT_PATH.defaultBlockState();
        };
    }

    static BlockState wall(String kind) {
        return (kind.equals("desert") ? Blocks.SAND : kind.equals("snowy") ? Blocks.STONE_BRICKS : Blocks.OAK_PLANKS)
                .defaultBlockState();
    }

    static StructureTemplate.StructureBlockInfo jigsaw(int x, int y, int z, Direction front, String name, String target,
            String pool) {
        CompoundTag nbt = new CompoundTag();
        nbt.putString("name", name);
        nbt.putString("target", target);
        nbt.putString("pool", pool);
        nbt.putString("joint", "aligned");
        nbt.putString("final_state", "minecraft:air");
        BlockState state = Blocks.JIGSAW.defaultBlockState().setValue(JigsawBlock.ORIENTATION,
                FrontAndTop.fromFrontAndTop(front, front == Direction.UP || front == Direction.DOWN ? Direction.NORTH : Direction.UP));
        return new StructureTemplate.StructureBlockInfo(new BlockPos(x, y, z), state, nbt);
    }

    static StructureTemplate.StructureBlockInfo block(int x, int y, int z, BlockState state) {
        return new StructureTemplate.StructureBlockInfo(new BlockPos(x, y, z), state, null);
    }

    static StructureTemplate meetingPoint(String kind) {
        List<StructureTemplate.StructureBlockInfo> blocks = new ArrayList<>();
        String streets = "minecraft:village/" + kind + "/streets";
        for (int x = 0; x < 7; x++) {
            for (int z = 0; z < 7; z++) {
                boolean edgeMid = (x == 3 && (z == 0 || z == 6)) || (z == 3 && (x == 0 || x == 6));
                if (!edgeMid) blocks.add(block(x, 0, z, ground(kind)));
            }
        }
        blocks.add(block(3, 1, 3, Blocks.COBBLESTONE.defaultBlockState()));
        blocks.add(block(3, 2, 3, Blocks.TORCH.defaultBlockState()));
        blocks.add(jigsaw(3, 0, 0, Direction.NORTH, "minecraft:street", "minecraft:street", streets));
        blocks.add(jigsaw(3, 0, 6, Direction.SOUTH, "minecraft:street", "minecraft:street", streets));
        blocks.add(jigsaw(0, 0, 3, Direction.WEST, "minecraft:street", "minecraft:street", streets));
        blocks.add(jigsaw(6, 0, 3, Direction.EAST, "minecraft:street", "minecraft:street", streets));
        return new StructureTemplate(new Vec3i(7, 3, 7), blocks);
    }

    static StructureTemplate street(String kind) {
        List<StructureTemplate.StructureBlockInfo> blocks = new ArrayList<>();
        String streets = "minecraft:village/" + kind + "/streets";
        String houses = "minecraft:village/" + kind + "/houses";
        for (int x = 0; x < 3; x++) {
            for (int z = 0; z < 9; z++) {
                boolean connector = (x == 1 && (z == 0 || z == 8)) || (z == 4 && x != 1);
                if (!connector) blocks.add(block(x, 0, z, ground(kind)));
            }
        }
        blocks.add(jigsaw(1, 0, 0, Direction.NORTH, "minecraft:street", "minecraft:street", streets));
        blocks.add(jigsaw(1, 0, 8, Direction.SOUTH, "minecraft:street", "minecraft:street", streets));
        blocks.add(jigsaw(0, 0, 4, Direction.WEST, "minecraft:building_entrance", "minecraft:building_entrance", houses));
        blocks.add(jigsaw(2, 0, 4, Direction.EAST, "minecraft:building_entrance", "minecraft:building_entrance", houses));
        return new StructureTemplate(new Vec3i(3, 1, 9), blocks);
    }

    static StructureTemplate house(String kind, boolean cartographer) {
        List<StructureTemplate.StructureBlockInfo> blocks = new ArrayList<>();
        int w = cartographer ? 7 : 5, d = cartographer ? 7 : 5, h = 4;
        BlockState wall = wall(kind);
        for (int x = 0; x < w; x++) {
            for (int z = 0; z < d; z++) {
                if (!(x == w / 2 && z == 0)) blocks.add(block(x, 0, z, Blocks.COBBLESTONE.defaultBlockState()));
                for (int y = 1; y < h; y++) {
                    boolean edge = x == 0 || z == 0 || x == w - 1 || z == d - 1;
                    boolean door = x == w / 2 && z == 0 && y <= 2;
                    blocks.add(block(x, y, z, edge && !door ? wall : Blocks.AIR.defaultBlockState()));
                }
                blocks.add(block(x, h, z, Blocks.OAK_LOG.defaultBlockState()));
            }
        }
        blocks.add(block(1, 1, d - 2, Blocks.TORCH.defaultBlockState()));
        if (cartographer) {
            blocks.add(block(w - 2, 1, d - 2, Blocks.CARTOGRAPHY_TABLE.defaultBlockState()));
            blocks.add(block(1, 1, 1, Blocks.CHEST.defaultBlockState()));
        }
        blocks.add(jigsaw(w / 2, 0, 0, Direction.NORTH, "minecraft:building_entrance", "minecraft:building_entrance",
                "minecraft:empty"));
        return new StructureTemplate(new Vec3i(w, h + 1, d), blocks);
    }

}

// Stand-in for net.minecraft.world.level.block.Blocks (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.valueproviders.UniformInt;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.piston.MovingPistonBlock;
import net.minecraft.world.level.block.piston.PistonBaseBlock;
import net.minecraft.world.level.block.piston.PistonHeadBlock;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.block.state.properties.BlockSetType;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.PushReaction;

/** The vanilla blocks the mod names, registered under {@code minecraft:} when this class loads, with their game settings. */
public class Blocks {
    /**
     * Map colours and note-block instruments set by the game are left out of every property set in
     * this class.
     */
    public static final Block AIR = register("air", new Block(Properties.of().noCollission().noLootTable().air().replaceable()));
    public static final Block VOID_AIR = register("void_air", new Block(Properties.of().noCollission().noLootTable().air().replaceable()));
    public static final Block CAVE_AIR = register("cave_air", new Block(Properties.of().noCollission().noLootTable().air().replaceable()));
    public static final Block STONE = register("stone", new Block(Properties.of().requiresCorrectToolForDrops().strength(1.5F, 6.0F)));
    public static final Block POLISHED_ANDESITE = register("polished_andesite",
        new Block(Properties.of().requiresCorrectToolForDrops().strength(1.5F, 6.0F)));
    public static final Block GRASS_BLOCK = register("grass_block",
        new GrassBlock(Properties.of().randomTicks().strength(0.6F).sound(SoundType.GRASS)));
    public static final Block DIRT = register("dirt", new Block(Properties.of().strength(0.5F).sound(SoundType.GRAVEL)));
    public static final Block COARSE_DIRT = register("coarse_dirt", new Block(Properties.of().strength(0.5F).sound(SoundType.GRAVEL)));
    public static final Block PODZOL = register("podzol", new Block(Properties.of().strength(0.5F).sound(SoundType.GRAVEL)));
    public static final Block COBBLESTONE = register("cobblestone",
        new Block(Properties.of().requiresCorrectToolForDrops().strength(2.0F, 6.0F)));
    public static final Block OAK_PLANKS = register("oak_planks",
        new Block(Properties.of().strength(2.0F, 3.0F).sound(SoundType.WOOD).ignitedByLava()));
    public static final Block OAK_SAPLING = register("oak_sapling",
        new SaplingBlock(Properties.of().noCollission().randomTicks().instabreak().sound(SoundType.GRASS)
            .pushReaction(PushReaction.DESTROY)));
    public static final Block BEDROCK = register("bedrock",
        new Block(Properties.of().strength(-1.0F, 3600000.0F).noLootTable().isValidSpawn((s, l, p, t) -> false)));
    public static final Block WATER = register("water",
        new LiquidBlock(Fluids.WATER, Properties.of().replaceable().noCollission().strength(100.0F).pushReaction(PushReaction.DESTROY)
            .noLootTable().liquid()));
    public static final Block LAVA = register("lava",
        new LiquidBlock(Fluids.LAVA, Properties.of().replaceable().noCollission().randomTicks().strength(100.0F).lightLevel(s -> 15)
            .pushReaction(PushReaction.DESTROY).noLootTable().liquid()));
    /**
     * Sand, red sand and gravel are plain blocks here and do not fall; the game makes them falling
     * blocks.
     */
    public static final Block SAND = register("sand", new Block(Properties.of().strength(0.5F).sound(SoundType.SAND)));
    public static final Block RED_SAND = register("red_sand", new Block(Properties.of().strength(0.5F).sound(SoundType.SAND)));
    public static final Block GRAVEL = register("gravel", new Block(Properties.of().strength(0.6F).sound(SoundType.GRAVEL)));
    public static final Block GOLD_BLOCK = register("gold_block",
        new Block(Properties.of().requiresCorrectToolForDrops().strength(3.0F, 6.0F).sound(SoundType.METAL)));
    public static final Block IRON_BLOCK = register("iron_block",
        new Block(Properties.of().requiresCorrectToolForDrops().strength(5.0F, 6.0F).sound(SoundType.METAL)));
    public static final Block IRON_ORE = register("iron_ore",
        new DropExperienceBlock(UniformInt.of(0, 0), Properties.of().requiresCorrectToolForDrops().strength(3.0F, 3.0F)));
    public static final Block DIAMOND_ORE = register("diamond_ore",
        new DropExperienceBlock(UniformInt.of(3, 7), Properties.of().requiresCorrectToolForDrops().strength(3.0F, 3.0F)));
    public static final Block OAK_LOG = register("oak_log",
        new RotatedPillarBlock(Properties.of().strength(2.0F).sound(SoundType.WOOD).ignitedByLava()));
    public static final Block SPRUCE_LOG = register("spruce_log",
        new RotatedPillarBlock(Properties.of().strength(2.0F).sound(SoundType.WOOD).ignitedByLava()));
    public static final Block BIRCH_LOG = register("birch_log",
        new RotatedPillarBlock(Properties.of().strength(2.0F).sound(SoundType.WOOD).ignitedByLava()));
    public static final Block JUNGLE_LOG = register("jungle_log",
        new RotatedPillarBlock(Properties.of().strength(2.0F).sound(SoundType.WOOD).ignitedByLava()));
    /**
     * Spawning on leaves is refused for every mob here; the game lets ocelots and parrots spawn on
     * them.
     */
    public static final Block OAK_LEAVES = register("oak_leaves",
        new LeavesBlock(Properties.of().strength(0.2F).randomTicks().sound(SoundType.GRASS).noOcclusion()
            .isValidSpawn((s, l, p, t) -> false).isSuffocating((s, l, p) -> false).isViewBlocking((s, l, p) -> false).ignitedByLava()
            .pushReaction(PushReaction.DESTROY).isRedstoneConductor((s, l, p) -> false)));
    public static final Block GLASS = register("glass",
        new HalfTransparentBlock(Properties.of().strength(0.3F).sound(SoundType.GLASS).noOcclusion().isValidSpawn((s, l, p, t) -> false)
            .isRedstoneConductor((s, l, p) -> false).isSuffocating((s, l, p) -> false).isViewBlocking((s, l, p) -> false)));
    public static final Block GLASS_PANE = register("glass_pane",
        new CrossCollisionBlock(Properties.of().strength(0.3F).sound(SoundType.GLASS).noOcclusion()));
    public static final Block IRON_BARS = register("iron_bars",
        new CrossCollisionBlock(Properties.of().requiresCorrectToolForDrops().strength(5.0F, 6.0F).sound(SoundType.METAL).noOcclusion()));
    public static final Block DANDELION = register("dandelion",
        new FlowerBlock(Properties.of().noCollission().instabreak().sound(SoundType.GRASS).pushReaction(PushReaction.DESTROY)));
    public static final Block POPPY = register("poppy",
        new FlowerBlock(Properties.of().noCollission().instabreak().sound(SoundType.GRASS).pushReaction(PushReaction.DESTROY)));
    public static final Block SHORT_GRASS = register("short_grass",
        new TallGrassBlock(Properties.of().replaceable().noCollission().instabreak().sound(SoundType.GRASS).ignitedByLava()
            .pushReaction(PushReaction.DESTROY)));
    public static final Block FERN = register("fern",
        new TallGrassBlock(Properties.of().replaceable().noCollission().instabreak().sound(SoundType.GRASS).ignitedByLava()
            .pushReaction(PushReaction.DESTROY)));
    public static final Block TALL_GRASS = register("tall_grass",
        new DoublePlantBlock(Properties.of().replaceable().noCollission().instabreak().sound(SoundType.GRASS).ignitedByLava()
            .pushReaction(PushReaction.DESTROY)));
    public static final Block LILY_PAD = register("lily_pad",
        new WaterlilyBlock(Properties.of().instabreak().sound(SoundType.LILY_PAD).noOcclusion().pushReaction(PushReaction.DESTROY)));
    public static final Block CACTUS = register("cactus",
        new CactusBlock(Properties.of().randomTicks().strength(0.4F).sound(SoundType.WOOL).pushReaction(PushReaction.DESTROY)));
    public static final Block SUGAR_CANE = register("sugar_cane",
        new SugarCaneBlock(Properties.of().noCollission().randomTicks().instabreak().sound(SoundType.GRASS)
            .pushReaction(PushReaction.DESTROY)));
    public static final Block CLAY = register("clay", new Block(Properties.of().strength(0.6F).sound(SoundType.GRAVEL)));
    /**
     * The game's pumpkin, carved pumpkin and jack o'lantern are their own classes, with shears
     * carving a pumpkin and the carved ones facing a direction; here they are plain blocks with no
     * facing property.
     */
    public static final Block PUMPKIN = register("pumpkin",
        new Block(Properties.of().strength(1.0F).sound(SoundType.WOOD).pushReaction(PushReaction.DESTROY)));
    public static final Block CARVED_PUMPKIN = register("carved_pumpkin",
        new Block(Properties.of().strength(1.0F).sound(SoundType.WOOD).pushReaction(PushReaction.DESTROY)));
    public static final Block JACK_O_LANTERN = register("jack_o_lantern",
        new Block(Properties.of().strength(1.0F).sound(SoundType.WOOD).lightLevel(s -> 15).pushReaction(PushReaction.DESTROY)));
    public static final Block MELON = register("melon",
        new Block(Properties.of().strength(1.0F).sound(SoundType.WOOD).pushReaction(PushReaction.DESTROY)));
    public static final Block NETHERRACK = register("netherrack",
        new Block(Properties.of().requiresCorrectToolForDrops().strength(0.4F).sound(SoundType.NETHERRACK)));
    /**
     * Only the speed factor is set; the game's soul sand also has a lowered collision shape.
     */
    public static final Block SOUL_SAND = register("soul_sand",
        new Block(Properties.of().strength(0.5F).speedFactor(0.4F).sound(SoundType.SOUL_SAND)));
    public static final Block GLOWSTONE = register("glowstone",
        new Block(Properties.of().strength(0.3F).sound(SoundType.GLASS).lightLevel(s -> 15)));
    public static final Block NETHER_BRICKS = register("nether_bricks",
        new Block(Properties.of().requiresCorrectToolForDrops().strength(2.0F, 6.0F).sound(SoundType.NETHER_BRICKS)));
    /**
     * A plain block here, with no axis and no teleporting, unlike the game's portal block.
     */
    public static final Block NETHER_PORTAL = register("nether_portal",
        new Block(Properties.of().noCollission().strength(-1.0F).sound(SoundType.GLASS).lightLevel(s -> 11).noLootTable()
            .pushReaction(PushReaction.BLOCK)));
    public static final Block NETHER_WART = register("nether_wart",
        new NetherWartBlock(Properties.of().noCollission().randomTicks().sound(SoundType.NETHER_WART).pushReaction(PushReaction.DESTROY)));
    public static final Block OBSIDIAN = register("obsidian",
        new Block(Properties.of().requiresCorrectToolForDrops().strength(50.0F, 1200.0F)));
    public static final Block TORCH = register("torch",
        new TorchBlock(Properties.of().noCollission().instabreak().lightLevel(s -> 14).sound(SoundType.WOOD)
            .pushReaction(PushReaction.DESTROY)));
    public static final Block FIRE = register("fire",
        new BaseFireBlock(Properties.of().replaceable().noCollission().instabreak().lightLevel(s -> 15).sound(SoundType.WOOL)
            .pushReaction(PushReaction.DESTROY).noLootTable()));
    public static final Block SPAWNER = register("spawner",
        new SpawnerBlock(Properties.of().requiresCorrectToolForDrops().strength(5.0F).sound(SoundType.METAL).noOcclusion()));
    public static final Block OAK_STAIRS = register("oak_stairs",
        new StairBlock(OAK_PLANKS.defaultBlockState(), Properties.ofLegacyCopy(OAK_PLANKS)));
    public static final Block CHEST = register("chest",
        new ChestBlock(Properties.of().strength(2.5F).sound(SoundType.WOOD).ignitedByLava(), () -> BlockEntityType.CHEST));
    public static final Block TRAPPED_CHEST = register("trapped_chest",
        new TrappedChestBlock(Properties.of().strength(2.5F).sound(SoundType.WOOD).ignitedByLava()));
    public static final Block FARMLAND = register("farmland",
        new FarmBlock(Properties.of().randomTicks().strength(0.6F).sound(SoundType.GRAVEL).isViewBlocking((s, l, p) -> true)
            .isSuffocating((s, l, p) -> true)));
    public static final Block WHEAT = register("wheat",
        new CropBlock(Properties.of().noCollission().randomTicks().instabreak().sound(SoundType.CROP).pushReaction(PushReaction.DESTROY)));
    /**
     * Carrots and potatoes are plain crop blocks here; the game gives them their own crop classes
     * with their own seed items.
     */
    public static final Block CARROTS = register("carrots",
        new CropBlock(Properties.of().noCollission().randomTicks().instabreak().sound(SoundType.CROP).pushReaction(PushReaction.DESTROY)));
    public static final Block POTATOES = register("potatoes",
        new CropBlock(Properties.of().noCollission().randomTicks().instabreak().sound(SoundType.CROP).pushReaction(PushReaction.DESTROY)));
    public static final Block FURNACE = register("furnace",
        new FurnaceBlock(Properties.of().requiresCorrectToolForDrops().strength(3.5F)
            .lightLevel(s -> s.getValue(FurnaceBlock.LIT) ? 13 : 0)));
    public static final Block LADDER = register("ladder",
        new LadderBlock(Properties.of().forceSolidOff().strength(0.4F).sound(SoundType.LADDER).noOcclusion()
            .pushReaction(PushReaction.DESTROY)));
    public static final Block OAK_DOOR = register("oak_door",
        new DoorBlock(BlockSetType.OAK, Properties.of().strength(3.0F).noOcclusion().ignitedByLava().pushReaction(PushReaction.DESTROY)));
    public static final Block SPRUCE_DOOR = register("spruce_door",
        new DoorBlock(BlockSetType.SPRUCE, Properties.of().strength(3.0F).noOcclusion().ignitedByLava()
            .pushReaction(PushReaction.DESTROY)));
    public static final Block IRON_DOOR = register("iron_door",
        new DoorBlock(BlockSetType.IRON, Properties.of().requiresCorrectToolForDrops().strength(5.0F).noOcclusion()
            .pushReaction(PushReaction.DESTROY)));
    public static final Block COBBLESTONE_STAIRS = register("cobblestone_stairs",
        new StairBlock(COBBLESTONE.defaultBlockState(), Properties.ofLegacyCopy(COBBLESTONE)));
    public static final Block LEVER = register("lever",
        new LeverBlock(Properties.of().noCollission().strength(0.5F).sound(SoundType.STONE).pushReaction(PushReaction.DESTROY)));
    public static final Block STONE_PRESSURE_PLATE = register("stone_pressure_plate",
        new PressurePlateBlock(Properties.of().forceSolidOn().requiresCorrectToolForDrops().noCollission().strength(0.5F)
            .pushReaction(PushReaction.DESTROY)));
    public static final Block REDSTONE_BLOCK = register("redstone_block",
        new PoweredBlock(Properties.of().requiresCorrectToolForDrops().strength(5.0F, 6.0F).sound(SoundType.METAL)
            .isRedstoneConductor((s, l, p) -> false)));
    public static final Block SNOW = register("snow",
        new SnowLayerBlock(Properties.of().replaceable().forceSolidOff().randomTicks().strength(0.1F).requiresCorrectToolForDrops()
            .sound(SoundType.SNOW).pushReaction(PushReaction.DESTROY)));
    /**
     * The game builds ice as IceBlock; here it is a HalfTransparentBlock.
     */
    public static final Block ICE = register("ice",
        new HalfTransparentBlock(Properties.of().friction(0.98F).randomTicks().strength(0.5F).sound(SoundType.GLASS).noOcclusion()));
    public static final Block SNOW_BLOCK = register("snow_block",
        new Block(Properties.of().requiresCorrectToolForDrops().strength(0.2F).sound(SoundType.SNOW)));
    public static final Block POWDER_SNOW = register("powder_snow",
        new Block(Properties.of().strength(0.25F).sound(SoundType.POWDER_SNOW).dynamicShape().noCollission()));
    public static final Block PACKED_ICE = register("packed_ice",
        new Block(Properties.of().friction(0.98F).strength(0.5F).sound(SoundType.GLASS)));
    public static final Block NOTE_BLOCK = register("note_block",
        new NoteBlock(Properties.of().sound(SoundType.WOOD).strength(0.8F).ignitedByLava()));
    /**
     * A plain block here; the game's cobweb slows entities caught in it.
     */
    public static final Block COBWEB = register("cobweb",
        new Block(Properties.of().forceSolidOn().noCollission().requiresCorrectToolForDrops().strength(4.0F)
            .pushReaction(PushReaction.DESTROY)));
    public static final Block STONE_BRICKS = register("stone_bricks",
        new Block(Properties.of().requiresCorrectToolForDrops().strength(1.5F, 6.0F)));
    public static final Block MOSSY_COBBLESTONE = register("mossy_cobblestone",
        new Block(Properties.of().requiresCorrectToolForDrops().strength(2.0F, 6.0F)));
    public static final Block CHISELED_STONE_BRICKS = register("chiseled_stone_bricks",
        new Block(Properties.of().requiresCorrectToolForDrops().strength(1.5F, 6.0F)));
    public static final Block SMOOTH_STONE = register("smooth_stone",
        new Block(Properties.of().requiresCorrectToolForDrops().strength(2.0F, 6.0F)));
    public static final Block DEEPSLATE = register("deepslate",
        new RotatedPillarBlock(Properties.of().requiresCorrectToolForDrops().strength(3.0F, 6.0F).sound(SoundType.DEEPSLATE)));
    public static final Block POLISHED_DEEPSLATE = register("polished_deepslate",
        new Block(Properties.of().requiresCorrectToolForDrops().strength(3.5F, 6.0F).sound(SoundType.POLISHED_DEEPSLATE)));
    public static final Block QUARTZ_BLOCK = register("quartz_block",
        new Block(Properties.of().requiresCorrectToolForDrops().strength(0.8F)));
    public static final Block BOOKSHELF = register("bookshelf",
        new Block(Properties.of().strength(1.5F).sound(SoundType.WOOD).ignitedByLava()));
    public static final Block CAULDRON = register("cauldron",
        new Block(Properties.of().requiresCorrectToolForDrops().strength(2.0F).noOcclusion()));
    /**
     * The filled cauldrons are plain blocks with no fill-level property; in the game they are
     * cauldron classes, the water and powder snow ones holding a level.
     */
    public static final Block WATER_CAULDRON = register("water_cauldron",
        new Block(Properties.of().requiresCorrectToolForDrops().strength(2.0F).noOcclusion()));
    public static final Block LAVA_CAULDRON = register("lava_cauldron",
        new Block(Properties.of().requiresCorrectToolForDrops().strength(2.0F).noOcclusion().lightLevel(s -> 15)));
    public static final Block POWDER_SNOW_CAULDRON = register("powder_snow_cauldron",
        new Block(Properties.of().requiresCorrectToolForDrops().strength(2.0F).noOcclusion()));
    /**
     * Barrel, cartography table, crafting table and dispenser are plain blocks here with no menus,
     * and barrel and dispenser have no block entities, unlike the game.
     */
    public static final Block BARREL = register("barrel", new Block(Properties.of().strength(2.5F).sound(SoundType.WOOD).ignitedByLava()));
    public static final Block CARTOGRAPHY_TABLE = register("cartography_table",
        new Block(Properties.of().strength(2.5F).sound(SoundType.WOOD).ignitedByLava()));
    public static final Block AMETHYST_CLUSTER = register("amethyst_cluster",
        new Block(Properties.of().forceSolidOn().noOcclusion().sound(SoundType.AMETHYST_CLUSTER).strength(1.5F).lightLevel(s -> 5)
            .pushReaction(PushReaction.DESTROY)));
    /**
     * Candle, lantern and amethyst cluster carry none of the game's state properties; a candle
     * here gives no light, while the game's glows by candle count when lit.
     */
    public static final Block CANDLE = register("candle",
        new Block(Properties.of().noOcclusion().strength(0.1F).sound(SoundType.CANDLE).pushReaction(PushReaction.DESTROY)));
    public static final Block LANTERN = register("lantern",
        new Block(Properties.of().forceSolidOn().requiresCorrectToolForDrops().strength(3.5F).sound(SoundType.LANTERN)
            .lightLevel(s -> 15).noOcclusion().pushReaction(PushReaction.DESTROY)));
    public static final Block DIRT_PATH = register("dirt_path",
        new Block(Properties.of().strength(0.65F).sound(SoundType.GRASS).isViewBlocking((s, l, p) -> true)
            .isSuffocating((s, l, p) -> true)));
    public static final Block OAK_SLAB = register("oak_slab",
        new SlabBlock(Properties.of().strength(2.0F, 3.0F).sound(SoundType.WOOD).ignitedByLava()));
    /**
     * The game passes the oak block set type here, and the stone one to the pressure plate and
     * button, which sets their sounds and whether a hand can work them; the button also gets a
     * 20-tick press time.
     */
    public static final Block OAK_TRAPDOOR = register("oak_trapdoor",
        new TrapDoorBlock(Properties.of().strength(3.0F).noOcclusion().isValidSpawn((s, l, p, t) -> false).ignitedByLava()));
    public static final Block COBBLESTONE_WALL = register("cobblestone_wall",
        new WallBlock(Properties.ofLegacyCopy(COBBLESTONE).forceSolidOn()));
    public static final Block HOPPER = register("hopper",
        new HopperBlock(Properties.of().requiresCorrectToolForDrops().strength(3.0F, 4.8F).sound(SoundType.METAL).noOcclusion()));
    public static final Block JIGSAW = register("jigsaw",
        new JigsawBlock(Properties.of().requiresCorrectToolForDrops().strength(-1.0F, 3600000.0F).noLootTable()));
    public static final Block PISTON = register("piston",
        new PistonBaseBlock(Properties.of().strength(1.5F).isRedstoneConductor((s, l, p) -> false).pushReaction(PushReaction.BLOCK)));
    /**
     * Built exactly like PISTON, so nothing marks it as sticky; the game passes a sticky flag to
     * the piston constructor.
     */
    public static final Block STICKY_PISTON = register("sticky_piston",
        new PistonBaseBlock(Properties.of().strength(1.5F).isRedstoneConductor((s, l, p) -> false).pushReaction(PushReaction.BLOCK)));
    public static final Block PISTON_HEAD = register("piston_head",
        new PistonHeadBlock(Properties.of().strength(1.5F).noLootTable().pushReaction(PushReaction.BLOCK)));
    public static final Block MOVING_PISTON = register("moving_piston",
        new MovingPistonBlock(Properties.of().forceSolidOn().strength(-1.0F).dynamicShape().noLootTable().noOcclusion()
            .isRedstoneConductor((s, l, p) -> false).pushReaction(PushReaction.BLOCK)));
    /**
     * A single plain block; the game's bed has head and foot halves, a facing and an occupied
     * state.
     */
    public static final Block RED_BED = register("red_bed",
        new Block(Properties.of().sound(SoundType.WOOD).strength(0.2F).noOcclusion().ignitedByLava().pushReaction(PushReaction.DESTROY)));
    public static final Block SKELETON_SKULL = register("skeleton_skull",
        new SkullBlock(Properties.of().strength(1.0F).pushReaction(PushReaction.DESTROY)));
    public static final Block TNT = register("tnt",
        new TntBlock(Properties.of().instabreak().sound(SoundType.GRASS).ignitedByLava().isRedstoneConductor((s, l, p) -> false)));
    public static final Block TRIPWIRE_HOOK = register("tripwire_hook",
        new TripWireHookBlock(Properties.of().noCollission().pushReaction(PushReaction.DESTROY)));
    public static final Block VINE = register("vine",
        new VineBlock(Properties.of().replaceable().noCollission().randomTicks().strength(0.2F).sound(SoundType.VINE).ignitedByLava()
            .pushReaction(PushReaction.DESTROY)));
    public static final Block COCOA = register("cocoa",
        new CocoaBlock(Properties.of().randomTicks().strength(0.2F, 3.0F).sound(SoundType.WOOD).noOcclusion()
            .pushReaction(PushReaction.DESTROY)));
    public static final Block BIRCH_PLANKS = register("birch_planks",
        new Block(Properties.of().strength(2.0F, 3.0F).sound(SoundType.WOOD).ignitedByLava()));
    public static final Block CRACKED_STONE_BRICKS = register("cracked_stone_bricks",
        new Block(Properties.of().requiresCorrectToolForDrops().strength(1.5F, 6.0F)));
    public static final Block CRAFTING_TABLE = register("crafting_table",
        new Block(Properties.of().strength(2.5F).sound(SoundType.WOOD).ignitedByLava()));
    /**
     * A plain block that neither falls nor opens a repair screen, with metal sounds where the game
     * uses the anvil sound type.
     */
    public static final Block ANVIL = register("anvil",
        new Block(Properties.of().requiresCorrectToolForDrops().strength(5.0F, 1200.0F).sound(SoundType.METAL)
            .pushReaction(PushReaction.BLOCK)));
    /**
     * The game's comparator is a ComparatorBlock with a compare or subtract mode; here it is the
     * base diode block.
     */
    public static final Block COMPARATOR = register("comparator",
        new DiodeBlock(Properties.of().instabreak().sound(SoundType.STONE).pushReaction(PushReaction.DESTROY)));
    public static final Block COPPER_ORE = register("copper_ore",
        new DropExperienceBlock(UniformInt.of(0, 0), Properties.of().requiresCorrectToolForDrops().strength(3.0F, 3.0F)));
    public static final Block DEEPSLATE_COPPER_ORE = register("deepslate_copper_ore",
        new DropExperienceBlock(UniformInt.of(0, 0), Properties.of().requiresCorrectToolForDrops().strength(4.5F, 3.0F)));
    public static final Block GOLD_ORE = register("gold_ore",
        new DropExperienceBlock(UniformInt.of(0, 0), Properties.of().requiresCorrectToolForDrops().strength(3.0F, 3.0F)));
    public static final Block DEEPSLATE_GOLD_ORE = register("deepslate_gold_ore",
        new DropExperienceBlock(UniformInt.of(0, 0), Properties.of().requiresCorrectToolForDrops().strength(4.5F, 3.0F)));
    public static final Block DEEPSLATE_IRON_ORE = register("deepslate_iron_ore",
        new DropExperienceBlock(UniformInt.of(0, 0), Properties.of().requiresCorrectToolForDrops().strength(4.5F, 3.0F)));
    public static final Block NETHER_GOLD_ORE = register("nether_gold_ore",
        new DropExperienceBlock(UniformInt.of(0, 1), Properties.of().requiresCorrectToolForDrops().strength(3.0F, 3.0F)
            .sound(SoundType.NETHERRACK)));
    public static final Block DEAD_BUSH = register("dead_bush",
        new TallGrassBlock(Properties.of().replaceable().noCollission().instabreak().sound(SoundType.GRASS).ignitedByLava()
            .pushReaction(PushReaction.DESTROY)));
    /**
     * A plain pillar here; the game's hay block cuts the fall damage of entities landing on it.
     */
    public static final Block HAY_BLOCK = register("hay_block",
        new RotatedPillarBlock(Properties.of().strength(0.5F).sound(SoundType.GRASS)));
    public static final Block NETHER_WART_BLOCK = register("nether_wart_block",
        new Block(Properties.of().strength(1.0F).sound(SoundType.NETHER_WART)));
    public static final Block WARPED_WART_BLOCK = register("warped_wart_block",
        new Block(Properties.of().strength(1.0F).sound(SoundType.NETHER_WART)));
    public static final Block WHITE_WOOL = register("white_wool",
        new Block(Properties.of().strength(0.8F).sound(SoundType.WOOL).ignitedByLava()));
    public static final Block PURPLE_WOOL = register("purple_wool",
        new Block(Properties.of().strength(0.8F).sound(SoundType.WOOL).ignitedByLava()));
    public static final Block ORANGE_WOOL = register("orange_wool",
        new Block(Properties.of().strength(0.8F).sound(SoundType.WOOL).ignitedByLava()));
    public static final Block MAGENTA_WOOL = register("magenta_wool",
        new Block(Properties.of().strength(0.8F).sound(SoundType.WOOL).ignitedByLava()));
    public static final Block LIGHT_BLUE_WOOL = register("light_blue_wool",
        new Block(Properties.of().strength(0.8F).sound(SoundType.WOOL).ignitedByLava()));
    public static final Block YELLOW_WOOL = register("yellow_wool",
        new Block(Properties.of().strength(0.8F).sound(SoundType.WOOL).ignitedByLava()));
    public static final Block LIME_WOOL = register("lime_wool",
        new Block(Properties.of().strength(0.8F).sound(SoundType.WOOL).ignitedByLava()));
    public static final Block PINK_WOOL = register("pink_wool",
        new Block(Properties.of().strength(0.8F).sound(SoundType.WOOL).ignitedByLava()));
    public static final Block GRAY_WOOL = register("gray_wool",
        new Block(Properties.of().strength(0.8F).sound(SoundType.WOOL).ignitedByLava()));
    public static final Block LIGHT_GRAY_WOOL = register("light_gray_wool",
        new Block(Properties.of().strength(0.8F).sound(SoundType.WOOL).ignitedByLava()));
    public static final Block CYAN_WOOL = register("cyan_wool",
        new Block(Properties.of().strength(0.8F).sound(SoundType.WOOL).ignitedByLava()));
    public static final Block BLUE_WOOL = register("blue_wool",
        new Block(Properties.of().strength(0.8F).sound(SoundType.WOOL).ignitedByLava()));
    public static final Block BROWN_WOOL = register("brown_wool",
        new Block(Properties.of().strength(0.8F).sound(SoundType.WOOL).ignitedByLava()));
    public static final Block GREEN_WOOL = register("green_wool",
        new Block(Properties.of().strength(0.8F).sound(SoundType.WOOL).ignitedByLava()));
    public static final Block RED_WOOL = register("red_wool",
        new Block(Properties.of().strength(0.8F).sound(SoundType.WOOL).ignitedByLava()));
    public static final Block BLACK_WOOL = register("black_wool",
        new Block(Properties.of().strength(0.8F).sound(SoundType.WOOL).ignitedByLava()));
    public static final Block DISPENSER = register("dispenser",
        new Block(Properties.of().requiresCorrectToolForDrops().strength(3.5F)));
    public static final Block RAIL = register("rail",
        new BaseRailBlock(Properties.of().noCollission().strength(0.7F).sound(SoundType.METAL)));
    public static final Block REDSTONE_WIRE = register("redstone_wire",
        new RedStoneWireBlock(Properties.of().noCollission().instabreak().pushReaction(PushReaction.DESTROY)));
    public static final Block STONE_BUTTON = register("stone_button",
        new ButtonBlock(Properties.of().noCollission().strength(0.5F).pushReaction(PushReaction.DESTROY)));
    public static final Block STRUCTURE_VOID = register("structure_void",
        new Block(Properties.of().replaceable().noCollission().noLootTable().noTerrainParticles().pushReaction(PushReaction.DESTROY)));
    /**
     * Both skulls are built without a skull type here; the game passes the skeleton type and makes
     * the wither skeleton skull its own class.
     */
    public static final Block WITHER_SKELETON_SKULL = register("wither_skeleton_skull",
        new SkullBlock(Properties.of().strength(1.0F).pushReaction(PushReaction.DESTROY)));

    public static Block register(String id, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(id), block);
    }
}

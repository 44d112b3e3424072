// Stand-in for net.minecraft.world.level.block.state.properties.BlockSetType (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.level.block.state.properties;

/** The material set of doors, trapdoors, buttons and pressure plates: whether a hand can open them. */
public class BlockSetType {
    public static final BlockSetType IRON = new BlockSetType("iron", false);
    public static final BlockSetType OAK = new BlockSetType("oak", true);
    public static final BlockSetType SPRUCE = new BlockSetType("spruce", true);
    public static final BlockSetType STONE = new BlockSetType("stone", true);

    public String name;
    public boolean canOpenByHand;

    public BlockSetType(String name, boolean canOpenByHand) {
        this.name = name;
        this.canOpenByHand = canOpenByHand;
    }

    public String name() {
        return name;
    }

    public boolean canOpenByHand() {
        return canOpenByHand;
    }
}

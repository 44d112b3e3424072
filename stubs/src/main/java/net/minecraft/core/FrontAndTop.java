// Stand-in for net.minecraft.core.FrontAndTop (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.core;

import net.minecraft.util.StringRepresentable;

import java.util.Locale;

/** A facing and an up direction together, as jigsaw blocks store their orientation. */
public enum FrontAndTop implements StringRepresentable {
    DOWN_EAST(Direction.DOWN, Direction.EAST),
    DOWN_NORTH(Direction.DOWN, Direction.NORTH),
    DOWN_SOUTH(Direction.DOWN, Direction.SOUTH),
    DOWN_WEST(Direction.DOWN, Direction.WEST),
    UP_EAST(Direction.UP, Direction.EAST),
    UP_NORTH(Direction.UP, Direction.NORTH),
    UP_SOUTH(Direction.UP, Direction.SOUTH),
    UP_WEST(Direction.UP, Direction.WEST),
    WEST_UP(Direction.WEST, Direction.UP),
    EAST_UP(Direction.EAST, Direction.UP),
    NORTH_UP(Direction.NORTH, Direction.UP),
    SOUTH_UP(Direction.SOUTH, Direction.UP);

    public final Direction front;
    public final Direction top;

    FrontAndTop(Direction front, Direction top) {
        this.front = front;
        this.top = top;
    }

    /**
     * A front and top pair with no constant here, such as a north front with an east top, throws
     * IllegalArgumentException in this stub, whereas Minecraft's lookup map returns null for it.
     */
    public static FrontAndTop fromFrontAndTop(Direction front, Direction top) {
        for (FrontAndTop v : values()) {
            if (v.front == front && v.top == top) {
                return v;
            }
        }
        throw new IllegalArgumentException("No orientation with front " + front + " and top " + top);
    }

    public Direction front() {
        return front;
    }

    public Direction top() {
        return top;
    }

    @Override
    public String getSerializedName() {
        return name().toLowerCase(Locale.ROOT);
    }
}

// Stand-in for net.minecraft.world.Containers (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Spills container contents into the world as item entities, in random small stacks with a little motion. */
public class Containers {
    public static void dropContents(Level level, BlockPos pos, Container container) {
        dropContents(level, pos.getX(), pos.getY(), pos.getZ(), container);
    }

    public static void dropContents(Level level, Entity entityAt, Container container) {
        dropContents(level, entityAt.getX(), entityAt.getY(), entityAt.getZ(), container);
    }

    private static void dropContents(Level level, double x, double y, double z, Container container) {
        for (int i = 0; i < container.getContainerSize(); i++) {
            dropItemStack(level, x, y, z, container.getItem(i));
        }
    }

    public static void dropContents(Level level, BlockPos pos, NonNullList<ItemStack> stacks) {
        stacks.forEach(stack -> dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), stack));
    }

    public static void dropItemStack(Level level, double x, double y, double z, ItemStack stack) {
        // Fixed at 0.25 in this stub, while Minecraft reads the item entity type's width, which is
        // also 0.25.
        double width = 0.25;
        double inner = 1.0 - width;
        double half = width / 2.0;
        RandomSource random = level.random;
        double px = Math.floor(x) + random.nextDouble() * inner + half;
        double py = Math.floor(y) + random.nextDouble() * inner;
        double pz = Math.floor(z) + random.nextDouble() * inner + half;
        while (!stack.isEmpty()) {
            ItemEntity item = new ItemEntity(level, px, py, pz, stack.split(random.nextInt(21) + 10));
            item.setDeltaMovement(random.triangle(0.0, 0.11485000171139836), random.triangle(0.2, 0.11485000171139836),
                    random.triangle(0.0, 0.11485000171139836));
            level.addFreshEntity(item);
        }
    }
}

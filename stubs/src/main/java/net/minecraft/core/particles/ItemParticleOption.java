// Stand-in for net.minecraft.core.particles.ItemParticleOption (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.core.particles;

import net.minecraft.world.item.ItemStack;

public class ItemParticleOption implements ParticleOptions {
    public final ParticleType<ItemParticleOption> type;
    public final ItemStack itemStack;

    /**
     * Empty stacks pass here, while Minecraft's constructor throws on them.
     */
    public ItemParticleOption(ParticleType<ItemParticleOption> type, ItemStack itemStack) {
        this.type = type;
        this.itemStack = itemStack.copy();
    }

    @Override
    public ParticleType<ItemParticleOption> getType() {
        return type;
    }

    public ItemStack getItem() {
        return itemStack;
    }
}

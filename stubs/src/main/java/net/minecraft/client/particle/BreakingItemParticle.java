// Stand-in for net.minecraft.client.particle.BreakingItemParticle (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.item.ItemStack;

/** A crumb of an item: falls with gravity and shows a corner of the item's sprite. */
public class BreakingItemParticle extends TextureSheetParticle {
    public final float uo;
    public final float vo;
    public final ItemStack stack;

    public BreakingItemParticle(ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed,
            double zSpeed, ItemStack stack) {
        this(level, x, y, z, stack);
        this.xd *= 0.1F;
        this.yd *= 0.1F;
        this.zd *= 0.1F;
        this.xd += xSpeed;
        this.yd += ySpeed;
        this.zd += zSpeed;
    }

    public BreakingItemParticle(ClientLevel level, double x, double y, double z, ItemStack stack) {
        super(level, x, y, z, 0.0, 0.0, 0.0);
        this.stack = stack;
        net.minecraft.client.Minecraft minecraft = net.minecraft.client.Minecraft.getInstance();
        setSprite(minecraft.getItemRenderer().getModel(stack, level, null, 0).getParticleIcon());
        this.gravity = 1.0F;
        this.quadSize /= 2.0F;
        this.uo = random.nextFloat() * 3.0F;
        this.vo = random.nextFloat() * 3.0F;
    }

    @Override
    public ParticleRenderType getRenderType() {
        return ParticleRenderType.TERRAIN_SHEET;
    }

    /**
     * With no sprite, these four methods give the whole 0 to 1 range. The game's versions read the
     * sprite without a null check.
     */
    @Override
    protected float getU0() {
        return sprite == null ? 0.0F : sprite.getU((uo + 1.0F) / 4.0F);
    }

    @Override
    protected float getU1() {
        return sprite == null ? 1.0F : sprite.getU(uo / 4.0F);
    }

    @Override
    protected float getV0() {
        return sprite == null ? 0.0F : sprite.getV(vo / 4.0F);
    }

    @Override
    protected float getV1() {
        return sprite == null ? 1.0F : sprite.getV((vo + 1.0F) / 4.0F);
    }
}

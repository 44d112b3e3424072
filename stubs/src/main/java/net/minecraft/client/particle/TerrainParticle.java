// Stand-in for net.minecraft.client.particle.TerrainParticle (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** A crumb of a block: falls with gravity and shows a corner of the block's particle sprite. */
public class TerrainParticle extends TextureSheetParticle {
    public final BlockPos pos;
    public final BlockState state;
    public final float uo;
    public final float vo;

    public TerrainParticle(ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed,
            BlockState state) {
        this(level, x, y, z, xSpeed, ySpeed, zSpeed, state, BlockPos.containing(x, y, z));
    }

    public TerrainParticle(ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed,
            BlockState state, BlockPos pos) {
        super(level, x, y, z, xSpeed, ySpeed, zSpeed);
        this.pos = pos;
        this.state = state;
        setSprite(net.minecraft.client.Minecraft.getInstance().getBlockRenderer().getBlockModelShaper().getParticleIcon(state));
        this.gravity = 1.0F;
        // Unlike the game, the block's tint color is never applied, so every crumb stays at this
        // 0.6 grey.
        this.rCol = 0.6F;
        this.gCol = 0.6F;
        this.bCol = 0.6F;
        this.quadSize /= 2.0F;
        this.uo = random.nextFloat() * 3.0F;
        this.vo = random.nextFloat() * 3.0F;
    }

    @Override
    public ParticleRenderType getRenderType() {
        return ParticleRenderType.TERRAIN_SHEET;
    }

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

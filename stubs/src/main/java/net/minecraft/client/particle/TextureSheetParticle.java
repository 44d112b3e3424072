// Stand-in for net.minecraft.client.particle.TextureSheetParticle (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

/** A quad particle textured with a sprite of the particle atlas. */
public abstract class TextureSheetParticle extends SingleQuadParticle {
    public TextureAtlasSprite sprite;

    public TextureSheetParticle(ClientLevel level, double x, double y, double z) {
        super(level, x, y, z);
    }

    public TextureSheetParticle(ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
        super(level, x, y, z, xSpeed, ySpeed, zSpeed);
    }

    public void setSprite(TextureAtlasSprite sprite) {
        this.sprite = sprite;
    }

    public void pickSprite(SpriteSet sprites) {
        setSprite(sprites.get(random));
    }

    public void setSpriteFromAge(SpriteSet sprites) {
        if (!removed) {
            setSprite(sprites.get(age, lifetime));
        }
    }

    /**
     * With no sprite set, these give 0 and 1 (the whole texture), while the game's class reads the
     * sprite directly and fails on null.
     */
    @Override
    protected float getU0() {
        return sprite == null ? 0.0F : sprite.getU0();
    }

    @Override
    protected float getU1() {
        return sprite == null ? 1.0F : sprite.getU1();
    }

    @Override
    protected float getV0() {
        return sprite == null ? 0.0F : sprite.getV0();
    }

    @Override
    protected float getV1() {
        return sprite == null ? 1.0F : sprite.getV1();
    }
}

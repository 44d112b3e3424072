/*
 * Client-side splash particle for taint effects, spawned by static helpers for an infested entity,
 * a landing falling taint block and spore bursts. Each particle takes a random 0.25-wide cell of
 * the slimeball texture, launches in a random direction with a slight upward push and falls under
 * gravity. It fades and shrinks linearly over its lifetime and is drawn as a camera-facing quad
 * with blending and no depth writes.
 */
package dev.dalmetec.tc4modern;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;

import thaumcraft.common.entities.EntityFallingTaint;
import thaumcraft.common.entities.monster.EntityTaintSpore;

public final class SporeSplooshParticle extends Particle {
    private final float scale;
    /**
     * Offsets lie in [0, 0.75), so the 0.25-wide UV square always stays inside the texture.
     */
    private final float u = random.nextFloat()*3F/4F; private final float v = random.nextFloat()*3F/4F;

    private static final ParticleRenderType TYPE = new ParticleRenderType() {
        @Override public BufferBuilder begin(Tesselator t, TextureManager m) {
            RenderSystem.enableDepthTest(); RenderSystem.depthFunc(GL11.GL_LEQUAL);
            RenderSystem.setShader(GameRenderer::getParticleShader);
            RenderSystem.setShaderTexture(0, ResourceLocation.fromNamespaceAndPath("tc4modern", "textures/misc/original_slimeball.png"));
            RenderSystem.enableBlend(); RenderSystem.blendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
            // Depth writes are off, so overlapping translucent particles do not hide each other,
            // while the depth test still hides them behind blocks.
            RenderSystem.depthMask(false);
            return t.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.PARTICLE);
        }
    };

    public SporeSplooshParticle(ClientLevel level,double x,double y,double z){this(level,x,y,z,false);} 
    private SporeSplooshParticle(ClientLevel level,double x,double y,double z,boolean splash){this(level,x,y,z,splash,false);} 
    private SporeSplooshParticle(ClientLevel level,double x,double y,double z,boolean splash,boolean infested){
        // s0 falls in [1, 2); a second nextFloat is drawn and its value is not used.
        super(level,x,y,z); float s0=(random.nextFloat()*0.5F+0.5F)*2F; random.nextFloat();
        double vx=(float)(Math.random()*2D-1D)*0.4F,vy=(float)(Math.random()*2D-1D)*0.4F,vz=(float)(Math.random()*2D-1D)*0.4F;
        float magnitude=(float)(Math.random()+Math.random()+1D)*0.15F,length=Mth.sqrt((float)(vx*vx+vy*vy+vz*vz));
        // The random direction is normalised and scaled by magnitude times 0.4, where magnitude is
        // (r1 + r2 + 1) times 0.15, a value in [0.15, 0.45); yd gets another 0.1 upward.
        xd=vx/length*magnitude*0.4F; yd=vy/length*magnitude*0.4F+0.1F; zd=vz/length*magnitude*0.4F; boolean d=!splash&&level.random.nextBoolean();
        // Green is always 0. Infested particles use red 0.7 and blue 1, and splash particles use
        // 0.1 and 0.1. Otherwise d picks either red 0.6, blue 0.3 at size 0.4, or red 0.3, blue
        // 0.3 at size 0.6.
        float s=infested?0.4F:(splash?0.4F:(d?0.4F:0.6F)); rCol=infested?0.7F:(splash?0.1F:(d?0.6F:0.3F)); gCol=0; bCol=infested?1F:(splash?0.1F:0.3F);
        // Example: s0 = 1.5 and s = 0.6 give scale 0.45. The lifetime is 66 divided by a value in
        // [0.1, 1), so it runs from 66 up to 660 ticks.
        this.scale=s0/2F*s; setSize(0.2F*s,0.2F*s); gravity=1F; hasPhysics=true; lifetime=(int)(66F/(level.random.nextFloat()*0.9F+0.1F));
    }

    /**
     * Does nothing when no client level is loaded; the particle starts at the entity's vertical
     * centre.
     */
    public static void infested(Entity e){Minecraft m=Minecraft.getInstance(); if(m.level==null)return; m.particleEngine.add(new SporeSplooshParticle(m.level,e.getX(),e.getBoundingBox().getCenter().y,e.getZ(),false,true));}
    /**
     * Placed on a ring of radius 0.5 to 1 around the falling block, at the middle of its box
     * height.
     */
    public static void land(EntityFallingTaint f){Minecraft m=Minecraft.getInstance(); if(m.level==null)return; RandomSource r=m.level.random; float a=r.nextFloat()*(float)Math.PI*2F,d=r.nextFloat()*0.5F+0.5F; m.particleEngine.add(new SporeSplooshParticle(m.level,f.getX()+Mth.sin(a)*d,(f.getBoundingBox().minY+f.getBoundingBox().maxY)/2D,f.getZ()+Mth.cos(a)*d,true));}
    public static void burst(EntityTaintSpore e){burst(e,50);}
    /**
     * Each particle sits on a ring of radius 0.5 to 1 at a random height within the entity's box;
     * burst(EntityTaintSpore) uses 50.
     */
    public static void burst(Entity e,int amount){Minecraft m=Minecraft.getInstance(); if(m.level==null)return; for(int i=0;i<amount;i++){RandomSource r=m.level.random; float a=r.nextFloat()*(float)Math.PI*2F,d=r.nextFloat()*0.5F+0.5F; m.particleEngine.add(new SporeSplooshParticle(m.level,e.getX()+Mth.sin(a)*d,e.getY()+r.nextFloat()*e.getBbHeight(),e.getZ()+Mth.cos(a)*d));}}

    /**
     * Age is compared before it is incremented, and a removed particle still moves this tick. Each
     * tick yd drops by 0.04, all velocity keeps 98%, and ground contact cuts horizontal speed to
     * 70%.
     */
    @Override public void tick(){xo=x;yo=y;zo=z; if(age++>=lifetime)remove(); yd-=0.04*gravity; move(xd,yd,zd); xd*=0.98F; yd*=0.98F; zd*=0.98F; if(onGround){xd*=0.7F; zd*=0.7F;}}
    @Override public ParticleRenderType getRenderType(){return TYPE;}
    /**
     * The position is interpolated by the partial tick relative to the camera. Alpha falls
     * linearly from 1 toward 0, and the half-size r shrinks with it: at half the lifetime both are
     * halved.
     */
    @Override public void render(VertexConsumer b,Camera c,float p){Vec3 pos=c.getPosition(); float dx=(float)(xo+(x-xo)*p-pos.x); float dy=(float)(yo+(y-yo)*p-pos.y); float dz=(float)(zo+(z-zo)*p-pos.z); float alpha=1F-(float)age/lifetime; float r=0.1F*scale*alpha;
        // Rotating each corner by the camera rotation keeps the quad facing the viewer; the four
        // corners map to the 0.25 UV square chosen at construction.
        for(float[]q:new float[][]{{-1,-1,u,v+0.25F},{-1,1,u,v},{1,1,u+0.25F,v},{1,-1,u+0.25F,v+0.25F}}){Vector3f off=new Vector3f(-q[0]*r,q[1]*r,0).rotate(c.rotation());b.addVertex(dx+off.x,dy+off.y,dz+off.z).setUv(q[2],q[3]).setColor(rCol,gCol,bCol,alpha).setLight(getLightColor(p));}
    }
}

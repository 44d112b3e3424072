/*
 * Turns server FX events into client particles. handle() either fires one-shot effects (bolts,
 * block sparkles) or records a countdown stream in one of two insertion-ordered maps. tick() runs
 * on each unpaused client tick, spawns particles for every live stream, counts it down and drops
 * it after it reaches zero. All spawning goes through add(), which skips particles beyond a
 * graphics-dependent distance from the camera. The Homing subclasses share steering, block
 * push-out and camera-facing quad drawing, and they bump the static counters as they spawn, arrive
 * or die.
 */
package dev.dalmetec.tc4modern;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.GraphicsStatus;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import org.joml.Vector3f;

/**
 * Client-side rendering and local state for the infusion FX. The server sends compact FX events;
 * this class turns them into particles near the local camera.
 */
@EventBusSubscriber(modid = "tc4modern", value = Dist.CLIENT)
public final class InfusionFx {
    private InfusionFx() {}

    /** Endpoints, colour and remaining refresh ticks of one FX stream. */
    private static final class Source { final BlockPos start, end; final int color; int ticks;
        /**
         * start is where the particles fly to and end is where they come from: the consumer and
         * source block for essentia, and the matrix plus a pedestal for infusion. For player bores
         * end equals start and color holds the entity id.
         */
        Source(BlockPos s, BlockPos e, int c, int t){start=s;end=e;color=c;ticks=t;} }
    /** Essentia trails from a source block into its consumer. */
    private static final Map<String, Source> ESSENTIA = new LinkedHashMap<>();
    /** Pedestal-to-matrix bores and player bores. */
    private static final Map<String, Source> INFUSION = new LinkedHashMap<>();

    /**
     * Incremented once per unpaused tick and passed to each EssentiaTrail as its phase, so trails
     * spawned on consecutive ticks wobble in step.
     */
    private static int tickCount;
    /**
     * Highest y that any essentia trail has reached; it starts far below the world, so the first
     * trail tick sets it.
     */
    static double trailMaxY = -1e9;
    static int trailsSpawned, itemBitsSpawned, sparklesSpawned, finishSparkles;
    /**
     * These counters only ever grow. Nothing in this class resets them.
     */
    static int boreStuck, boreReached, boreInsideAtDeath, boreLingering;

    /** Applies one server FX event to the client-side particle state. */
    static void handle(InfusionContent.FxPayload p) {
        var level = Minecraft.getInstance().level;
        if (level == null) return;
        // Kind 0 records an essentia stream, 1 and 4 a bore stream, 2 a bolt and 3 a burst of
        // sparkles; any other kind is ignored.
        switch (p.kind()) {
            case 0 -> {
                BlockPos source = BlockPos.containing(p.x0(), p.y0(), p.z0());
                BlockPos consumer = BlockPos.containing(p.x1(), p.y1(), p.z1());
                // The colour is part of the key so streams of different aspects stay separate.
                String key = consumer.getX()+":"+consumer.getY()+":"+consumer.getZ()+":"+
                        source.getX()+":"+source.getY()+":"+source.getZ()+":"+p.data();
                // A repeated event resets the countdown to 15 and moves the stream to the end, so
                // an event per tick keeps a stream alive indefinitely.
                Source old = ESSENTIA.remove(key);
                if (old != null) {
                    old.ticks = 15;
                    ESSENTIA.put(key, old); // moves the entry to the end of the insertion order
                } else ESSENTIA.put(key, new Source(consumer, source, p.data(), 15));
            }
            case 1, 4 -> {
                BlockPos from = BlockPos.containing(p.x0(), p.y0(), p.z0());
                BlockPos matrix = BlockPos.containing(p.x1(), p.y1(), p.z1());
                // Player bores (kind 4) carry the entity id in the data field, so each player gets its own stream.
                int color = p.kind() == 4 ? p.data() : 0;
                String key = matrix.asLong()+"|"+from.getX()+":"+from.getY()+":"+from.getZ()+":"+color;
                // A stream from a pedestal lasts 60 ticks per event; anything else lasts 15.
                int count = level.getBlockEntity(from) instanceof InfusionContent.PedestalEntity ? 60 : 15;
                // Unlike essentia, a refresh keeps the entry's place in the order. A new player
                // bore stores the matrix as both endpoints, which is how tick() recognises it.
                Source old = INFUSION.get(key); if (old != null) old.ticks = count;
                else INFUSION.put(key, new Source(matrix, p.kind() == 4 ? matrix : from, color, count));
            }
            case 2 -> bolt(p.x0(),p.y0(),p.z0(),p.x1(),p.y1(),p.z1());
            case 3 -> {
                // x1 carries a base round count. For example, x1=3 with particles set to ALL gives
                // 6 rounds of particleCount(2)=4 sparkles, 24 in all. A non-positive x1 gives one
                // round, and MINIMAL gives none.
                int outer = p.x1() <= 0 ? 1 : particleCount((int)p.x1());
                for (int i=0;i<outer;i++) blockSparkle(level,(int)p.x0(),(int)p.y0(),(int)p.z0(),p.data(),2);
            }
            default -> {}
        }
    }

    /**
     * Adds two bolt layers, 0 and 1, directly to the particle engine, so unlike add() there is no
     * distance cull.
     */
    static void bolt(double x0,double y0,double z0,double x1,double y1,double z1) {
        var level = Minecraft.getInstance().level;
        if (level == null) return;
        // Both layers share one seed so they follow the same path.
        long seed = level.random.nextLong();
        Minecraft.getInstance().particleEngine.add(new NodeBoltParticle(level,x0,y0,z0,x1,y1,z1,seed,0));
        Minecraft.getInstance().particleEngine.add(new NodeBoltParticle(level,x0,y0,z0,x1,y1,z1,seed,1));
    }

    /**
     * Scales a particle budget by the client's particle setting. A base of 2 gives 4 under ALL, 2
     * under DECREASED and 0 under MINIMAL.
     */
    static int particleCount(int base) { return switch(Minecraft.getInstance().options.particles().get()) {
        case ALL -> base*2; case DECREASED -> base; case MINIMAL -> 0; }; }

    /** Spawns sparkles around a block; colour -9999 picks a random colour per sparkle. */
    static void blockSparkle(ClientLevel level,int x,int y,int z,int c,int count) {
        // Unpacks 0xRRGGBB into 0..1 channels; for example, 0xFF8000 gives 1, about 0.5 and 0.
        RandomSource r=level.random; float cr=((c>>16)&0xff)/255f,cg=((c>>8)&0xff)/255f,cb=(c&0xff)/255f;
        // The particle setting is read again on every loop check, so count is the base passed to
        // particleCount, not the final number.
        for(int i=0;i<particleCount(count);i++) {
            if (c == -9999) {
                // Each channel lands in 0.33..1.0, which keeps random sparkles from going near
                // black.
                cr = 0.33f + r.nextFloat()*0.67f;
                cg = 0.33f + r.nextFloat()*0.67f;
                cb = 0.33f + r.nextFloat()*0.67f;
            }
            if (c == -9999) finishSparkles++;
            // The position spans 0.1 outside each face of the block, the motion is a slight upward
            // drift, and each colour channel is jittered by ±0.2.
            FociFx.generic(x-.1f+r.nextFloat()*1.2f,y-.1f+r.nextFloat()*1.2f,z-.1f+r.nextFloat()*1.2f,
                    0,r.nextFloat()*.02,0, cr-.2f+r.nextFloat()*.4f, cg-.2f+r.nextFloat()*.4f,
                    cb-.2f+r.nextFloat()*.4f, .9f,false,112,9,1,5+r.nextInt(8),r.nextInt(10),0.7f+r.nextFloat()*.4f);
        }
    }

    /**
     * Runs before each client tick. With no level both maps are cleared, so streams do not carry
     * over to the next world; while paused, nothing spawns or counts down.
     */
    @SubscribeEvent
    static void tick(ClientTickEvent.Pre event) {
        Minecraft mc=Minecraft.getInstance(); ClientLevel level=mc.level;
        if(level==null){ESSENTIA.clear();INFUSION.clear();return;} if(mc.isPaused())return; tickCount++;
        Iterator<Source> it=ESSENTIA.values().iterator();
        // A stream is removed only on the tick after its countdown reaches zero, so a fresh count
        // of 15 spawns 15 trails.
        while(it.hasNext()){Source fx=it.next(); if(fx.ticks<=0){it.remove();continue;}
            // When the consumer is a matrix, trails aim one block lower, at the block below it.
            int mod=level.getBlockEntity(fx.start)instanceof InfusionContent.MatrixEntity?-1:0;
            Vec3 from=Vec3.atCenterOf(fx.end),to=Vec3.atCenterOf(fx.start.offset(0,mod,0));
            // In the last five ticks the size fades as ticks²/25 (5→1.0, 4→0.64, 3→0.36), and the
            // phase is held back so it stays fixed while fading.
            if(fx.ticks>5)add(new EssentiaTrail(level,from,to,tickCount,fx.color,1f));
            else add(new EssentiaTrail(level,from,to,tickCount-(5-fx.ticks),fx.color,fx.ticks*fx.ticks/25f));
            fx.ticks--; }

        RandomSource r=level.random; Iterator<Source> iter=INFUSION.values().iterator();
        while(iter.hasNext()){Source fx=iter.next();if(fx.ticks<=0){iter.remove();continue;} BlockPos m=fx.start;
            // The centre of the block below the matrix; BlockPos keeps the bore particles' arrival
            // check in that block.
            Vec3 target=new Vec3(m.getX()+0.5,m.getY()-0.5,m.getZ()+0.5);
            // Spawn points lie inside the player's bounding box, spread sideways by up to one
            // width either way.
            if(fx.end.equals(m)){Entity player=level.getEntity(fx.color);if(player!=null)for(int i=0;i<particleCount(2);i++){
                    BoreSparkle s=new BoreSparkle(level,new Vec3(player.getX()+(r.nextFloat()-r.nextFloat())*player.getBbWidth(),
                            player.getBoundingBox().minY+r.nextFloat()*player.getBbHeight(),player.getZ()+(r.nextFloat()-r.nextFloat())*player.getBbWidth()),target);
                    s.setColor(0.2f,0.6f+r.nextFloat()*0.3f,0.3f);add(s);}
            }else if(level.getBlockEntity(fx.end)instanceof InfusionContent.PedestalEntity ped){
                ItemStack is=ped.item();BlockPos l=fx.end;if(!is.isEmpty()){
                if(r.nextInt(3)==0){BoreSparkle s=new BoreSparkle(level,new Vec3(l.getX()+r.nextFloat(),l.getY()+r.nextFloat()+1,l.getZ()+r.nextFloat()),target);
                    s.setColor(0.4f+r.nextFloat()*0.2f,0.2f,0.6f+r.nextFloat()*0.3f);add(s);
                }else if(is.getItem()instanceof BlockItem b)for(int i=0;i<particleCount(2);i++)add(BoreBits.block(level,new Vec3(l.getX()+r.nextFloat(),l.getY()+r.nextFloat()+1,l.getZ()+r.nextFloat()),target,b));
                else for(int i=0;i<particleCount(2);i++)add(BoreBits.item(level,new Vec3(l.getX()+0.4+r.nextFloat()*0.2,l.getY()+1.23+r.nextFloat()*0.2,l.getZ()+0.4+r.nextFloat()*0.2),target,is));}
            }else fx.ticks=0;
            fx.ticks--;}
    }
    /**
     * The limits are squared distances: 1024 (32 blocks) for FAST graphics and 4096 (64 blocks)
     * otherwise. Without a camera entity nothing is culled.
     */
    private static void add(Particle p){Entity camera=Minecraft.getInstance().getCameraEntity();
        if(camera!=null&&camera.distanceToSqr(p.getBoundingBox().getCenter())>(Minecraft.getInstance().options.graphicsMode().get()==GraphicsStatus.FAST?1024:4096))return;
        Minecraft.getInstance().particleEngine.add(p);}

    /** Base for particles that fly towards a target point. */
    abstract static class Homing extends TextureSheetParticle {
        final Vec3 target;
        /**
         * Physics is enabled so that the overridden move() below clips against blocks.
         */
        Homing(ClientLevel level,Vec3 start,Vec3 target){super(level,start.x,start.y,start.z);this.target=target;hasPhysics=true;}
        /**
         * Clips motion against block collision shapes, only for steps shorter than 100 blocks. If
         * the particle is free now but the clipped box would still overlap a block, it does not
         * move at all. Any axis that was shortened loses its velocity, and onGround is set when
         * downward motion was cut.
         */
        @Override public void move(double dx,double dy,double dz){ double ox=dx,oy=dy,oz=dz;
                if(hasPhysics&&(dx!=0||dy!=0||dz!=0)&&dx*dx+dy*dy+dz*dz<10000){
                Vec3 v=Entity.collideBoundingBox(null,new Vec3(dx,dy,dz),getBoundingBox(),level,List.of());dx=v.x;dy=v.y;dz=v.z;}
            if(hasPhysics&&(dx!=0||dy!=0||dz!=0)&&level.noCollision(null,getBoundingBox())&&!level.noCollision(null,getBoundingBox().move(dx,dy,dz))){dx=dy=dz=0;}
            if(dx!=0||dy!=0||dz!=0){setBoundingBox(getBoundingBox().move(dx,dy,dz));setLocationFromBoundingbox();}
            onGround=oy!=dy&&oy<0;if(ox!=dx)xd=0;if(oy!=dy)yd=0;if(oz!=dz)zd=0; }

        /**
         * Returns false unless the particle sits inside a solid, non-fluid block's collision
         * bounds (and, if requested, a full cube). It then picks the nearest face with no full
         * block beyond it and sets velocity out of that face at 0.025–0.075, with ±0.1 on the
         * other axes. For example, fx=0.2 and fy=0.9 give WEST 0.2 and UP 0.1, so it goes UP. Ties
         * go to the earlier face in the array, and with every neighbour full the velocity is
         * unchanged but true is returned.
         */
        boolean pushOut(boolean requireFullCube){BlockPos pos=BlockPos.containing(x,y,z);BlockState state=level.getBlockState(pos);
            if(state.isAir()||!state.getFluidState().isEmpty())return false;
            if(requireFullCube&&!state.isCollisionShapeFullBlock(level,pos))return false;
            VoxelShape shape=state.getCollisionShape(level,pos);if(shape.isEmpty()||!shape.bounds().move(pos).contains(x,y,z))return false;
            double fx=x-pos.getX(),fy=y-pos.getY(),fz=z-pos.getZ(),best=9999;Direction face=null;
            for(Direction d:new Direction[]{Direction.WEST,Direction.EAST,Direction.DOWN,Direction.UP,Direction.NORTH,Direction.SOUTH}){
                BlockPos n=pos.relative(d);if(level.getBlockState(n).isCollisionShapeFullBlock(level,n))continue;
                double dist=switch(d){case WEST->fx;case EAST->1-fx;case DOWN->fy;case UP->1-fy;case NORTH->fz;case SOUTH->1-fz;};if(dist<best){best=dist;face=d;}}
            float speed=random.nextFloat()*0.05f+0.025f,other=(random.nextFloat()-random.nextFloat())*0.1f;
            if(face!=null){xd=face.getAxis()==Direction.Axis.X?speed*face.getStepX():other;yd=face.getAxis()==Direction.Axis.Y?speed*face.getStepY():other;zd=face.getAxis()==Direction.Axis.Z?speed*face.getStepZ():other;}
            return true;}

        /**
         * Arrival means entering the target's block. Each tick applies 0.985 drag and then steers
         * by 0.3 toward the target, or 0.6 within 4 blocks, where the shared scale array also
         * shrinks 10% per tick. Each axis is clamped to ±0.35.
         */
        void boreTick(float[] scale){xo=x;yo=y;zo=z;boolean reached=BlockPos.containing(x,y,z).equals(BlockPos.containing(target));
            if(age++>=lifetime||reached){if(reached)boreReached++;else if(!level.getBlockState(BlockPos.containing(x,y,z)).isAir())boreInsideAtDeath++;remove();return;}
            pushOut(false);move(xd,yd,zd);xd*=0.985;yd*=0.985;zd*=0.985;double dx=target.x-x,dy=target.y-y,dz=target.z-z,len=Math.sqrt(dx*dx+dy*dy+dz*dz),acc=0.3;
            if(len<4){scale[0]*=0.9f;acc=0.6;}if(len>0){xd=Mth.clamp((float)(xd+dx/len*acc),-0.35f,0.35f);yd=Mth.clamp((float)(yd+dy/len*acc),-0.35f,0.35f);zd=Mth.clamp((float)(zd+dz/len*acc),-0.35f,0.35f);}}

        /**
         * The position is interpolated and made camera-relative. The four corners are rotated by
         * the camera orientation so the quad faces the viewer, and they are lit at full brightness
         * regardless of world light.
         */
        void quad(VertexConsumer out,Camera camera,float partial,float size,float u0,float u1,float v0,float v1,float alpha){
            Vec3 eye=camera.getPosition();float cx=(float)(Mth.lerp(partial,xo,x)-eye.x),cy=(float)(Mth.lerp(partial,yo,y)-eye.y),cz=(float)(Mth.lerp(partial,zo,z)-eye.z);
            float[][] corners={{-1,-1,u1,v1},{-1,1,u1,v0},{1,1,u0,v0},{1,-1,u0,v1}};
            for(float[] c:corners){Vector3f o=new Vector3f(-c[0]*size,c[1]*size,0).rotate(camera.rotation());
                out.addVertex(cx+o.x,cy+o.y,cz+o.z).setUv(c[2],c[3]).setColor(rCol,gCol,bCol,alpha).setLight(LightTexture.FULL_BRIGHT);}}

        /**
         * Lifetime is drawn from base/2 to base/2+base-1, where base is three times the distance
         * and at least 1. For example, 4 blocks gives base 12, so 6–17 ticks.
         */
        static int boreLife(ClientLevel level,Vec3 a,Vec3 b){int base=Math.max(1,(int)(a.distanceTo(b)*3));return base/2+level.random.nextInt(base);}
    }

    /** Item or block texture fragments carried along a bore. */
    static final class BoreBits extends Homing {
        /**
         * uo and vo pick a random quarter-by-quarter window of the sprite, so each fragment shows
         * a different part of the texture.
         */
        private final float uo=random.nextFloat()*3,vo=random.nextFloat()*3; private final float[] scale={random.nextFloat()*0.3f+0.4f};
        private int still,inside;
        private BoreBits(ClientLevel level,Vec3 start,Vec3 target){super(level,start,target);lifetime=boreLife(level,start,target);xd=level.random.nextGaussian()*0.01;yd=level.random.nextGaussian()*0.01;zd=level.random.nextGaussian()*0.01;gravity=0;setColor(0.6f,0.6f,0.6f);itemBitsSpawned++;}
        /**
         * Tint layer 0 is darkened to 60%, and -1 means untinted. Item fragments also start three
         * times faster than block fragments.
         */
        static BoreBits item(ClientLevel level,Vec3 start,Vec3 target,ItemStack stack){BoreBits p=new BoreBits(level,start,target);p.setSprite(Minecraft.getInstance().getItemRenderer().getModel(stack,level,null,0).getParticleIcon());int tint=Minecraft.getInstance().getItemColors().getColor(stack,0);if(tint!=-1)p.setColor(0.6f*((tint>>16)&0xff)/255f,0.6f*((tint>>8)&0xff)/255f,0.6f*(tint&0xff)/255f);p.xd=level.random.nextGaussian()*0.03;p.yd=level.random.nextGaussian()*0.03;p.zd=level.random.nextGaussian()*0.03;return p;}
        static BoreBits block(ClientLevel level,Vec3 start,Vec3 target,BlockItem item){BoreBits p=new BoreBits(level,start,target);p.setSprite(Minecraft.getInstance().getBlockRenderer().getBlockModelShaper().getParticleIcon(item.getBlock().defaultBlockState()));return p;}
        /**
         * still and inside count ticks in total, not in a row, so the stuck and lingering counters
         * fire on the fourth near-motionless tick and the sixth tick inside a non-air block.
         */
        @Override public void tick(){boreTick(scale);quadSize=0.1f*scale[0];if(isAlive()&&Math.abs(x-xo)+Math.abs(y-yo)+Math.abs(z-zo)<0.0001&&++still==4)boreStuck++;if(isAlive()&&!level.getBlockState(BlockPos.containing(x,y,z)).isAir()&&++inside==6)boreLingering++;}
        @Override public float getQuadSize(float partial){return 0.1f*scale[0];}
        @Override protected float getU0(){return sprite.getU(uo/4);}@Override protected float getU1(){return sprite.getU((uo+1)/4);}
        @Override protected float getV0(){return sprite.getV(vo/4);}@Override protected float getV1(){return sprite.getV((vo+1)/4);}
        /**
         * Block and item model particle icons come from the block atlas, so this sheet binds that
         * texture.
         */
        @Override public ParticleRenderType getRenderType(){return ParticleRenderType.TERRAIN_SHEET;}
    }

    /** Glowing motes drawn along pedestal and player bores. */
    static final class BoreSparkle extends Homing {
        private final float[] scale={random.nextFloat()*0.5f+0.5f};
        /**
         * The green default is replaced in tick() by the callers' own setColor.
         */
        BoreSparkle(ClientLevel level,Vec3 start,Vec3 target){super(level,start,target);lifetime=boreLife(level,start,target);xd=random.nextGaussian()*0.01;yd=random.nextGaussian()*0.01;zd=random.nextGaussian()*0.01;setColor(0.2f,0.6f+random.nextFloat()*0.3f,0.2f);sparklesSpawned++;}
        @Override public void tick(){boreTick(scale);}@Override public ParticleRenderType getRenderType(){return FociFx.ADDITIVE;}
        /**
         * The size bobs between 0.5 and 1.5 times. u0 steps through four adjacent frames with age,
         * in the row at v 0.25.
         */
        @Override public void render(VertexConsumer out,Camera camera,float partial){float bob=Mth.sin(age/3f)*0.5f+1f,u0=(age%4)/16f,u1=u0+0.0624375f,v0=0.25f,v1=v0+0.0624375f;quad(out,camera,partial,0.1f*scale[0]*bob,u0,u1,v0,v1,1);}
    }

    /** Essentia mote drifting from a source block into its consumer. */
    static final class EssentiaTrail extends Homing {
        private final int count; private float scale;
        /**
         * count is the phase that drives both the size wobble and the sideways drift. Lifetime is
         * base/2..base/2+base-1, with base 30 times the distance.
         */
        EssentiaTrail(ClientLevel level,Vec3 start,Vec3 target,int count,int color,float scale){super(level,start,target);this.count=count;this.scale=(Mth.sin(count/2f)*0.1f+1)*scale;int base=Math.max(1,(int)(start.distanceTo(target)*30));lifetime=base/2+random.nextInt(base);
            xd=Mth.sin(count/4f)*0.015f+random.nextGaussian()*0.002f; yd=0.1f+Mth.sin(count/3f)*0.01f; zd=Mth.sin(count/2f)*0.015f+random.nextGaussian()*0.002f;
            // Each channel is dimmed by up to 20%, so a red of 1.0 lands in 0.8..1.0.
            float r=((color>>16)&0xff)/255f,g=((color>>8)&0xff)/255f,b=(color&0xff)/255f;setColor(r-r*0.2f+random.nextFloat()*r*0.2f,g-g*0.2f+random.nextFloat()*g*0.2f,b-b*0.2f+random.nextFloat()*b*0.2f);gravity=0.2f;trailsSpawned++;}
        /**
         * gravity adds +0.002 to yd each tick, so trails keep rising. Velocity is clamped to ±0.05
         * per axis after drag, and only full cubes push the trail out. Steering grows inside one
         * block (len 0.5 gives 0.02). Within 2 blocks the scale loses 2% per tick, so a trail of
         * scale 1 is removed after about 80 ticks there.
         */
        @Override public void tick(){xo=x;yo=y;zo=z;if(age++>=lifetime){remove();return;}trailMaxY=Math.max(trailMaxY,y);yd+=0.01*gravity;pushOut(true);move(xd,yd,zd);xd=Mth.clamp((float)(xd*0.985),-0.05f,0.05f);yd=Mth.clamp((float)(yd*0.985),-0.05f,0.05f);zd=Mth.clamp((float)(zd*0.985),-0.05f,0.05f);double dx=target.x-x,dy=target.y-y,dz=target.z-z,len=Math.sqrt(dx*dx+dy*dy+dz*dz);if(len<2)scale*=0.98f;if(scale<0.2f){remove();return;}if(len>0){double acc=0.01/Math.min(1,len);xd+=dx/len*acc;yd+=dy/len*acc;zd+=dz/len*acc;}}
        /**
         * TRANSLUCENT tests depth with LEQUAL, blends by source alpha and turns depth writes off,
         * so overlapping trails do not hide each other.
         */
        @Override public ParticleRenderType getRenderType(){return TRANSLUCENT;}
        /**
         * The size pulses between 0.75 and 1.25 times, offset by count, using one fixed cell of
         * the mod texture at half alpha.
         */
        @Override public void render(VertexConsumer out,Camera camera,float partial){float s=Mth.sin((age-count)/5f)*0.25f+1,u0=9/16f,u1=u0+0.0625f,v0=1/16f,v1=v0+0.0625f;quad(out,camera,partial,0.1f*scale*s,u0,u1,v0,v1,0.5f);}
    }

    /** Depth-tested, alpha-blended particle sheet using the mod's particle texture. */
    static final ParticleRenderType TRANSLUCENT=new ParticleRenderType(){@Override
        public BufferBuilder begin(Tesselator tessellator,TextureManager textures){RenderSystem.enableDepthTest();RenderSystem.depthFunc(515);RenderSystem.setShader(GameRenderer::getParticleShader);RenderSystem.setShaderTexture(0,AlchemyContent.id("textures/misc/particles.png"));RenderSystem.enableBlend();RenderSystem.blendFunc(770,771);RenderSystem.depthMask(false);return tessellator.begin(VertexFormat.Mode.QUADS,DefaultVertexFormat.PARTICLE);}};
}

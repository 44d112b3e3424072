/*
 * Defines the blocks of an eldritch structure: one block class whose kind decides its block
 * entity, ticking and altar interaction, plus an invisible body block. Altars take up to four
 * eldritch eyes. Obelisks tick on both sides: they buff nearby eldritch mobs on the server and
 * draw particles toward them on the client. Every part routes removal through one shared cascade.
 * That cascade flood-removes all connected structure blocks under a static reentrancy flag and
 * ends in a single explosion at the broken position.
 */
package dev.dalmetec.tc4modern;

import com.mojang.serialization.MapCodec;

import java.util.ArrayDeque;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import thaumcraft.api.entities.IEldritchMob;

/** Eldritch structure parts. No piece allows natural spawns on it, and
 * {@link #isStructure} tells whether a block belongs to such a structure. */
public final class EldritchBlock extends BaseEntityBlock {
    /**
     * True for every EldritchBlock kind and for Body; the removal cascade uses it to decide what
     * belongs to the structure.
     */
    public static boolean isStructure(Block block) {
        return block instanceof EldritchBlock || block instanceof Body;
    }

    public enum Kind {
        ALTAR("eldritch_altar"), OBELISK("eldritch_obelisk"), OBELISK_BODY("eldritch_obelisk_body"), CAP("eldritch_cap");

        final String id;
        Kind(String id) { this.id = id; }
    }

    public final Kind kind;
    /**
     * Static guard shared by all levels: true while a cascade runs, so the removeBlock calls it
     * makes, which re-enter onRemove, do not start nested cascades.
     */
    private static boolean removing;

    /**
     * Hardness 50 and blast resistance 12000, light level 8 on every state, no loot table, and
     * spawning refused on every state.
     */
    public EldritchBlock(Kind kind) {
        super(BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_BLACK).strength(50F, 12000F)
            .sound(SoundType.STONE).lightLevel(s -> 8).noOcclusion().noLootTable().isValidSpawn((s, l, p, t) -> false));
        this.kind = kind;
    }

    protected MapCodec<? extends BaseEntityBlock> codec() {
        // The codec ignores the decoded properties and rebuilds a block of this instance's kind.
        return simpleCodec(props -> new EldritchBlock(kind));
    }

    protected RenderShape getRenderShape(BlockState state) {
        // Drawn by its block-entity renderer instead of a baked block model.
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    protected float getShadeBrightness(BlockState state, BlockGetter level, BlockPos pos) {
        // A shade brightness of 1 means neighbours get no ambient-occlusion darkening from this
        // block.
        return 1F;
    }

    protected boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) {
        // Skylight passes straight through, so the structure casts no sky shadow below it.
        return true;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // The obelisk body gets no block entity; each other kind gets its own type.
        return switch (kind) {
            case ALTAR -> new CrimsonAltarEntity(pos, state);
            case OBELISK -> new ObeliskEntity(pos, state);
            case OBELISK_BODY -> null;
            case CAP -> new CapEntity(pos, state);
        };
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // The altar ticks on the server only; kinds other than altar and obelisk get null and
        // never tick.
        if (kind == Kind.ALTAR && !level.isClientSide) {
            return createTickerHelper(type, CrimsonContent.ALTAR_ENTITY.get(), (l, p, s, be) -> CrimsonAltarEntity.tick(l, p, s, be));
        }
        // The obelisk ticks on both sides: the client draws particles toward
        // nearby eldritch mobs, the server buffs them.
        if (kind == Kind.OBELISK) {
            return createTickerHelper(type, CrimsonContent.OBELISK_ENTITY.get(), (l, p, s, be) -> ObeliskEntity.tick(l, p, s, be));
        }
        return null;
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // Only an altar, clicked without sneaking while holding an eldritch eye, handles the
        // click; everything else falls back to normal block interaction.
        if (kind != Kind.ALTAR || player.isShiftKeyDown() || !stack.is(WarpEntities.ELDRITCH_EYE.get())) return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        // An altar already holding four eyes, or a missing or different block entity, also falls
        // through.
        if (!(level.getBlockEntity(pos) instanceof CrimsonAltarEntity altar) || altar.getEyes() >= 4) return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        // Only the server changes the altar and stack and plays the sound; sidedSuccess returns
        // SUCCESS on the client so the hand swings, and CONSUME on the server.
        if (!level.isClientSide) {
            altar.insertEye();
            stack.shrink(1);
            level.playSound(null, pos, InfusionContent.MatrixEntity.sound("crystal"), SoundSource.BLOCKS, 0.2F, 1F);
        }
        return ItemInteractionResult.sidedSuccess(level.isClientSide);
    }

    // Breaking any part of the structure removes the rest of it (cascaded)
    // and ends in a harmless explosion.
    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        super.onRemove(state, level, pos, newState, moved);
        removeStructure(state, level, pos, newState, moved);
    }

    private static void removeStructure(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // A new state of the same block is only a state change, so nothing is cascaded.
        boolean replaced = state.is(newState.getBlock()); // container swap, not a true break
        // Also returns on the client, for piston moves, and while a cascade is already running.
        if (replaced || level.isClientSide || moved || removing) return;
        removing = true;
        try {
            // Breadth-first flood: each dequeued position scans a 7x5x7 box around itself (3
            // blocks horizontally, 2 vertically), removes every structure block found and queues
            // it, so parts up to three blocks apart keep chaining; a removed block no longer
            // matches, which stops the walk from revisiting it.
            var toProcess = new ArrayDeque<BlockPos>();
            toProcess.add(pos);
            while (!toProcess.isEmpty()) {
                BlockPos p = toProcess.removeFirst();
                for (BlockPos q : BlockPos.betweenClosed(p.offset(-3, -2, -3), p.offset(3, 2, 3))) {
                    if (isStructure(level.getBlockState(q).getBlock())) {
                        // betweenClosed yields one reused mutable position, so each hit is copied
                        // before being queued.
                        toProcess.add(q.immutable());
                        level.removeBlock(q, false);
                    }
                }
            }
        } finally {
            // Reset in finally so a throwing removal cannot leave later breaks unable to cascade.
            removing = false;
        }
        // Exactly one explosion per cascade, of power 1 at the originally broken position;
        // ExplosionInteraction.NONE destroys no blocks.
        level.explode(null, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, 1F, Level.ExplosionInteraction.NONE);
    }

    /** Structure-body part: invisible and drop-less; removing it also
     * triggers the cascade. */
    public static final class Body extends Block {
        /**
         * Same properties as the main block, so body parts are equally hard to break and to blast.
         */
        public Body() {
            super(BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_BLACK).strength(50F, 12000F)
                .sound(SoundType.STONE).lightLevel(s -> 8).noOcclusion().noLootTable().isValidSpawn((s, l, p, t) -> false));
        }

        @Override
        protected RenderShape getRenderShape(BlockState state) {
            return RenderShape.INVISIBLE;
        }

        @Override
        protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
            // Shares the cascade with the main block, so breaking any hidden body part also
            // removes the visible pieces.
            super.onRemove(state, level, pos, newState, moved);
            EldritchBlock.removeStructure(state, level, pos, newState, moved);
        }
    }

    public static final class CapEntity extends BlockEntity {
        /**
         * Carries no data or behaviour of its own.
         */
        public CapEntity(BlockPos pos, BlockState state) {
            super(CrimsonContent.CAP_ENTITY.get(), pos, state);
        }
    }

    /** Buffs eldritch mobs within six blocks with strength and regeneration;
     * on the client draws particles toward them. */
    public static final class ObeliskEntity extends BlockEntity {
        public ObeliskEntity(BlockPos pos, BlockState state) {
            super(CrimsonContent.OBELISK_ENTITY.get(), pos, state);
        }

        static void tick(Level level, BlockPos pos, BlockState state, ObeliskEntity obelisk) {
            // Centre of the bottom face; the search box is inflated by 6 around it and then
            // narrowed to a sphere by the squared-distance test below 36.
            Vec3 eye = pos.getBottomCenter();
            for (var living : level.getEntitiesOfClass(LivingEntity.class, new AABB(eye, eye).inflate(6), e -> e instanceof IEldritchMob && e.distanceToSqr(eye) < 36)) {
                if (level.isClientSide) {
                    // The particle starts on the obelisk's axis at a random height 1 to 4 above
                    // its base and moves 5% of its offset to the mob each tick, e.g. a mob 5
                    // blocks east gives an x speed of 0.25; vertical aim is measured from two
                    // blocks above the base.
                    level.addParticle(ParticleTypes.WITCH, eye.x, pos.getY() + 1 + level.random.nextFloat() * 3, eye.z, (living.getX() - eye.x) * 0.05, (living.getEyeY() - pos.getY() - 2) * 0.05, (living.getZ() - eye.z) * 0.05);
                    continue;
                }
                // Applying only once regeneration has lapsed refreshes both 40-tick effects about
                // every two seconds instead of every tick; a mob with regeneration from any other
                // source gets neither effect.
                if (!living.hasEffect(MobEffects.REGENERATION)) {
                    living.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 40, 0, true, true));
                    living.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 40, 0, true, true));
                }
            }
        }

        @Override
        public AABB getRenderBoundingBox() {
            // The render box covers the block and four blocks above it, so the tall renderer keeps
            // drawing while only its upper part is in view.
            return new AABB(worldPosition).expandTowards(0, 4, 0);
        }
    }
}

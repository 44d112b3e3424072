/*
 * Block entity for the crucible, wrapping a CrucibleState that holds heat, water and dissolved
 * aspects. On the server, tick reads the heat source and bellows, advances the state, and syncs to
 * clients through changed() when something visible moved. attemptSmelt turns items thrown in into
 * aspects or crafted outputs, and sends block event 2 so clients play triggerEvent's spill
 * effects. On the client, tick only animates the bubble list. Water is also exposed through
 * CrucibleFluidHandler, which edits the same CrucibleState field.
 */
package dev.dalmetec.tc4modern;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.random.RandomGenerator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import thaumcraft.api.aspects.Aspect;
import thaumcraft.api.aspects.AspectList;
import thaumcraft.api.crafting.CrucibleRecipe;
import thaumcraft.client.fx.particles.FXBubble;
import thaumcraft.common.blocks.CrucibleFlux;
import thaumcraft.common.entities.EntitySpecialItem;
import thaumcraft.common.tiles.CrucibleState;

public final class CrucibleEntity extends BlockEntity {
    /**
     * Client-side particle objects, ticked and pruned in clientEffects; they are not saved.
     */
    public final List<FXBubble> bubbles = new ArrayList<>();
    public final CrucibleFluidHandler fluid = new CrucibleFluidHandler(this);
    public final CrucibleState crucible = new CrucibleState();
    /**
     * Saved and loaded with the entity's NBT.
     */
    public int pendingFluxSpills;

    public CrucibleEntity(BlockPos pos, BlockState state) {
        super(TC4Modern.CRUCIBLE_ENTITY.get(), pos, state);
    }

    /**
     * Besides marking the chunk dirty, this sends a block update so clients receive
     * getUpdatePacket's data, and refreshes comparator output, which setChanged alone does not do.
     */
    public void changed() {
        setChanged();
        if (level != null) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
            level.updateNeighbourForOutputSignal(worldPosition, getBlockState().getBlock());
        }
    }

    /**
     * Adapts the level to CrucibleFlux's coordinate-based World interface and hands it the
     * crucible position; only the server changes blocks.
     */
    public void spill() {
        if (level == null || level.isClientSide) return;
        CrucibleFlux.World world = new CrucibleFlux.World() {
            @Override
            public boolean air(int x, int y, int z) {
                return level.isEmptyBlock(new BlockPos(x, y, z));
            }

            @Override
            public int fluxMetadata(int x, int y, int z) {
                BlockState state = level.getBlockState(new BlockPos(x, y, z));
                // Flux metadata is zero-based while AMOUNT is one-based: AMOUNT 3 reads as 2, and
                // -1 means no flux block is there.
                return state.getBlock() instanceof FluxBlock ? state.getValue(FluxBlock.AMOUNT) - 1 : -1;
            }

            @Override
            public void increment(int x, int y, int z, int metadata) {
                BlockPos pos = new BlockPos(x, y, z);
                // Converts back to one-based: increment with metadata 3 stores AMOUNT 4.
                level.setBlock(pos, level.getBlockState(pos).setValue(FluxBlock.AMOUNT, metadata + 1), Block.UPDATE_ALL);
            }

            @Override
            public void place(int x, int y, int z, boolean gas) {
                level.setBlock(new BlockPos(x, y, z), (gas ? TC4Modern.FLUX_GAS : TC4Modern.FLUX_GOO).get().defaultBlockState(),
                        Block.UPDATE_ALL);
            }
        };
        // RandomGenerator only requires nextLong, so the methods overridden here draw from the
        // level's random source, and any others fall back to the interface defaults built on
        // nextLong.
        RandomGenerator random = new RandomGenerator() {
            @Override public long nextLong() { return level.random.nextLong(); }
            @Override public int nextInt(int bound) { return level.random.nextInt(bound); }
            @Override public boolean nextBoolean() { return level.random.nextBoolean(); }
        };
        CrucibleFlux.spill(world, worldPosition.getX(), worldPosition.getY(), worldPosition.getZ(), random);
    }

    public static void tick(Level level, BlockPos pos, BlockState state, CrucibleEntity tile) {
        if (level.isClientSide) {
            tile.clientEffects();
            return;
        }
        BlockState below = level.getBlockState(pos.below());
        // Nitor, lava or fire directly below counts as a heat source; anything else leaves the
        // crucible unheated.
        boolean heated = below.is(TC4Modern.NITOR_BLOCK.get()) || below.is(Blocks.LAVA) || below.is(Blocks.FIRE);
        // Heat, water and aspect total are captured before the tick so the code below can tell
        // whether a client sync is needed.
        short heat = tile.crucible.heat;
        int water = tile.crucible.water;
        int tags = tile.crucible.tagAmount();
        int bellows = 0;
        // Counts bellows on the four horizontal sides, giving 0 to 4.
        for (Direction horizontal : Direction.Plane.HORIZONTAL) {
            if (level.getBlockState(pos.relative(horizontal)).is(TC4Modern.BELLOWS.get())) {
                ++bellows;
            }
        }
        tile.crucible.tick(heated, bellows, new RandomGenerator() {
            @Override public long nextLong() { return level.random.nextLong(); }
            @Override public int nextInt(int bound) { return level.random.nextInt(bound); }
            @Override public boolean nextBoolean() { return level.random.nextBoolean(); }
        }, tile::spill);
        // A full sync is sent only when heat, water or aspects changed, or when the counter reads
        // 0; other ticks just mark the data for saving, without a network packet.
        if (heat != tile.crucible.heat || water != tile.crucible.water || tags != tile.crucible.tagAmount()
                || tile.crucible.counter == 0L) {
            tile.changed();
        } else {
            tile.setChanged();
        }
    }

    /**
     * Unlike the server adapters, this one also supplies nextFloat and nextDouble, which the
     * bubble particles use.
     */
    private RandomGenerator random() {
        return new RandomGenerator() {
            @Override public long nextLong() { return level.random.nextLong(); }
            @Override public int nextInt(int bound) { return level.random.nextInt(bound); }
            @Override public float nextFloat() { return level.random.nextFloat(); }
            @Override public double nextDouble() { return level.random.nextDouble(); }
        };
    }

    private void bubble(double x, double y, double z, int age, int colour, int anchor, double moteSpeed) {
        RandomGenerator random = random();
        FXBubble bubble = new FXBubble(x, y, z, age, random);
        // The colour is packed as 0xRRGGBB; for 0x7F7FB2, red is 127/255 ≈ 0.50 and blue is
        // 178/255 ≈ 0.70.
        bubble.red = (colour >> 16 & 0xFF) / 255.0F;
        bubble.green = (colour >> 8 & 0xFF) / 255.0F;
        bubble.blue = (colour & 0xFF) / 255.0F;
        // A nonzero anchor makes a froth bubble, with anchor 2 passed as true; anchor 0 keeps a
        // rising mote whose speed is moteSpeed.
        if (anchor != 0) {
            bubble.froth(random, anchor == 2);
        } else {
            bubble.bubblespeed = moteSpeed;
        }
        bubbles.add(bubble);
    }

    private void clientEffects() {
        RandomGenerator random = random();
        for (FXBubble bubble : bubbles) {
            bubble.tick(random);
        }
        bubbles.removeIf(bubble -> bubble.dead);
        // Existing bubbles keep animating even when new ones are suppressed by an empty crucible
        // or by the NitorEntity.visible test.
        if (crucible.water <= 0 || !NitorEntity.visible.test(worldPosition)) return;
        if (crucible.boiling()) {
            // One froth bubble per tick appears at a random x and z in 0.2..0.8 at the fluid
            // surface.
            bubble(.2 + level.random.nextFloat() * .6, crucible.fluidHeight(),
                    .2 + level.random.nextFloat() * .6, -4, 0x7F7FB2, 1, 0.0);
            // Above 100 aspects, each of the two passes adds one froth bubble on each of the four
            // rim edges at height 1, eight more in all.
            if (crucible.tagAmount() > 100) {
                for (int i = 0; i < 2; ++i) {
                    bubble(0, 1, level.random.nextFloat(), -4, 0x7F7FB2, 2, 0.0);
                    bubble(1, 1, level.random.nextFloat(), -4, 0x7F7FB2, 2, 0.0);
                    bubble(level.random.nextFloat(), 1, 0, -4, 0x7F7FB2, 2, 0.0);
                    bubble(level.random.nextFloat(), 1, 1, -4, 0x7F7FB2, 2, 0.0);
                }
            }
        }
        // One tick in six on average, a mote takes the colour of a random aspect that is present.
        if (level.random.nextInt(6) == 0 && crucible.aspects.size() > 0) {
            int colour = crucible.aspects.getAspects()[level.random.nextInt(crucible.aspects.size())].getColor();
            // (5 + 0..21) / 32 + 1/64 keeps the mote between 0.171875 and 0.828125 across the
            // crucible.
            double x = (5 + level.random.nextInt(22)) / 32.0 + 1 / 64.0;
            double z = (5 + level.random.nextInt(22)) / 32.0 + 1 / 64.0;
            level.random.nextInt(10);
            bubble(x, .05 + crucible.fluidHeight(), z, 1, colour, 0, .002);
        }
    }

    @Override
    public boolean triggerEvent(int id, int data) {
        // Only event 2 is handled here; it returns true on both sides, so the server accepts the
        // event and the client runs the effect below.
        if (id != 2) return super.triggerEvent(id, data);
        if (level != null && level.isClientSide) {
            level.playLocalSound(worldPosition.getX() + .5, worldPosition.getY() + .5, worldPosition.getZ() + .5,
                    TC4Modern.SPILL.get(), SoundSource.BLOCKS, .2F, 1.0F, false);
            int mode = NitorEntity.particleSetting.getAsInt();
            // Particle setting 0 gives two bubbles per pass and 1 gives one; any other setting
            // gives none, so at most 20 bubbles appear over the ten passes.
            int amount = mode == 0 ? 2 : mode == 1 ? 1 : 0;
            for (int i = 0; i < 10; ++i) {
                level.random.nextInt(22);
                level.random.nextInt(22);
                for (int j = 0; j < amount; ++j) {
                    double x = .2 + level.random.nextFloat() * .6;
                    double z = .2 + level.random.nextFloat() * .6;
                    int colour = crucible.aspects.size() == 0 ? 0xFFFFFF
                            : crucible.aspects.getAspects()[level.random.nextInt(crucible.aspects.size())].getColor();
                    // data scales the mote speed: attemptSmelt sends 1 for dissolving (0.003) and
                    // 5 for crafting (0.015).
                    bubble(x, .1 + crucible.fluidHeight(), z, 3, colour, 0, .003 * data);
                }
            }
        }
        return true;
    }

    public void attemptSmelt(net.minecraft.world.entity.item.ItemEntity item) {
        // EntitySpecialItem is what eject spawns, so crafted outputs floating out of the crucible
        // are not smelted again.
        if (level == null || level.isClientSide || !crucible.boiling() || crucible.water <= 0
                || item instanceof EntitySpecialItem) {
            return;
        }
        net.minecraft.world.item.ItemStack stack = item.getItem();
        net.minecraft.world.entity.Entity owner = item.getOwner();
        // Recipe matching depends on the thrower's completed research; items with no player owner
        // match against an empty set.
        Set<String> research = owner instanceof Player player ? ResearchProgress.completed(player.getPersistentData()) : Set.of();
        boolean made = false;
        boolean dissolved = false;
        int remaining = stack.getCount();
        for (int i = 0; i < remaining; ++i) {
            // Recipes are tried first, against the aspects currently dissolved, so one pass can
            // either craft or dissolve the item.
            CrucibleRecipe recipe = CrucibleRecipe.findMatching(CrucibleRecipes.entries(), research, crucible.aspects, stack);
            if (recipe != null && crucible.water > 0) {
                if (owner instanceof Player player) {
                    net.neoforged.neoforge.event.EventHooks.firePlayerCraftingEvent(player,
                            recipe.getRecipeOutput().copy(), new SimpleContainer(stack.copy()));
                }
                // removeMatching takes the recipe's aspects out of the crucible list, and its
                // result is handed to crafted.
                crucible.crafted(recipe.removeMatching(crucible.aspects));
                eject(recipe.getRecipeOutput().copy());
                made = true;
                --remaining;
                continue;
            }
            Map<String, Integer> aspects = RecipeAspects.get(stack, level);
            if (aspects.isEmpty()) {
                // An item with no aspects is flung up and sideways and kept with the count still
                // left; returning here also skips the sound and block events below.
                item.setDeltaMovement(
                        (level.random.nextFloat() - level.random.nextFloat()) * .2F,
                        .35F,
                        (level.random.nextFloat() - level.random.nextFloat()) * .2F);
                stack.setCount(remaining);
                item.setItem(stack);
                changed();
                return;
            }
            AspectList list = new AspectList();
            // Aspect names from RecipeAspects are resolved through Aspect.getAspect before being
            // dissolved.
            aspects.forEach((tag, amount) -> list.add(Aspect.getAspect(tag), amount));
            crucible.dissolve(list);
            dissolved = true;
            --remaining;
        }
        if (dissolved) {
            level.playSound(null, item.getX(), item.getY(), item.getZ(), TC4Modern.BUBBLE.get(),
                    SoundSource.BLOCKS, .2F, 1.0F + level.random.nextFloat() * .4F);
        }
        if (dissolved) {
            // Block event 2 reaches triggerEvent on clients; data 1 is for dissolving and 5 for
            // crafting, and both can fire in the same call.
            level.blockEvent(worldPosition, getBlockState().getBlock(), 2, 1);
        }
        if (made) {
            level.blockEvent(worldPosition, getBlockState().getBlock(), 2, 5);
        }
        if (remaining <= 0) item.discard();
        else {
            stack.setCount(remaining);
            item.setItem(stack);
        }
        changed();
    }

    private void eject(net.minecraft.world.item.ItemStack remaining) {
        boolean first = true;
        while (!remaining.isEmpty()) {
            // Splits the output into stacks no larger than the maximum; for example, 80 of an item
            // that stacks to 64 spawns 64 and then 16.
            net.minecraft.world.item.ItemStack one = remaining.split(Math.min(remaining.getCount(), remaining.getMaxStackSize()));
            EntitySpecialItem entity = new EntitySpecialItem(TC4Modern.SPECIAL_ITEM.get(), level);
            entity.setPos(worldPosition.getX() + .5, worldPosition.getY() + .71, worldPosition.getZ() + .5);
            entity.setItem(one);
            // The first stack rises straight up from the centre, and later ones get a horizontal
            // nudge of at most ±0.01 so they separate.
            entity.setDeltaMovement(first ? 0 : (level.random.nextFloat() - level.random.nextFloat()) * .01F, .1F,
                    first ? 0 : (level.random.nextFloat() - level.random.nextFloat()) * .01F);
            level.addFreshEntity(entity);
            first = false;
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putShort("Heat", crucible.heat);
        tag.putInt("Water", crucible.water);
        tag.putInt("PendingFluxSpills", pendingFluxSpills);
        crucible.aspects.writeToNBT(tag);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        crucible.heat = tag.getShort("Heat");
        // Water is clamped to 0..1000 on load, matching the 1000 capacity that
        // CrucibleFluidHandler reports.
        crucible.water = Math.clamp(tag.getInt("Water"), 0, 1000);
        pendingFluxSpills = tag.getInt("PendingFluxSpills");
        crucible.aspects.readFromNBT(tag);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // The full saved data, heat, water and aspects included, goes to clients, which need it
        // for fluid height and bubble colours.
        return saveWithoutMetadata(registries);
    }

    @Override
    public net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket getUpdatePacket() {
        return net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket.create(this);
    }
}

package dev.dalmetec.tc4modern;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import thaumcraft.common.tiles.ResearchTableBonus;

/**
 * The research table's first half: slot 0 holds the scribing tools and slot 1 the research
 * notes, and the bonus aspects its surroundings offer build up here for the open menu to spend.
 */
public final class ResearchTableEntity extends BlockEntity {
    /** Save key of the bonus list, apart from any other aspect list. */
    private static final String BONUS_KEY = "Bonus";

    public final SimpleContainer inventory = new SimpleContainer(2);
    public final ResearchTableBonus bonus = new ResearchTableBonus();

    public ResearchTableEntity(BlockPos pos, BlockState state) {
        super(TC4Modern.RESEARCH_TABLE_ENTITY.get(), pos, state);
        // The renderer draws the tools and the notes, so every slot change goes to clients.
        inventory.addListener(container -> changed());
    }

    void changed() {
        setChanged();
        if (level != null && !level.isClientSide) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }

    /** Server only: every little while the table looks around and tops up its bonus aspects. */
    public static void tick(Level level, BlockPos pos, BlockState state, ResearchTableEntity table) {
        if (level.isClientSide) return;
        if (table.bonus.tick(new ResearchTableEnvironment(level, pos))) table.setChanged();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        ContainerHelper.saveAllItems(tag, inventory.getItems(), registries);
        CompoundTag scratch = new CompoundTag();
        bonus.bonusAspects.writeToNBT(scratch);
        tag.put(BONUS_KEY, scratch.getList("Aspects", Tag.TAG_COMPOUND));
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Empty slots are not saved, so clearing first lets emptied slots arrive as empty.
        inventory.getItems().clear();
        ContainerHelper.loadAllItems(tag, inventory.getItems(), registries);
        CompoundTag scratch = new CompoundTag();
        scratch.put("Aspects", tag.getList(BONUS_KEY, Tag.TAG_COMPOUND));
        bonus.bonusAspects.readFromNBT(scratch);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        return saveWithoutMetadata(registries);
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}

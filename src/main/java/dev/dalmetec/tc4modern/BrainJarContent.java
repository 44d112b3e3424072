/*
 * Registers the brain jar's sigh sound, block, block item and block entity type in one MOD-bus
 * handler, and exposes holders that resolve to them afterwards. The item and the block entity type
 * both look up the block through BLOCK.get(), so they depend on the block registry having been
 * filled first.
 */
package dev.dalmetec.tc4modern;

import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.RegisterEvent;

/** Registers the Brain Jar block, item, block entity and sigh sound. */
@EventBusSubscriber(modid = "tc4modern", bus = EventBusSubscriber.Bus.MOD)
public final class BrainJarContent {
    public static final DeferredHolder<Block, Block> BLOCK =
            DeferredHolder.create(Registries.BLOCK, AlchemyContent.id("brain_jar"));
    public static final DeferredHolder<Item, Item> ITEM =
            DeferredHolder.create(Registries.ITEM, AlchemyContent.id("brain_jar"));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<BrainJarEntity>> ENTITY =
            DeferredHolder.create(Registries.BLOCK_ENTITY_TYPE, AlchemyContent.id("brain_jar"));
    /**
     * The sound's id is brain, while the other three entries share brain_jar; this holder and the
     * registration below must use the same id.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> SIGH =
            DeferredHolder.create(Registries.SOUND_EVENT, AlchemyContent.id("brain"));

    /**
     * RegisterEvent fires once per registry, and each lambda runs only for its own registry.
     * NeoForge registers blocks before items and block entity types, which is why BLOCK.get()
     * works inside those later lambdas.
     */
    @SubscribeEvent
    static void register(RegisterEvent event) {
        event.register(Registries.SOUND_EVENT, h -> h.register(AlchemyContent.id("brain"),
                SoundEvent.createVariableRangeEvent(AlchemyContent.id("brain"))));
        event.register(Registries.BLOCK, h -> h.register(AlchemyContent.id("brain_jar"),
                new BrainJarBlock(BlockBehaviour.Properties.of().strength(0.3f)
                        .sound(TC4SoundTypes.JAR).lightLevel(state -> 9).noOcclusion())));
        event.register(Registries.ITEM, h -> h.register(AlchemyContent.id("brain_jar"),
                new BlockItem(BLOCK.get(), new Item.Properties())));
        event.register(Registries.BLOCK_ENTITY_TYPE, h -> h.register(AlchemyContent.id("brain_jar"),
                BlockEntityType.Builder.of((pos, state) -> new BrainJarEntity(ENTITY.get(), pos, state), BLOCK.get()).build(null)));
    }
}

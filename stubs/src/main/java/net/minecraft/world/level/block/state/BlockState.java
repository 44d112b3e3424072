// Stand-in for net.minecraft.world.level.block.state.BlockState (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.level.block.state;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public class BlockState extends BlockBehaviour.BlockStateBase {
    /** A state as {@code {Name: "ns:block", Properties: {name: value}}}, the game's form; unknown values keep the default. */
    public static final Codec<BlockState> CODEC = RecordCodecBuilder.create(instance -> instance.group(
        ResourceLocation.CODEC.fieldOf("Name").forGetter(s -> BuiltInRegistries.BLOCK.getKey(s.getBlock())),
        Codec.unboundedMap(Codec.STRING, Codec.STRING).optionalFieldOf("Properties", Map.of()).forGetter(BlockState::propertyNames)
    ).apply(instance, BlockState::fromNames));

    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values) {
        super(owner, values);
    }

    @Override
    protected BlockState asState() {
        return this;
    }

    /** The property values by name, as text. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public Map<String, String> propertyNames() {
        Map<String, String> names = new LinkedHashMap<>();
        for (Map.Entry<Property<?>, Comparable<?>> e : values.entrySet()) {
            Property p = e.getKey();
            names.put(p.getName(), p.getName(e.getValue()));
        }
        return names;
    }

    /** The state of the named block with the named property values set (the rest at the block's defaults). */
    public static BlockState fromNames(ResourceLocation id, Map<String, String> properties) {
        Block block = BuiltInRegistries.BLOCK.get(id);
        BlockState state = block.defaultBlockState();
        for (Map.Entry<String, String> e : properties.entrySet()) {
            Property<?> property = block.getStateDefinition().getProperty(e.getKey());
            if (property != null) {
                state = withNamed(state, property, e.getValue());
            }
        }
        return state;
    }

    public static <T extends Comparable<T>> BlockState withNamed(BlockState state, Property<T> property, String value) {
        Optional<T> v = property.getValue(value);
        return v.isPresent() ? state.setValue(property, v.get()) : state;
    }
}

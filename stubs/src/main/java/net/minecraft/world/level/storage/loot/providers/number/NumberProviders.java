// Stand-in for net.minecraft.world.level.storage.loot.providers.number.NumberProviders (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.world.level.storage.loot.providers.number;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/**
 * The JSON forms of a number: a plain number (constant), or an object {@code {"min": .., "max": ..}} (uniform, with
 * optional {@code "type": "minecraft:uniform"}), or {@code {"type": "minecraft:constant", "value": ..}}.
 */
public class NumberProviders {
    public static final Codec<UniformGenerator> UNIFORM_CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.FLOAT.fieldOf("min").forGetter(u -> ((ConstantValue) u.min).value),
            Codec.FLOAT.fieldOf("max").forGetter(u -> ((ConstantValue) u.max).value)
    ).apply(i, UniformGenerator::between));
    public static final Codec<ConstantValue> CONSTANT_OBJECT_CODEC = Codec.FLOAT.fieldOf("value").codec()
            .xmap(ConstantValue::exactly, c -> c.value);
    public static final Codec<NumberProvider> CODEC = Codec.either(Codec.FLOAT, Codec.either(UNIFORM_CODEC, CONSTANT_OBJECT_CODEC))
            .comapFlatMap(either -> DataResult.success(either.map(ConstantValue::exactly,
                    inner -> inner.map(u -> (NumberProvider) u, c -> (NumberProvider) c))),
                    provider -> provider instanceof ConstantValue c ? Either.left(c.value)
                            : Either.right(Either.left((UniformGenerator) provider)));
}

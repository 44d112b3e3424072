// Stand-in for net.minecraft.network.codec.ByteBufCodecs (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.network.codec;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import org.joml.Quaternionf;
import org.joml.Vector3f;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.IntFunction;
import java.util.function.ToIntFunction;

/**
 * Stream codecs for plain values. Their buffer type is {@link FriendlyByteBuf}, which stands in for netty's buffer, so
 * they fit payload codecs over {@link RegistryFriendlyByteBuf} too.
 */
public interface ByteBufCodecs {
    int MAX_INITIAL_COLLECTION_SIZE = 65536;

    StreamCodec<FriendlyByteBuf, Boolean> BOOL = StreamCodec.of(FriendlyByteBuf::writeBoolean, FriendlyByteBuf::readBoolean);
    StreamCodec<FriendlyByteBuf, Byte> BYTE = StreamCodec.of((b, v) -> b.writeByte(v), FriendlyByteBuf::readByte);
    StreamCodec<FriendlyByteBuf, Short> SHORT = StreamCodec.of((b, v) -> b.writeShort(v), FriendlyByteBuf::readShort);
    StreamCodec<FriendlyByteBuf, Integer> UNSIGNED_SHORT = StreamCodec.of((b, v) -> b.writeShort(v), FriendlyByteBuf::readUnsignedShort);
    StreamCodec<FriendlyByteBuf, Integer> INT = StreamCodec.of(FriendlyByteBuf::writeInt, FriendlyByteBuf::readInt);
    StreamCodec<FriendlyByteBuf, Integer> VAR_INT = StreamCodec.of(FriendlyByteBuf::writeVarInt, FriendlyByteBuf::readVarInt);
    StreamCodec<FriendlyByteBuf, Long> VAR_LONG = StreamCodec.of(FriendlyByteBuf::writeVarLong, FriendlyByteBuf::readVarLong);
    StreamCodec<FriendlyByteBuf, Long> LONG = StreamCodec.of(FriendlyByteBuf::writeLong, FriendlyByteBuf::readLong);
    StreamCodec<FriendlyByteBuf, Float> FLOAT = StreamCodec.of(FriendlyByteBuf::writeFloat, FriendlyByteBuf::readFloat);
    StreamCodec<FriendlyByteBuf, Double> DOUBLE = StreamCodec.of(FriendlyByteBuf::writeDouble, FriendlyByteBuf::readDouble);
    StreamCodec<FriendlyByteBuf, byte[]> BYTE_ARRAY = StreamCodec.of(FriendlyByteBuf::writeByteArray, FriendlyByteBuf::readByteArray);
    StreamCodec<FriendlyByteBuf, String> STRING_UTF8 = stringUtf8(FriendlyByteBuf.MAX_STRING_LENGTH);
    /**
     * Reads use NbtAccounter.unlimitedHeap(), so this codec and every codec built on it
     * (COMPOUND_TAG, fromCodec and the rest) have no size limit. In Minecraft, only the trusted
     * variants read without limit, and TAG caps reads with a fixed NBT size quota.
     */
    StreamCodec<FriendlyByteBuf, Tag> TAG = tagCodec();
    StreamCodec<FriendlyByteBuf, CompoundTag> COMPOUND_TAG = TAG.map(t -> {
        if (t instanceof CompoundTag c) {
            return c;
        }
        // Failures in this stub's codecs raise IllegalStateException. Minecraft's ByteBufCodecs
        // raises netty's DecoderException on reads and EncoderException on writes, so code that
        // catches those will not see these.
        throw new IllegalStateException("Not a compound tag: " + t);
    }, c -> c);
    /**
     * Here this is the very same codec as COMPOUND_TAG. In Minecraft, the trusted variant differs
     * by reading without the size quota.
     */
    StreamCodec<FriendlyByteBuf, CompoundTag> TRUSTED_COMPOUND_TAG = COMPOUND_TAG;
    StreamCodec<FriendlyByteBuf, Optional<CompoundTag>> OPTIONAL_COMPOUND_TAG = StreamCodec.<FriendlyByteBuf, CompoundTag>of(
            FriendlyByteBuf::writeNbt, b -> b.readNbt()).map(Optional::ofNullable, o -> o.orElse(null));
    StreamCodec<FriendlyByteBuf, Vector3f> VECTOR3F = StreamCodec.of(FriendlyByteBuf::writeVector3f, FriendlyByteBuf::readVector3f);
    StreamCodec<FriendlyByteBuf, Quaternionf> QUATERNIONF = StreamCodec.of(FriendlyByteBuf::writeQuaternion, FriendlyByteBuf::readQuaternion);

    static StreamCodec<FriendlyByteBuf, String> stringUtf8(int maxLength) {
        return StreamCodec.of((b, v) -> b.writeUtf(v, maxLength), b -> b.readUtf(maxLength));
    }

    /**
     * Only encoding checks maxSize here, and the decoder reads an array of any length. Minecraft's
     * byteArray also hands maxSize to the read and fails on a longer incoming array.
     */
    static StreamCodec<FriendlyByteBuf, byte[]> byteArray(int maxSize) {
        return StreamCodec.of((b, v) -> {
            if (v.length > maxSize) {
                throw new IllegalStateException("ByteArray with size " + v.length + " is bigger than allowed " + maxSize);
            }
            b.writeByteArray(v);
        }, FriendlyByteBuf::readByteArray);
    }

    public static StreamCodec<FriendlyByteBuf, Tag> tagCodec() {
        // The encoder writes any tag. Minecraft's tagCodec refuses the end tag when encoding, with
        // the same message this decoder uses for a null read.
        return StreamCodec.of(FriendlyByteBuf::writeNbt, b -> {
            Tag t = b.readNbt(NbtAccounter.unlimitedHeap());
            if (t == null) {
                throw new IllegalStateException("Expected non-null compound tag");
            }
            return t;
        });
    }

    /** Writes the value as NBT through its codec. */
    static <T> StreamCodec<FriendlyByteBuf, T> fromCodec(Codec<T> codec) {
        return TAG.map(t -> codec.parse(NbtOps.INSTANCE, t).getOrThrow(e -> new IllegalStateException("Failed to decode: " + e + " " + t)),
                v -> codec.encodeStart(NbtOps.INSTANCE, v).getOrThrow(e -> new IllegalStateException("Failed to encode: " + e + " " + v)));
    }

    static <T> StreamCodec<FriendlyByteBuf, T> fromCodecTrusted(Codec<T> codec) {
        return fromCodec(codec);
    }

    /** Like {@link #fromCodec} with registry-aware ops, so that holders are written by id. */
    static <T> StreamCodec<RegistryFriendlyByteBuf, T> fromCodecWithRegistries(Codec<T> codec) {
        return new StreamCodec<>() {
            @Override
            public T decode(RegistryFriendlyByteBuf buffer) {
                Tag t = TAG.decode(buffer);
                RegistryOps<Tag> ops = buffer.registryAccess().createSerializationContext(NbtOps.INSTANCE);
                return codec.parse(ops, t).getOrThrow(e -> new IllegalStateException("Failed to decode: " + e + " " + t));
            }

            @Override
            public void encode(RegistryFriendlyByteBuf buffer, T value) {
                RegistryOps<Tag> ops = buffer.registryAccess().createSerializationContext(NbtOps.INSTANCE);
                TAG.encode(buffer, codec.encodeStart(ops, value).getOrThrow(e -> new IllegalStateException("Failed to encode: " + e + " " + value)));
            }
        };
    }

    static <B extends FriendlyByteBuf, V> StreamCodec<B, Optional<V>> optional(StreamCodec<? super B, V> codec) {
        return new StreamCodec<>() {
            @Override
            public Optional<V> decode(B buffer) {
                return buffer.readBoolean() ? Optional.of(codec.decode(buffer)) : Optional.empty();
            }

            @Override
            public void encode(B buffer, Optional<V> value) {
                buffer.writeBoolean(value.isPresent());
                value.ifPresent(v -> codec.encode(buffer, v));
            }
        };
    }

    static <B extends FriendlyByteBuf, V, C extends Collection<V>> StreamCodec<B, C> collection(IntFunction<C> factory,
            StreamCodec<? super B, V> codec) {
        return collection(factory, codec, Integer.MAX_VALUE);
    }

    static <B extends FriendlyByteBuf, V, C extends Collection<V>> StreamCodec<B, C> collection(IntFunction<C> factory,
            StreamCodec<? super B, V> codec, int maxSize) {
        return new StreamCodec<>() {
            @Override
            public C decode(B buffer) {
                int n = buffer.readVarInt();
                if (n > maxSize) {
                    throw new IllegalStateException(n + " elements exceeded max size of: " + maxSize);
                }
                C out = factory.apply(Math.min(n, MAX_INITIAL_COLLECTION_SIZE));
                for (int i = 0; i < n; i++) {
                    out.add(codec.decode(buffer));
                }
                return out;
            }

            @Override
            public void encode(B buffer, C value) {
                if (value.size() > maxSize) {
                    throw new IllegalStateException(value.size() + " elements exceeded max size of: " + maxSize);
                }
                buffer.writeVarInt(value.size());
                for (V v : value) {
                    codec.encode(buffer, v);
                }
            }
        };
    }

    static <B extends FriendlyByteBuf, V, C extends Collection<V>> StreamCodec.CodecOperation<B, V, C> collection(IntFunction<C> factory) {
        return codec -> collection(factory, codec);
    }

    static <B extends FriendlyByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list() {
        return codec -> collection(ArrayList::new, codec);
    }

    static <B extends FriendlyByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list(int maxSize) {
        return codec -> collection(ArrayList::new, codec, maxSize);
    }

    static <B extends FriendlyByteBuf, K, V, M extends Map<K, V>> StreamCodec<B, M> map(IntFunction<? extends M> factory,
            StreamCodec<? super B, K> keyCodec, StreamCodec<? super B, V> valueCodec) {
        return new StreamCodec<>() {
            @Override
            public M decode(B buffer) {
                int n = buffer.readVarInt();
                M out = factory.apply(Math.min(n, MAX_INITIAL_COLLECTION_SIZE));
                for (int i = 0; i < n; i++) {
                    K k = keyCodec.decode(buffer);
                    out.put(k, valueCodec.decode(buffer));
                }
                return out;
            }

            @Override
            public void encode(B buffer, M value) {
                buffer.writeVarInt(value.size());
                value.forEach((k, v) -> {
                    keyCodec.encode(buffer, k);
                    valueCodec.encode(buffer, v);
                });
            }
        };
    }

    static <B extends FriendlyByteBuf, L, R> StreamCodec<B, Either<L, R>> either(StreamCodec<? super B, L> left,
            StreamCodec<? super B, R> right) {
        return new StreamCodec<>() {
            @Override
            public Either<L, R> decode(B buffer) {
                return buffer.readBoolean() ? Either.left(left.decode(buffer)) : Either.right(right.decode(buffer));
            }

            @Override
            public void encode(B buffer, Either<L, R> value) {
                value.ifLeft(l -> {
                    buffer.writeBoolean(true);
                    left.encode(buffer, l);
                }).ifRight(r -> {
                    buffer.writeBoolean(false);
                    right.encode(buffer, r);
                });
            }
        };
    }

    static <T> StreamCodec<FriendlyByteBuf, T> idMapper(IntFunction<T> byId, ToIntFunction<T> toId) {
        return StreamCodec.of((b, v) -> b.writeVarInt(toId.applyAsInt(v)), b -> byId.apply(b.readVarInt()));
    }

    /** An entry of a registry, written by its number in that registry of the buffer's registries. */
    static <T> StreamCodec<RegistryFriendlyByteBuf, T> registry(ResourceKey<? extends Registry<T>> registryKey) {
        return new StreamCodec<>() {
            @Override
            public T decode(RegistryFriendlyByteBuf buffer) {
                Registry<T> registry = buffer.registryAccess().registryOrThrow(registryKey);
                int id = buffer.readVarInt();
                T value = registry.byId(id);
                if (value == null) {
                    throw new IllegalStateException("Unknown id " + id + " in " + registryKey.location());
                }
                return value;
            }

            @Override
            public void encode(RegistryFriendlyByteBuf buffer, T value) {
                // Writes whatever getId returns, with no check. Minecraft's registry codec throws
                // when the value has no id in the registry.
                buffer.writeVarInt(buffer.registryAccess().registryOrThrow(registryKey).getId(value));
            }
        };
    }

    static <T> StreamCodec<RegistryFriendlyByteBuf, Holder<T>> holderRegistry(ResourceKey<? extends Registry<T>> registryKey) {
        return new StreamCodec<>() {
            @Override
            public Holder<T> decode(RegistryFriendlyByteBuf buffer) {
                Registry<T> registry = buffer.registryAccess().registryOrThrow(registryKey);
                int id = buffer.readVarInt();
                return registry.getHolder(id).orElseThrow(() -> new IllegalStateException("Unknown id " + id + " in " + registryKey.location()));
            }

            @Override
            public void encode(RegistryFriendlyByteBuf buffer, Holder<T> value) {
                Registry<T> registry = buffer.registryAccess().registryOrThrow(registryKey);
                int id = value.unwrapKey().flatMap(registry::getHolder).map(h -> registry.getId(h.value())).orElse(-1);
                if (id < 0) {
                    throw new IllegalStateException("Can't find id for '" + value + "' in registry " + registryKey.location());
                }
                buffer.writeVarInt(id);
            }
        };
    }

    /** A holder written by number when registered (id + 1), else inline through the direct codec (0 first). */
    static <T> StreamCodec<RegistryFriendlyByteBuf, Holder<T>> holder(ResourceKey<? extends Registry<T>> registryKey,
            StreamCodec<? super RegistryFriendlyByteBuf, T> direct) {
        return new StreamCodec<>() {
            @Override
            public Holder<T> decode(RegistryFriendlyByteBuf buffer) {
                int id = buffer.readVarInt();
                if (id == 0) {
                    return Holder.direct(direct.decode(buffer));
                }
                Registry<T> registry = buffer.registryAccess().registryOrThrow(registryKey);
                return registry.getHolder(id - 1).orElseThrow(() -> new IllegalStateException("Unknown id " + (id - 1)));
            }

            @Override
            public void encode(RegistryFriendlyByteBuf buffer, Holder<T> value) {
                Registry<T> registry = buffer.registryAccess().registryOrThrow(registryKey);
                // Here a holder whose key is not found in this registry falls back to inline
                // encoding (0, then the value). Minecraft instead chooses the branch by the
                // holder's kind, so a reference holder without an id throws rather than being
                // written inline.
                Optional<Holder.Reference<T>> ref = value.unwrapKey().flatMap(registry::getHolder);
                if (ref.isPresent()) {
                    buffer.writeVarInt(registry.getId(ref.get().value()) + 1);
                } else {
                    buffer.writeVarInt(0);
                    direct.encode(buffer, value.value());
                }
            }
        };
    }
}

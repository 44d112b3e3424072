// Stand-in for net.minecraft.network.FriendlyByteBuf (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.network;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.EndTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.network.codec.StreamDecoder;
import net.minecraft.network.codec.StreamEncoder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;
import org.joml.Vector3f;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.IntFunction;

/**
 * A growable big-endian byte buffer with a reader and a writer index, standing in for netty's buffer and the game's
 * wrapper around it. Buffers made from another one ({@link #FriendlyByteBuf(FriendlyByteBuf)}) share its bytes and indices.
 */
public class FriendlyByteBuf {
    public static final int DEFAULT_NBT_QUOTA = 2097152;
    public static final int MAX_STRING_LENGTH = 32767;

    /** Bytes and indices, shared by wrappers of the same buffer. */
    public static class Storage {
        public byte[] data = new byte[64];
        public int readerIndex;
        public int writerIndex;
    }

    public Storage storage;

    public FriendlyByteBuf() {
        this.storage = new Storage();
    }

    public FriendlyByteBuf(byte[] bytes) {
        this();
        writeBytes(bytes);
    }

    public FriendlyByteBuf(FriendlyByteBuf source) {
        this.storage = source.storage;
    }

    // --- raw bytes

    public void ensure(int more) {
        int need = storage.writerIndex + more;
        if (need > storage.data.length) {
            storage.data = Arrays.copyOf(storage.data, Math.max(need, storage.data.length * 2));
        }
    }

    public void need(int n) {
        if (storage.readerIndex + n > storage.writerIndex) {
            throw new IndexOutOfBoundsException("readerIndex(" + storage.readerIndex + ") + length(" + n
                    + ") exceeds writerIndex(" + storage.writerIndex + ")");
        }
    }

    public int readerIndex() {
        return storage.readerIndex;
    }

    public FriendlyByteBuf readerIndex(int index) {
        storage.readerIndex = index;
        return this;
    }

    public int writerIndex() {
        return storage.writerIndex;
    }

    public FriendlyByteBuf writerIndex(int index) {
        storage.writerIndex = index;
        return this;
    }

    public int readableBytes() {
        return storage.writerIndex - storage.readerIndex;
    }

    public boolean isReadable() {
        return readableBytes() > 0;
    }

    public FriendlyByteBuf clear() {
        storage.readerIndex = 0;
        storage.writerIndex = 0;
        return this;
    }

    /** The unread bytes, copied. */
    public byte[] array() {
        return Arrays.copyOfRange(storage.data, storage.readerIndex, storage.writerIndex);
    }

    public FriendlyByteBuf copy() {
        return new FriendlyByteBuf(array());
    }

    public FriendlyByteBuf writeByte(int value) {
        ensure(1);
        storage.data[storage.writerIndex++] = (byte) value;
        return this;
    }

    public byte readByte() {
        need(1);
        return storage.data[storage.readerIndex++];
    }

    public short readUnsignedByte() {
        return (short) (readByte() & 255);
    }

    public FriendlyByteBuf writeBytes(byte[] bytes) {
        ensure(bytes.length);
        System.arraycopy(bytes, 0, storage.data, storage.writerIndex, bytes.length);
        storage.writerIndex += bytes.length;
        return this;
    }

    public FriendlyByteBuf readBytes(byte[] into) {
        need(into.length);
        System.arraycopy(storage.data, storage.readerIndex, into, 0, into.length);
        storage.readerIndex += into.length;
        return this;
    }

    public FriendlyByteBuf skipBytes(int n) {
        need(n);
        storage.readerIndex += n;
        return this;
    }

    public FriendlyByteBuf writeBoolean(boolean value) {
        return writeByte(value ? 1 : 0);
    }

    public boolean readBoolean() {
        return readByte() != 0;
    }

    public FriendlyByteBuf writeShort(int value) {
        writeByte(value >> 8);
        return writeByte(value);
    }

    public short readShort() {
        return (short) ((readByte() & 255) << 8 | readByte() & 255);
    }

    public int readUnsignedShort() {
        return readShort() & 0xFFFF;
    }

    public FriendlyByteBuf writeChar(int value) {
        return writeShort(value);
    }

    public char readChar() {
        return (char) readShort();
    }

    public FriendlyByteBuf writeInt(int value) {
        writeShort(value >> 16);
        return writeShort(value);
    }

    public int readInt() {
        return (readShort() & 0xFFFF) << 16 | readShort() & 0xFFFF;
    }

    public FriendlyByteBuf writeLong(long value) {
        writeInt((int) (value >> 32));
        return writeInt((int) value);
    }

    public long readLong() {
        return (long) readInt() << 32 | readInt() & 0xFFFFFFFFL;
    }

    public FriendlyByteBuf writeFloat(float value) {
        return writeInt(Float.floatToIntBits(value));
    }

    public float readFloat() {
        return Float.intBitsToFloat(readInt());
    }

    public FriendlyByteBuf writeDouble(double value) {
        return writeLong(Double.doubleToLongBits(value));
    }

    public double readDouble() {
        return Double.longBitsToDouble(readLong());
    }

    // --- the game's encodings

    public FriendlyByteBuf writeVarInt(int value) {
        while ((value & -128) != 0) {
            writeByte(value & 127 | 128);
            value >>>= 7;
        }
        return writeByte(value);
    }

    public int readVarInt() {
        int value = 0;
        int shift = 0;
        byte b;
        do {
            b = readByte();
            value |= (b & 127) << shift;
            shift += 7;
            if (shift > 35) {
                throw new RuntimeException("VarInt too big");
            }
        } while ((b & 128) != 0);
        return value;
    }

    public FriendlyByteBuf writeVarLong(long value) {
        while ((value & -128L) != 0L) {
            writeByte((int) (value & 127L) | 128);
            value >>>= 7;
        }
        return writeByte((int) value);
    }

    public long readVarLong() {
        long value = 0L;
        int shift = 0;
        byte b;
        do {
            b = readByte();
            value |= (long) (b & 127) << shift;
            shift += 7;
            if (shift > 70) {
                throw new RuntimeException("VarLong too big");
            }
        } while ((b & 128) != 0);
        return value;
    }

    public FriendlyByteBuf writeUtf(String s) {
        return writeUtf(s, MAX_STRING_LENGTH);
    }

    public FriendlyByteBuf writeUtf(String s, int maxLength) {
        if (s.length() > maxLength) {
            throw new IllegalArgumentException("String too big (was " + s.length() + " characters, max " + maxLength + ")");
        }
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        writeVarInt(bytes.length);
        return writeBytes(bytes);
    }

    public String readUtf() {
        return readUtf(MAX_STRING_LENGTH);
    }

    public String readUtf(int maxLength) {
        int len = readVarInt();
        if (len > maxLength * 3) {
            throw new IllegalArgumentException("The received encoded string buffer length is longer than maximum allowed");
        }
        byte[] bytes = new byte[len];
        readBytes(bytes);
        String s = new String(bytes, StandardCharsets.UTF_8);
        if (s.length() > maxLength) {
            throw new IllegalArgumentException("The received string length is longer than maximum allowed");
        }
        return s;
    }

    public FriendlyByteBuf writeByteArray(byte[] bytes) {
        writeVarInt(bytes.length);
        return writeBytes(bytes);
    }

    public byte[] readByteArray() {
        byte[] bytes = new byte[readVarInt()];
        readBytes(bytes);
        return bytes;
    }

    public FriendlyByteBuf writeVarIntArray(int[] values) {
        writeVarInt(values.length);
        for (int v : values) {
            writeVarInt(v);
        }
        return this;
    }

    public int[] readVarIntArray() {
        int[] values = new int[readVarInt()];
        for (int i = 0; i < values.length; i++) {
            values[i] = readVarInt();
        }
        return values;
    }

    public FriendlyByteBuf writeLongArray(long[] values) {
        writeVarInt(values.length);
        for (long v : values) {
            writeLong(v);
        }
        return this;
    }

    public long[] readLongArray() {
        long[] values = new long[readVarInt()];
        for (int i = 0; i < values.length; i++) {
            values[i] = readLong();
        }
        return values;
    }

    public FriendlyByteBuf writeBlockPos(BlockPos pos) {
        return writeLong(pos.asLong());
    }

    public BlockPos readBlockPos() {
        return BlockPos.of(readLong());
    }

    public FriendlyByteBuf writeVec3(Vec3 v) {
        writeDouble(v.x);
        writeDouble(v.y);
        return writeDouble(v.z);
    }

    public Vec3 readVec3() {
        return new Vec3(readDouble(), readDouble(), readDouble());
    }

    public FriendlyByteBuf writeVector3f(Vector3f v) {
        writeFloat(v.x());
        writeFloat(v.y());
        return writeFloat(v.z());
    }

    public Vector3f readVector3f() {
        return new Vector3f(readFloat(), readFloat(), readFloat());
    }

    public FriendlyByteBuf writeQuaternion(Quaternionf q) {
        writeFloat(q.x);
        writeFloat(q.y);
        writeFloat(q.z);
        return writeFloat(q.w);
    }

    public Quaternionf readQuaternion() {
        return new Quaternionf(readFloat(), readFloat(), readFloat(), readFloat());
    }

    public FriendlyByteBuf writeUUID(UUID uuid) {
        writeLong(uuid.getMostSignificantBits());
        return writeLong(uuid.getLeastSignificantBits());
    }

    public UUID readUUID() {
        return new UUID(readLong(), readLong());
    }

    public FriendlyByteBuf writeEnum(Enum<?> value) {
        return writeVarInt(value.ordinal());
    }

    public <T extends Enum<T>> T readEnum(Class<T> type) {
        return type.getEnumConstants()[readVarInt()];
    }

    public FriendlyByteBuf writeResourceLocation(ResourceLocation id) {
        return writeUtf(id.toString());
    }

    public ResourceLocation readResourceLocation() {
        return ResourceLocation.parse(readUtf(MAX_STRING_LENGTH));
    }

    public FriendlyByteBuf writeResourceKey(ResourceKey<?> key) {
        return writeResourceLocation(key.location());
    }

    public <T> ResourceKey<T> readResourceKey(ResourceKey<? extends net.minecraft.core.Registry<T>> registryKey) {
        return ResourceKey.create(registryKey, readResourceLocation());
    }

    public FriendlyByteBuf writeDirection(Direction d) {
        return writeVarInt(d.get3DDataValue());
    }

    /** Writes a compound (or nothing, for null) as an unnamed tag. */
    public FriendlyByteBuf writeNbt(Tag tag) {
        if (tag == null) {
            tag = EndTag.INSTANCE;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            NbtIo.writeAnyTag(tag, new DataOutputStream(bytes));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return writeBytes(bytes.toByteArray());
    }

    /** The compound written by {@link #writeNbt}, or null if null was written. */
    public CompoundTag readNbt() {
        Tag tag = readNbt(NbtAccounter.create(DEFAULT_NBT_QUOTA));
        if (tag != null && !(tag instanceof CompoundTag)) {
            throw new IllegalStateException("Not a compound tag: " + tag);
        }
        return (CompoundTag) tag;
    }

    public Tag readNbt(NbtAccounter accounter) {
        ByteArrayInputStream in = new ByteArrayInputStream(storage.data, storage.readerIndex, readableBytes());
        int before = in.available();
        try {
            Tag tag = NbtIo.readAnyTag(new DataInputStream(in), accounter);
            storage.readerIndex += before - in.available();
            return tag instanceof EndTag ? null : tag;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public <T> void writeCollection(Collection<T> values, StreamEncoder<? super FriendlyByteBuf, T> encoder) {
        writeVarInt(values.size());
        for (T v : values) {
            encoder.encode(this, v);
        }
    }

    public <T, C extends Collection<T>> C readCollection(IntFunction<C> factory, StreamDecoder<? super FriendlyByteBuf, T> decoder) {
        int n = readVarInt();
        C out = factory.apply(n);
        for (int i = 0; i < n; i++) {
            out.add(decoder.decode(this));
        }
        return out;
    }

    public <T> List<T> readList(StreamDecoder<? super FriendlyByteBuf, T> decoder) {
        return readCollection(ArrayList::new, decoder);
    }

    public <T> void writeOptional(Optional<T> value, StreamEncoder<? super FriendlyByteBuf, T> encoder) {
        writeBoolean(value.isPresent());
        value.ifPresent(v -> encoder.encode(this, v));
    }

    public <T> Optional<T> readOptional(StreamDecoder<? super FriendlyByteBuf, T> decoder) {
        return readBoolean() ? Optional.of(decoder.decode(this)) : Optional.empty();
    }

    public <T> void writeNullable(T value, StreamEncoder<? super FriendlyByteBuf, T> encoder) {
        writeBoolean(value != null);
        if (value != null) {
            encoder.encode(this, value);
        }
    }

    public <T> T readNullable(StreamDecoder<? super FriendlyByteBuf, T> decoder) {
        return readBoolean() ? decoder.decode(this) : null;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(ridx: " + storage.readerIndex + ", widx: " + storage.writerIndex + ")";
    }
}

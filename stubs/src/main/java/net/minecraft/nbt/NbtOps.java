// Stand-in for net.minecraft.nbt.NbtOps (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.nbt;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/** Codecs over NBT tags. Lists of one numeric type become arrays where the game does so. */
public class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    public NbtOps() {
    }

    @Override
    public Tag empty() {
        return EndTag.INSTANCE;
    }

    @Override
    public Tag createNumeric(Number value) {
        return DoubleTag.valueOf(value.doubleValue());
    }

    @Override
    public Tag createByte(byte value) {
        return ByteTag.valueOf(value);
    }

    @Override
    public Tag createShort(short value) {
        return ShortTag.valueOf(value);
    }

    @Override
    public Tag createInt(int value) {
        return IntTag.valueOf(value);
    }

    @Override
    public Tag createLong(long value) {
        return LongTag.valueOf(value);
    }

    @Override
    public Tag createFloat(float value) {
        return FloatTag.valueOf(value);
    }

    @Override
    public Tag createDouble(double value) {
        return DoubleTag.valueOf(value);
    }

    @Override
    public Tag createBoolean(boolean value) {
        return ByteTag.valueOf(value);
    }

    @Override
    public Tag createString(String value) {
        return StringTag.valueOf(value);
    }

    @Override
    public DataResult<Number> getNumberValue(Tag input) {
        return input instanceof NumericTag n ? DataResult.success(n.getAsNumber()) : DataResult.error(() -> "Not a number");
    }

    @Override
    public DataResult<String> getStringValue(Tag input) {
        return input instanceof StringTag s ? DataResult.success(s.data) : DataResult.error(() -> "Not a string");
    }

    @Override
    public Tag createList(Stream<Tag> values) {
        List<Tag> list = values.toList();
        if (list.isEmpty()) {
            return new ListTag();
        }
        byte type = list.get(0).getId();
        boolean same = list.stream().allMatch(t -> t.getId() == type);
        if (same && type == Tag.TAG_BYTE) {
            byte[] a = new byte[list.size()];
            for (int i = 0; i < a.length; i++) {
                a[i] = ((ByteTag) list.get(i)).data;
            }
            return new ByteArrayTag(a);
        }
        if (same && type == Tag.TAG_INT) {
            return new IntArrayTag(list.stream().mapToInt(t -> ((IntTag) t).data).toArray());
        }
        if (same && type == Tag.TAG_LONG) {
            return new LongArrayTag(list.stream().mapToLong(t -> ((LongTag) t).data).toArray());
        }
        if (same) {
            return new ListTag(new ArrayList<>(list), type);
        }
        // Mixed lists wrap every element in a compound with an empty key, as the game does.
        ListTag out = new ListTag();
        for (Tag t : list) {
            if (t instanceof CompoundTag c) {
                out.add(c);
            } else {
                CompoundTag wrap = new CompoundTag();
                wrap.put("", t);
                out.add(wrap);
            }
        }
        return out;
    }

    @Override
    public DataResult<Stream<Tag>> getStream(Tag input) {
        if (input instanceof CollectionTag<?> c) {
            List<Tag> out = new ArrayList<>();
            for (Tag t : c) {
                out.add(t instanceof CompoundTag comp && comp.size() == 1 && comp.contains("") ? comp.get("") : t);
            }
            return DataResult.success(out.stream());
        }
        return DataResult.error(() -> "Not a list");
    }

    @Override
    public Tag createMap(Stream<Pair<Tag, Tag>> entries) {
        CompoundTag out = new CompoundTag();
        entries.forEach(p -> out.put(p.getFirst().getAsString(), p.getSecond()));
        return out;
    }

    @Override
    public DataResult<Stream<Pair<Tag, Tag>>> getMapValues(Tag input) {
        if (input instanceof CompoundTag c) {
            return DataResult.success(c.tags.entrySet().stream().map(e -> Pair.of((Tag) StringTag.valueOf(e.getKey()), e.getValue())));
        }
        return DataResult.error(() -> "Not a map: " + input);
    }

    @Override
    public DataResult<Tag> mergeToMap(Tag map, Map<Tag, Tag> values) {
        if (!(map instanceof CompoundTag) && !(map instanceof EndTag) && map != null) {
            return DataResult.error(() -> "mergeToMap called with not a map: " + map, map);
        }
        CompoundTag out = map instanceof CompoundTag c ? c.copy() : new CompoundTag();
        for (Map.Entry<Tag, Tag> e : values.entrySet()) {
            if (!(e.getKey() instanceof StringTag k)) {
                return DataResult.error(() -> "key is not a string: " + e.getKey(), map);
            }
            out.put(k.data, e.getValue());
        }
        return DataResult.success(out);
    }

    @Override
    public Tag remove(Tag input, String key) {
        if (input instanceof CompoundTag c) {
            CompoundTag out = c.copy();
            out.remove(key);
            return out;
        }
        return input;
    }

    @Override
    public String toString() {
        return "NBT";
    }
}

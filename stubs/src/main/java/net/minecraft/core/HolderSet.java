// Stand-in for net.minecraft.core.HolderSet (Minecraft): not the real class; only what tc4modern calls.
package net.minecraft.core;

import com.mojang.datafixers.util.Either;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Stream;

/** A list of holders: either given directly or the members of a tag ({@link Named}). */
public interface HolderSet<T> extends Iterable<Holder<T>> {
    Stream<Holder<T>> stream();

    int size();

    Holder<T> get(int index);

    boolean contains(Holder<T> holder);

    default Optional<TagKey<T>> unwrapKey() {
        return Optional.empty();
    }

    default Either<TagKey<T>, List<Holder<T>>> unwrap() {
        return Either.right(stream().toList());
    }

    default Optional<Holder<T>> getRandomElement(RandomSource random) {
        return size() == 0 ? Optional.empty() : Optional.of(get(random.nextInt(size())));
    }

    /**
     * Named sets do not override this in the stub, so every set passes, whereas Minecraft's tag
     * set defers to its owner's check.
     */
    default boolean canSerializeIn(HolderOwner<T> owner) {
        return true;
    }

    @Override
    default Iterator<Holder<T>> iterator() {
        return stream().iterator();
    }

    @SafeVarargs
    static <T> Direct<T> direct(Holder<T>... holders) {
        return new Direct<>(List.of(holders));
    }

    static <T> Direct<T> direct(List<? extends Holder<T>> holders) {
        return new Direct<>(new ArrayList<>(holders));
    }

    @SafeVarargs
    static <E, T> Direct<T> direct(Function<E, Holder<T>> holderFactory, E... values) {
        return direct(Stream.of(values).map(holderFactory).toList());
    }

    static <E, T> Direct<T> direct(Function<E, Holder<T>> holderFactory, java.util.Collection<E> values) {
        return direct(values.stream().map(holderFactory).toList());
    }

    static <T> Named<T> emptyNamed(HolderOwner<T> owner, TagKey<T> key) {
        return new Named<>(owner, key);
    }

    /** Shared list behaviour. */
    abstract class ListBacked<T> implements HolderSet<T> {
        public abstract List<Holder<T>> contents();

        @Override
        public Stream<Holder<T>> stream() {
            return contents().stream();
        }

        @Override
        public int size() {
            return contents().size();
        }

        @Override
        public Holder<T> get(int index) {
            return contents().get(index);
        }

        @Override
        public boolean contains(Holder<T> holder) {
            for (Holder<T> h : contents()) {
                if (h == holder || h.unwrapKey().isPresent() && h.unwrapKey().equals(holder.unwrapKey())
                        || h.unwrapKey().isEmpty() && h.value() == holder.value()) {
                    return true;
                }
            }
            return false;
        }
    }

    class Direct<T> extends ListBacked<T> {
        public final List<Holder<T>> contents;

        public Direct(List<Holder<T>> contents) {
            this.contents = contents;
        }

        @Override
        public List<Holder<T>> contents() {
            return contents;
        }

        @Override
        public String toString() {
            return "DirectSet" + contents;
        }
    }

    /** The members of one tag of a registry; the registry binds them when tags load. */
    class Named<T> extends ListBacked<T> {
        public final HolderOwner<T> owner;
        public final TagKey<T> key;
        public List<Holder<T>> contents = List.of();

        public Named(HolderOwner<T> owner, TagKey<T> key) {
            this.owner = owner;
            this.key = key;
        }

        public void bind(List<Holder<T>> contents) {
            this.contents = List.copyOf(contents);
        }

        public TagKey<T> key() {
            return key;
        }

        @Override
        public List<Holder<T>> contents() {
            return contents;
        }

        @Override
        public Optional<TagKey<T>> unwrapKey() {
            return Optional.of(key);
        }

        @Override
        public Either<TagKey<T>, List<Holder<T>>> unwrap() {
            return Either.left(key);
        }

        @Override
        public boolean contains(Holder<T> holder) {
            // Unlike Minecraft, which only asks the holder whether it is in the tag, this stub
            // also accepts a holder matching one of the bound members.
            return holder.is(key) || super.contains(holder);
        }

        @Override
        public String toString() {
            return "NamedSet(" + key + ")" + contents;
        }
    }
}

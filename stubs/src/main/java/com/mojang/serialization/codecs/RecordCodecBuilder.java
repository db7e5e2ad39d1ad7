// Stand-in for DataFixerUpper's record codec builder: one field of a record (its map codec and getter), grouped and
// applied to the record's constructor as the mod calls it.
package com.mojang.serialization.codecs;

import java.util.List;
import java.util.function.Function;

import com.mojang.serialization.MapCodec;

public final class RecordCodecBuilder<O, F> {
    private final MapCodec<F> codec;
    private final Function<O, F> getter;

    public RecordCodecBuilder(MapCodec<F> codec, Function<O, F> getter) {
        this.codec = codec;
        this.getter = getter;
    }

    public MapCodec<F> codec() {
        return codec;
    }

    public Function<O, F> getter() {
        return getter;
    }

    public static <O> MapCodec<O> mapCodec(Function<Instance<O>, RecordCodecBuilder<O, O>> builder) {
        return builder.apply(new Instance<>()).codec;
    }

    @Override
    public String toString() {
        return codec.toString();
    }

    public static final class Instance<O> {
        public <T1> P1<O, T1> group(RecordCodecBuilder<O, T1> t1) {
            return new P1<>(t1);
        }
    }

    public record P1<O, T1>(RecordCodecBuilder<O, T1> t1) {
        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, Function<T1, O> function) {
            return new RecordCodecBuilder<>(new MapCodec.Record<>(List.of(t1), values -> function.apply((T1) values.get(0))), o -> o);
        }
    }
}

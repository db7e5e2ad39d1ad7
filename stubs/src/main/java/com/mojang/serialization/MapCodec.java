// Stand-in for DataFixerUpper's map codec (a value as the fields of a map): it holds its parts, and nothing in the
// stand-in encodes through it.
package com.mojang.serialization;

import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import com.mojang.serialization.codecs.RecordCodecBuilder;

public abstract class MapCodec<A> {
    /** A value with no fields: the supplier makes it. */
    public static <A> MapCodec<A> unit(Supplier<A> value) {
        return new Unit<>(value);
    }

    /** This codec as one field of a record, read back from the record with the getter. */
    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return new RecordCodecBuilder<>(this, getter);
    }

    static final class Unit<A> extends MapCodec<A> {
        final Supplier<A> value;

        Unit(Supplier<A> value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return "Unit";
        }
    }

    static final class Field<A> extends MapCodec<A> {
        final String name;
        final Codec<A> codec;

        Field(String name, Codec<A> codec) {
            this.name = name;
            this.codec = codec;
        }

        @Override
        public String toString() {
            return name + ": " + codec;
        }
    }

    /** A record: its fields in order, and the constructor that takes their values in that order. */
    public static final class Record<O> extends MapCodec<O> {
        final List<RecordCodecBuilder<O, ?>> fields;
        final Function<List<Object>, O> constructor;

        public Record(List<RecordCodecBuilder<O, ?>> fields, Function<List<Object>, O> constructor) {
            this.fields = fields;
            this.constructor = constructor;
        }

        @Override
        public String toString() {
            return "Record" + fields;
        }
    }
}

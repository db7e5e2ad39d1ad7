// Stand-in for DataFixerUpper's codec: only what the mod calls; nothing in the stand-in encodes through it.
package com.mojang.serialization;

public interface Codec<A> {
    Codec<Boolean> BOOL = new Codec<>() {
        @Override
        public String toString() {
            return "Bool";
        }
    };

    /** This codec's value, read from and written to the named field of a map. */
    default MapCodec<A> fieldOf(String name) {
        return new MapCodec.Field<>(name, this);
    }
}

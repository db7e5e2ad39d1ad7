/*
 * Keeps every anchor in a set and also maps packed chunk keys to the anchors whose box overlaps
 * that chunk. add and remove return whether the set changed, and only then update each overlapped
 * bucket. Buckets that become empty are dropped. Equal x, y and z make one anchor, but y plays no
 * part in coverage.
 */
package com.github.prinevo.wrathofpaimon.paimon.ward;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.LongConsumer;

// Minecraft-free core: which positions does a set of anchors block?
//
// Each anchor blocks the 200x200 box it is centered on. Anchors are bucketed
// by 16-block chunk so a query only scans one bucket.
public final class CastleSpawnWardIndex {
    public static final int SIZE = 200;
    /**
     * 100, the distance from an anchor to each edge of its box.
     */
    public static final int HALF_SIZE = SIZE / 2;

    public record Anchor(int x, int y, int z) {
    }

    private final Set<Anchor> anchors = new HashSet<>();
    private final Map<Long, Set<Anchor>> chunks = new HashMap<>();

    public boolean add(Anchor anchor) {
        if (!anchors.add(anchor)) {
            return false;
        }
        visitChunks(anchor, key -> chunks.computeIfAbsent(key, ignored -> new HashSet<>()).add(anchor));
        return true;
    }

    public boolean remove(Anchor anchor) {
        if (!anchors.remove(anchor)) {
            return false;
        }
        visitChunks(anchor, key -> {
            Set<Anchor> entries = chunks.get(key);
            // The short-circuit drops the key only when this removal emptied the bucket, so
            // buckets still shared with other anchors stay.
            if (entries != null && entries.remove(anchor) && entries.isEmpty()) {
                chunks.remove(key);
            }
        });
        return true;
    }

    public Collection<Anchor> anchors() {
        // The caller gets an immutable snapshot, so iterating it while anchors are added or
        // removed is unaffected.
        return List.copyOf(anchors);
    }

    // X/Z only: the ward covers the whole column regardless of height.
    public boolean blocks(int x, int z) {
        // floorDiv rounds down for negatives: x=-1 falls in chunk -1, where x/16 would give 0 and
        // the wrong bucket.
        Set<Anchor> entries = chunks.get(key(Math.floorDiv(x, 16), Math.floorDiv(z, 16)));
        if (entries == null) {
            return false;
        }
        for (Anchor a : entries) {
            // Half-open bounds: an anchor at x=0 covers -100 through 99, so x=100 is outside.
            if (x >= a.x() - HALF_SIZE && x < a.x() + HALF_SIZE
                    && z >= a.z() - HALF_SIZE && z < a.z() + HALF_SIZE) {
                return true;
            }
        }
        return false;
    }

    private static void visitChunks(Anchor a, LongConsumer visitor) {
        // Uses the same half-open box, so anchor x=0 spans chunks floorDiv(-100,16)=-7 to
        // floorDiv(99,16)=6, which is 14 chunks per axis and 196 buckets in all.
        for (int x = Math.floorDiv(a.x() - HALF_SIZE, 16); x <= Math.floorDiv(a.x() + HALF_SIZE - 1, 16); x++) {
            for (int z = Math.floorDiv(a.z() - HALF_SIZE, 16); z <= Math.floorDiv(a.z() + HALF_SIZE - 1, 16); z++) {
                visitor.accept(key(x, z));
            }
        }
    }

    private static long key(int x, int z) {
        // Chunk x fills the high 32 bits and z the low 32, and the mask stops a negative z such as
        // -1 from sign-extending over x.
        return (long) x << 32 ^ (z & 0xffffffffL);
    }
}

/*
 * Holds no members; the private constructor keeps it from being instantiated.
 */
package com.github.prinevo.wrathofpaimon.paimon.item;

public final class RiftShardAdvancedEvents {
    private RiftShardAdvancedEvents() {
    }
}

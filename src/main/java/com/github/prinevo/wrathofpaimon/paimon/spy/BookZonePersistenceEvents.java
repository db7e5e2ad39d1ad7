/*
 * Cannot be instantiated and declares nothing besides its private constructor.
 */
package com.github.prinevo.wrathofpaimon.paimon.spy;

public final class BookZonePersistenceEvents {
    private BookZonePersistenceEvents() { }

}

/*
 * Defines the boolean "generated" block-state property that marker blocks share and structure
 * placement sets to true.
 */
package com.github.prinevo.wrathofpaimon.paimon.structure;

import net.minecraft.world.level.block.state.properties.BooleanProperty;

public final class CastleMarkerState {
    public static final BooleanProperty GENERATED = BooleanProperty.create("generated");

    private CastleMarkerState() {
    }
}

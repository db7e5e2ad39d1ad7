// Stand-in for the game's entity attribute: a default value within a range.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.util.Mth;

public class Attribute {
    private final String descriptionId;
    private final double defaultValue;
    private final double min;
    private final double max;

    /**
     * Bad bounds or defaults do not throw, unlike the game's RangedAttribute.
     */
    public Attribute(String descriptionId, double defaultValue, double min, double max) {
        this.descriptionId = descriptionId;
        this.defaultValue = defaultValue;
        this.min = min;
        this.max = max;
    }

    public double getDefaultValue() {
        return defaultValue;
    }

    public double sanitizeValue(double value) {
        return Double.isNaN(value) ? min : Mth.clamp(value, min, max);
    }

    @Override
    public String toString() {
        return descriptionId;
    }
}

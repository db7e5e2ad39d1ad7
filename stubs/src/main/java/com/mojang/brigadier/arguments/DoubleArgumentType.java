// Stand-in for Brigadier's double argument: a double within a range (written from the mod's calls).
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.Dynamic2CommandExceptionType;

public class DoubleArgumentType implements ArgumentType<Double> {
    private static final Dynamic2CommandExceptionType TOO_LOW = new Dynamic2CommandExceptionType(
            (found, min) -> new LiteralMessage("Double must not be less than " + min + ", found " + found));
    private static final Dynamic2CommandExceptionType TOO_HIGH = new Dynamic2CommandExceptionType(
            (found, max) -> new LiteralMessage("Double must not be more than " + max + ", found " + found));

    private final double minimum;
    private final double maximum;

    private DoubleArgumentType(double minimum, double maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
    }

    /**
     * This stub has only the two-bound factory, while Brigadier also has doubleArg() and
     * doubleArg(min), whose missing bounds default to -Double.MAX_VALUE and Double.MAX_VALUE.
     */
    public static DoubleArgumentType doubleArg(double min, double max) {
        return new DoubleArgumentType(min, max);
    }

    public static double getDouble(CommandContext<?> context, String name) {
        return context.getArgument(name, Double.class);
    }

    @Override
    public Double parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        double value = reader.readDouble();
        if (value < minimum) {
            reader.setCursor(start);
            throw TOO_LOW.createWithContext(reader, value, minimum);
        }
        if (value > maximum) {
            reader.setCursor(start);
            throw TOO_HIGH.createWithContext(reader, value, maximum);
        }
        return value;
    }
}

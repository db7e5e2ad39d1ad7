// Stand-in for Minecraft's text that can be drawn: here, its plain string.
package net.minecraft.network.chat;

public interface FormattedText {
    String getString();
}

// Stand-in for Brigadier's message: text carried by command errors (written from the mod's calls).
package com.mojang.brigadier;

public interface Message {
    String getString();
}

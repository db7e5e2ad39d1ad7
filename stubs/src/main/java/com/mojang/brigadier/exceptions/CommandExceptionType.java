// Stand-in for Brigadier's command exception type: marks what kind of error a CommandSyntaxException is (written from the mod's calls).
package com.mojang.brigadier.exceptions;

public interface CommandExceptionType {
}

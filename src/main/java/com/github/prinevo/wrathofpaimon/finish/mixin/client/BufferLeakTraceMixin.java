/*
 * Hooks the buffer builder's clear method at its logger warning and appends the current thread's
 * stack trace to a text file in the game directory's logs folder, writing at most three traces in
 * total.
 */
package com.github.prinevo.wrathofpaimon.finish.mixin.client;

import com.mojang.blaze3d.vertex.BufferBuilder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(BufferBuilder.class)
public abstract class BufferLeakTraceMixin {
    /**
     * Shared budget of remaining traces across all builders, counted down by each warning.
     */
    @Unique
    private static final AtomicInteger wop$traces = new AtomicInteger(3);

    /**
     * require = 0 lets the mixin load even when clear has no matching warn call; when it matches,
     * the hook runs just before the warning is logged.
     */
    @Inject(method = "clear", require = 0, at = @At(value = "INVOKE", remap = false,
            target = "Lorg/slf4j/Logger;warn(Ljava/lang/String;)V"))
    private void wop$recordActualLeak(CallbackInfo ci) {
        // getAndDecrement returns the old value, so the calls that see 3, 2 and 1 write a trace,
        // and the fourth call (seeing 0) and every later one return here.
        if (wop$traces.getAndDecrement() <= 0) return;
        try {
            Path file = Minecraft.getInstance().gameDirectory.toPath().resolve("logs/wrathofpaimon-buffer-leaks.txt");
            // Creating the logs folder first keeps the append below from failing on a fresh game
            // directory.
            Files.createDirectories(file.getParent());
            StringBuilder text = new StringBuilder("Unused batch warning call site:\n");
            for (var frame : Thread.currentThread().getStackTrace())
                text.append("  ").append(frame).append('\n');
            text.append('\n');
            // CREATE with APPEND makes the first trace create the file and each later one add to
            // its end.
            Files.writeString(file, text, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (Exception ignored) {
            // Diagnostic output must not hide the original warning.
        }
    }
}

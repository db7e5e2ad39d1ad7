/*
 * Provides an operator-only /wopfamiliar command tree for inspecting and forcing a player's
 * Familiar progression and Signet state. Each branch resolves a target player and hands it to a
 * private handler. A handler reads or edits the server-wide FamiliarProgressData, the signet stack
 * that FamiliarManager finds in the player's inventory, or both, and then reports through the
 * command source. Handlers return 1 on success and 0 after sending a failure or when a stack
 * replacement fails. Stacks edited in place are followed by an inventory setChanged call, and new
 * stacks go through deliver.
 */
package com.github.prinevo.wrathofpaimon.paimon.familiar;

import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.Locale;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * With no bus given, this subscribes to the game event bus, which is where RegisterCommandsEvent
 * is posted.
 */
@EventBusSubscriber(modid = "wrathofpaimon")
public final class FamiliarCommands {
    private FamiliarCommands() {
    }

    @SubscribeEvent
    public static void register(final RegisterCommandsEvent event) {
        // The permission check sits on the root literal, so every subcommand needs level 2.
        // Several aliases reach the same handler: "skip task2" and "bind" both call bind, and
        // "skip prerequisites" passes "all", which prerequisite handles in its default branch.
        // Soul amounts are limited to 0 through 1e12, and cooldown seconds to 0 through 3600.
        // "cooldown clear" is the same as setting 0 seconds.
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("wopfamiliar")
                .requires(source -> source.hasPermission(2))
                .then(Commands.literal("status").then(Commands.argument("player", EntityArgument.player())
                        .executes(ctx -> status(ctx.getSource(), EntityArgument.getPlayer(ctx, "player")))))
                .then(Commands.literal("give").then(Commands.argument("player", EntityArgument.player())
                        .then(Commands.literal("empty").executes(ctx -> give(ctx.getSource(), EntityArgument.getPlayer(ctx, "player"), false)))
                        .then(Commands.literal("finished").executes(ctx -> give(ctx.getSource(), EntityArgument.getPlayer(ctx, "player"), true)))))
                .then(Commands.literal("skip").then(Commands.argument("player", EntityArgument.player())
                        .then(Commands.literal("spy").executes(ctx -> prerequisite(ctx.getSource(), EntityArgument.getPlayer(ctx, "player"), "spy")))
                        .then(Commands.literal("blacksmith").executes(ctx -> prerequisite(ctx.getSource(), EntityArgument.getPlayer(ctx, "player"), "blacksmith")))
                        .then(Commands.literal("mythic").executes(ctx -> prerequisite(ctx.getSource(), EntityArgument.getPlayer(ctx, "player"), "mythic")))
                        .then(Commands.literal("prerequisites").executes(ctx -> prerequisite(ctx.getSource(), EntityArgument.getPlayer(ctx, "player"), "all")))
                        .then(Commands.literal("task1").executes(ctx -> taskOne(ctx.getSource(), EntityArgument.getPlayer(ctx, "player"))))
                        .then(Commands.literal("task2").executes(ctx -> bind(ctx.getSource(), EntityArgument.getPlayer(ctx, "player"))))
                        .then(Commands.literal("all").executes(ctx -> skipAll(ctx.getSource(), EntityArgument.getPlayer(ctx, "player"))))))
                .then(Commands.literal("bind").then(Commands.argument("player", EntityArgument.player())
                        .executes(ctx -> bind(ctx.getSource(), EntityArgument.getPlayer(ctx, "player")))))
                .then(Commands.literal("souls").then(Commands.argument("player", EntityArgument.player())
                        .then(Commands.literal("set").then(Commands.argument("amount", DoubleArgumentType.doubleArg(0.0D, 1_000_000_000_000.0D))
                                .executes(ctx -> souls(ctx.getSource(), EntityArgument.getPlayer(ctx, "player"), DoubleArgumentType.getDouble(ctx, "amount"), false))))
                        .then(Commands.literal("add").then(Commands.argument("amount", DoubleArgumentType.doubleArg(0.0D, 1_000_000_000_000.0D))
                                .executes(ctx -> souls(ctx.getSource(), EntityArgument.getPlayer(ctx, "player"), DoubleArgumentType.getDouble(ctx, "amount"), true))))))
                .then(Commands.literal("mode").then(Commands.argument("player", EntityArgument.player())
                        .then(Commands.literal("passive").executes(ctx -> mode(ctx.getSource(), EntityArgument.getPlayer(ctx, "player"), FamiliarSignetItem.Mode.PASSIVE)))
                        .then(Commands.literal("restoration").executes(ctx -> mode(ctx.getSource(), EntityArgument.getPlayer(ctx, "player"), FamiliarSignetItem.Mode.RESTORATION)))
                        .then(Commands.literal("brood").executes(ctx -> mode(ctx.getSource(), EntityArgument.getPlayer(ctx, "player"), FamiliarSignetItem.Mode.BROOD)))
                        .then(Commands.literal("rebirth").executes(ctx -> mode(ctx.getSource(), EntityArgument.getPlayer(ctx, "player"), FamiliarSignetItem.Mode.REBIRTH)))))
                .then(Commands.literal("summon").then(Commands.argument("player", EntityArgument.player())
                        .executes(ctx -> summon(ctx.getSource(), EntityArgument.getPlayer(ctx, "player"), true))))
                .then(Commands.literal("dismiss").then(Commands.argument("player", EntityArgument.player())
                        .executes(ctx -> summon(ctx.getSource(), EntityArgument.getPlayer(ctx, "player"), false))))
                .then(Commands.literal("cooldown").then(Commands.argument("player", EntityArgument.player())
                        .then(Commands.literal("clear").executes(ctx -> cooldown(ctx.getSource(), EntityArgument.getPlayer(ctx, "player"), 0)))
                        .then(Commands.literal("set").then(Commands.argument("seconds", IntegerArgumentType.integer(0, 3600))
                                .executes(ctx -> cooldown(ctx.getSource(), EntityArgument.getPlayer(ctx, "player"), IntegerArgumentType.getInteger(ctx, "seconds")))))))
                .then(Commands.literal("reset").then(Commands.argument("player", EntityArgument.player())
                        .then(Commands.literal("progression").executes(ctx -> reset(ctx.getSource(), EntityArgument.getPlayer(ctx, "player"), false)))
                        .then(Commands.literal("all").executes(ctx -> reset(ctx.getSource(), EntityArgument.getPlayer(ctx, "player"), true)))));

        event.getDispatcher().register(root);
    }

    /**
     * The three prerequisite flags come from progress data and are shown even when the player
     * holds no signet. The souls, mode, summoned and cooldown fields are added only when anySignet
     * finds a stack.
     */
    private static int status(CommandSourceStack source, ServerPlayer player) {
        FamiliarProgressData data = FamiliarProgressData.get(player.server);
        ItemStack signet = FamiliarManager.anySignet(player);
        // The stage name is lowercased with Locale.ROOT, so the output does not change with the
        // server's default locale.
        String item = signet.isEmpty() ? "none" : FamiliarSignetItem.stage(signet).name().toLowerCase(Locale.ROOT);
        // The remaining cooldown is in game ticks measured against overworld time. For example,
        // 150 ticks prints as "7.5s".
        long cooldown = signet.isEmpty()
                ? 0
                : FamiliarSignetItem.respawnCooldownRemaining(signet, player.server.overworld().getGameTime());
        String extra = signet.isEmpty()
                ? ""
                : " | souls=" + trim(FamiliarSignetItem.souls(signet))
                + " | mode=" + FamiliarSignetItem.mode(signet).label()
                + " | summoned=" + FamiliarSignetItem.summoned(signet)
                + " | deathCd=" + String.format(Locale.ROOT, "%.1fs", cooldown / 20.0D);
        // The false flag keeps this read-only report from being broadcast to other operators. The
        // mutating handlers pass true.
        source.sendSuccess(() -> Component.literal("Familiar " + player.getGameProfile().getName()
                + " | spy=" + data.spyResolved(player.getUUID())
                + " | blacksmith=" + data.blacksmithComplete(player.getUUID())
                + " | mythic=" + data.mythicObtained(player.getUUID())
                + " | signet=" + item + extra), false);
        return 1;
    }

    /**
     * Always creates a brand-new stack and leaves any signets the player already has, and their
     * progress data, untouched.
     */
    private static int give(CommandSourceStack source, ServerPlayer player, boolean finished) {
        ItemStack signet = finished ? FamiliarSignetItem.finished() : FamiliarSignetItem.creativeEmpty();
        deliver(player, signet);
        source.sendSuccess(() -> Component.literal("Gave " + player.getGameProfile().getName()
                + (finished ? " a finished Familiar Signet." : " an Empty Familiar Signet.")), true);
        return 1;
    }

    /**
     * Any kind other than "spy", "blacksmith" or "mythic" falls through to markAll. The kind is
     * echoed as given, so "prerequisites" reports "Skipped all prerequisite for …".
     */
    private static int prerequisite(CommandSourceStack source, ServerPlayer player, String kind) {
        FamiliarProgressData data = FamiliarProgressData.get(player.server);
        switch (kind) {
            case "spy" -> data.markSpy(player.getUUID());
            case "blacksmith" -> data.markBlacksmith(player.getUUID());
            case "mythic" -> data.markMythic(player.getUUID());
            default -> data.markAll(player.getUUID());
        }
        source.sendSuccess(() -> Component.literal("Skipped " + kind + " prerequisite for "
                + player.getGameProfile().getName() + "."), true);
        return 1;
    }

    private static int taskOne(CommandSourceStack source, ServerPlayer player) {
        // Only an unbound signet is used. If the player has none, a new empty one is made, task
        // one is completed on it, and it is then delivered.
        ItemStack signet = FamiliarManager.unboundSignet(player);
        if (signet.isEmpty()) {
            signet = FamiliarSignetItem.creativeEmpty();
            FamiliarSignetItem.completeTaskOne(signet);
            deliver(player, signet);
        } else {
            FamiliarSignetItem.completeTaskOne(signet);
        }
        // The signet was changed in place inside the inventory, so the inventory is marked
        // changed.
        player.getInventory().setChanged();
        source.sendSuccess(() -> Component.literal("Completed Familiar Task I for "
                + player.getGameProfile().getName() + "."), true);
        return 1;
    }

    /**
     * Without an unbound signet, a fresh finished signet is delivered and no wizard is claimed.
     * With one, task one is completed on it before it goes to finish. Its source wizard is read
     * from the old stack before the old stack is swapped out. The claim is recorded only after the
     * swap succeeds.
     */
    private static int bind(CommandSourceStack source, ServerPlayer player) {
        ItemStack old = FamiliarManager.unboundSignet(player);
        if (old.isEmpty()) {
            ItemStack finished = FamiliarSignetItem.finished();
            deliver(player, finished);
        } else {
            FamiliarSignetItem.completeTaskOne(old);
            ItemStack finished = FamiliarSignetItem.finish(old, false);
            UUID wizard = FamiliarSignetItem.sourceWizard(old);
            // A failed replace returns 0 without sending any message and without recording a
            // wizard claim.
            if (!FamiliarManager.replace(player, old, finished)) {
                return 0;
            }
            if (wizard != null) {
                FamiliarProgressData.get(player.server).claim(wizard, player.getUUID());
            }
        }
        source.sendSuccess(() -> Component.literal("Bound a finished Familiar Signet for "
                + player.getGameProfile().getName() + "."), true);
        return 1;
    }

    /**
     * Works like bind, but first marks all prerequisites. markAll runs before the replacement, so
     * the prerequisites stay marked even if replace fails and the method returns 0.
     */
    private static int skipAll(CommandSourceStack source, ServerPlayer player) {
        FamiliarProgressData.get(player.server).markAll(player.getUUID());
        ItemStack old = FamiliarManager.unboundSignet(player);
        if (old.isEmpty()) {
            ItemStack finished = FamiliarSignetItem.finished();
            deliver(player, finished);
        } else {
            FamiliarSignetItem.completeTaskOne(old);
            ItemStack finished = FamiliarSignetItem.finish(old, false);
            UUID wizard = FamiliarSignetItem.sourceWizard(old);
            if (!FamiliarManager.replace(player, old, finished)) {
                return 0;
            }
            if (wizard != null) {
                FamiliarProgressData.get(player.server).claim(wizard, player.getUUID());
            }
        }
        source.sendSuccess(() -> Component.literal("Skipped the full Familiar progression for "
                + player.getGameProfile().getName() + "."), true);
        return 1;
    }

    /**
     * Accepts any signet, bound or not. The reported value is read back from the stack after the
     * write, so it shows what the item actually stores.
     */
    private static int souls(CommandSourceStack source, ServerPlayer player, double amount, boolean add) {
        ItemStack signet = FamiliarManager.anySignet(player);
        if (signet.isEmpty()) {
            source.sendFailure(Component.literal("That player has no Familiar Signet."));
            return 0;
        }
        if (add) {
            FamiliarSignetItem.addSouls(signet, amount);
        } else {
            FamiliarSignetItem.setSouls(signet, amount);
        }
        player.getInventory().setChanged();
        source.sendSuccess(() -> Component.literal("Soul HP for " + player.getGameProfile().getName()
                + " = " + trim(FamiliarSignetItem.souls(signet))), true);
        return 1;
    }

    /**
     * Only a bound signet is accepted. An empty or unbound signet fails with a message.
     */
    private static int mode(CommandSourceStack source, ServerPlayer player, FamiliarSignetItem.Mode mode) {
        ItemStack signet = FamiliarManager.boundSignet(player);
        if (signet.isEmpty()) {
            source.sendFailure(Component.literal("That player has no finished Familiar Signet."));
            return 0;
        }
        FamiliarSignetItem.setMode(signet, mode);
        player.getInventory().setChanged();
        source.sendSuccess(() -> Component.literal("Familiar mode for " + player.getGameProfile().getName()
                + " = " + mode.label()), true);
        return 1;
    }

    /**
     * The binding is read up front but is only used in the dismiss branch.
     */
    private static int summon(CommandSourceStack source, ServerPlayer player, boolean summon) {
        ItemStack signet = FamiliarManager.boundSignet(player);
        if (signet.isEmpty()) {
            source.sendFailure(Component.literal("That player has no finished Familiar Signet."));
            return 0;
        }
        UUID binding = FamiliarSignetItem.binding(signet);
        if (summon) {
            // A cooldown still running blocks the summon, and the summoned flag is left unchanged.
            // For example, 90 remaining ticks prints "4.5s".
            long remaining = FamiliarSignetItem.respawnCooldownRemaining(signet, player.server.overworld().getGameTime());
            if (remaining > 0L) {
                source.sendFailure(Component.literal("Moth is still recovering for "
                        + String.format(Locale.ROOT, "%.1fs", remaining / 20.0D)
                        + ". Use /wopfamiliar cooldown <player> clear to bypass it for testing."));
                return 0;
            }
            // The summoned flag is set before ensure is called, so ensure sees the stack already
            // marked as summoned.
            FamiliarSignetItem.setSummoned(signet, true);
            FamiliarManager.ensure(player, signet);
        } else {
            FamiliarSignetItem.setSummoned(signet, false);
            FamiliarManager.dismiss(player.server, binding);
        }
        player.getInventory().setChanged();
        source.sendSuccess(() -> Component.literal((summon ? "Summoned" : "Dismissed") + " "
                + player.getGameProfile().getName() + "'s Moth."), true);
        return 1;
    }

    /**
     * Clears the summoned flag and dismisses any live moth for the binding before writing the new
     * cooldown. The cooldown starts at the current overworld game time. The 20L factor makes the
     * tick count a long: 30 seconds becomes 600 ticks, and "clear" writes 0 ticks.
     */
    private static int cooldown(CommandSourceStack source, ServerPlayer player, int seconds) {
        ItemStack signet = FamiliarManager.boundSignet(player);
        if (signet.isEmpty()) {
            source.sendFailure(Component.literal("That player has no finished Familiar Signet."));
            return 0;
        }
        FamiliarSignetItem.setSummoned(signet, false);
        UUID binding = FamiliarSignetItem.binding(signet);
        if (binding != null) {
            FamiliarManager.dismiss(player.server, binding);
        }
        FamiliarSignetItem.setDeathCooldown(signet, player.server.overworld().getGameTime(), seconds * 20L);
        player.getInventory().setChanged();
        source.sendSuccess(() -> Component.literal(seconds <= 0
                ? "Cleared Familiar death cooldown for " + player.getGameProfile().getName() + "."
                : "Set Familiar death cooldown for " + player.getGameProfile().getName() + " to " + seconds + "s."), true);
        return 1;
    }

    /**
     * Progression data is always reset for the player. With signets set, every slot of the
     * player's own inventory is scanned. Each signet has its bound moth dismissed (when a binding
     * exists) and its slot emptied.
     */
    private static int reset(CommandSourceStack source, ServerPlayer player, boolean signets) {
        FamiliarProgressData.get(player.server).resetPlayer(player.getUUID());
        if (signets) {
            for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
                ItemStack stack = player.getInventory().getItem(slot);
                if (FamiliarSignetItem.isSignet(stack)) {
                    UUID binding = FamiliarSignetItem.binding(stack);
                    if (binding != null) {
                        FamiliarManager.dismiss(player.server, binding);
                    }
                    player.getInventory().setItem(slot, ItemStack.EMPTY);
                }
            }
            player.getInventory().setChanged();
            // broadcastChanges pushes the emptied slots to the player's open menu so the client
            // sees them at once.
            player.containerMenu.broadcastChanges();
        }
        source.sendSuccess(() -> Component.literal("Reset Familiar "
                + (signets ? "progression and Signets" : "progression")
                + " for " + player.getGameProfile().getName() + "."), true);
        return 1;
    }

    /**
     * Inventory.add returns false when the stack could not be fully inserted. Whatever is left of
     * the stack is then dropped at the player's position.
     */
    private static void deliver(ServerPlayer player, ItemStack stack) {
        if (!player.getInventory().add(stack)) {
            player.drop(stack, false);
        }
        player.getInventory().setChanged();
    }

    // Whole numbers print without decimals, others with two.
    private static String trim(double value) {
        // rint equals the value only for whole numbers. For example, 12.0 prints "12" and 12.345
        // prints "12.35". Amounts up to 1e12 fit in a long.
        if (Math.rint(value) == value) {
            return Long.toString((long) value);
        }
        return String.format(Locale.ROOT, "%.2f", value);
    }
}

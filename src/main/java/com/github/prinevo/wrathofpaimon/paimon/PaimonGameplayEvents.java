/*
 * Hooks two server-side features onto the game event bus. Finishing a healing item makes every
 * nearby boss notice the player. An operator-only paimon_debug command tree forces moves, phases,
 * scenes, resets and arena states on the boss nearest the calling player. Every command path
 * resolves its target through nearest, which sends its own failure message, so handlers just
 * return 0 when it yields null and 1 after acting. Replies go through sendSuccess with
 * broadcasting to other operators turned off.
 */
package com.github.prinevo.wrathofpaimon.paimon;

import com.github.prinevo.wrathofpaimon.paimon.combat.MoveId;
import com.github.prinevo.wrathofpaimon.paimon.entity.PaimonEntity;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.Arrays;
import java.util.Comparator;
import java.util.stream.StreamSupport;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;

@EventBusSubscriber(modid = PaimonTuning.MOD_ID)
public final class PaimonGameplayEvents {
    private PaimonGameplayEvents() {
    }

    @SubscribeEvent
    public static void finishedItem(LivingEntityUseItemEvent.Finish event) {
        // Client-side copies of the event are skipped so bosses are only notified from the server,
        // and non-player users of items are ignored.
        if (!(event.getEntity() instanceof Player player) || player.level().isClientSide) {
            return;
        }

        ItemStack item = event.getItem();
        // An item counts as healing if it is either golden apple or carries potion contents with
        // an instant-health effect; items without the component fall back to empty contents, so
        // the stream is simply empty rather than null.
        boolean healing = item.is(Items.GOLDEN_APPLE)
            || item.is(Items.ENCHANTED_GOLDEN_APPLE)
            || StreamSupport.stream(item.getOrDefault(DataComponents.POTION_CONTENTS, PotionContents.EMPTY)
                .getAllEffects().spliterator(), false)
                .anyMatch(effect -> effect.getEffect() == MobEffects.HEAL);
        if (!healing) return;

        // The search box is the player's bounding box grown by 18 blocks on every side, so one
        // item can notify several bosses.
        for (PaimonEntity boss : player.level().getEntitiesOfClass(PaimonEntity.class,
            player.getBoundingBox().inflate(18.0))) {
            boss.noticeHealing(player);
        }
    }

    @SubscribeEvent
    public static void commands(RegisterCommandsEvent event) {
        // Permission level 2 limits the whole tree to operators and command blocks.
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("paimon_debug")
            .requires(source -> source.hasPermission(2));

        root.then(Commands.literal("attack")
            .then(Commands.argument("move", StringArgumentType.word())
                .suggests((context, builder) -> SharedSuggestionProvider.suggest(
                    Arrays.stream(MoveId.values()).map(move -> move.slug), builder))
                .executes(context -> {
                    PaimonEntity boss = nearest(context.getSource());
                    if (boss == null) return 0;
                    try {
                        // An IllegalArgumentException raised while parsing or forcing the move
                        // lands in the handler below, which reports failure and returns 0.
                        MoveId move = MoveId.parse(StringArgumentType.getString(context, "move"));
                        boss.debugAttack(move);
                        context.getSource().sendSuccess(() -> Component.literal("Forced " + move.title + "."), false);
                        return 1;
                    } catch (IllegalArgumentException error) {
                        context.getSource().sendFailure(Component.literal("Unknown Paimon move."));
                        return 0;
                    }
                })));

        root.then(Commands.literal("ultimate")
            .then(Commands.argument("move", StringArgumentType.word())
                .suggests((context, builder) -> SharedSuggestionProvider.suggest(
                    Arrays.stream(MoveId.values()).filter(move -> move.ultimate).map(move -> move.slug), builder))
                .executes(context -> {
                    PaimonEntity boss = nearest(context.getSource());
                    if (boss == null) return 0;
                    try {
                        MoveId move = MoveId.parse(StringArgumentType.getString(context, "move"));
                        // Non-ultimate moves are rethrown as the same exception so they share the
                        // failure message below.
                        if (!move.ultimate) throw new IllegalArgumentException(move.slug);
                        boss.debugAttack(move);
                        context.getSource().sendSuccess(() -> Component.literal("Forced Ultimate: " + move.title + "."), false);
                        return 1;
                    } catch (IllegalArgumentException error) {
                        context.getSource().sendFailure(Component.literal("Choose kneel or fractured_heaven."));
                        return 0;
                    }
                })));

        root.then(Commands.literal("phase")
            .then(Commands.argument("number", IntegerArgumentType.integer(1, 2))
                .executes(context -> {
                    PaimonEntity boss = nearest(context.getSource());
                    if (boss == null) return 0;
                    int phase = IntegerArgumentType.getInteger(context, "number");
                    boss.debugPhase(phase);
                    context.getSource().sendSuccess(() -> Component.literal("Paimon phase " + phase + " forced."), false);
                    return 1;
                })));

        root.then(Commands.literal("mercy")
            .executes(context -> {
                PaimonEntity boss = nearest(context.getSource());
                if (boss == null) return 0;
                boss.debugMercy();
                context.getSource().sendSuccess(() -> Component.literal("Mercy scene forced."), false);
                return 1;
            }));

        root.then(Commands.literal("reset")
            .executes(context -> {
                PaimonEntity boss = nearest(context.getSource());
                if (boss == null) return 0;
                boss.debugReset();
                context.getSource().sendSuccess(() -> Component.literal("Paimon encounter reset."), false);
                return 1;
            }));

        // Each literal maps to a stage code passed to debugArena: on is 4, domain 5, off 0 and
        // auto -1, the last handing the arena back to the encounter as its message says.
        root.then(Commands.literal("arena")
            .then(Commands.literal("on")
                .executes(context -> arena(context.getSource(), 4, "Phase-two arena preview enabled.")))
            .then(Commands.literal("domain")
                .executes(context -> arena(context.getSource(), 5, "King's Domain arena preview enabled.")))
            .then(Commands.literal("off")
                .executes(context -> arena(context.getSource(), 0, "Arena preview hidden.")))
            .then(Commands.literal("auto")
                .executes(context -> arena(context.getSource(), -1, "Arena returned to encounter control."))));

        event.getDispatcher().register(root);
    }

    /**
     * Shared body for the arena literals: it finds the nearest boss, forwards the stage and echoes
     * the given message, returning 0 when no boss was found.
     */
    private static int arena(CommandSourceStack source, int stage, String message) {
        PaimonEntity boss = nearest(source);
        if (boss == null) return 0;
        boss.debugArena(stage);
        source.sendSuccess(() -> Component.literal(message), false);
        return 1;
    }

    private static PaimonEntity nearest(CommandSourceStack source) {
        ServerPlayer player;
        try {
            // Throws when the source is not a player, such as the server console or a command
            // block; the broad catch turns that into a failure message and a null result.
            player = source.getPlayerOrException();
        } catch (Exception error) {
            source.sendFailure(Component.literal("Run this command as a player."));
            return null;
        }

        // The query box is the player's bounding box grown by 40 blocks per axis, so a boss 39
        // blocks off on both x and z, about 55 blocks away in a straight line, still qualifies.
        // Among the hits, the one with the smallest squared distance wins, and an empty list gives
        // null.
        PaimonEntity boss = player.serverLevel()
            .getEntitiesOfClass(PaimonEntity.class, player.getBoundingBox().inflate(40.0))
            .stream()
            .min(Comparator.comparingDouble(player::distanceToSqr))
            .orElse(null);
        if (boss == null) source.sendFailure(Component.literal("No Paimon within 40 blocks."));
        return boss;
    }
}

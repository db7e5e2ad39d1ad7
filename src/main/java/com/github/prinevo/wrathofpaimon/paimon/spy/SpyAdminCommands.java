/*
 * Registers the /wop operator command tree and implements its handlers. The handlers despawn mod
 * entities by kind across every loaded level, show or reset spy-story progress per player or for
 * everyone, and count or clear the saved cursed-book zones. Each handler reports through
 * sendSuccess and returns a count or 1 as the command result.
 */
package com.github.prinevo.wrathofpaimon.paimon.spy;

import com.github.prinevo.wrathofpaimon.finish.npc.CastleNpcContexts;
import com.github.prinevo.wrathofpaimon.paimon.entity.PaimonEntity;
import com.github.prinevo.wrathofpaimon.paimon.spy.blacksmith.CastleBlacksmithEntity;
import com.github.prinevo.wrathofpaimon.paimon.spy.book.BookZoneSavedData;
import com.github.prinevo.wrathofpaimon.paimon.spy.book.CursedBookEntity;
import com.github.prinevo.wrathofpaimon.paimon.spy.core.SpyStory;
import com.mojang.brigadier.CommandDispatcher;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

@EventBusSubscriber(modid = "wrathofpaimon")
public final class SpyAdminCommands {
    private SpyAdminCommands() {}

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        // The permission level 2 check sits on the root literal, so it guards every subcommand
        // below it.
        dispatcher.register(Commands.literal("wop").requires(source -> source.hasPermission(2))
                .then(Commands.literal("despawn")
                        .then(Commands.literal("spy").executes(ctx -> despawn(ctx.getSource(), "spy")))
                        .then(Commands.literal("blacksmith").executes(ctx -> despawn(ctx.getSource(), "blacksmith")))
                        .then(Commands.literal("books").executes(ctx -> despawn(ctx.getSource(), "books")))
                        .then(Commands.literal("paimon").executes(ctx -> despawn(ctx.getSource(), "paimon")))
                        .then(Commands.literal("all").executes(ctx -> despawn(ctx.getSource(), "all"))))
                .then(Commands.literal("spy")
                        .then(Commands.literal("status").then(Commands.argument("player", EntityArgument.player())
                                .executes(ctx -> status(ctx.getSource(), EntityArgument.getPlayer(ctx, "player")))))
                        .then(Commands.literal("reset").then(Commands.argument("player", EntityArgument.player())
                                .executes(ctx -> resetPlayer(ctx.getSource(), EntityArgument.getPlayer(ctx, "player")))))
                        .then(Commands.literal("reset_all").executes(ctx -> resetAll(ctx.getSource()))))
                .then(Commands.literal("bookzones")
                        .then(Commands.literal("count")
                                .executes(ctx -> bookZoneCount(ctx.getSource())))
                        .then(Commands.literal("clear_registry")
                                .executes(ctx -> clearBookZones(ctx.getSource())))));
    }

    private static int despawn(CommandSourceStack source, String kind) {
        MinecraftServer server = source.getServer();
        // Matches are collected first and discarded afterwards, so no level's entity collection is
        // changed while it is being iterated.
        List<Entity> remove = new ArrayList<>();
        for (ServerLevel level : server.getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                if (matches(entity, kind)) {
                    remove.add(entity);
                }
            }
        }
        for (Entity entity : remove) {
            entity.discard();
        }
        // Despawning spies also clears the spy claim, in the server-wide data and in every scope
        // returned by CastleNpcContexts.scopes, so a new spy can be claimed.
        if ("spy".equals(kind) || "all".equals(kind)) {
            SpySavedData.get(server).clearSpyClaim();
            for (UUID scope : CastleNpcContexts.scopes(server)) {
                SpySavedData.get(server, scope).clearSpyClaim();
            }
        }
        // The count covers only entities loaded in some level. The true flag also logs the message
        // to other operators.
        source.sendSuccess(() -> Component.literal("Removed " + remove.size() + " " + kind + " entities."), true);
        return remove.size();
    }

    private static boolean matches(Entity entity, String kind) {
        // Only the five literal kinds from register reach this method; any other string matches
        // nothing.
        return switch (kind) {
            case "spy" -> entity instanceof CastleSpyEntity;
            case "blacksmith" -> entity instanceof CastleBlacksmithEntity;
            case "books" -> entity instanceof CursedBookEntity;
            case "paimon" -> entity instanceof PaimonEntity;
            case "all" -> entity instanceof CastleSpyEntity
                    || entity instanceof CastleBlacksmithEntity
                    || entity instanceof CursedBookEntity
                    || entity instanceof PaimonEntity;
            default -> false;
        };
    }

    private static int status(CommandSourceStack source, ServerPlayer player) {
        SpySavedData data = SpySavedData.get(player);
        SpyStory.Progress progress = data.story().get(player.getUUID());
        // A progress with no Paimon UUID prints "none".
        String paimon = progress.paimon() == null ? "none" : progress.paimon().toString();
        // The status is sent only to the command source (false), and the command always returns 1.
        source.sendSuccess(() -> Component.literal("SpyStory " + player.getGameProfile().getName()
                + ": step=" + progress.step()
                + ", mercy=" + progress.mercy()
                + ", world=" + data.story().world()
                + ", encounter=" + data.encounterResult()
                + ", paimon=" + paimon), false);
        return 1;
    }

    private static int resetPlayer(CommandSourceStack source, ServerPlayer player) {
        SpySavedData data = SpySavedData.get(player);
        // Only the story memory for this player's UUID is reset, in the data that SpySavedData.get
        // resolves for that player.
        data.resetPlayer(player.getUUID());
        source.sendSuccess(() -> Component.literal("Reset spy quest memory for " + player.getGameProfile().getName() + "."), true);
        return 1;
    }

    private static int resetAll(CommandSourceStack source) {
        SpySavedData data = SpySavedData.get(source.getServer());
        // Stories are reset in the server-wide data and in each scope. Then every loaded,
        // story-bound spy is resynchronised with the data that forEntity picks for it.
        data.resetStory();
        for (UUID scope : CastleNpcContexts.scopes(source.getServer())) {
            SpySavedData.get(source.getServer(), scope).resetStory();
        }
        for (ServerLevel level : source.getServer().getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                // Spies that are not story-bound keep their current state.
                if (entity instanceof CastleSpyEntity spy && spy.storyBound()) {
                    spy.synchronizeStory(SpySavedData.forEntity(spy));
                }
            }
        }
        source.sendSuccess(() -> Component.literal("Reset the all castle-spy stories and encounter state."), true);
        return 1;
    }

    private static int bookZoneCount(CommandSourceStack source) {
        // The number of saved zones is also the command's result value.
        int count = BookZoneSavedData.get(source.getServer()).zones().size();
        source.sendSuccess(
                () -> Component.literal("Persistent cursed-book zones: " + count),
                false
        );
        return count;
    }

    private static int clearBookZones(CommandSourceStack source) {
        BookZoneSavedData data = BookZoneSavedData.get(source.getServer());
        // The count is read before removal, because the removals empty the registry.
        int before = data.zones().size();
        // Removes each zone by key from the snapshot() entries. Only the saved positions are
        // dropped.
        data.snapshot().forEach(zone -> data.remove(zone.getKey()));
        source.sendSuccess(
                () -> Component.literal(
                        "Cleared " + before
                                + " saved cursed-book-zone positions. Existing blocks were not removed."
                ),
                true
        );
        // Returns how many zones existed before the clear.
        return before;
    }
}

/*
 * Runs a per-player dialogue with a friendly Paimon on the server, driven by a JSON graph read
 * from the resource manager on each request. open starts a session at the graph's start node.
 * Client packets then call continueLine for spoken lines, or choose for choice nodes and player
 * replies, and both move forward through advance, which stores the new node id and sends that node
 * with sendNode. Sessions live in a static map keyed by player UUID and are dropped when the
 * dialogue ends, the boss leaves reach, a story choice hands off to the spy dialogue, or
 * endExternalSession is called.
 */
package com.github.prinevo.wrathofpaimon.paimon.frienddialogue;

import com.github.prinevo.wrathofpaimon.paimon.combat.EncounterState;
import com.github.prinevo.wrathofpaimon.paimon.entity.PaimonEntity;
import com.github.prinevo.wrathofpaimon.paimon.frienddialogue.network.FriendNodeS2C;
import com.github.prinevo.wrathofpaimon.paimon.spy.SpyDialogue;
import com.github.prinevo.wrathofpaimon.paimon.spy.SpyQuest;
import com.github.prinevo.wrathofpaimon.paimon.spy.core.SpyStory;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class PaimonFriendDialogueServer {
    /**
     * Resolved through the server resource manager, so the graph comes from the loaded data pack
     * contents rather than a fixed file path.
     */
    private static final ResourceLocation DIALOGUE =
            ResourceLocation.fromNamespaceAndPath("wrathofpaimon", "dialogues/paimon_friend.json");
    private static final Gson GSON = new Gson();
    /**
     * Holds, for each player, the boss and the current node id; open overwrites any earlier entry
     * for the same player.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();

    private PaimonFriendDialogueServer() {
    }

    /**
     * Returns false without touching sessions if the boss is not FRIENDLY or the graph fails to
     * load. A graph without start_node begins at "start". If that node is missing or has type end,
     * sendNode closes the session that was just stored.
     */
    public static boolean open(PaimonEntity boss, ServerPlayer player) {
        if (boss == null || player == null || boss.state() != EncounterState.FRIENDLY) return false;
        JsonObject graph = load(player);
        if (graph == null) return false;
        String start = graph.has("start_node") ? graph.get("start_node").getAsString() : "start";
        SESSIONS.put(player.getUUID(), new Session(boss.getUUID(), boss.getId(), start));
        sendNode(player, boss, graph, start);
        return true;
    }

    /**
     * Moves past a line Paimon speaks. The request is ignored when the session does not match this
     * boss, the current node is not a line, or the line is a player reply, which goes through
     * choose with index 0 instead. A line without next goes to "end", which sendNode turns into a
     * close.
     */
    public static void continueLine(ServerPlayer player, UUID bossUuid) {
        Session session = SESSIONS.get(player.getUUID());
        if (!valid(player, session, bossUuid)) return;
        PaimonEntity boss = boss(player, session);
        if (boss == null) return;
        JsonObject graph = load(player);
        JsonObject node = node(graph, session.nodeId());
        if (node == null || !"line".equals(type(node)) || playerReply(node)) return;
        advance(player, boss, graph, session, node.has("next") ? node.get("next").getAsString() : "end");
    }

    /**
     * The index counts only choices that pass their conditions. It is recomputed here the same way
     * sendNode built the list the client saw, so if conditions changed in between and the index
     * falls out of range, the request is dropped.
     */
    public static void choose(ServerPlayer player, UUID bossUuid, int choiceIndex) {
        Session session = SESSIONS.get(player.getUUID());
        if (!valid(player, session, bossUuid)) return;
        PaimonEntity boss = boss(player, session);
        if (boss == null) return;
        JsonObject graph = load(player);
        JsonObject node = node(graph, session.nodeId());
        if (node == null) return;
        // A player reply is sent as exactly one choice, so only index 0 is accepted.
        if ("line".equals(type(node)) && playerReply(node)) {
            if (choiceIndex != 0) return;
            advance(player, boss, graph, session, node.has("next") ? node.get("next").getAsString() : "end");
            return;
        }
        if (!"choice".equals(type(node)) || !node.has("choices")) return;
        List<JsonObject> available = availableChoices(player, boss, session.nodeId(), node.getAsJsonArray("choices"));
        if (choiceIndex < 0 || choiceIndex >= available.size()) return;
        JsonObject choice = available.get(choiceIndex);
        // Story choices leave this session and pass the player to the spy dialogue; actions listed
        // on them are not run.
        if (SpyDialogue.isStoryChoice(choice)) {
            SESSIONS.remove(player.getUUID());
            SpyDialogue.openPaimon(player, boss);
            return;
        }
        if (choice.has("actions")) executeActions(player, boss, choice.getAsJsonArray("actions"));
        // Actions run before the next node is picked; if afterwards the boss is dead or in a
        // fighting state, the dialogue closes instead of advancing.
        if (!boss.isAlive() || boss.state().fighting()) {
            end(player, boss);
            return;
        }
        String next = choice.has("goto_node") ? choice.get("goto_node").getAsString() : "end";
        advance(player, boss, graph, session, next);
    }

    /**
     * Session is a record, so a new one is stored with the same boss UUID and entity id and only
     * the node id changed.
     */
    private static void advance(ServerPlayer player, PaimonEntity boss, JsonObject graph, Session session, String next) {
        SESSIONS.put(player.getUUID(), new Session(session.bossUuid(), session.bossId(), next));
        sendNode(player, boss, graph, next);
    }

    /**
     * Rejects a packet with no session, one naming a different boss than the session's, or one
     * from a dead or spectating player; the session is kept in these cases.
     */
    private static boolean valid(ServerPlayer player, Session session, UUID bossUuid) {
        return session != null && session.bossUuid().equals(bossUuid)
                && player.isAlive() && !player.isSpectator();
    }

    /**
     * Looks the boss up by UUID in the player's current level. If it is gone, dead or farther than
     * 14 blocks (compared squared, so beyond 196), the session is dropped and null returned.
     */
    private static PaimonEntity boss(ServerPlayer player, Session session) {
        Entity entity = player.serverLevel().getEntity(session.bossUuid());
        if (!(entity instanceof PaimonEntity boss)
                || !boss.isAlive()
                || player.distanceToSqr(boss) > 14.0D * 14.0D) {
            SESSIONS.remove(player.getUUID());
            return null;
        }
        return boss;
    }

    /**
     * Reads and parses the file on every call, so a resource reload takes effect at the next step
     * of an open session. Any read or parse error is printed and yields null, which open treats as
     * failure and node treats as a missing node.
     */
    private static JsonObject load(ServerPlayer player) {
        try {
            Resource resource = player.server.getResourceManager().getResource(DIALOGUE).orElse(null);
            if (resource == null) return null;
            try (var reader = new InputStreamReader(resource.open(), StandardCharsets.UTF_8)) {
                return GSON.fromJson(reader, JsonObject.class);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Null when the graph did not load, has no nodes object, or lacks this id.
     */
    private static JsonObject node(JsonObject graph, String id) {
        if (graph == null || !graph.has("nodes")) return null;
        JsonObject nodes = graph.getAsJsonObject("nodes");
        return nodes.has(id) ? nodes.getAsJsonObject(id) : null;
    }

    /**
     * A node without a type counts as end.
     */
    private static String type(JsonObject node) {
        return node.has("type") ? node.get("type").getAsString() : "end";
    }

    // A line node whose sprite is "x" is spoken by the player and shown as a single choice.
    private static boolean playerReply(JsonObject node) {
        if (!"line".equals(type(node)) || !node.has("line")) return false;
        JsonObject line = node.getAsJsonObject("line");
        return line.has("sprite") && "x".equals(line.get("sprite").getAsString());
    }

    /**
     * A missing node or an end node closes the dialogue. For a player reply, the line text moves
     * from the speech field into the single choice label, and rich regions are cleared because
     * they index into the speech text. A choice node lists its filtered choices in order, using
     * "..." for one without literal; other node types send no choices.
     */
    private static void sendNode(ServerPlayer player, PaimonEntity boss, JsonObject graph, String id) {
        JsonObject node = node(graph, id);
        if (node == null || "end".equals(type(node))) {
            end(player, boss);
            return;
        }
        JsonObject line = node.has("line") ? node.getAsJsonObject("line") : new JsonObject();
        String literal = line.has("literal") ? line.get("literal").getAsString() : "";
        List<FriendNodeS2C.Rich> rich = parseRich(line);
        List<String> choices = new ArrayList<>();
        if (playerReply(node)) {
            literal = "";
            rich = List.of();
            choices.add(line.has("literal") ? line.get("literal").getAsString() : "");
        } else if ("choice".equals(type(node)) && node.has("choices")) {
            for (JsonObject choice : availableChoices(player, boss, id, node.getAsJsonArray("choices"))) {
                choices.add(choice.has("literal") ? choice.get("literal").getAsString() : "...");
            }
        }
        // The last argument false marks a live node; end sends true with empty fields.
        PaimonFriendDialogueNetwork.channel().sendTo(new FriendNodeS2C(
                boss.getUUID(), boss.getId(), id, literal, rich, choices, false
        ), player);
    }

    /**
     * The session is removed before the client is told, so later continue or choose packets for it
     * fail valid.
     */
    private static void end(ServerPlayer player, PaimonEntity boss) {
        SESSIONS.remove(player.getUUID());
        PaimonFriendDialogueNetwork.channel().sendTo(new FriendNodeS2C(
                boss.getUUID(), boss.getId(), "", "", List.of(), List.of(), true
        ), player);
    }

    /**
     * Keeps the choices whose conditions pass, in array order. On the node with id "hub", if none
     * of them is already a story choice, one built choice is appended from spy story progress. The
     * first kind needs the world not DEAD, step PAIMON_SPARED and mercy SPARED; the second needs
     * step SPY_DEAD. Being appended last, it gets index size minus one in both sendNode and
     * choose.
     */
    private static List<JsonObject> availableChoices(ServerPlayer player, PaimonEntity boss, String nodeId, JsonArray choices) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement element : choices) {
            JsonObject choice = element.getAsJsonObject();
            if (conditionsMet(player, boss, choice.has("conditions") ? choice.getAsJsonArray("conditions") : null)) out.add(choice);
        }
        if ("hub".equals(nodeId) && out.stream().noneMatch(SpyDialogue::isStoryChoice)) {
            SpyStory story = SpyQuest.data(player).story();
            SpyStory.Progress progress = story.get(player.getUUID());
            if (story.world() != SpyStory.WorldState.DEAD && progress.step() == SpyStory.Step.PAIMON_SPARED && progress.mercy() == SpyStory.Mercy.SPARED) {
                out.add(storyChoice("I need to tell you about the Cult attendant."));
            } else if (progress.step() == SpyStory.Step.SPY_DEAD) {
                out.add(storyChoice("About the attendant..."));
            }
        }
        return out;
    }

    /**
     * Built in the same shape as a JSON choice, pointing at wop_spy_story with an empty action
     * list.
     */
    private static JsonObject storyChoice(String literal) {
        JsonObject choice = new JsonObject();
        choice.addProperty("literal", literal);
        choice.addProperty("goto_node", "wop_spy_story");
        choice.add("actions", new JsonArray());
        return choice;
    }

    /**
     * Every condition must hold, and a null array passes. has_item compares the item's total
     * inventory count with count, default 1. Types starting with spy_quest_ go to
     * SpyDialogue.condition. Any other type, including a missing one, passes.
     */
    private static boolean conditionsMet(ServerPlayer player, PaimonEntity boss, JsonArray conditions) {
        if (conditions == null) return true;
        for (JsonElement element : conditions) {
            JsonObject condition = element.getAsJsonObject();
            String conditionType = condition.has("type") ? condition.get("type").getAsString() : "";
            if ("has_item".equals(conditionType)) {
                ResourceLocation id = ResourceLocation.parse(condition.get("id").getAsString());
                int count = condition.has("count") ? condition.get("count").getAsInt() : 1;
                if (player.getInventory().countItem(BuiltInRegistries.ITEM.get(id)) < count) return false;
            } else if (conditionType.startsWith("spy_quest_") && !SpyDialogue.condition(player, boss, conditionType)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Runs actions in array order; unknown types are skipped. run_command matches only the two
     * paimon_spar strings and calls the boss directly, starting the spar in normal or hard mode;
     * any other command string does nothing.
     */
    private static void executeActions(ServerPlayer player, PaimonEntity boss, JsonArray actions) {
        for (JsonElement element : actions) {
            JsonObject action = element.getAsJsonObject();
            String actionType = action.has("type") ? action.get("type").getAsString() : "";
            if ("take_item".equals(actionType)) {
                ResourceLocation id = ResourceLocation.parse(action.get("id").getAsString());
                int count = action.has("count") ? action.get("count").getAsInt() : 1;
                remove(player, BuiltInRegistries.ITEM.get(id), count);
            } else if ("give_item".equals(actionType)) {
                ResourceLocation id = ResourceLocation.parse(action.get("id").getAsString());
                int count = action.has("count") ? action.get("count").getAsInt() : 1;
                ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(id), count);
                // If the inventory add reports failure, the stack is dropped at the player.
                if (!player.getInventory().add(stack)) player.drop(stack, false);
            } else if ("run_command".equals(actionType) && action.has("command")) {
                String command = action.get("command").getAsString();
                if ("paimon_spar normal".equals(command)) boss.startFriendlySpar(player, false);
                else if ("paimon_spar hard".equals(command)) boss.startFriendlySpar(player, true);
            }
        }
    }

    /**
     * Shrinks matching stacks slot by slot until count is taken. For example, count 5 against
     * stacks of 3 and 4 takes 3, then 2, leaving 2. With fewer items held it takes what there is
     * and reports nothing.
     */
    private static void remove(ServerPlayer player, Item item, int count) {
        int remaining = count;
        for (int i = 0; i < player.getInventory().getContainerSize() && remaining > 0; i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (!stack.is(item)) continue;
            int take = Math.min(remaining, stack.getCount());
            stack.shrink(take);
            remaining -= take;
        }
        player.getInventory().setChanged();
    }

    /**
     * start defaults to 0, end to start (an empty region) and color to #FFFFFF. Effects are joined
     * with commas, so ["wave","shake"] becomes "wave,shake", and no effects gives an empty string.
     */
    private static List<FriendNodeS2C.Rich> parseRich(JsonObject line) {
        List<FriendNodeS2C.Rich> out = new ArrayList<>();
        if (!line.has("rich_regions")) return out;
        for (JsonElement element : line.getAsJsonArray("rich_regions")) {
            JsonObject r = element.getAsJsonObject();
            int start = r.has("start") ? r.get("start").getAsInt() : 0;
            int end = r.has("end") ? r.get("end").getAsInt() : start;
            String color = r.has("color") ? r.get("color").getAsString() : "#FFFFFF";
            String effect = "";
            if (r.has("effects") && r.getAsJsonArray("effects").size() > 0) {
                List<String> effects = new ArrayList<>();
                for (JsonElement fx : r.getAsJsonArray("effects")) effects.add(fx.getAsString());
                effect = String.join(",", effects);
            }
            out.add(new FriendNodeS2C.Rich(start, end, color, effect));
        }
        return out;
    }

    /**
     * Lets other code drop a player's session without sending a close packet; a null player is
     * ignored.
     */
    public static void endExternalSession(ServerPlayer player) {
        if (player != null) SESSIONS.remove(player.getUUID());
    }

    /**
     * bossId is the entity's numeric id, carried so each packet can name the boss by both UUID and
     * id.
     */
    private record Session(UUID bossUuid, int bossId, String nodeId) {
    }
}

/*
 * Runs the castle wizard's paged conversation on the server and drives the signet quest through
 * it. open checks that the player can talk to the wizard, then tests the quest state in a fixed
 * order: missing integration, unmet prerequisites, already claimed, bound elsewhere, no signet,
 * then the signet's stage. It picks one script line, fills its placeholders and sends the first
 * page. Each page sent stores a per-player Ticket in TICKETS, and choose uses up that ticket to
 * send the next page or close. Script text is read from a JSON resource on every lookup, with
 * fallback text when the file or key is missing.
 */
package com.github.prinevo.wrathofpaimon.paimon.familiar;

import com.github.prinevo.wrathofpaimon.finish.WizardPages;
import com.github.prinevo.wrathofpaimon.finish.WizardRequirements;
import com.github.prinevo.wrathofpaimon.finish.WopAudio;
import com.github.prinevo.wrathofpaimon.finish.npc.CastleNpcContexts;
import com.github.prinevo.wrathofpaimon.paimon.frienddialogue.PaimonFriendDialogueNetwork;
import com.github.prinevo.wrathofpaimon.paimon.frienddialogue.PaimonFriendDialogueServer;
import com.github.prinevo.wrathofpaimon.paimon.frienddialogue.network.FriendNodeS2C;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

@EventBusSubscriber(modid = "wrathofpaimon")
public final class WizardDialogue {
    /**
     * Put in front of each page's random nonce to form the node id sent to the client.
     */
    public static final String PREFIX = "familiar_wizard:";
    private static final ResourceLocation SCRIPT = ResourceLocation.fromNamespaceAndPath(
        "wrathofpaimon",
        "dialogues/castle_wizard.json"
    );
    private static final Gson GSON = new Gson();
    /**
     * Holds at most one pending page per player, because each new page overwrites the player's
     * previous ticket.
     */
    private static final Map<UUID, Ticket> TICKETS = new HashMap<>();

    private WizardDialogue() {}

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Drops the pending page so a late reply after rejoining cannot advance it.
        TICKETS.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void stop(ServerStoppedEvent event) {
        // The map is static, so clearing it here keeps tickets from one server run out of the next
        // one in the same JVM.
        TICKETS.clear();
    }

    public static void open(ServerPlayer player, CastleWizardEntity wizard) {
        if (!valid(player, wizard)) return;
        CastleNpcContexts.select(player, wizard);
        PaimonFriendDialogueServer.endExternalSession(player);
        FamiliarProgressData progress = FamiliarProgressData.get(player.server);
        FamiliarProgress.Status status = FamiliarProgress.refresh(player);
        List<String> missingCult = CultAzazelBridge.missingRequirements();
        // The integration check runs first, so a missing Cult dependency is reported even when
        // prerequisites are also unmet; two missing entries arrive as "a, b".
        if (!missingCult.isEmpty()) {
            show(player, wizard, "integration_missing", Map.of(
                "integration", String.join(", ", missingCult)
            ));
            return;
        }
        if (!status.ready()) {
            show(player, wizard, "prerequisites_missing", Map.of(
                "missing", WizardRequirements.missing(player, status)
            ));
            return;
        }
        // Prefer a signet already tied to this wizard; otherwise adopt an unbound signet that has
        // no source wizard yet and tie it here.
        ItemStack signet = FamiliarManager.signetFromWizard(player, wizard.getUUID());
        if (signet.isEmpty()) {
            ItemStack unassigned = FamiliarManager.unboundSignet(player);
            if (!unassigned.isEmpty() && FamiliarSignetItem.sourceWizard(unassigned) == null) {
                FamiliarSignetItem.assignSourceWizard(unassigned, wizard.getUUID());
                signet = unassigned;
                player.getInventory().setChanged();
            }
        }
        // Checked before a signet is handed out, so a player who finished with this wizard never
        // gets a second one; the reply depends on whether the bound signet is still held.
        if (progress.claimed(wizard.getUUID(), player.getUUID())) {
            if (!signet.isEmpty() && FamiliarSignetItem.isBound(signet)) {
                show(player, wizard, "already_claimed_bound", Map.of());
            } else {
                show(player, wizard, "already_claimed_lost", Map.of());
            }
            return;
        }
        // Reached only with no signet from this wizard: a bound signet from elsewhere stops a new
        // quest from starting.
        if (signet.isEmpty() && !FamiliarManager.boundSignet(player).isEmpty()) {
            show(player, wizard, "already_bound", Map.of());
            return;
        }
        if (signet.isEmpty()) {
            // getFreeSlot gives a negative index when no empty slot exists, so the signet is only
            // added when there is room for it.
            if (player.getInventory().getFreeSlot() < 0) {
                show(player, wizard, "inventory_full", Map.of());
                return;
            }
            signet = FamiliarSignetItem.empty(wizard.getUUID());
            player.getInventory().add(signet);
            player.getInventory().setChanged();
            show(player, wizard, "quest_start", Map.of());
            return;
        }
        // Recompute the stage from the signet's recorded souls and kills before reading it.
        FamiliarSignetItem.refreshStage(signet);
        if (FamiliarSignetItem.stage(signet) == FamiliarSignetItem.Stage.EMPTY) {
            show(player, wizard, "task_one", Map.of(
                "task", taskOneMissing(signet)
            ));
            return;
        }
        if (FamiliarSignetItem.stage(signet) == FamiliarSignetItem.Stage.SATED) {
            Item stick = CultAzazelBridge.manipulatorStick();
            // A null stick from the bridge counts the same as not carrying one, giving slot -1 and
            // the task_two line.
            int stickSlot = stick == null ? -1 : findOne(player, stick);
            if (stickSlot < 0) {
                show(player, wizard, "task_two", Map.of());
                return;
            }
            ItemStack finished = FamiliarSignetItem.finish(signet, true);
            java.util.UUID binding = FamiliarSignetItem.binding(finished);
            // The stick is taken only after a binding exists and the finished signet has replaced
            // the old one.
            if (binding != null && FamiliarManager.replace(player, signet, finished)) {
                ItemStack payment = player.getInventory().getItem(stickSlot);
                // The slot is read again after the replace; if it no longer holds the stick, the
                // original signet is put back and nothing is used up.
                if (payment.is(stick)) {
                    payment.shrink(1);
                    player.getInventory().setChanged();
                    player.containerMenu.broadcastChanges();
                    // The claim is recorded only after payment, so a failed finish leaves the
                    // player able to try again.
                    progress.claim(wizard.getUUID(), player.getUUID());
                    FamiliarManager.ensure(player, finished);
                    MothFamiliarEntity moth = FamiliarManager.main(player.server, binding);
                    if (moth != null) moth.triggerSpecial(48);
                    // The effect is centred 2.2 blocks above the player, and the moth id is -1
                    // when no main familiar was found.
                    FamiliarNetwork.sendSpecial(
                        player.serverLevel(),
                        FamiliarNetwork.SpecialKind.BIND,
                        player.getId(),
                        moth == null ? -1 : moth.getId(),
                        player.position().add(0.0D, 2.2D, 0.0D)
                    );
                    show(player, wizard, "finished", Map.of());
                    return;
                }
                FamiliarManager.replace(player, finished, signet);
                show(player, wizard, "finish_failed", Map.of());
                return;
            }
            show(player, wizard, "finish_failed", Map.of());
            return;
        }
        // Any other stage gets the generic awake line.
        show(player, wizard, "awake", Map.of());
    }

    /**
     * Builds one line per unmet task, joined by newlines, or "nothing" when all are met; with 37
     * kills the last line reads "Kill 63 more Cult fighters with the Signet. You have 37/100.".
     */
    private static String taskOneMissing(ItemStack stack) {
        java.util.List<String> missing = new java.util.ArrayList<>();
        if (!FamiliarSignetItem.powerfulSoul(stack)) {
            missing.add("Defeat a mob with more than 200 maximum HP and collect its soul with the Signet.");
        }
        for (String boss : CultAzazelBridge.requiredBossIds()) {
            if (!FamiliarSignetItem.bossSoul(stack, boss)) {
                missing.add("Defeat " + CultAzazelBridge.bossLabel(boss).replace(" Soul", "")
                    + " and collect its soul with the Signet.");
            }
        }
        int kills = FamiliarSignetItem.cultKills(stack);
        if (kills < 100) {
            missing.add("Kill " + (100 - kills)
                + " more Cult fighters with the Signet. You have " + kills
                + "/100.");
        }
        return missing.isEmpty() ? "nothing" : String.join("\n", missing);
    }

    /**
     * Scans every slot of the inventory container and returns the first index holding the item, or
     * -1.
     */
    private static int findOne(ServerPlayer player, Item item) {
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            if (player.getInventory().getItem(i).is(item)) return i;
        }
        return -1;
    }

    /**
     * The ticket is removed before any check, so each reply uses it up whether or not it is
     * accepted. Only choice 0 is accepted because each page offers a single label, and source,
     * nonce and expiry must all match.
     */
    public static void choose(ServerPlayer player, UUID source, UUID id, int choice) {
        Ticket ticket = TICKETS.remove(player.getUUID());
        if (choice != 0 || ticket == null || !ticket.source().equals(source)
            || !ticket.nonce().equals(id)
            || ticket.expires() < player.server.overworld().getGameTime()) return;
        Entity entity = player.serverLevel().getEntity(source);
        // If the wizard is gone, changed level or is out of range, nothing is sent and the
        // dialogue simply stops.
        if (entity instanceof CastleWizardEntity wizard && valid(player, wizard)) {
            if (ticket.page() + 1 < ticket.pages().size()) {
                showPage(player, wizard, ticket.pages(), ticket.page() + 1);
            } else {
                close(player, wizard);
            }
        }
    }

    /**
     * Distances are compared squared: a 12-block radius means distanceToSqr at most 144.
     */
    private static boolean valid(ServerPlayer player, CastleWizardEntity wizard) {
        return wizard != null && wizard.isAlive() && wizard.level() == player.level()
            && player.isAlive() && !player.isSpectator()
            && player.distanceToSqr(wizard) <= 12.0D * 12.0D;
    }

    private static void show(
        ServerPlayer player,
        CastleWizardEntity wizard,
        String name,
        Map<String, String> replacements
    ) {
        // Each {key} placeholder is replaced literally; keys absent from the map stay in the text
        // unchanged.
        String raw = line(player, name);
        for (Map.Entry<String, String> entry : replacements.entrySet()) {
            raw = raw.replace("{" + entry.getKey() + "}", entry.getValue());
        }
        showPage(player, wizard, WizardPages.split(raw), 0);
    }

    private static void showPage(
        ServerPlayer player,
        CastleWizardEntity wizard,
        java.util.List<String> pages,
        int index
    ) {
        String text = pages.get(index);
        // The label is NEXT while more pages follow and CONTINUE on the last; for three pages,
        // indexes 0 and 1 show NEXT and index 2 shows CONTINUE.
        String label = choice(player, index + 1 < pages.size() ? "NEXT" : "CONTINUE");
        UUID id = UUID.randomUUID();
        // The expiry is 2400 ticks after overworld game time, which choose checks against, so the
        // clock is the same in every dimension.
        TICKETS.put(player.getUUID(), new Ticket(
            wizard.getUUID(),
            id,
            player.server.overworld().getGameTime() + 2400L,
            pages,
            index
        ));
        wizard.talk();
        WopAudio.privateCue(player, "dialogue");
        PaimonFriendDialogueNetwork.channel().sendTo(new FriendNodeS2C(
            wizard.getUUID(),
            wizard.getId(),
            PREFIX + id,
            text,
            java.util.List.of(),
            java.util.List.of(label),
            false
        ), player);
    }

    /**
     * Looks up lines.key in the script; a missing file or key logs an error and returns a generic
     * retry line.
     */
    private static String line(ServerPlayer player, String key) {
        JsonObject script = load(player);
        if (script != null && script.has("lines") && script.getAsJsonObject("lines").has(key)) {
            return script.getAsJsonObject("lines").get(key).getAsString();
        }
        LogUtils.getLogger().error("Missing Wizard dialogue line {}", key);
        return "The binding is not ready. Try speaking to me again.";
    }

    /**
     * Falls back to "Continue" without logging when the label is missing.
     */
    private static String choice(ServerPlayer player, String key) {
        JsonObject script = load(player);
        if (script != null && script.has("choices")
            && script.getAsJsonObject("choices").has(key)) {
            return script.getAsJsonObject("choices").get(key).getAsString();
        }
        return "Continue";
    }

    /**
     * Parses the resource again on every call; it returns null when the resource is absent or on
     * any read or parse error, which is logged.
     */
    private static JsonObject load(ServerPlayer player) {
        try {
            Resource resource = player.server.getResourceManager().getResource(SCRIPT).orElse(null);
            if (resource == null) return null;
            try (InputStreamReader reader = new InputStreamReader(
                resource.open(), StandardCharsets.UTF_8)) {
                return GSON.fromJson(reader, JsonObject.class);
            }
        } catch (Exception exception) {
            LogUtils.getLogger().error("Unable to load Castle Wizard dialogue", exception);
            return null;
        }
    }

    /**
     * Sends an empty node with the final flag set, used after the last page has been acknowledged.
     */
    private static void close(ServerPlayer player, CastleWizardEntity wizard) {
        PaimonFriendDialogueNetwork.channel().sendTo(new FriendNodeS2C(
            wizard.getUUID(),
            wizard.getId(),
            "",
            "",
            java.util.List.of(),
            java.util.List.of(),
            true
        ), player);
    }

    /**
     * The pending page for one player: which wizard sent it, the nonce the reply must echo, the
     * expiry game time, the full page list and the current page index.
     */
    private record Ticket(
        UUID source,
        UUID nonce,
        long expires,
        java.util.List<String> pages,
        int page
    ) {}
}

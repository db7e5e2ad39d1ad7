package com.github.prinevo.wrathofpaimon.paimon.spy.client;

import com.github.prinevo.wrathofpaimon.paimon.familiar.CastleWizardEntity;
import com.github.prinevo.wrathofpaimon.paimon.familiar.FamiliarNetwork;
import com.github.prinevo.wrathofpaimon.paimon.frienddialogue.network.FriendNodeS2C;
import com.github.prinevo.wrathofpaimon.paimon.spy.CastleSpyEntity;
import com.github.prinevo.wrathofpaimon.paimon.spy.SpyNetwork;
import com.github.prinevo.wrathofpaimon.paimon.spy.blacksmith.CastleBlacksmithEntity;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;

/** Client-only dialogue metadata and response forwarding for spy, blacksmith and wizard nodes. */
public final class SpyDialogueClient {
    private SpyDialogueClient() {
    }

    /** Forwards a spy quest or familiar wizard response. Returns {@code false} for other nodes. */
    public static boolean forward(FriendNodeS2C packet, int selectedChoice, boolean closeOnly) {
        // The wizard prefix is checked before the spy prefix. Both lead to the same choice
        // encoding.
        if (packet.nodeId().startsWith("familiar_wizard:")) {
            try {
                UUID nonce = UUID.fromString(
                        packet.nodeId().substring("familiar_wizard:".length()));
                FamiliarNetwork.channel().sendToServer(new FamiliarNetwork.WizardChoice(
                        packet.bossUuid(), nonce, closeOnly ? -1
                        : packet.choices().isEmpty() ? 0 : selectedChoice));
            } catch (IllegalArgumentException ignored) {
            }
            return true;
        }
        if (!packet.nodeId().startsWith("spy_quest:")) return false;
        try {
            UUID nonce = UUID.fromString(
                    packet.nodeId().substring("spy_quest:".length()));
            SpyNetwork.channel().sendToServer(new SpyNetwork.Choice(
                    packet.bossUuid(), nonce, closeOnly ? -1
                    : packet.choices().isEmpty() ? 0 : selectedChoice));
        } catch (IllegalArgumentException ignored) {
        }
        return true;
    }

    /** Whether the speaker is a castle spy, blacksmith or wizard entity loaded in the client level. */
    public static boolean spySpeaker(FriendNodeS2C packet) {
        ClientLevel level = Minecraft.getInstance().level;
        // The entity is looked up by bossId. It must be loaded in the client level, otherwise the
        // result is false.
        return level != null && (level.getEntity(packet.bossId()) instanceof CastleSpyEntity
                || level.getEntity(packet.bossId()) instanceof CastleBlacksmithEntity
                || level.getEntity(packet.bossId()) instanceof CastleWizardEntity);
    }

    /** The speaker's display name, or "Paimon" when the speaker is not such an entity. */
    public static Component title(FriendNodeS2C packet) {
        ClientLevel level = Minecraft.getInstance().level;
        // level is non-null here, because spySpeaker returned true only with a loaded level.
        return spySpeaker(packet) ? level.getEntity(packet.bossId()).getDisplayName()
                : Component.literal("Paimon");
    }
}

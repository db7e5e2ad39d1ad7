// Stand-in for the game's entity selector: a parsed player name, @s or @p, resolved against the command's source when the command runs.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

public class EntitySelector {
    /**
     * This is a fixed English message, where the game builds it from a translation key.
     */
    public static final SimpleCommandExceptionType NO_PLAYERS_FOUND =
        new SimpleCommandExceptionType(new LiteralMessage("No player was found"));

    /** 's' (the source itself), 'p' (the nearest player), or 0 for a player name. */
    private final char type;
    private final String playerName;

    private EntitySelector(char type, String playerName) {
        this.type = type;
        this.playerName = playerName;
    }

    public static EntitySelector self() {
        return new EntitySelector('s', null);
    }

    public static EntitySelector nearestPlayer() {
        return new EntitySelector('p', null);
    }

    public static EntitySelector named(String playerName) {
        return new EntitySelector((char) 0, playerName);
    }

    public ServerPlayer findSinglePlayer(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer found = switch (type) {
            case 's' -> source.getEntity() instanceof ServerPlayer player ? player : null;
            case 'p' -> nearest(source);
            default -> byName(source);
        };
        if (found == null) {
            throw NO_PLAYERS_FOUND.create();
        }
        return found;
    }

    private ServerPlayer byName(CommandSourceStack source) {
        for (ServerPlayer player : source.getServer().getPlayers()) {
            if (player.getGameProfile().getName().equalsIgnoreCase(playerName)) {
                return player;
            }
        }
        return null;
    }

    /** The living player in the source's level nearest to where the command runs. */
    private static ServerPlayer nearest(CommandSourceStack source) {
        Vec3 at = source.getPosition();
        ServerPlayer best = null;
        double bestDistance = Double.MAX_VALUE;
        for (ServerPlayer player : source.getServer().getPlayers()) {
            if (player.level() != source.getLevel() || !player.isAlive()) {
                continue;
            }
            double distance = player.position().distanceToSqr(at);
            if (distance < bestDistance) {
                best = player;
                bestDistance = distance;
            }
        }
        return best;
    }

    @Override
    public String toString() {
        return type == 0 ? playerName : "@" + type;
    }
}

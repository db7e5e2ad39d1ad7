// Stand-in for Minecraft's integrated server: its levels in a world folder, the server config, commands and players.
package net.minecraft.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModLoader;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MinecraftServer {
    private static final Logger LOGGER = LoggerFactory.getLogger(MinecraftServer.class);
    /** The player's permission level: an operator. */
    public static final int OPERATOR = 2;

    private final Path worldDir;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Commands commands = new Commands();

    public MinecraftServer(Path worldDir) {
        this.worldDir = worldDir;
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD));
        try {
            loadServerConfigs();
            for (ServerLevel level : levels.values()) {
                Path file = levelFile(level);
                if (Files.exists(file)) {
                    try (InputStream in = Files.newInputStream(file)) {
                        level.load(NbtIo.readCompressed(in, NbtAccounter.unlimitedHeap()));
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher()));
    }

    /** Each mod's SERVER config is read from the world's serverconfig folder. */
    private void loadServerConfigs() throws IOException {
        for (ModContainer mod : ModLoader.getMods()) {
            for (ModConfig config : mod.getConfigs()) {
                if (config.type() == ModConfig.Type.SERVER) {
                    Path file = worldDir.resolve("serverconfig").resolve(config.fileName());
                    config.spec().load(file);
                    LOGGER.info("Loaded server config {}{}", file, Files.exists(file) ? "" : " (absent: defaults)");
                }
            }
        }
    }

    private Path levelFile(ServerLevel level) {
        var id = level.dimension().location();
        return worldDir.resolve("dimensions").resolve(id.getNamespace()).resolve(id.getPath()).resolve("level.dat");
    }

    public Path getWorldPath() {
        return worldDir;
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public Commands getCommands() {
        return commands;
    }

    public CommandSourceStack createCommandSourceStack(ServerPlayer player) {
        return new CommandSourceStack(this, player.serverLevel(), player, OPERATOR);
    }

    /** The one player joins the overworld at its spawn, on the ground. */
    public ServerPlayer addPlayer() {
        ServerLevel level = overworld();
        ServerPlayer player = new ServerPlayer(this, level);
        player.setPos(0.5, Level.GROUND, 0.5);
        level.players().add(player);
        players.add(player);
        return player;
    }

    public void tickServer() {
        levels.values().forEach(ServerLevel::tick);
    }

    public void saveAll() {
        try {
            for (ServerLevel level : levels.values()) {
                Path file = levelFile(level);
                Files.createDirectories(file.getParent());
                try (OutputStream out = Files.newOutputStream(file)) {
                    NbtIo.writeCompressed(level.save(), out);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}

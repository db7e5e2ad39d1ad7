// Stand-in for the game's integrated server: its levels in a world folder, the server config, commands, players and ticks.
package net.minecraft.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ClassPathResourceManager;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModLoader;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PayloadChannels;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MinecraftServer {
    private static final Logger LOGGER = LoggerFactory.getLogger(MinecraftServer.class);
    /** The player's permission level: an operator. */
    public static final int OPERATOR = 2;

    private final Path worldDir;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList();
    private final Commands commands = new Commands();
    private final ResourceManager resourceManager;
    private final StructureTemplateManager structureManager;
    private int tickCount;
    private Difficulty difficulty = Difficulty.NORMAL;

    public MinecraftServer(Path worldDir) {
        this.worldDir = worldDir;
        this.resourceManager = new ClassPathResourceManager(ClassPathResourceManager.DATA, ClassPathResourceManager.class.getClassLoader(), worldDir.resolve("datapacks"));
        this.structureManager = new StructureTemplateManager(resourceManager, worldDir.resolve("generated"));
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD, worldDir));
        try {
            loadDimensions();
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
        // The game posts RegisterCommandsEvent each time it builds its command tree, including on
        // /reload. This stub posts it once, when the server is constructed.
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher()));
    }

    /**
     * A level for each dimension of the data (data/<ns>/dimension/<name>.json), empty unless its generator is
     * minecraft:flat: then its layers stand from the bottom (min_y) of its dimension type up.
     */
    private void loadDimensions() throws IOException {
        for (var file : resourceManager.listResources("dimension", id -> id.getPath().endsWith(".json")).entrySet()) {
            String path = file.getKey().getPath();
            ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION,
                ResourceLocation.fromNamespaceAndPath(file.getKey().getNamespace(), path.substring("dimension/".length(), path.length() - ".json".length())));
            if (levels.containsKey(key)) {
                continue;
            }
            ServerLevel level = new ServerLevel(this, key, levelFolder(key));
            JsonObject dimension = json(file.getValue());
            JsonObject generator = dimension.getAsJsonObject("generator");
            if (generator != null && generator.get("type").getAsString().equals("minecraft:flat")) {
                ResourceLocation type = ResourceLocation.parse(dimension.get("type").getAsString());
                JsonObject dimensionType = json(resourceManager.getResourceOrThrow(
                    ResourceLocation.fromNamespaceAndPath(type.getNamespace(), "dimension_type/" + type.getPath() + ".json")));
                List<BlockState> layers = new ArrayList<>();
                for (JsonElement layer : generator.getAsJsonObject("settings").getAsJsonArray("layers")) {
                    Block block = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(layer.getAsJsonObject().get("block").getAsString()));
                    for (int i = 0; i < layer.getAsJsonObject().get("height").getAsInt(); i++) {
                        layers.add(block.defaultBlockState());
                    }
                }
                level.setFlatLayers(dimensionType.get("min_y").getAsInt(), layers);
            }
            levels.put(key, level);
        }
    }

    private static JsonObject json(Resource resource) throws IOException {
        try (Reader reader = new InputStreamReader(resource.open(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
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

    private Path levelFolder(ResourceKey<Level> dimension) {
        var id = dimension.location();
        // The game stores the nether in DIM-1 and the end in DIM1. This stub puts every dimension
        // other than the overworld under dimensions/<namespace>/<path>.
        return dimension == Level.OVERWORLD ? worldDir : worldDir.resolve("dimensions").resolve(id.getNamespace()).resolve(id.getPath());
    }

    private Path levelFile(ServerLevel level) {
        // The game keeps a single level.dat at the world root and keeps chunk blocks in region
        // files. Here each dimension folder gets its own level.dat, written from ServerLevel.save.
        return levelFolder(level.dimension()).resolve("level.dat");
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

    public PlayerList getPlayerList() {
        return playerList;
    }

    public List<ServerPlayer> getPlayers() {
        return playerList.getPlayers();
    }

    public Commands getCommands() {
        return commands;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public StructureTemplateManager getStructureManager() {
        return structureManager;
    }

    public RegistryAccess registryAccess() {
        return RegistryAccess.INSTANCE;
    }

    public int getTickCount() {
        return tickCount;
    }

    /** The world's difficulty, which every level reports (not saved: a new start is Normal). */
    public Difficulty getDifficulty() {
        return difficulty;
    }

    public void setDifficulty(Difficulty difficulty) {
        this.difficulty = difficulty;
    }

    /** The one player is an operator. */
    public int getProfilePermissions(GameProfile profile) {
        // Every profile gets level 2 here. The game reads the ops list instead, and a player who
        // is not an operator gets 0.
        return OPERATOR;
    }

    public CommandSourceStack createCommandSourceStack(ServerPlayer player) {
        return new CommandSourceStack(this, player.serverLevel(), player, getProfilePermissions(player.getGameProfile()));
    }

    /** The one player joins at the saved place, else at the overworld's spawn on the ground. */
    public ServerPlayer addPlayer(String name) {
        GameProfile profile = new GameProfile(Player.offlineId(name), name);
        ServerPlayer player = new ServerPlayer(this, overworld(), profile);
        // In the game a new player starts at the level's spawn point. This stub always uses the
        // column x 0.5, z 0.5 at Level.GROUND.
        player.setPos(0.5, Level.GROUND, 0.5);
        Path file = worldDir.resolve("playerdata").resolve(profile.getId() + ".dat");
        if (Files.exists(file)) {
            try (InputStream in = Files.newInputStream(file)) {
                CompoundTag tag = NbtIo.readCompressed(in, NbtAccounter.unlimitedHeap());
                ServerLevel level = levels.get(ResourceKey.create(net.minecraft.core.registries.Registries.DIMENSION,
                    net.minecraft.resources.ResourceLocation.parse(tag.getString("Dimension"))));
                player.setLevel(level == null ? overworld() : level);
                player.load(tag);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        player.serverLevel().addDuringTeleport(player);
        playerList.getPlayers().add(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        return player;
    }

    /**
     * The game's respawn: a new player object for the profile at the overworld's spawn, which mods fill from the old
     * one (PlayerEvent.Clone; after a death the old inventory was dropped with it), then PlayerRespawnEvent.
     */
    public ServerPlayer respawn(ServerPlayer old) {
        boolean wasDeath = !old.isAlive();
        old.serverLevel().removePlayerImmediately(old);
        playerList.getPlayers().remove(old);
        ServerPlayer fresh = new ServerPlayer(this, overworld(), old.getGameProfile());
        fresh.setId(old.getId());
        // The game respawns the player at a saved bed or respawn anchor when one is set, and it
        // applies the keepInventory rule. Neither is consulted here.
        fresh.setPos(0.5, Level.GROUND, 0.5);
        // The connection goes over to the new player before the events, so what they send reaches the client.
        if (PayloadChannels.connected() == old) {
            PayloadChannels.connect(fresh);
        }
        if (!wasDeath) {
            fresh.getInventory().replaceWith(old.getInventory());
        }
        NeoForge.EVENT_BUS.post(new PlayerEvent.Clone(fresh, old, wasDeath));
        overworld().addDuringTeleport(fresh);
        playerList.getPlayers().add(fresh);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(fresh));
        return fresh;
    }

    public void tickServer() {
        tickCount++;
        levels.values().forEach(ServerLevel::tick);
        // NeoForge posts ServerTickEvent.Pre before the levels tick and ServerTickEvent.Post after
        // them. This stub posts only Post.
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }

    public void saveAll() {
        try {
            for (ServerLevel level : levels.values()) {
                Path file = levelFile(level);
                Files.createDirectories(file.getParent());
                try (OutputStream out = Files.newOutputStream(file)) {
                    NbtIo.writeCompressed(level.save(), out);
                }
                level.getDataStorage().save();
            }
            Path players = worldDir.resolve("playerdata");
            Files.createDirectories(players);
            for (ServerPlayer player : playerList.getPlayers()) {
                CompoundTag tag = player.saveWithoutId(new CompoundTag());
                tag.putString("Dimension", player.level().dimension().location().toString());
                try (OutputStream out = Files.newOutputStream(players.resolve(player.getUUID() + ".dat"))) {
                    NbtIo.writeCompressed(tag, out);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Stops as the game does: stopping, the player leaves, save, stopped. */
    public void stopServer() {
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(this));
        saveAll();
        for (ServerPlayer player : List.copyOf(playerList.getPlayers())) {
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        }
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent());
    }
}

// Stand-in for the game's start: loads the mod, starts an integrated server in a world folder with one operator
// player and a client, then runs console lines from standard input and prints what the player would see.
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.Locale;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.network.PayloadChannels;

public final class Main {
    private final MinecraftServer server;
    private final Minecraft client;
    private final ServerPlayer player;
    private boolean running = true;

    public Main(Path world, PrintStream out) {
        client = new Minecraft(out);
        ModLoader.load();
        server = new MinecraftServer(world);
        player = server.addPlayer("Player");
        client.join(player);
        PayloadChannels.connect(player);
        for (CreativeModeTab tab : BuiltInRegistries.CREATIVE_MODE_TAB) {
            client.gui.print("[creative tab] " + BuiltInRegistries.CREATIVE_MODE_TAB.getKey(tab) + " \"" + tab.getDisplayName().getString()
                + "\": " + tab.getDisplayItems().stream().map(s -> s.getItem().toString()).collect(Collectors.joining(", ")));
        }
        client.gui.print("Joined world " + world + " as Player");
    }

    public static void main(String[] args) throws IOException {
        Path world = Path.of("world");
        for (int i = 0; i < args.length - 1; i++) {
            if (args[i].equals("--world")) {
                world = Path.of(args[i + 1]);
            }
        }
        Main game = new Main(world, System.out);
        game.run(new BufferedReader(new InputStreamReader(System.in)));
    }

    public MinecraftServer server() {
        return server;
    }

    public Minecraft client() {
        return client;
    }

    /** Runs each line until quit or the end of input, which saves and stops as quit does. */
    public void run(BufferedReader in) throws IOException {
        String line;
        while (running && (line = in.readLine()) != null) {
            execute(line);
        }
        if (running) {
            execute("quit");
        }
    }

    public void execute(String line) {
        String[] words = line.strip().split("\\s+");
        if (words[0].isEmpty() || words[0].startsWith("#")) {
            return;
        }
        try {
            switch (words[0]) {
                case "tick" -> tick(words.length > 1 ? Integer.parseInt(words[1]) : 1);
                case "give" -> give(words[1], words.length > 2 ? Integer.parseInt(words[2]) : 1);
                case "useon" -> useOn(pos(words, 1), words.length > 4 ? Direction.valueOf(words[4].toUpperCase(Locale.ROOT)) : Direction.UP);
                case "block" -> block(pos(words, 1));
                case "quit" -> {
                    server.stopServer();
                    running = false;
                    client.gui.print("Saved the world and quit");
                }
                default -> {
                    if (words[0].startsWith("/")) {
                        server.getCommands().performPrefixedCommand(server.createCommandSourceStack(player), line.strip());
                    } else {
                        client.gui.print("Unknown console line: " + line.strip());
                    }
                }
            }
        } catch (RuntimeException e) {
            client.gui.print("[error] " + e);
            e.printStackTrace();
        }
        client.mirror(player);
    }

    private static BlockPos pos(String[] words, int from) {
        return new BlockPos(Integer.parseInt(words[from]), Integer.parseInt(words[from + 1]), Integer.parseInt(words[from + 2]));
    }

    /** Each tick: the server, then the client's mirror of it, then one drawn frame. */
    private void tick(int count) {
        for (int i = 0; i < count; i++) {
            server.tickServer();
            client.mirror(player);
            client.tick();
            client.renderFrame(1.0F);
        }
    }

    private void give(String id, int count) {
        Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(id));
        if (item == null) {
            player.sendSystemMessage(Component.literal("Unknown item '" + id + "'"));
            return;
        }
        ItemStack stack = new ItemStack(item, count);
        Component name = stack.getHoverName();
        player.getInventory().add(stack);
        player.sendSystemMessage(Component.literal("Gave " + count + " [" + name.getString() + "] to Player"));
    }

    private void useOn(BlockPos pos, Direction face) {
        Item held = player.getMainHandItem().getItem();
        // An empty hand has nothing to use.
        InteractionResult result = player.getMainHandItem().isEmpty() ? InteractionResult.PASS
            : held.useOn(new UseOnContext(player.level(), player, InteractionHand.MAIN_HAND, pos, face));
        client.gui.print("[use] " + held + " on " + pos.toShortString() + " " + face.name().toLowerCase(Locale.ROOT) + ": " + result);
    }

    /** What the client shows at a position: the block, its block entity, and what the last frame drew there. */
    private void block(BlockPos pos) {
        StringBuilder out = new StringBuilder("[block] " + pos.toShortString() + " "
            + BuiltInRegistries.BLOCK.getKey(client.level.getBlockState(pos).getBlock()));
        BlockEntity entity = client.level.getBlockEntity(pos);
        if (entity != null) {
            out.append(", block entity ").append(BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(entity.getType()))
                .append(" (").append(entity.getClass().getSimpleName()).append(")");
        }
        client.lastFrame().stream().filter(d -> d.endsWith(" at " + pos.toShortString()))
            .forEach(d -> out.append(", drawn ").append(d.substring(0, d.length() - pos.toShortString().length() - 4)));
        client.gui.print(out.toString());
    }
}

// Stand-in for the game's start: loads the mod, starts an integrated server in a world folder with one operator
// player and a client (with --gl, drawing on a real GL context), then runs console lines from standard input and prints what the player would see.
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Locale;
import java.util.stream.Collectors;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import javax.imageio.ImageIO;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL33C;
import org.lwjgl.opengl.GLCapabilities;

import com.mojang.blaze3d.platform.GlStateManager;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.network.PayloadChannels;

public final class Main {
    /** The process's one hidden GLFW window, its GL 3.3 core context and that context's functions; made on the first start. */
    private static long glWindow = -1;
    private static GLCapabilities glFunctions;

    static {
        // The GUI is painted with Java 2D into images, never into AWT windows; on a display AWT only sends real input.
        if (System.getenv("DISPLAY") == null) {
            System.setProperty("java.awt.headless", "true");
        }
    }

    private final MinecraftServer server;
    private final Minecraft client;
    private ServerPlayer player;
    private boolean running = true;

    public Main(Path world, PrintStream out) {
        this(world, out, false);
    }

    /** With gl, the client draws each frame on the GL context; without, no context is current and GL calls do nothing. */
    public Main(Path world, PrintStream out, boolean gl) {
        RandomSource.resetSeeds();
        client = new Minecraft(out);
        useGl(gl);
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
        Main game = new Main(world, System.out, java.util.List.of(args).contains("--gl"));
        game.run(new BufferedReader(new InputStreamReader(System.in)));
    }

    public MinecraftServer server() {
        return server;
    }

    public Minecraft client() {
        return client;
    }

    /**
     * Makes the GL context current (with gl: the window is attached to the client and its main render target made)
     * or leaves none current: the context's functions stay loaded, so a GL call then does nothing and returns zero.
     */
    private void useGl(boolean gl) {
        if (glWindow < 0) {
            glWindow = openWindow();
        }
        if (glWindow == 0) {
            if (gl) {
                client.gui.print("[gl] no GL context could be made (run under xvfb-run)");
            }
            return;
        }
        GLFW.glfwMakeContextCurrent(gl ? glWindow : 0L);
        GL.setCapabilities(glFunctions);
        if (gl) {
            int[] width = new int[1];
            int[] height = new int[1];
            GLFW.glfwGetFramebufferSize(glWindow, width, height);
            client.getWindow().attach(glWindow, width[0], height[0]);
            client.getMainRenderTarget().resize(width[0], height[0]);
            client.getMainRenderTarget().createBuffers();
            if (GLFW.glfwGetPlatform() == GLFW.GLFW_PLATFORM_X11) {
                try {
                    client.getWindow().useRealInput();
                } catch (java.awt.AWTException e) {
                    client.gui.print("[gl] no real input: " + e.getMessage());
                }
            }
            client.gui.print("[gl] " + GL33C.glGetString(GL33C.GL_VERSION) + ", " + GL33C.glGetString(GL33C.GL_RENDERER));
        }
    }

    /** A hidden 854x480 window with a GL 3.3 core context; with no display, GLFW's null platform with an EGL context. 0 if none. */
    private static long openWindow() {
        boolean display = GLFW.glfwInit();
        if (!display) {
            GLFW.glfwInitHint(GLFW.GLFW_PLATFORM, GLFW.GLFW_PLATFORM_NULL);
            if (!GLFW.glfwInit()) {
                return 0L;
            }
        }
        GLFW.glfwDefaultWindowHints();
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_CORE_PROFILE);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_FORWARD_COMPAT, GLFW.GLFW_TRUE);
        if (!display) {
            GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_CREATION_API, GLFW.GLFW_EGL_CONTEXT_API);
        }
        long window = GLFW.glfwCreateWindow(854, 480, "Minecraft", 0L, 0L);
        if (window != 0L) {
            GLFW.glfwMakeContextCurrent(window);
            glFunctions = GL.createCapabilities();
        }
        return window;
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
                case "hold" -> player.getInventory().selected = Integer.parseInt(words[1]);
                case "offhand" -> {
                    ItemStack main = player.getMainHandItem();
                    player.setItemInHand(InteractionHand.MAIN_HAND, player.getOffhandItem());
                    player.setItemInHand(InteractionHand.OFF_HAND, main);
                }
                case "look" -> {
                    player.setYRot(Float.parseFloat(words[1]));
                    player.setXRot(Float.parseFloat(words[2]));
                    player.yHeadRot = player.getYRot();
                }
                case "use" -> use();
                case "useon" -> useOn(pos(words, 1), words.length > 4 ? Direction.valueOf(words[4].toUpperCase(Locale.ROOT)) : Direction.UP);
                case "interact" -> interact(entity(words[1]));
                case "attack" -> attack(entity(words[1]));
                case "sneak" -> {
                    player.setShiftKeyDown(words[1].equals("on"));
                    client.options.keyShift.setDown(words[1].equals("on"));
                }
                case "jump" -> client.options.keyJump.setDown(words[1].equals("on"));
                case "sprint" -> player.setSprinting(words[1].equals("on"));
                case "move" -> { player.zza = Float.parseFloat(words[1]); player.xxa = words.length > 2 ? Float.parseFloat(words[2]) : 0; }
                case "ride" -> client.gui.print("[ride] " + player.startRiding(entity(words[1]), false));
                case "dismount" -> player.stopRiding();
                case "spawn" -> spawn(words[1], pos(words, 2));
                case "respawn" -> respawn();
                case "press", "release" -> {
                    int button = words[1].equals("left") ? 0 : 1;
                    boolean inWorld = client.screen == null;
                    boolean taken = words[0].equals("press") ? client.mouseHandler.press(button) : client.mouseHandler.release(button);
                    // The use key, unless a mod took the button: pressed it right-clicks, let go it lowers what is held up (a shield).
                    if (button == 1 && inWorld && taken) {
                        if (words[0].equals("press")) {
                            use();
                        } else {
                            player.releaseUsingItem();
                        }
                    }
                }
                case "key" -> key(words[1]);
                case "screen" -> screen();
                case "click" -> click(line.strip().substring("click".length()).strip());
                case "slot" -> slot(Integer.parseInt(words[1]));
                case "inv" -> inventory();
                case "entities" -> entities(words.length > 1 ? Double.parseDouble(words[1]) : 64);
                case "health" -> client.gui.print("[health] " + String.format("%.1f", player.getHealth()) + " / "
                    + String.format("%.1f", player.getMaxHealth()));
                case "block" -> block(pos(words, 1));
                case "shot" -> shot(Path.of(words[1]));
                case "hud" -> client.hudColouredTexts().forEach(text -> client.gui.print("[hud] " + text));
                case "view" -> client.gui.print("[view] " + client.lastView());
                case "pos" -> client.gui.print(String.format("[pos] %.2f %.2f %.2f facing %.1f %.1f", client.player.getX(), client.player.getY(),
                    client.player.getZ(), client.player.getYRot(), client.player.getXRot()));
                case "tooltip" -> tooltip();
                case "quit" -> {
                    server.stopServer();
                    client.leave();
                    running = false;
                    client.gui.print("Saved the world and quit");
                }
                default -> {
                    if (words[0].startsWith("/")) {
                        command(line.strip());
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

    /** An entity of the player's level by its id (as `entities` prints it). */
    private Entity entity(String id) {
        Entity entity = player.level().getEntity(Integer.parseInt(id.replace("#", "")));
        if (entity == null) {
            throw new IllegalArgumentException("No entity #" + id);
        }
        return entity;
    }

    /** A chat command: the client's own commands run on the client, the rest on the server. */
    private void command(String command) {
        String root = command.substring(1).split(" ")[0];
        if (client.getClientCommands().getRoot().getChild(root) != null) {
            CommandSourceStack source = new CommandSourceStack(server, player.serverLevel(), client.player, MinecraftServer.OPERATOR);
            try {
                client.getClientCommands().execute(command.substring(1), source);
            } catch (CommandSyntaxException e) {
                source.sendFailure(Component.literal(e.getMessage()));
            }
        } else {
            server.getCommands().performPrefixedCommand(server.createCommandSourceStack(player), command);
        }
    }

    /** Each tick: 50 ms of the game clock, the server, then the client's mirror of it and its tick, then one drawn frame. */
    private void tick(int count) {
        for (int i = 0; i < count; i++) {
            Util.passTick();
            server.tickServer();
            client.mirror(player);
            client.tick();
            client.renderFrame(1.0F);
        }
    }

    /** A natural spawn attempt, as the game's mob spawner makes one: the position check, finalizing, then the level. */
    private void spawn(String id, BlockPos pos) {
        ServerLevel level = player.serverLevel();
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse(id));
        if (type == null || !(type.create(level) instanceof Mob mob)) {
            client.gui.print("[spawn] " + id + " is not a mob");
            return;
        }
        mob.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, level.getRandom().nextFloat() * 360.0F, 0.0F);
        String result = "refused at the position check";
        if (EventHooks.checkSpawnPosition(mob, level, MobSpawnType.NATURAL)) {
            EventHooks.finalizeMobSpawn(mob, level, level.getCurrentDifficultyAt(pos), MobSpawnType.NATURAL, null);
            result = mob.isSpawnCancelled() ? "called off at finalizing" : !level.addFreshEntity(mob) ? "refused by the level" : "spawned #" + mob.getId();
        }
        client.gui.print("[spawn] " + id + " at " + pos.toShortString() + ": " + result);
    }

    /** The death screen's Respawn button: only a dead player has it. */
    private void respawn() {
        if (!player.isDeadOrDying()) {
            client.gui.print("[respawn] Player is alive");
            return;
        }
        player = server.respawn(player);
        client.respawn(player);
        client.gui.print("[respawn] Player at " + player.blockPosition().toShortString());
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

    /** Right-click with the held item: the client uses it, then the server (after RightClickItem). */
    private void use() {
        ItemStack clientStack = client.player.getMainHandItem();
        if (!clientStack.isEmpty()) {
            clientStack.use(client.level, client.player, InteractionHand.MAIN_HAND);
        }
        // The main hand first; the off hand only when the main hand's use does nothing (as with a sword and a shield).
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack held = player.getItemInHand(hand);
            if (held.isEmpty() || NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(player, hand)).isCanceled()) {
                continue;
            }
            InteractionResultHolder<ItemStack> result = held.use(player.level(), player, hand);
            player.setItemInHand(hand, result.getObject());
            client.gui.print("[use] " + held.getItem() + ": " + result.getResult());
            if (result.getResult() != InteractionResult.PASS) {
                return;
            }
        }
    }

    private void useOn(BlockPos pos, Direction face) {
        Item held = player.getMainHandItem().getItem();
        // An empty hand has nothing to use.
        InteractionResult result = player.getMainHandItem().isEmpty() ? InteractionResult.PASS
            : held.useOn(new UseOnContext(player.level(), player, InteractionHand.MAIN_HAND, pos, face));
        client.gui.print("[use] " + held + " on " + pos.toShortString() + " " + face.name().toLowerCase(Locale.ROOT) + ": " + result);
    }

    /** Right-click an entity: its own interaction, else the held item's. */
    private void interact(Entity target) {
        InteractionResult result = target.interact(player, InteractionHand.MAIN_HAND);
        if (!result.consumesAction() && target instanceof LivingEntity living && !player.getMainHandItem().isEmpty()) {
            result = player.getMainHandItem().interactLivingEntity(player, living, InteractionHand.MAIN_HAND);
        }
        client.gui.print("[interact] " + target.getType() + " #" + target.getId() + ": " + result);
    }

    private void attack(Entity target) {
        if (!NeoForge.EVENT_BUS.post(new AttackEntityEvent(player)).isCanceled()) {
            player.attack(target);
        }
    }

    private void key(String name) {
        int code = switch (name) {
            case "escape" -> GLFW.GLFW_KEY_ESCAPE;
            case "enter" -> GLFW.GLFW_KEY_ENTER;
            case "backspace" -> GLFW.GLFW_KEY_BACKSPACE;
            case "space" -> GLFW.GLFW_KEY_SPACE;
            case "tab" -> GLFW.GLFW_KEY_TAB;
            default -> name.toUpperCase(Locale.ROOT).charAt(0);
        };
        if (client.screen != null) {
            client.screen.keyPressed(code, 0, 0);
        }
    }

    /** The open screen: its title, the texts it drew and its buttons. */
    private void screen() {
        Screen screen = client.screen;
        if (screen == null) {
            client.gui.print("[screen] none");
            return;
        }
        client.renderGui(1.0F);
        client.gui.print("[screen] " + screen.getTitle().getString() + " (" + screen.getClass().getSimpleName() + ")");
        screen.lastTexts().forEach(text -> client.gui.print("[screen] text: " + text));
        screen.children().stream().filter(c -> c instanceof AbstractWidget).map(c -> (AbstractWidget) c)
            .forEach(w -> client.gui.print("[screen] button: " + w.getMessage().getString() + (w.active ? "" : " (inactive)")));
    }

    /** Moves the cursor onto the text (a button's or a drawn one) and clicks it. */
    private void click(String text) {
        if (client.screen == null) {
            client.gui.print("[screen] none");
            return;
        }
        client.renderGui(1.0F);
        GuiGraphics.Text target = client.screen.locate(text).orElseThrow(() -> new IllegalArgumentException("No '" + text + "' on the screen"));
        client.mouseHandler.moveToGui(target.centreX(), target.centreY());
        client.mouseHandler.press(0);
        client.mouseHandler.release(0);
    }

    /** Saves the last drawn frame as a PNG (GL only). */
    private void shot(Path file) {
        if (!GlStateManager.hasContext()) {
            client.gui.print("[shot] no frame: start with --gl");
            return;
        }
        try {
            ImageIO.write(client.getMainRenderTarget().readPixels(), "png", file.toFile());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        client.gui.print("[shot] " + file + " " + client.getMainRenderTarget().width + "x" + client.getMainRenderTarget().height);
    }

    /** The held item's tooltip as the inventory shows it under the cursor (Shift is the sneak key). */
    private void tooltip() {
        GuiGraphics graphics = new GuiGraphics(client);
        graphics.renderTooltip(client.font, client.player.getMainHandItem(), 0, 12);
        graphics.texts().forEach(text -> client.gui.print("[tooltip] " + text));
    }

    /** Moves the cursor onto that slot of the open menu's screen and clicks it (shift-clicks while sneaking). */
    private void slot(int index) {
        if (!(client.screen instanceof AbstractContainerScreen<?> screen)) {
            client.gui.print("[screen] no menu open");
            return;
        }
        GuiGraphics.Text target = screen.locateSlot(index);
        client.mouseHandler.moveToGui(target.centreX(), target.centreY());
        client.mouseHandler.press(0);
        client.mouseHandler.release(0);
    }

    private void inventory() {
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (!stack.isEmpty()) {
                client.gui.print("[inv] " + slot + (slot == player.getInventory().selected ? "*" : "") + ": " + stack
                    + (player.getCooldowns().isOnCooldown(stack.getItem()) ? " (cooling down)" : ""));
            }
        }
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (slot.isArmor() && !player.getItemBySlot(slot).isEmpty()) {
                client.gui.print("[inv] " + slot.name().toLowerCase(Locale.ROOT) + ": " + player.getItemBySlot(slot));
            }
        }
    }

    /** The entities the client sees near the player, nearest first. */
    private void entities(double radius) {
        client.level.entityList().stream().filter(e -> e != client.player && e.distanceToSqr(client.player) <= radius * radius)
            .sorted(Comparator.comparingDouble(e -> e.distanceToSqr(client.player)))
            .forEach(e -> client.gui.print("[entities] #" + e.getId() + " " + e.getType() + String.format(" at %.1f %.1f %.1f", e.getX(), e.getY(), e.getZ())
                + (e instanceof LivingEntity living ? String.format(" health %.1f", living.getHealth()) : "")));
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

// Stand-in for the game's client: a level and player mirrored from the integrated server, a GUI that prints, and frames.
package net.minecraft.client;

import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.blaze3d.vertex.PoseStack;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL33C;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.sounds.MusicManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ClassPathResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraft.client.renderer.culling.Frustum;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.common.NeoForge;

public class Minecraft {
    /** Full sky and block light, and no hurt overlay: what the stand-in draws with. */
    private static final int FULL_BRIGHT = 0xF000F0;
    private static final int NO_OVERLAY = 0xA0000;
    private static Minecraft instance;
    /** Filled by RegisterClientReloadListenersEvent; each reloads when the client's resources do. */
    public static final List<PreparableReloadListener> RELOAD_LISTENERS = new ArrayList<>();
    private final CommandDispatcher<CommandSourceStack> clientCommands = new CommandDispatcher<>();
    /** The integrated server's player that this client plays as: what its packets reach. */
    private ServerPlayer connection;

    public final Gui gui;
    public ClientLevel level;
    public LocalPlayer player;
    public final GameRenderer gameRenderer = new GameRenderer();
    public final LevelRenderer levelRenderer = new LevelRenderer();
    private BlockEntityRenderDispatcher blockEntityRenderDispatcher;
    private EntityRenderDispatcher entityRenderDispatcher;
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final MultiBufferSource bufferSource = renderBuffers.bufferSource();
    private List<String> drawing = new ArrayList<>();
    private List<String> lastFrame = List.of();
    private final com.mojang.blaze3d.platform.Window window = new com.mojang.blaze3d.platform.Window();
    /** The frame's main target; its GL objects exist only once the launcher calls createBuffers() on a GL context. */
    private final com.mojang.blaze3d.pipeline.RenderTarget mainRenderTarget = new com.mojang.blaze3d.pipeline.RenderTarget(window.getWidth(), window.getHeight(), true);
    /** The open screen, or null when the player sees the world. */
    public Screen screen;
    public final Font font = new Font();
    public final Options options = new Options();
    public final MouseHandler mouseHandler = new MouseHandler(this);
    public final File gameDirectory = new File(".");
    private final SoundManager soundManager = new SoundManager();
    private final MusicManager musicManager = new MusicManager();
    private final ResourceManager resourceManager = new ClassPathResourceManager(ClassPathResourceManager.ASSETS);
    private final DeltaTracker.Timer timer = new DeltaTracker.Timer();
    private final Thread clientThread = Thread.currentThread();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private List<String> hudTexts = List.of();
    private List<String> hudColouredTexts = List.of();
    private String lastView = "no frame yet";
    /** While the world's stages are drawn: their view rotation and the camera's place, to tell where a mesh lies. */
    private Matrix4f stageView;
    private Vec3 stageEye;

    /** One client a process: a new one replaces the last, which leaves its world. */
    public Minecraft(PrintStream out) {
        this.gui = new Gui(out);
        if (instance != null) {
            instance.leave();
        }
        instance = this;
    }

    /** The client leaves its world (quits or disconnects): ClientPlayerNetworkEvent.LoggingOut, once. */
    public void leave() {
        if (connection != null) {
            connection = null;
            NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        }
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public com.mojang.blaze3d.platform.Window getWindow() {
        return window;
    }

    public com.mojang.blaze3d.pipeline.RenderTarget getMainRenderTarget() {
        return mainRenderTarget;
    }

    public BlockEntityRenderDispatcher getBlockEntityRenderDispatcher() {
        return blockEntityRenderDispatcher;
    }

    /** Made on first use, after the renderers were registered. */
    public EntityRenderDispatcher getEntityRenderDispatcher() {
        if (entityRenderDispatcher == null) {
            entityRenderDispatcher = new EntityRenderDispatcher();
        }
        return entityRenderDispatcher;
    }

    public RenderBuffers renderBuffers() {
        return renderBuffers;
    }

    /** Joins the server as its player sees it. */
    public void join(ServerPlayer serverPlayer) {
        connection = serverPlayer;
        blockEntityRenderDispatcher = new BlockEntityRenderDispatcher();
        level = new ClientLevel(serverPlayer.level().dimension());
        player = new LocalPlayer(level, serverPlayer.getGameProfile());
        mirror(serverPlayer);
        BuiltInRegistries.CREATIVE_MODE_TAB.forEach(tab -> tab.buildContents(new CreativeModeTab.ItemDisplayParameters(true)));
        NeoForge.EVENT_BUS.post(new RegisterClientCommandsEvent(clientCommands));
        reloadResources();
    }

    /** The server respawned its player: the client plays as a new local player, as the game's respawn packet makes one. */
    public void respawn(ServerPlayer serverPlayer) {
        connection = serverPlayer;
        player = new LocalPlayer(level, serverPlayer.getGameProfile());
        mirror(serverPlayer);
    }

    /** Runs every reload listener against the client's resources, as a resource reload does. */
    public void reloadResources() {
        RELOAD_LISTENERS.forEach(listener -> listener.reload(resourceManager));
    }

    /** The client's own commands (RegisterClientCommandsEvent); the console runs a command here when its root is one. */
    public CommandDispatcher<CommandSourceStack> getClientCommands() {
        return clientCommands;
    }

    /** One client tick after the mirror: client entities, the GUI, then ClientTickEvent.Post. */
    public void tick() {
        level.tickEntities();
        tickGui();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    /** Mirrors what the server sent this tick: the level (a new one after a change of dimension), the player. */
    public void mirror(ServerPlayer serverPlayer) {
        if (level.dimension() != serverPlayer.level().dimension()) {
            level = new ClientLevel(serverPlayer.level().dimension());
            player.setLevel(level);
            gui.print("[level] " + level.dimension().location());
        }
        level.mirror(serverPlayer.level());
        // The passengers packet: the local player rides the client's copy of its vehicle.
        net.minecraft.world.entity.Entity vehicle = serverPlayer.getVehicle() == null ? null : level.getEntity(serverPlayer.getVehicle().getId());
        if (vehicle != player.getVehicle()) {
            if (vehicle == null) player.stopRiding(); else player.startRiding(vehicle, true);
        }
        player.setPos(serverPlayer.getX(), serverPlayer.getY(), serverPlayer.getZ());
        player.setYRot(serverPlayer.getYRot());
        player.setXRot(serverPlayer.getXRot());
        player.yHeadRot = serverPlayer.yHeadRot;
        player.setDeltaMovement(serverPlayer.getDeltaMovement());
        player.setOnGround(serverPlayer.onGround());
        player.setNoGravity(serverPlayer.isNoGravity());
        player.setShiftKeyDown(serverPlayer.isShiftKeyDown());
        player.setGameMode(serverPlayer.gameMode());
        if (serverPlayer.getHealth() < player.getHealth()) {
            gui.print("[entity] hurt " + serverPlayer.getType() + " #" + serverPlayer.getId() + " health " + String.format("%.1f", serverPlayer.getHealth()));
        }
        player.setHealth(serverPlayer.getHealth());
        player.deathTime = serverPlayer.deathTime;
        for (int slot = 0; slot < serverPlayer.getInventory().getContainerSize(); slot++) {
            player.getInventory().setItem(slot, serverPlayer.getInventory().getItem(slot).copy());
        }
        player.getInventory().selected = serverPlayer.getInventory().selected;
        for (int slot = 0; slot < 4; slot++) {
            player.getInventory().armor.set(slot, serverPlayer.getInventory().armor.get(slot).copy());
        }
    }

    /**
     * Draws one frame as the game does: the camera and its view events, RenderLevelStageEvent for each stage in
     * order (the pose stack holds the view rotation, not the camera's position), the block entities and entities
     * in view before AFTER_ENTITIES, then the HUD and the open screen. With a GL context the frame is drawn into
     * the main render target, cleared to the fog colour, with the ground, and shown in the window.
     */
    public void renderFrame(float partialTick) {
        drawing = new ArrayList<>();
        timer.setPartialTick(partialTick);
        Camera camera = gameRenderer.getMainCamera();
        camera.setup(player, partialTick);
        ViewportEvent.ComputeCameraAngles angles = NeoForge.EVENT_BUS.post(
            new ViewportEvent.ComputeCameraAngles(camera, partialTick, camera.getYRot(), camera.getXRot(), 0.0F));
        camera.setRotation(angles.getYaw(), angles.getPitch());
        ViewportEvent.ComputeFogColor fog = NeoForge.EVENT_BUS.post(new ViewportEvent.ComputeFogColor(camera, partialTick, 0.75F, 0.85F, 1.0F));
        lastView = String.format("at %.2f %.2f %.2f, yaw %.2f pitch %.2f roll %.2f, fog %.3f %.3f %.3f", camera.getPosition().x,
            camera.getPosition().y, camera.getPosition().z, angles.getYaw(), angles.getPitch(), angles.getRoll(), fog.getRed(), fog.getGreen(), fog.getBlue());
        Matrix4f projection = new Matrix4f().perspective((float) Math.toRadians(70.0),
            (float) window.getWidth() / window.getHeight(), 0.05F, 1024.0F);
        Matrix4f view = new Matrix4f().rotateZ((float) Math.toRadians(angles.getRoll()))
            .rotateX((float) Math.toRadians(camera.getXRot())).rotateY((float) Math.toRadians(camera.getYRot() + 180.0F));
        boolean gl = GlStateManager.hasContext() && mainRenderTarget.frameBufferId > 0;
        if (gl) {
            mainRenderTarget.bindWrite(true);
            GL33C.glClearColor(fog.getRed(), fog.getGreen(), fog.getBlue(), 1.0F);
            GL33C.glDepthMask(true);
            GL33C.glClear(GL33C.GL_COLOR_BUFFER_BIT | GL33C.GL_DEPTH_BUFFER_BIT);
            GL33C.glDepthFunc(GL33C.GL_LEQUAL);
            RenderSystem.enableDepthTest();
        }
        // The poses carry the view, so what is drawn through them needs no model-view of its own.
        RenderSystem.setProjectionMatrix(projection);
        RenderSystem.setModelViewMatrix(new Matrix4f());
        Vec3 eye = camera.getPosition();
        stageView = view;
        stageEye = eye;
        for (RenderLevelStageEvent.Stage stage : RenderLevelStageEvent.Stage.values()) {
            if (stage == RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
                if (gl) {
                    levelRenderer.renderGround(level, viewPose(view), eye);
                }
                renderLevelObjects(view, projection, eye, partialTick);
            }
            NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, viewPose(view), projection, timer, camera));
        }
        stageView = null;
        if (gl) {
            RenderSystem.disableDepthTest();
            RenderSystem.setProjectionMatrix(new Matrix4f().setOrtho(0.0F, GuiGraphics.widthOf(this), GuiGraphics.heightOf(this), 0.0F, -1000.0F, 1000.0F));
        }
        renderGui(partialTick);
        lastFrame = drawing;
        if (gl) {
            mainRenderTarget.blitToScreen(window.getWidth(), window.getHeight());
            window.updateDisplay();
        }
    }

    /** The block entities and entities in view, through their renderers. */
    private void renderLevelObjects(Matrix4f view, Matrix4f projection, Vec3 eye, float partialTick) {
        for (BlockEntity blockEntity : List.copyOf(level.blockEntities())) {
            BlockEntityRenderer<BlockEntity> renderer = blockEntityRenderDispatcher.getRenderer(blockEntity);
            var pos = blockEntity.getBlockPos();
            double dx = pos.getX() + 0.5 - eye.x;
            double dy = pos.getY() + 0.5 - eye.y;
            double dz = pos.getZ() + 0.5 - eye.z;
            if (renderer == null || dx * dx + dy * dy + dz * dz > Math.pow(renderer.getViewDistance(), 2)) {
                continue;
            }
            PoseStack poseStack = viewPose(view);
            poseStack.translate(pos.getX() - eye.x, pos.getY() - eye.y, pos.getZ() - eye.z);
            renderer.render(blockEntity, partialTick, poseStack, bufferSource, FULL_BRIGHT, NO_OVERLAY);
        }
        Frustum frustum = new Frustum(view, projection);
        frustum.prepare(eye.x, eye.y, eye.z);
        levelRenderer.renderEntities(level.entitiesForRendering(), frustum, eye.x, eye.y, eye.z, partialTick, viewPose(view), bufferSource);
        renderBuffers.bufferSource().endBatch();
    }

    /** The last frame's camera (position and angles) and fog colour. */
    public String lastView() {
        return lastView;
    }

    private static PoseStack viewPose(Matrix4f view) {
        PoseStack poseStack = new PoseStack();
        poseStack.last().pose().set(view);
        return poseStack;
    }

    /** Called by the stand-in's drawing code with what it drew. */
    public void drawn(String what) {
        drawing.add(what);
    }

    /**
     * " at x, y, z": the block a mesh drawn in the world's stages lies in (the middle of its positions, which the
     * stage's pose puts in view space around the camera); "" for any other mesh.
     */
    public String stagePlace(com.mojang.blaze3d.vertex.MeshData mesh) {
        int at = mesh.format().offsetOf("Position");
        if (stageView == null || at < 0) {
            return "";
        }
        java.nio.ByteBuffer vertices = mesh.vertexBuffer();
        org.joml.Vector3f middle = new org.joml.Vector3f();
        for (int i = 0; i < mesh.vertexCount(); i++) {
            int offset = i * mesh.format().getVertexSize() + at;
            middle.add(vertices.getFloat(offset), vertices.getFloat(offset + 4), vertices.getFloat(offset + 8));
        }
        new Matrix4f(stageView).invert().transformPosition(middle.div(mesh.vertexCount()));
        return " at " + net.minecraft.core.BlockPos.containing(stageEye.x + middle.x, stageEye.y + middle.y, stageEye.z + middle.z).toShortString();
    }

    public List<String> lastFrame() {
        return lastFrame;
    }

    /** The integrated server opened a menu: the client makes its own copy through the menu type's factory. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void openMenu(MenuType<?> type, int containerId, Component title, RegistryFriendlyByteBuf extraData) {
        player.containerMenu = type.create(containerId, player.getInventory(), extraData);
        gui.print("[menu] open " + BuiltInRegistries.MENU.getKey(type));
        MenuScreens.open((MenuType) type, player.containerMenu, this, title);
    }

    /** The client closed its menu: the server closes its own (the game's container-close packet). */
    public void closeServerMenu() {
        if (connection.containerMenu != connection.inventoryMenu) {
            connection.doCloseContainer();
        }
    }

    /** A click on a slot of the open menu: the server's menu takes it and sends back what changed (the game's click packet). */
    public void clickServerMenu(int containerId, int slot, int button, ClickType type) {
        if (connection.containerMenu.containerId == containerId && connection.containerMenu.stillValid(connection)) {
            connection.containerMenu.clicked(slot, button, type, connection);
            connection.containerMenu.broadcastChanges();
        }
    }

    /** The server closed the menu with this id. */
    public void closeMenu(int containerId) {
        if (player.containerMenu != player.inventoryMenu && player.containerMenu.containerId == containerId) {
            gui.print("[menu] close " + BuiltInRegistries.MENU.getKey(player.containerMenu.getType()));
            player.containerMenu = player.inventoryMenu;
            if (screen instanceof MenuAccess<?>) {
                setScreen(null);
            }
        }
    }

    /**
     * Opens a screen (null closes the open one): the old screen is removed, the new one laid out at the
     * GUI size; each change prints "[screen] close" / "[screen] open <title>".
     */
    public void setScreen(Screen next) {
        Screen old = screen;
        if (old == next) {
            return;
        }
        screen = next;
        if (old != null) {
            old.removed();
            gui.print("[screen] close");
        }
        if (next != null) {
            next.init(this, GuiGraphics.widthOf(this), GuiGraphics.heightOf(this));
            String title = next.getTitle().getString();
            gui.print("[screen] open " + (title.isBlank() ? next.getClass().getSimpleName() : title));
        }
    }

    /** The integrated game stands still while a pausing screen is open. */
    public boolean isPaused() {
        return screen != null && screen.isPauseScreen();
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public MusicManager getMusicManager() {
        return musicManager;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    /** The launcher sets the partial tick of each drawn frame on it. */
    public DeltaTracker.Timer getTimer() {
        return timer;
    }

    /** Runs the task on the client thread: now when called there, else at the next runTasks. */
    public void execute(Runnable task) {
        if (Thread.currentThread() == clientThread) {
            task.run();
        } else {
            tasks.add(task);
        }
    }

    public void runTasks() {
        for (Runnable task = tasks.poll(); task != null; task = tasks.poll()) {
            task.run();
        }
    }

    /** The GUI's part of a client tick: queued tasks run, the open screen ticks, the playing sounds tick. */
    public void tickGui() {
        runTasks();
        if (screen != null) {
            screen.tick();
        }
        soundManager.tick();
    }

    /**
     * The 2D part of a frame: the HUD (what mods draw through RenderGuiEvent.Post, kept for hudTexts),
     * then the open screen at the cursor (kept for Screen.lastTexts).
     */
    public void renderGui(float partialTick) {
        GuiGraphics hud = new GuiGraphics(this);
        NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(hud));
        hud.flush();
        hudTexts = hud.texts();
        hudColouredTexts = hud.colouredTexts();
        if (screen != null) {
            int mouseX = (int) (mouseHandler.xpos() * GuiGraphics.widthOf(this) / window.getScreenWidth());
            int mouseY = (int) (mouseHandler.ypos() * GuiGraphics.heightOf(this) / window.getScreenHeight());
            GuiGraphics graphics = new GuiGraphics(this);
            screen.renderAndKeep(graphics, mouseX, mouseY, partialTick);
            graphics.flush();
        }
    }

    /** The texts the HUD showed in the last frame in each colour, top to bottom, as "text #RRGGBB". */
    public List<String> hudColouredTexts() {
        return hudColouredTexts;
    }

    /** The texts the HUD showed in the last frame, top to bottom. */
    public List<String> hudTexts() {
        return hudTexts;
    }
}

/*
 * Draws a radial wheel around the screen centre with one sector per RiftMode. It enlarges and
 * pushes out the sector under the cursor and tints the held item's current mode.
 * RiftglassClientEvents opens it after a held right press. A right release reaches commitAndClose
 * through mouseReleased, through commitCurrentMouse from the client event, or through tick polling
 * GLFW. commitAndClose writes the chosen mode to the held stack and sends RiftModeSelect, at most
 * once because of the committed flag. The cursor is warped to the centre on open, so it starts in
 * the dead zone, where the current mode is kept.
 */
package com.github.prinevo.wrathofpaimon.paimon.spy.client;

import com.github.prinevo.wrathofpaimon.finish.client.FinishRenderBuffers;
import com.github.prinevo.wrathofpaimon.paimon.spy.AshenSignetItem;
import com.github.prinevo.wrathofpaimon.paimon.spy.SpyNetwork;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;
import org.lwjgl.glfw.GLFW;

/**
 * Radial mode wheel: close from the angle at which right-mouse is released. Escape and other
 * exits cancel the hold without committing a new mode.
 */
public final class RiftglassWheelScreen extends Screen {
    /**
     * Ring radii in GUI pixels from the centre; a hovered sector's inner radius drops by 2 and its
     * outer radius grows by SELECT_GROW.
     */
    private static final float INNER = 48.0F;
    private static final float OUTER = 112.0F;
    /**
     * Radians trimmed from each edge of every sector, leaving a gap of twice this between
     * neighbours.
     */
    private static final float GAP = 0.032F;
    private static final float SELECT_GROW = 10.0F;
    /**
     * Outward offset of the hovered sector along its middle angle.
     */
    private static final float SELECT_SHIFT = 4.0F;
    /**
     * Cursor distance from the centre under which nearest returns null; it lies inside the drawn
     * centre disc of radius INNER - 7 = 41.
     */
    private static final float DEAD_ZONE = 24.0F;
    /**
     * Segments per sector arc; drawSector emits ARC_STEPS + 1 pairs of vertices.
     */
    private static final int ARC_STEPS = 14;

    private final InteractionHand hand;
    /**
     * Recomputed from the cursor on every render.
     */
    private AshenSignetItem.RiftMode hovered;
    /**
     * Guards commitAndClose so that several release paths apply the mode only once.
     */
    private boolean committed;
    private int openTicks;

    public RiftglassWheelScreen(InteractionHand hand) {
        super(Component.literal("Riftglass"));
        this.hand = hand;
    }

    /**
     * GLFW takes window pixels, so the window's screen size, not the GUI size, gives the centre.
     */
    @Override
    protected void init() {
        super.init();
        if (minecraft != null) {
            GLFW.glfwSetCursorPos(minecraft.getWindow().getWindow(),
                    minecraft.getWindow().getScreenWidth() * 0.5D,
                    minecraft.getWindow().getScreenHeight() * 0.5D);
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Sector i is centred at -π/2 + i·slice, so the first mode sits at the top and the rest follow
     * clockwise because screen y grows downward. With four modes, for example, slice is π/2 and
     * mode 1 sits to the right.
     */
    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        int cx = width / 2;
        int cy = height / 2;
        hovered = nearest(mouseX, mouseY);
        AshenSignetItem.RiftMode[] modes = AshenSignetItem.RiftMode.values();
        float slice = (float) (Math.PI * 2.0D / modes.length);

        for (int i = 0; i < modes.length; i++) {
            AshenSignetItem.RiftMode mode = modes[i];
            boolean selected = mode == hovered;
            boolean current = mode == currentMode();
            float mid = (float) (-Math.PI / 2.0D + i * slice);
            float start = mid - slice * 0.5F + GAP;
            float end = mid + slice * 0.5F - GAP;
            float radialShift = selected ? SELECT_SHIFT : 0.0F;
            float dx = (float) Math.cos(mid) * radialShift;
            float dy = (float) Math.sin(mid) * radialShift;
            float inner = selected ? INNER - 2.0F : INNER;
            float outer = selected ? OUTER + SELECT_GROW : OUTER;
            // Fill alpha ranks hovered (0x9A) over the current mode (0x7A) over the rest (0x5C),
            // on the same dark base colour.
            int alpha = selected ? 0x9A : current ? 0x7A : 0x5C;
            int fill = (alpha << 24) | 0x08090D;
            int rim = selected ? 0xB8D9D2FF
                    : current ? 0x706B6F86 : 0x403A3D48;

            drawSector(g, cx + dx, cy + dy, inner, outer, start, end, fill);
            drawSectorRim(g, cx + dx, cy + dy, inner, outer, start, end, rim);

            // Labels sit halfway across the ring: 80 for a plain sector, and (46 + 122) / 2 + 2 =
            // 86 for a hovered one.
            float textRadius = (inner + outer) * 0.5F + (selected ? 2.0F : 0.0F);
            float tx = cx + dx + (float) Math.cos(mid) * textRadius;
            float ty = cy + dy + (float) Math.sin(mid) * textRadius;
            drawModeLabel(g, mode.label(), tx, ty, selected);
        }

        // Centre disc over the dead zone, where no mode is selected.
        drawDisc(g, cx, cy, INNER - 7.0F, 0x7A050608);
        // The centre shows the hovered mode, or the current mode when the cursor is in the dead
        // zone.
        String center = hovered != null ? hovered.label() : currentMode().label();
        g.drawCenteredString(font, center, cx, cy - 4, 0xFFE9E9EF);
    }

    /**
     * Translating before scaling makes the label grow around its own centre; the -4 offset roughly
     * centres the text vertically.
     */
    private void drawModeLabel(GuiGraphics g, String text, float x, float y, boolean selected) {
        PoseStack pose = g.pose();
        pose.pushPose();
        pose.translate(x, y, 0.0F);
        float scale = selected ? 1.17F : 0.93F;
        pose.scale(scale, scale, 1.0F);
        g.drawCenteredString(font, text, 0, -4, selected ? 0xFFFFFFFF : 0xFFD1D1D8);
        pose.popPose();
    }

    /**
     * Builds a triangle strip that alternates outer and inner arc points from start to end and
     * draws it at once. Depth testing is off during the draw so the wheel overlays the GUI, and it
     * is turned back on afterwards.
     */
    private static void drawSector(GuiGraphics g, float cx, float cy, float inner, float outer,
            float start, float end, int argb) {
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableDepthTest();
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        Matrix4f matrix = g.pose().last().pose();
        BufferBuilder b = FinishRenderBuffers.get(RiftglassWheelScreen.class.getName(),
                VertexFormat.Mode.TRIANGLE_STRIP, DefaultVertexFormat.POSITION_COLOR);
        // The ARGB int is split into channels; for example 0xB8D9D2FF gives a 0xB8, r 0xD9, g 0xD2
        // and b 0xFF.
        int a = (argb >>> 24) & 0xff;
        int r = (argb >>> 16) & 0xff;
        int gr = (argb >>> 8) & 0xff;
        int bl = argb & 0xff;
        for (int i = 0; i <= ARC_STEPS; i++) {
            float t = i / (float) ARC_STEPS;
            float angle = start + (end - start) * t;
            float cos = (float) Math.cos(angle);
            float sin = (float) Math.sin(angle);
            b.addVertex(matrix, cx + cos * outer, cy + sin * outer, 0.0F).setColor(r, gr, bl, a);
            b.addVertex(matrix, cx + cos * inner, cy + sin * inner, 0.0F).setColor(r, gr, bl, a);
        }
        BufferUploader.drawWithShader(b.buildOrThrow());
        RenderSystem.enableDepthTest();
        RenderSystem.disableBlend();
    }

    /**
     * The rim is two thin bands, 1.35 wide at the outer edge and 1.0 at the inner edge, with no
     * radial sides.
     */
    private static void drawSectorRim(GuiGraphics g, float cx, float cy, float inner, float outer,
            float start, float end, int argb) {
        drawSector(g, cx, cy, outer - 1.35F, outer, start, end, argb);
        drawSector(g, cx, cy, inner, inner + 1.0F, start, end, argb);
    }

    /**
     * Draws a triangle fan from the centre through 41 perimeter points; the last point, at 2π,
     * repeats the first and closes the circle.
     */
    private static void drawDisc(GuiGraphics g, float cx, float cy, float radius, int argb) {
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableDepthTest();
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        Matrix4f matrix = g.pose().last().pose();
        BufferBuilder b = FinishRenderBuffers.get(RiftglassWheelScreen.class.getName(),
                VertexFormat.Mode.TRIANGLE_FAN, DefaultVertexFormat.POSITION_COLOR);
        int a = (argb >>> 24) & 0xff;
        int r = (argb >>> 16) & 0xff;
        int gr = (argb >>> 8) & 0xff;
        int bl = argb & 0xff;
        b.addVertex(matrix, cx, cy, 0.0F).setColor(r, gr, bl, a);
        for (int i = 0; i <= 40; i++) {
            double angle = i * Math.PI * 2.0D / 40.0D;
            b.addVertex(matrix, cx + (float) Math.cos(angle) * radius,
                    cy + (float) Math.sin(angle) * radius, 0.0F).setColor(r, gr, bl, a);
        }
        BufferUploader.drawWithShader(b.buildOrThrow());
        RenderSystem.enableDepthTest();
        RenderSystem.disableBlend();
    }

    /**
     * Example: a cursor straight above the centre has dy < 0, so atan2 gives -π/2, which becomes 0
     * and maps to index 0. Adding half a slice makes each sector cover its middle ± slice/2, and
     * the modulo wraps angles just under 2π back to index 0.
     */
    private AshenSignetItem.RiftMode nearest(double mouseX, double mouseY) {
        double dx = mouseX - width / 2.0D;
        double dy = mouseY - height / 2.0D;
        if (dx * dx + dy * dy < DEAD_ZONE * DEAD_ZONE) return null;
        // 0 rad is east; promote top to 0 and advance clockwise to match the visual labels.
        double angle = Math.atan2(dy, dx) + Math.PI * 0.5D;
        if (angle < 0.0D) angle += Math.PI * 2.0D;
        AshenSignetItem.RiftMode[] modes = AshenSignetItem.RiftMode.values();
        double slice = Math.PI * 2.0D / modes.length;
        int index = (int) Math.floor((angle + slice * 0.5D) / slice) % modes.length;
        return modes[index];
    }

    /**
     * BLINK is returned only when there is no player.
     */
    private AshenSignetItem.RiftMode currentMode() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return AshenSignetItem.RiftMode.BLINK;
        ItemStack stack = mc.player.getItemInHand(hand);
        return AshenSignetItem.mode(stack);
    }

    /**
     * In the dead zone the stack keeps its current mode, and the screen closes in every case, even
     * when the item is gone.
     */
    private void commitAndClose(double mouseX, double mouseY) {
        if (committed) return;
        committed = true;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) {
            ItemStack stack = mc.player.getItemInHand(hand);
            if (stack.getItem() instanceof AshenSignetItem) {
                AshenSignetItem.RiftMode next = nearest(mouseX, mouseY);
                if (next == null) next = AshenSignetItem.mode(stack);
                // Apply the mode to the held copy locally, then tell the server.
                AshenSignetItem.setMode(stack, next);
                SpyNetwork.channel().sendToServer(
                        new SpyNetwork.RiftModeSelect(hand.ordinal(), next.ordinal()));
            }
        }
        onClose();
    }

    /** Used by the persistent client gesture state when its right button is released. */
    public void commitCurrentMouse() {
        // Cursor positions are in window pixels and are scaled to GUI units. For example, x 960 in
        // a 1920-pixel window with a GUI width of 480 becomes 240.
        Minecraft mc = Minecraft.getInstance();
        double mouseX = mc.mouseHandler.xpos() * width / mc.getWindow().getScreenWidth();
        double mouseY = mc.mouseHandler.ypos() * height / mc.getWindow().getScreenHeight();
        commitAndClose(mouseX, mouseY);
    }

    /**
     * Only the right button commits; other buttons fall through to the default handling.
     */
    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (button == GLFW.GLFW_MOUSE_BUTTON_RIGHT) {
            commitAndClose(mouseX, mouseY);
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    /**
     * The wheel closes without committing as soon as the hand no longer holds the item.
     */
    @Override
    public void tick() {
        super.tick();
        openTicks++;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || !(mc.player.getItemInHand(hand).getItem() instanceof AshenSignetItem)) {
            onClose();
            return;
        }
        // Commit when the right button is already up even though no release event reached this screen.
        if (!committed && openTicks > 1
                && GLFW.glfwGetMouseButton(mc.getWindow().getWindow(), GLFW.GLFW_MOUSE_BUTTON_RIGHT)
                == GLFW.GLFW_RELEASE) {
            double mouseX = mc.mouseHandler.xpos() * width / mc.getWindow().getScreenWidth();
            double mouseY = mc.mouseHandler.ypos() * height / mc.getWindow().getScreenHeight();
            commitAndClose(mouseX, mouseY);
        }
    }

}

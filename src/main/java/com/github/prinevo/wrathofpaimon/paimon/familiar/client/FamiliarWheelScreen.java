/*
 * A radial menu for choosing the mode of a bound familiar signet held in a given hand. On each
 * frame, render works out the hovered mode from the mouse angle. It then draws one ring sector per
 * mode, pushing the hovered sector outward, enlarging it and highlighting the stack's current
 * mode, and adds a centre disc with the focused mode's label and hint. A selection is committed at
 * most once, either on a right-button release event or when tick finds the right button up.
 * Committing writes the mode to the local stack, sends it to the server and closes the screen. The
 * screen also closes once the hand stops holding a bound signet.
 */
package com.github.prinevo.wrathofpaimon.paimon.familiar.client;

import com.github.prinevo.wrathofpaimon.finish.client.FinishRenderBuffers;
import com.github.prinevo.wrathofpaimon.paimon.familiar.FamiliarNetwork;
import com.github.prinevo.wrathofpaimon.paimon.familiar.FamiliarSignetItem;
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

public final class FamiliarWheelScreen extends Screen {
    /**
     * Inner and outer ring radii in GUI pixels.
     */
    private static final float INNER = 48F;
    private static final float OUTER = 112F;
    /**
     * Angle in radians trimmed from each side of a sector, which leaves visible gaps between
     * neighbours.
     */
    private static final float GAP = 0.045F;
    /**
     * Added to the outer radius of the hovered sector, while SELECT_SHIFT moves it outward along
     * its mid angle.
     */
    private static final float SELECT_GROW = 10F;
    private static final float SELECT_SHIFT = 4F;
    /**
     * A pointer closer than this to the centre selects nothing, so committing there keeps the
     * current mode.
     */
    private static final float DEAD_ZONE = 24F;
    /**
     * Segments per sector arc; the strip gets ARC_STEPS + 1 vertex pairs.
     */
    private static final int ARC_STEPS = 18;

    private final InteractionHand hand;
    /**
     * Set again on every frame; it is null while the pointer is inside the dead zone.
     */
    private FamiliarSignetItem.Mode hovered;
    /**
     * Both mouseReleased and tick can commit, and this flag makes the second call a no-op.
     */
    private boolean committed;
    private int openTicks;

    public FamiliarWheelScreen(InteractionHand hand) {
        super(Component.literal("Familiar Signet"));
        this.hand = hand;
    }

    @Override
    protected void init() {
        super.init();
        // Re-centring the cursor on open starts the pointer in the dead zone, so nothing is
        // preselected.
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

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        int cx = this.width / 2, cy = this.height / 2;
        this.hovered = nearest(mouseX, mouseY);

        FamiliarSignetItem.Mode[] modes = FamiliarSignetItem.Mode.values();
        // The switches below cover four modes without a default, so slice is π/2.
        float slice = (float) (Math.PI * 2D / modes.length);
        for (int i = 0; i < modes.length; i++) {
            FamiliarSignetItem.Mode mode = modes[i];
            boolean selected = mode == hovered;
            boolean current = mode == currentMode();
            // With y pointing down, -π/2 is straight up, so index 0 sits at the top and later
            // modes go clockwise: with four, index 1 is at the right.
            float mid = (float) (-Math.PI / 2D + i * slice);
            float start = mid - slice * 0.5F + GAP;
            float end = mid + slice * 0.5F - GAP;
            float radialShift = selected ? SELECT_SHIFT : 0F;
            float dx = (float) Math.cos(mid) * radialShift;
            float dy = (float) Math.sin(mid) * radialShift;
            float inner = selected ? INNER - 2F : INNER;
            float outer = selected ? OUTER + SELECT_GROW : OUTER;
            int fill = sectorFill(mode, selected, current);
            int rim = sectorRim(mode, selected, current);
            drawSector(g, cx + dx, cy + dy, inner, outer, start, end, fill);
            drawSectorRim(g, cx + dx, cy + dy, inner, outer, start, end, rim);
            // Labels sit midway across the band: (48+112)/2 = 80 normally, and (46+122)/2 + 2 = 86
            // when hovered.
            float textRadius = (inner + outer) * 0.5F + (selected ? 2F : 0F);
            float tx = cx + dx + (float) Math.cos(mid) * textRadius;
            float ty = cy + dy + (float) Math.sin(mid) * textRadius;
            drawModeLabel(g, mode.label(), tx, ty, selected);
        }

        // A radius of 41 stays inside INNER (48), so the disc darkens the centre without covering
        // the sectors.
        drawDisc(g, cx, cy, 41F, 0xB0060509);
        g.drawCenteredString(this.font, "MOTH", cx, cy - 10, 0xFFF3DDE3);
        // Inside the dead zone the centre shows the stack's current mode.
        FamiliarSignetItem.Mode focus = this.hovered != null ? this.hovered : currentMode();
        g.drawCenteredString(this.font, focus.label(), cx, cy + 3, modeTextColor(focus));
        g.drawCenteredString(this.font, hint(focus), cx, cy + 15, 0xFF8C818A);
    }

    private static int sectorFill(FamiliarSignetItem.Mode mode, boolean selected, boolean current) {
        int rgb = switch (mode) {
            case PASSIVE -> selected ? 0x32151D : 0x120B0F;
            case RESTORATION -> selected ? 0x173024 : 0x0B130F;
            case BROOD -> selected ? 0x2C1835 : 0x120C16;
            case REBIRTH -> selected ? 0x381217 : 0x15090C;
        };
        // Hovered wins over current: alpha is 176 hovered, 132 current only, 94 otherwise, shifted
        // into the top byte of the ARGB value.
        int alpha = selected ? 176 : current ? 132 : 94;
        return (alpha << 24) | rgb;
    }

    private static int sectorRim(FamiliarSignetItem.Mode mode, boolean selected, boolean current) {
        // Sectors that are neither hovered nor current get a dim shared rim; the others use their
        // mode's colour.
        if (!selected && !current) return 0x443D3740;
        int rgb = switch (mode) {
            case PASSIVE -> 0xD6A0AE;
            case RESTORATION -> 0x8BD6A5;
            case BROOD -> 0xD695E7;
            case REBIRTH -> 0xF26472;
        };
        int alpha = selected ? 216 : 120;
        return (alpha << 24) | rgb;
    }

    private static int modeTextColor(FamiliarSignetItem.Mode mode) {
        return switch (mode) {
            case PASSIVE -> 0xFFDDB7C1;
            case RESTORATION -> 0xFF9BE4B6;
            case BROOD -> 0xFFE1A6EF;
            case REBIRTH -> 0xFFFF7783;
        };
    }

    private static String hint(FamiliarSignetItem.Mode mode) {
        return switch (mode) {
            case PASSIVE -> "hunt";
            case RESTORATION -> "restore";
            case BROOD -> "100 soul hp";
            case REBIRTH -> "lethal guard";
        };
    }

    private void drawModeLabel(GuiGraphics g, String text, float x, float y, boolean selected) {
        PoseStack pose = g.pose();
        pose.pushPose();
        // Translating before scaling makes the scale act around the label's anchor; the y of -4
        // lifts the text about half a line so it centres on that point.
        pose.translate(x, y, 0F);
        float scale = selected ? 1.16F : 0.92F;
        pose.scale(scale, scale, 1F);
        g.drawCenteredString(this.font, text.toUpperCase(), 0, -4, selected ? 0xFFFFFFFF : 0xFFD0C7CD);
        pose.popPose();
    }

    private static void drawSector(GuiGraphics g, float cx, float cy, float inner, float outer, float start, float end, int argb) {
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // With depth testing off, these flat z = 0 shapes draw in call order (rim over fill, disc
        // over ring); it is turned back on afterwards.
        RenderSystem.disableDepthTest();
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        Matrix4f m = g.pose().last().pose();
        BufferBuilder b = FinishRenderBuffers.get(
                "com.github.prinevo.wrathofpaimon.paimon.familiar.client.FamiliarWheelScreen",
                VertexFormat.Mode.TRIANGLE_STRIP,
                DefaultVertexFormat.POSITION_COLOR);
        // Splits packed ARGB, e.g. 0xB0060509 gives a 176, r 6, g 5, b 9.
        int a = (argb >>> 24) & 255, r = (argb >>> 16) & 255, gr = (argb >>> 8) & 255, bl = argb & 255;
        // Each step adds an outer and an inner vertex at the same angle, and the triangle strip
        // joins them into a band: 19 pairs make 36 triangles.
        for (int i = 0; i <= ARC_STEPS; i++) {
            float t = i / (float) ARC_STEPS;
            float angle = start + (end - start) * t;
            float cos = (float) Math.cos(angle), sin = (float) Math.sin(angle);
            b.addVertex(m, cx + cos * outer, cy + sin * outer, 0F).setColor(r, gr, bl, a);
            b.addVertex(m, cx + cos * inner, cy + sin * inner, 0F).setColor(r, gr, bl, a);
        }
        BufferUploader.drawWithShader(b.buildOrThrow());
        RenderSystem.enableDepthTest();
        RenderSystem.disableBlend();
    }

    private static void drawSectorRim(GuiGraphics g, float cx, float cy, float inner, float outer, float start, float end, int argb) {
        // The rim is two thin bands over the same angles, 1.45 px along the outer edge and 1.05 px
        // along the inner edge, with no radial edges.
        drawSector(g, cx, cy, outer - 1.45F, outer, start, end, argb);
        drawSector(g, cx, cy, inner, inner + 1.05F, start, end, argb);
    }

    private static void drawDisc(GuiGraphics g, float cx, float cy, float radius, int argb) {
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableDepthTest();
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        Matrix4f m = g.pose().last().pose();
        BufferBuilder b = FinishRenderBuffers.get(
                "com.github.prinevo.wrathofpaimon.paimon.familiar.client.FamiliarWheelScreen",
                VertexFormat.Mode.TRIANGLE_FAN,
                DefaultVertexFormat.POSITION_COLOR);
        int a = (argb >>> 24) & 255, r = (argb >>> 16) & 255, gr = (argb >>> 8) & 255, bl = argb & 255;
        // The fan starts at the centre, and i = 40 repeats angle 2π so the last triangle closes
        // the circle.
        b.addVertex(m, cx, cy, 0F).setColor(r, gr, bl, a);
        for (int i = 0; i <= 40; i++) {
            double angle = i * Math.PI * 2D / 40D;
            b.addVertex(m, cx + (float) Math.cos(angle) * radius, cy + (float) Math.sin(angle) * radius, 0F)
                    .setColor(r, gr, bl, a);
        }
        BufferUploader.drawWithShader(b.buildOrThrow());
        RenderSystem.enableDepthTest();
        RenderSystem.disableBlend();
    }

    private FamiliarSignetItem.Mode nearest(double mouseX, double mouseY) {
        double dx = mouseX - this.width / 2D, dy = mouseY - this.height / 2D;
        if (dx * dx + dy * dy < DEAD_ZONE * DEAD_ZONE) return null;
        // atan2 with y down is 0 to the right and grows clockwise; adding π/2 puts 0 straight up,
        // matching render, and negatives are wrapped into [0, 2π).
        double angle = Math.atan2(dy, dx) + Math.PI / 2D;
        if (angle < 0D) angle += Math.PI * 2D;
        FamiliarSignetItem.Mode[] modes = FamiliarSignetItem.Mode.values();
        double slice = Math.PI * 2D / modes.length;
        // Adding half a slice rounds to the nearest sector centre, and the modulo folds the last
        // half-slice before the top back to 0. With four modes, pointing right gives (π/2 +
        // π/4)/(π/2) = 1.5, floor 1; pointing just left of top gives about 4.4, which becomes 4 %
        // 4 = 0.
        int index = (int) Math.floor((angle + slice * 0.5D) / slice) % modes.length;
        return modes[index];
    }

    private FamiliarSignetItem.Mode currentMode() {
        Minecraft mc = Minecraft.getInstance();
        // With no player, or an unbound stack, PASSIVE is shown as current.
        if (mc.player == null) return FamiliarSignetItem.Mode.PASSIVE;
        ItemStack stack = mc.player.getItemInHand(this.hand);
        return FamiliarSignetItem.isBound(stack) ? FamiliarSignetItem.mode(stack) : FamiliarSignetItem.Mode.PASSIVE;
    }

    private void commitAndClose(double mouseX, double mouseY) {
        if (this.committed) return;
        this.committed = true;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) {
            ItemStack stack = mc.player.getItemInHand(this.hand);
            if (FamiliarSignetItem.isBound(stack)) {
                FamiliarSignetItem.Mode next = nearest(mouseX, mouseY);
                // A release in the dead zone keeps the stack's mode, but that mode is still set
                // and sent.
                if (next == null) next = FamiliarSignetItem.mode(stack);
                FamiliarSignetItem.setMode(stack, next);
                // Sends the hand and the mode as ordinals, so both sides must declare these enums
                // in the same order.
                FamiliarNetwork.channel().sendToServer(new FamiliarNetwork.SetMode(this.hand.ordinal(), next.ordinal()));
            }
        }
        onClose();
    }

    public void commitCurrentMouse() {
        Minecraft mc = Minecraft.getInstance();
        // Scales the window cursor to GUI coordinates, e.g. x 960 in a 1920-wide window with a
        // 480-wide GUI gives 240.
        double mouseX = mc.mouseHandler.xpos() * this.width / mc.getWindow().getScreenWidth();
        double mouseY = mc.mouseHandler.ypos() * this.height / mc.getWindow().getScreenHeight();
        commitAndClose(mouseX, mouseY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (button == GLFW.GLFW_MOUSE_BUTTON_RIGHT) {
            commitAndClose(mouseX, mouseY);
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public void tick() {
        super.tick();
        // Incremented before the check below, so the first tick sees 1 and skips the poll.
        this.openTicks++;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || !FamiliarSignetItem.isBound(mc.player.getItemInHand(this.hand))) {
            onClose();
            return;
        }
        // Reads the button state straight from GLFW as a second way to commit, which does not
        // depend on a mouseReleased event reaching the screen.
        if (!this.committed && this.openTicks > 1
                && GLFW.glfwGetMouseButton(mc.getWindow().getWindow(), GLFW.GLFW_MOUSE_BUTTON_RIGHT) == GLFW.GLFW_RELEASE) {
            commitCurrentMouse();
        }
    }
}

// Stand-in for Blaze3D's built-in vertex formats: the ones the mod names.
package com.mojang.blaze3d.vertex;

import org.lwjgl.opengl.GL33C;

/**
 * Only POSITION_COLOR and NEW_ENTITY exist here, unlike the game's class, which defines many more
 * formats.
 */
public final class DefaultVertexFormat {
    private static final VertexFormat.Element POSITION = new VertexFormat.Element("Position", 3, GL33C.GL_FLOAT, false, 12);
    private static final VertexFormat.Element COLOR = new VertexFormat.Element("Color", 4, GL33C.GL_UNSIGNED_BYTE, true, 4);
    private static final VertexFormat.Element UV0 = new VertexFormat.Element("UV0", 2, GL33C.GL_FLOAT, false, 8);
    private static final VertexFormat.Element UV1 = new VertexFormat.Element("UV1", 2, GL33C.GL_SHORT, false, 4);
    private static final VertexFormat.Element UV2 = new VertexFormat.Element("UV2", 2, GL33C.GL_SHORT, false, 4);
    private static final VertexFormat.Element NORMAL = new VertexFormat.Element("Normal", 3, GL33C.GL_BYTE, true, 3);
    private static final VertexFormat.Element PADDING = new VertexFormat.Element("Padding", 1, GL33C.GL_BYTE, false, 1);

    public static final VertexFormat POSITION_COLOR = new VertexFormat("position_color", POSITION, COLOR);
    public static final VertexFormat NEW_ENTITY = new VertexFormat("new_entity", POSITION, COLOR, UV0, UV1, UV2, NORMAL, PADDING);

    private DefaultVertexFormat() {
    }
}

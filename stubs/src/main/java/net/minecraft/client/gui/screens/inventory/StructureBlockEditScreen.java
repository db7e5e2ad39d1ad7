// Stand-in for the game's structure block edit screen: text fields for the block's settings and their parsers (the mod's mixin hooks its send).
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.StructureBlockEntity;

public class StructureBlockEditScreen extends Screen {
    private final StructureBlockEntity structure;
    private EditBox nameEdit;
    private EditBox posXEdit;
    private EditBox posYEdit;
    private EditBox posZEdit;
    private EditBox sizeXEdit;
    private EditBox sizeYEdit;
    private EditBox sizeZEdit;
    private EditBox integrityEdit;
    private EditBox seedEdit;
    private EditBox dataEdit;

    public StructureBlockEditScreen(StructureBlockEntity structure) {
        super(Component.literal("Structure block"));
        this.structure = structure;
    }

    @Override
    protected void init() {
        // Fields start from fixed defaults and never read the structure block, unlike the game's
        // screen, which fills them from the block's name, offset, size, integrity, seed and data.
        nameEdit = field(0, 40, 300, "Name", "");
        posXEdit = field(0, 80, 80, "Offset X", "0");
        posYEdit = field(85, 80, 80, "Offset Y", "0");
        posZEdit = field(170, 80, 80, "Offset Z", "0");
        sizeXEdit = field(0, 120, 80, "Size X", "0");
        sizeYEdit = field(85, 120, 80, "Size Y", "0");
        sizeZEdit = field(170, 120, 80, "Size Z", "0");
        integrityEdit = field(0, 160, 80, "Integrity", "1.0");
        seedEdit = field(85, 160, 80, "Seed", "0");
        dataEdit = field(0, 200, 300, "Data", "");
    }

    private EditBox field(int x, int y, int width, String label, String value) {
        // No maximum length is set, while the game's name and data fields take at most 128
        // characters.
        EditBox box = addRenderableWidget(new EditBox(font, this.width / 2 - 150 + x, y, width, 20, Component.literal(label)));
        box.setValue(value);
        return box;
    }

    private int parseCoordinate(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private float parseIntegrity(String value) {
        try {
            return Float.parseFloat(value.trim());
        } catch (NumberFormatException e) {
            return 1.0F;
        }
    }

    private long parseSeed(String value) {
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /** The game's own structure block packet is not part of the stand-in, so nothing here is sent; the mod's mixin sends its own. */
    private boolean sendToServer(StructureBlockEntity.UpdateType update) {
        return false;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}

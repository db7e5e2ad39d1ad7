// Stand-in for the game's structure block entity: names an area next to it that it saves to or loads from a template (written from the mod's calls).
package net.minecraft.world.level.block.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.StructureMode;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorType;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public class StructureBlockEntity extends BlockEntity {
    /** Offsets and sizes read from saved data are held to this many blocks per axis. */
    public static final int MAX_OFFSET_PER_AXIS = 48;
    public static final int MAX_SIZE_PER_AXIS = 48;
    /** How far (each way) the corner search of the size detection reaches. */
    private static final int SCAN_REACH = 80;

    @Nullable
    private ResourceLocation structureName;
    private String metaData = "";
    private BlockPos structurePos = new BlockPos(0, 1, 0);
    private Vec3i structureSize = new Vec3i(0, 0, 0);
    private Mirror mirror = Mirror.NONE;
    private Rotation rotation = Rotation.NONE;
    private StructureMode mode = StructureMode.DATA;
    private boolean ignoreEntities = true;
    private boolean showAir;
    private boolean showBoundingBox = true;
    private float integrity = 1.0F;
    private long seed;

    public StructureBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.STRUCTURE_BLOCK, pos, state);
    }

    // What the buttons of the block's screen ask the server to do.
    public enum UpdateType {
        UPDATE_DATA,
        SAVE_AREA,
        LOAD_AREA,
        SCAN_AREA
    }

    // How a load request ended.
    public enum LoadResult {
        PLACED,
        SIZE_SET,
        NOT_FOUND,
        NOT_LOAD_MODE
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putString("name", getStructureName());
        tag.putString("metadata", metaData);
        tag.putInt("posX", structurePos.getX());
        tag.putInt("posY", structurePos.getY());
        tag.putInt("posZ", structurePos.getZ());
        tag.putInt("sizeX", structureSize.getX());
        tag.putInt("sizeY", structureSize.getY());
        tag.putInt("sizeZ", structureSize.getZ());
        tag.putString("mirror", mirror.name());
        tag.putString("rotation", rotation.name());
        tag.putString("mode", mode.name());
        tag.putBoolean("ignoreEntities", ignoreEntities);
        tag.putBoolean("showair", showAir);
        tag.putBoolean("showboundingbox", showBoundingBox);
        tag.putFloat("integrity", integrity);
        tag.putLong("seed", seed);
    }

    // Offsets are held to +-48 and sizes to 0..48 per axis; unknown enum names fall back to the defaults.
    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        setStructureName(tag.getString("name"));
        metaData = tag.getString("metadata");
        structurePos = new BlockPos(
                Mth.clamp(tag.getInt("posX"), -MAX_OFFSET_PER_AXIS, MAX_OFFSET_PER_AXIS),
                Mth.clamp(tag.getInt("posY"), -MAX_OFFSET_PER_AXIS, MAX_OFFSET_PER_AXIS),
                Mth.clamp(tag.getInt("posZ"), -MAX_OFFSET_PER_AXIS, MAX_OFFSET_PER_AXIS));
        structureSize = new Vec3i(
                Mth.clamp(tag.getInt("sizeX"), 0, MAX_SIZE_PER_AXIS),
                Mth.clamp(tag.getInt("sizeY"), 0, MAX_SIZE_PER_AXIS),
                Mth.clamp(tag.getInt("sizeZ"), 0, MAX_SIZE_PER_AXIS));
        mirror = parse(Mirror.class, tag.getString("mirror"), Mirror.NONE);
        rotation = parse(Rotation.class, tag.getString("rotation"), Rotation.NONE);
        mode = parse(StructureMode.class, tag.getString("mode"), StructureMode.DATA);
        ignoreEntities = tag.getBoolean("ignoreEntities");
        showAir = tag.getBoolean("showair");
        showBoundingBox = tag.getBoolean("showboundingbox");
        integrity = tag.contains("integrity") ? Mth.clamp(tag.getFloat("integrity"), 0.0F, 1.0F) : 1.0F;
        seed = tag.getLong("seed");
    }

    private static <E extends Enum<E>> E parse(Class<E> type, String name, E fallback) {
        try {
            return Enum.valueOf(type, name.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }

    // The template id as text, or "" when none is set.
    public String getStructureName() {
        return structureName == null ? "" : structureName.toString();
    }

    public boolean hasStructureName() {
        return structureName != null;
    }

    // A blank or malformed name clears it.
    public void setStructureName(@Nullable String name) {
        setStructureName(name == null || name.isBlank() ? null : ResourceLocation.tryParse(name));
    }

    public void setStructureName(@Nullable ResourceLocation name) {
        structureName = name;
    }

    public String getMetaData() {
        return metaData;
    }

    public void setMetaData(String metaData) {
        this.metaData = metaData;
    }

    // The area's min corner, relative to this block.
    public BlockPos getStructurePos() {
        return structurePos;
    }

    public void setStructurePos(BlockPos structurePos) {
        this.structurePos = structurePos;
    }

    public Vec3i getStructureSize() {
        return structureSize;
    }

    public void setStructureSize(Vec3i structureSize) {
        this.structureSize = structureSize;
    }

    public Mirror getMirror() {
        return mirror;
    }

    public void setMirror(Mirror mirror) {
        this.mirror = mirror;
    }

    public Rotation getRotation() {
        return rotation;
    }

    public void setRotation(Rotation rotation) {
        this.rotation = rotation;
    }

    public StructureMode getMode() {
        return mode;
    }

    public void setMode(StructureMode mode) {
        this.mode = mode;
    }

    public boolean isIgnoreEntities() {
        return ignoreEntities;
    }

    public void setIgnoreEntities(boolean ignoreEntities) {
        this.ignoreEntities = ignoreEntities;
    }

    public boolean getShowAir() {
        return showAir;
    }

    public void setShowAir(boolean showAir) {
        this.showAir = showAir;
    }

    public boolean getShowBoundingBox() {
        return showBoundingBox;
    }

    public void setShowBoundingBox(boolean showBoundingBox) {
        this.showBoundingBox = showBoundingBox;
    }

    public float getIntegrity() {
        return integrity;
    }

    public void setIntegrity(float integrity) {
        this.integrity = integrity;
    }

    public long getSeed() {
        return seed;
    }

    public void setSeed(long seed) {
        this.seed = seed;
    }

    public boolean saveStructure() {
        return saveStructure(true);
    }

    // SAVE mode: copies the area (air included, entities unless ignored) into the named template, and with
    // writeToDisk writes it to the world's generated folder. False when not in SAVE mode, unnamed, empty or not written.
    public boolean saveStructure(boolean writeToDisk) {
        if (mode != StructureMode.SAVE || !(level instanceof ServerLevel server) || structureName == null) {
            return false;
        }
        if (structureSize.getX() < 1 || structureSize.getY() < 1 || structureSize.getZ() < 1) {
            return false;
        }
        StructureTemplateManager manager = server.getStructureManager();
        StructureTemplate template = manager.getOrCreate(structureName);
        template.fillFromWorld(server, worldPosition.offset(structurePos), structureSize, !ignoreEntities, null);
        return !writeToDisk || manager.save(structureName);
    }

    // LOAD mode: looks the named template up. If its size differs from this block's, the block takes the
    // template's size (its box then shows the area) and nothing is placed; a second load places it.
    public LoadResult loadStructure(ServerLevel level) {
        if (mode != StructureMode.LOAD || structureName == null) {
            return LoadResult.NOT_LOAD_MODE;
        }
        Optional<StructureTemplate> template = level.getStructureManager().get(structureName);
        if (template.isEmpty()) {
            return LoadResult.NOT_FOUND;
        }
        if (!template.get().getSize().equals(structureSize)) {
            structureSize = template.get().getSize();
            setChanged();
            return LoadResult.SIZE_SET;
        }
        placeStructure(level, template.get());
        return LoadResult.PLACED;
    }

    // Places the template at this block plus the offset, with this block's mirror and rotation; below full
    // integrity each block is kept with that chance (seed 0: a new random each time).
    public void placeStructure(ServerLevel level, StructureTemplate template) {
        StructurePlaceSettings settings = new StructurePlaceSettings()
                .setMirror(mirror)
                .setRotation(rotation)
                .setIgnoreEntities(ignoreEntities);
        RandomSource random = seed == 0L ? RandomSource.create() : RandomSource.create(seed);
        if (integrity < 1.0F) {
            settings.addProcessor(new IntegrityProcessor(Mth.clamp(integrity, 0.0F, 1.0F), random));
        }
        BlockPos origin = worldPosition.offset(structurePos);
        template.placeInWorld(level, origin, origin, settings, random, 2);
    }

    // SCAN: finds CORNER blocks with this block's name near it; the area becomes the box strictly between
    // them. False when not in SAVE mode, unnamed, or the corners enclose no block.
    public boolean detectSize() {
        if (mode != StructureMode.SAVE || level == null || structureName == null) {
            return false;
        }
        BlockPos min = worldPosition.offset(-SCAN_REACH, -SCAN_REACH, -SCAN_REACH);
        BlockPos max = worldPosition.offset(SCAN_REACH, SCAN_REACH, SCAN_REACH);
        List<BoundingBox> corners = new ArrayList<>();
        try (Stream<BlockPos> found = getRelatedCorners(min, max)) {
            found.forEach(pos -> corners.add(new BoundingBox(pos.getX(), pos.getY(), pos.getZ(), pos.getX(), pos.getY(), pos.getZ())));
        }
        Optional<BoundingBox> around = BoundingBox.encapsulatingBoxes(corners);
        if (around.isEmpty()) {
            return false;
        }
        BoundingBox box = around.get();
        if (box.getXSpan() < 3 || box.getYSpan() < 3 || box.getZSpan() < 3) {
            return false;
        }
        structurePos = new BlockPos(box.minX() + 1, box.minY() + 1, box.minZ() + 1).subtract(worldPosition);
        structureSize = new Vec3i(box.getXSpan() - 2, box.getYSpan() - 2, box.getZSpan() - 2);
        setChanged();
        return true;
    }

    // Positions of CORNER structure blocks with the same name inside the box from min to max (inclusive).
    public Stream<BlockPos> getRelatedCorners(BlockPos min, BlockPos max) {
        BoundingBox box = BoundingBox.fromCorners(min, max);
        String name = getStructureName();
        List<BlockPos> corners = new ArrayList<>();
        for (BlockEntity entity : List.copyOf(level.blockEntities())) {
            if (entity instanceof StructureBlockEntity other && other.mode == StructureMode.CORNER
                    && other.getStructureName().equals(name) && box.isInside(other.getBlockPos())) {
                corners.add(other.getBlockPos());
            }
        }
        return corners.stream();
    }

    // Keeps each block with the given chance; never saved, so it has no processor type of its own.
    private static final class IntegrityProcessor extends StructureProcessor {
        private final float integrity;
        private final RandomSource random;

        IntegrityProcessor(float integrity, RandomSource random) {
            this.integrity = integrity;
            this.random = random;
        }

        @Nullable
        @Override
        public StructureTemplate.StructureBlockInfo processBlock(LevelReader level, BlockPos origin, BlockPos pivot,
                StructureTemplate.StructureBlockInfo original, StructureTemplate.StructureBlockInfo current,
                StructurePlaceSettings settings) {
            return random.nextFloat() < integrity ? current : null;
        }

        @Override
        protected StructureProcessorType<?> getType() {
            return StructureProcessorType.NOP;
        }
    }
}

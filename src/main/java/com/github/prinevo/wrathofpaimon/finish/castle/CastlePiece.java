/*
 * A single structure piece that places the whole castle, rotated about its origin. Each chunk's
 * postProcess cuts the piece box down to that chunk and maps the cut back into unrotated layout
 * coordinates. For each tile it overlaps, it first clears to air the cells the tile's mask marks,
 * then places the template slices that overlap, limited to the same cut. Origin and rotation are
 * saved under the Wop* NBT keys and read back by the tag constructor, and move keeps the origin in
 * step with the box.
 */
package com.github.prinevo.wrathofpaimon.finish.castle;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.templatesystem.LiquidSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;

public final class CastlePiece extends StructurePiece {
    private BlockPos origin;
    private final Rotation rotation;

    /**
     * Rotates the far corner to find the footprint's extent and minimum offset, then shifts the
     * origin so the footprint is centred on the chunk's middle block. For NONE the diagonal is
     * (259,0,219), so x = chunkMinX + 8 − 130 = chunkMinX − 122.
     */
    public static BlockPos centeredOrigin(final int chunkMinX, final int y, final int chunkMinZ, final Rotation rotation) {
        final BlockPos diagonal = rotate(new BlockPos(CastleLayout.WIDTH - 1, 0, CastleLayout.DEPTH - 1), rotation);
        final int minX = Math.min(0, diagonal.getX());
        final int minZ = Math.min(0, diagonal.getZ());
        final int width = Math.abs(diagonal.getX()) + 1;
        final int depth = Math.abs(diagonal.getZ()) + 1;
        return new BlockPos(chunkMinX + 8 - width / 2 - minX, y, chunkMinZ + 8 - depth / 2 - minZ);
    }

    public CastlePiece(final BlockPos origin, final Rotation rotation) {
        // The box is computed from the arguments because the super constructor needs it before the
        // fields are set.
        super(CastleWorldgen.PIECE, 0, bounds(origin, rotation));
        this.origin = origin;
        this.rotation = rotation;
    }

    public CastlePiece(final StructurePieceSerializationContext context, final CompoundTag tag) {
        super(CastleWorldgen.PIECE, tag);
        // Missing keys read as 0, and an unknown rotation name makes valueOf throw.
        this.origin = new BlockPos(tag.getInt("WopX"), tag.getInt("WopY"), tag.getInt("WopZ"));
        this.rotation = Rotation.valueOf(tag.getString("WopRotation"));
    }

    /**
     * The box spans from the origin to the rotated far corner, taking the min and max on each
     * horizontal axis, and is PLACED_HEIGHT tall. For NONE with origin (0,30,0) that gives x
     * 0–259, y 30–122, z 0–219.
     */
    private static BoundingBox bounds(final BlockPos origin, final Rotation rotation) {
        final BlockPos diagonal = rotate(new BlockPos(CastleLayout.WIDTH - 1, 0, CastleLayout.DEPTH - 1), rotation);
        return new BoundingBox(origin.getX() + Math.min(0, diagonal.getX()), origin.getY(),
                origin.getZ() + Math.min(0, diagonal.getZ()),
                origin.getX() + Math.max(0, diagonal.getX()), origin.getY() + CastleLayout.PLACED_HEIGHT - 1,
                origin.getZ() + Math.max(0, diagonal.getZ()));
    }

    /**
     * Turns an offset about the origin in the XZ plane by quarter turns and leaves y unchanged;
     * CLOCKWISE_90 maps (x,z) to (−z,x).
     */
    private static BlockPos rotate(final BlockPos pos, final Rotation rotation) {
        return switch (rotation) {
            case NONE -> pos;
            case CLOCKWISE_90 -> new BlockPos(-pos.getZ(), pos.getY(), pos.getX());
            case CLOCKWISE_180 -> new BlockPos(-pos.getX(), pos.getY(), -pos.getZ());
            case COUNTERCLOCKWISE_90 -> new BlockPos(pos.getZ(), pos.getY(), -pos.getX());
        };
    }

    /**
     * Undoes the piece's rotation so world offsets can be mapped back to layout coordinates; a
     * half turn is its own inverse.
     */
    private Rotation inverse() {
        return switch (rotation) {
            case NONE -> Rotation.NONE;
            case CLOCKWISE_90 -> Rotation.COUNTERCLOCKWISE_90;
            case CLOCKWISE_180 -> Rotation.CLOCKWISE_180;
            case COUNTERCLOCKWISE_90 -> Rotation.CLOCKWISE_90;
        };
    }

    @Override protected void addAdditionalSaveData(final StructurePieceSerializationContext context, final CompoundTag tag) {
        tag.putInt("WopX", origin.getX());
        tag.putInt("WopY", origin.getY());
        tag.putInt("WopZ", origin.getZ());
        tag.putString("WopRotation", rotation.name());
    }

    @Override public void move(final int x, final int y, final int z) {
        // Without moving the origin too, blocks would be placed at the old spot while the box had
        // moved.
        super.move(x, y, z);
        origin = origin.offset(x, y, z);
    }

    @Override public void postProcess(final WorldGenLevel level, final StructureManager structures,
            final ChunkGenerator generator, final RandomSource random, final BoundingBox chunkBox,
            final ChunkPos chunkPos, final BlockPos pivot) {
        // Cuts the piece box down to the current chunk's box; if they don't overlap, this chunk
        // has nothing to place.
        final BoundingBox all = getBoundingBox();
        final int wx0 = Math.max(all.minX(), chunkBox.minX());
        final int wx1 = Math.min(all.maxX(), chunkBox.maxX());
        final int wy0 = Math.max(all.minY(), chunkBox.minY());
        final int wy1 = Math.min(all.maxY(), chunkBox.maxY());
        final int wz0 = Math.max(all.minZ(), chunkBox.minZ());
        final int wz1 = Math.min(all.maxZ(), chunkBox.maxZ());
        if (wx0 > wx1 || wy0 > wy1 || wz0 > wz1) {
            return;
        }
        final BoundingBox clip = new BoundingBox(wx0, wy0, wz0, wx1, wy1, wz1);
        // A quarter-turn rotation keeps axis-aligned rectangles axis-aligned, so rotating the two
        // corners back and taking their min and max gives the layout rectangle for this cut.
        final BlockPos a = rotate(new BlockPos(wx0 - origin.getX(), 0, wz0 - origin.getZ()), inverse());
        final BlockPos b = rotate(new BlockPos(wx1 - origin.getX(), 0, wz1 - origin.getZ()), inverse());
        final int lx0 = Math.min(a.getX(), b.getX()), lx1 = Math.max(a.getX(), b.getX());
        final int lz0 = Math.min(a.getZ(), b.getZ()), lz1 = Math.max(a.getZ(), b.getZ());
        // Height is never rotated, so layout y is just the world y minus the origin's y.
        final int ly0 = wy0 - origin.getY(), ly1 = wy1 - origin.getY();
        final BlockPos.MutableBlockPos world = new BlockPos.MutableBlockPos();
        for (final CastleLayout.Tile tile : CastleLayout.TILES) {
            // Intersects the cut with this tile's extent; tiles it does not touch are skipped.
            final int x0 = Math.max(lx0, tile.x()), x1 = Math.min(lx1, tile.x() + tile.sx() - 1);
            final int y0 = Math.max(ly0, tile.y()), y1 = Math.min(ly1, tile.y() + tile.sy() - 1);
            final int z0 = Math.max(lz0, tile.z()), z1 = Math.min(lz1, tile.z() + tile.sz() - 1);
            if (x0 > x1 || y0 > y1 || z0 > z1) {
                continue;
            }
            final byte[] mask = CastleAirCache.get(level.getLevel(), tile);
            for (int y = y0; y <= y1; y++) {
                for (int z = z0; z <= z1; z++) {
                    for (int x = x0; x <= x1; x++) {
                        // Tile-local cells are indexed with x fastest, then z, then y. Each cell
                        // is bit (index & 7) of byte index >>> 3, starting from the low bit, so
                        // local (1,0,0) is bit 1 of byte 0. A set bit means the cell is cleared; a
                        // clear bit leaves the existing block.
                        final int index = ((y - tile.y()) * tile.sz() + z - tile.z()) * tile.sx() + (x - tile.x());
                        if (((mask[index >>> 3] >>> (index & 7)) & 1) == 0) {
                            continue;
                        }
                        final BlockPos relative = rotate(new BlockPos(x, y, z), rotation);
                        world.set(origin.getX() + relative.getX(), origin.getY() + y, origin.getZ() + relative.getZ());
                        // Cells that are already air are not written. Flag 18 is 2 (send to
                        // clients) plus 16 (skip neighbour shape updates).
                        if (!level.getBlockState(world).isAir()) {
                            level.setBlock(world, Blocks.AIR.defaultBlockState(), 18);
                        }
                    }
                }
            }
            // The air pass still runs for a tile with no solid blocks; only template placement is
            // skipped.
            if (tile.solidBlocks() == 0) {
                continue;
            }
            // Limiting the settings to the cut keeps each template write inside the current chunk.
            // The processor is given the whole piece box, so every chunk stamps the same castle
            // identity.
            final StructurePlaceSettings settings = new StructurePlaceSettings()
                    .setRotation(rotation)
                    .setBoundingBox(clip)
                    .setIgnoreEntities(true)
                    .setKnownShape(true)
                    .setLiquidSettings(LiquidSettings.IGNORE_WATERLOGGING)
                    .addProcessor(
                            CastleGeneratedMarkers.forCastle(level.getLevel().dimension().location().toString(), all));
            for (final CastleTemplateCache.Slice slice : CastleTemplateCache.get(level.getLevel(), tile)) {
                // Overlap test in tile-local coordinates: the slice covers [x, x+sx), checked
                // against the inclusive range x0−tile.x to x1−tile.x, and the same for z.
                if (slice.x() <= x1 - tile.x() && slice.x() + slice.sx() > x0 - tile.x()
                        && slice.z() <= z1 - tile.z() && slice.z() + slice.sz() > z0 - tile.z()) {
                    // The slice's layout corner is rotated the same way as the air pass and added
                    // to the origin.
                    final BlockPos sliceOrigin = origin.offset(rotate(
                            new BlockPos(tile.x() + slice.x(), tile.y(), tile.z() + slice.z()), rotation));
                    slice.template().placeInWorld(level, sliceOrigin, sliceOrigin, settings, random, 18);
                }
            }
        }
    }
}

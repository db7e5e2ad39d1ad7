// Stand-in for Minecraft's NBT file io: a gzip-compressed tagged binary form of a root compound (written from the mod's calls).
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

// Layout: the root is a type byte (10), a name (always "") and the compound payload. A compound
// payload is a run of (type byte, name, payload) entries closed by a 0 byte. A list payload is
// the element type byte, an int count and the payloads. Names and strings use modified UTF-8
// (DataOutput.writeUTF), an int array is an int length and the ints, numbers are big-endian.
public final class NbtIo {
    private NbtIo() {
    }

    // Leaves the stream open; the caller owns it.
    public static CompoundTag readCompressed(InputStream input, NbtAccounter accounter) throws IOException {
        // Minecraft closes the stream it is given once the root is read, but nothing here closes
        // it.
        DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(input)));
        byte type = in.readByte();
        if (type != Tag.TAG_COMPOUND) throw new IOException("Root tag must be a compound, got type " + type);
        in.readUTF();
        return (CompoundTag) readPayload(type, in, accounter);
    }

    // Finishes the gzip stream and flushes, but leaves the stream open; the caller owns it.
    public static void writeCompressed(CompoundTag tag, OutputStream output) throws IOException {
        GZIPOutputStream gzip = new GZIPOutputStream(output);
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(gzip));
        out.writeByte(Tag.TAG_COMPOUND);
        out.writeUTF("");
        writePayload(tag, out);
        out.flush();
        // Minecraft closes the given stream after writing; here finish() ends the gzip data and
        // leaves it open.
        gzip.finish();
        output.flush();
    }

    private static void writePayload(Tag tag, DataOutput out) throws IOException {
        switch (tag) {
            case ByteTag t -> out.writeByte(t.value);
            case IntTag t -> out.writeInt(t.value);
            case LongTag t -> out.writeLong(t.value);
            case FloatTag t -> out.writeFloat(t.value);
            case DoubleTag t -> out.writeDouble(t.value);
            case StringTag t -> out.writeUTF(t.value);
            case IntArrayTag t -> {
                out.writeInt(t.values.length);
                for (int v : t.values) out.writeInt(v);
            }
            case ListTag t -> {
                out.writeByte(t.elementType);
                out.writeInt(t.tags.size());
                for (Tag element : t.tags) writePayload(element, out);
            }
            case CompoundTag t -> {
                for (Map.Entry<String, Tag> entry : t.tags.entrySet()) {
                    out.writeByte(entry.getValue().getId());
                    out.writeUTF(entry.getKey());
                    writePayload(entry.getValue(), out);
                }
                out.writeByte(Tag.TAG_END);
            }
        }
    }

    private static Tag readPayload(byte type, DataInput in, NbtAccounter accounter) throws IOException {
        switch (type) {
            case Tag.TAG_BYTE -> {
                accounter.accountBytes(1);
                return new ByteTag(in.readByte());
            }
            case Tag.TAG_INT -> {
                accounter.accountBytes(4);
                return IntTag.valueOf(in.readInt());
            }
            case Tag.TAG_LONG -> {
                accounter.accountBytes(8);
                return new LongTag(in.readLong());
            }
            case Tag.TAG_FLOAT -> {
                accounter.accountBytes(4);
                return new FloatTag(in.readFloat());
            }
            case Tag.TAG_DOUBLE -> {
                accounter.accountBytes(8);
                return new DoubleTag(in.readDouble());
            }
            case Tag.TAG_STRING -> {
                String value = in.readUTF();
                accounter.accountBytes(2L + 2L * value.length());
                return StringTag.valueOf(value);
            }
            case Tag.TAG_INT_ARRAY -> {
                int length = readLength(in);
                accounter.accountBytes(4L + 4L * length);
                int[] values = new int[length];
                for (int i = 0; i < length; i++) values[i] = in.readInt();
                return new IntArrayTag(values);
            }
            case Tag.TAG_LIST -> {
                byte elementType = in.readByte();
                int count = readLength(in);
                if (elementType == Tag.TAG_END && count > 0) throw new IOException("List of " + count + " has no element type");
                accounter.accountBytes(5);
                accounter.pushDepth();
                ListTag list = new ListTag();
                for (int i = 0; i < count; i++) list.add(readPayload(elementType, in, accounter));
                accounter.popDepth();
                return list;
            }
            case Tag.TAG_COMPOUND -> {
                accounter.accountBytes(1);
                accounter.pushDepth();
                CompoundTag compound = new CompoundTag();
                for (byte entryType = in.readByte(); entryType != Tag.TAG_END; entryType = in.readByte()) {
                    String key = in.readUTF();
                    accounter.accountBytes(1L + 2L + 2L * key.length());
                    compound.put(key, readPayload(entryType, in, accounter));
                }
                accounter.popDepth();
                return compound;
            }
            // Short, byte-array and long-array tags (types 2, 7 and 12) fail here, though
            // Minecraft reads them.
            default -> throw new IOException("Unknown or unsupported NBT tag type " + type);
        }
    }

    private static int readLength(DataInput in) throws IOException {
        int length = in.readInt();
        if (length < 0) throw new IOException("Negative NBT length " + length);
        return length;
    }
}

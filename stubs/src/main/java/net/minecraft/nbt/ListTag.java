// Stand-in for Minecraft 1.21.1's ListTag, written from the mod's calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/** A list whose elements share one tag type, taken from the first element added. */
public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> items = new ArrayList<>();
    private byte type = TAG_END;

    @Override public byte getId() { return TAG_LIST; }

    @Override public Tag get(int index) { return items.get(index); }

    @Override public int size() { return items.size(); }

    @Override public void add(int index, Tag tag) {
        if (type != TAG_END && tag.getId() != type) throw new UnsupportedOperationException("mixed list tag");
        type = tag.getId();
        items.add(index, tag);
    }

    /**
     * Emptying the list here keeps its element type, so a tag of another type still cannot be
     * added; Minecraft's ListTag resets the type once the list is empty.
     */
    @Override public Tag remove(int index) { return items.remove(index); }

    public CompoundTag getCompound(int index) {
        return index >= 0 && index < size() && get(index) instanceof CompoundTag tag ? tag : new CompoundTag();
    }

    public String getString(int index) {
        return index >= 0 && index < size() && get(index) instanceof StringTag tag ? tag.getAsString() : "";
    }

    public int getInt(int index) {
        return index >= 0 && index < size() && get(index) instanceof NumericTag tag ? tag.value().intValue() : 0;
    }

    public byte getElementType() { return type; }

    @Override public void write(DataOutput output) throws IOException {
        output.writeByte(type);
        output.writeInt(items.size());
        for (Tag item : items) item.write(output);
    }

    @Override public String toString() { return items.toString(); }
}

// Stand-in for Minecraft 1.21.1's numeric tags (byte, int, long, double), written from the mod's calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record NumericTag(byte getId, Number value) implements Tag {
    @Override public void write(DataOutput output) throws IOException {
        switch (getId) {
            case TAG_BYTE -> output.writeByte(value.byteValue());
            case TAG_INT -> output.writeInt(value.intValue());
            case TAG_LONG -> output.writeLong(value.longValue());
            default -> output.writeDouble(value.doubleValue());
        }
    }

    /**
     * Prints the bare number, while Minecraft's SNBT adds suffixes such as 5L or 1.5d.
     */
    @Override public String toString() { return String.valueOf(value); }
}

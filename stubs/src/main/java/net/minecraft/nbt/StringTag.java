// Stand-in for Minecraft 1.21.1's StringTag, written from the mod's calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class StringTag implements Tag {
    private final String value;

    private StringTag(String value) { this.value = value; }

    public static StringTag valueOf(String value) { return new StringTag(value); }

    @Override public byte getId() { return TAG_STRING; }

    @Override public void write(DataOutput output) throws IOException { output.writeUTF(value); }

    @Override public String getAsString() { return value; }

    /**
     * Wraps the text in double quotes without escaping, while Minecraft escapes quotes and
     * backslashes.
     */
    @Override public String toString() { return '"' + value + '"'; }
}

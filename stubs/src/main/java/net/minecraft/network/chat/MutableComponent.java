// Stand-in for Minecraft 1.21.1's MutableComponent, written from the mod's calls.
package net.minecraft.network.chat;

public class MutableComponent implements Component {
    private final StringBuilder text;

    MutableComponent(String text) { this.text = new StringBuilder(text); }

    public MutableComponent append(String more) { text.append(more); return this; }

    @Override public String getString() { return text.toString(); }

    @Override public String toString() { return getString(); }
}

// Stand-in for Minecraft 1.21.1's NbtAccounter, written from the host's needs; it sets no limit.
package net.minecraft.nbt;

public final class NbtAccounter {
    private NbtAccounter() {}

    public static NbtAccounter unlimitedHeap() { return new NbtAccounter(); }
}

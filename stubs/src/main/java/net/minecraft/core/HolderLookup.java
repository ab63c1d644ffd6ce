// Stand-in for Minecraft 1.21.1's HolderLookup, written from the mod's calls.
package net.minecraft.core;

public interface HolderLookup {
    /** The registries handed to saving and loading; the stand-in's registries are static. */
    interface Provider {
        Provider EMPTY = new Provider() { };
    }
}

// Stand-in for Minecraft 1.21.1's Item, written from the mod's calls.
package net.minecraft.world.item;

public class Item {
    private final String id;

    public Item(String id) { this.id = id; }

    @Override public String toString() { return id; }
}

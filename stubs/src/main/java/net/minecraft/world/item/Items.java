// Stand-in for Minecraft 1.21.1's Items: the ones the mod uses, written from its calls.
package net.minecraft.world.item;

public final class Items {
    public static final Item AIR = new Item("minecraft:air");
    public static final Item HONEYCOMB = new Item("minecraft:honeycomb");

    private Items() {}
}

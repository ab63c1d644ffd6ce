// Stand-in for Minecraft 1.21.1's FluidState, written from the mod's calls; the stand-in level holds no fluids.
package net.minecraft.world.level.material;

public final class FluidState {
    public static final FluidState EMPTY = new FluidState();

    private FluidState() {}

    /**
     * In this stub only EMPTY exists, so every fluid state is empty.
     */
    public boolean isEmpty() { return this == EMPTY; }
}

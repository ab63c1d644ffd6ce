/*
 * Growth gate: State rejects inconsistent counts, canExpand requires all of its conditions at
 * once, and capacityAfterExtension adds one extension's spaces with an overflow check.
 */
package dev.mivebex.colony;

/**
 * Decides whether a colony that is at capacity with full resource storage may grow by one more
 * adjacent extension.
 */
public final class ColonyGrowthPolicy {
    private ColonyGrowthPolicy() {}

    public record State(
            int members,
            int capacity,
            int storedResources,
            int resourceCapacity,
            int freeAdjacentSites,
            int existingExtensions,
            int maximumExtensions
    ) {
        public State {
            if (members < 0 || capacity < 1 || storedResources < 0 || resourceCapacity < 1
                    || storedResources > resourceCapacity || freeAdjacentSites < 0
                    || existingExtensions < 0 || maximumExtensions < 0
                    || existingExtensions > maximumExtensions) {
                throw new IllegalArgumentException("invalid colony growth state");
            }
        }
    }

    public static boolean canExpand(State state, int resourceCost) {
        if (state == null || resourceCost <= 0) throw new IllegalArgumentException("invalid cost");
        // Example: 12 of 12 members, 64 of 64 stored, cost 48, one free site and 2 of 3 extensions
        // gives true; 63 stored gives false even though it covers the cost. A maximumExtensions of
        // 0 never allows growth.
        return state.members() >= state.capacity()
                && state.storedResources() == state.resourceCapacity()
                && state.storedResources() >= resourceCost
                && state.freeAdjacentSites() > 0
                && state.existingExtensions() < state.maximumExtensions();
    }

    public static int capacityAfterExtension(int oldCapacity, int spacesPerExtension) {
        if (oldCapacity < 1 || spacesPerExtension < 1 ||
                oldCapacity > Integer.MAX_VALUE - spacesPerExtension) {
            throw new IllegalArgumentException("invalid capacity");
        }
        return oldCapacity + spacesPerExtension;
    }
}

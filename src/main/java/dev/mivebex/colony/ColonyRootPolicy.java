/*
 * Chooses which core of a connected colony acts as root, and sums colony capacity. Election
 * succeeds only when exactly one core carries the legacy-active flag; every other core counts as
 * an extension.
 */
package dev.mivebex.colony;

import java.util.Collection;
import java.util.Comparator;
import java.util.Objects;

public final class ColonyRootPolicy {
    private ColonyRootPolicy() {}

    public record Core(ConnectedColonyLayout.Cell position, boolean legacyActive, long resources) {
        public Core {
            Objects.requireNonNull(position);
            if (resources < 0) throw new IllegalArgumentException("negative resources");
        }
    }

    public record Election(ConnectedColonyLayout.Cell root, int extensions, boolean conflict) {
        public Election {
            if (extensions < 0) throw new IllegalArgumentException("extensions");
        }
    }

    /** Elects the single legacy-active core as root; any other number of active cores reports a conflict. */
    public static Election elect(Collection<Core> members) {
        Objects.requireNonNull(members);
        if (members.isEmpty()) throw new IllegalArgumentException("empty colony");
        long active = members.stream().filter(Core::legacyActive).count();
        // Both zero and two-or-more active cores give a conflict with no root and zero extensions.
        if (active != 1) return new Election(null, 0, true);
        // With exactly one active core the min comparator has a single element, so that core's
        // position is the root.
        ConnectedColonyLayout.Cell root = members.stream().filter(Core::legacyActive).map(Core::position)
            .min(Comparator.comparingInt(ConnectedColonyLayout.Cell::x)
                .thenComparingInt(ConnectedColonyLayout.Cell::y)
                .thenComparingInt(ConnectedColonyLayout.Cell::z)).orElseThrow();
        // Every non-root member counts as an extension, whether or not its flags differ.
        return new Election(root, members.size() - 1, false);
    }

    public static long totalCapacity(int legacyCoreCapacity, long extensions, int extensionCapacity) {
        if (legacyCoreCapacity < 1 || extensions < 0 || extensionCapacity < 1) {
            throw new IllegalArgumentException("invalid capacity inputs");
        }
        // Exact arithmetic throws ArithmeticException instead of wrapping. For example, capacity
        // 10 plus 3 extensions at 4 each gives 22.
        return Math.addExact(legacyCoreCapacity, Math.multiplyExact(extensions, (long) extensionCapacity));
    }
}

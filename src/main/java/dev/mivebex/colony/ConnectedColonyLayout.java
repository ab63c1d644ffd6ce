/*
 * Finds the face-connected set of cells around an origin with a breadth-first search, using only a
 * caller-supplied membership predicate. The search is capped by a member limit and by a limit on
 * cell checks. Given a scanned colony, it then picks the first adjacent outside cell, in a fixed
 * order, that a second predicate accepts as a place to grow.
 */
package dev.mivebex.colony;

import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

/** Platform-free connected-cell scan; injected predicate owns dimension, chunk, type, and region checks. */
public final class ConnectedColonyLayout {
    private ConnectedColonyLayout() {}

    public record Cell(int x, int y, int z) {
        public List<Cell> neighbors() {
            return List.of(
                new Cell(x + 1, y, z), new Cell(x - 1, y, z),
                new Cell(x, y + 1, z), new Cell(x, y - 1, z),
                new Cell(x, y, z + 1), new Cell(x, y, z - 1));
        }
    }

    public record Colony(Set<Cell> cells, int capacity) {
        public Colony { cells = Set.copyOf(cells); if (capacity < 0) throw new IllegalArgumentException("negative capacity"); }
    }

    public static Colony scan(
        Cell origin, Predicate<Cell> loadedMember, int maxBlocks, int capacityPerBlock) {
        Objects.requireNonNull(origin); Objects.requireNonNull(loadedMember);
        if (maxBlocks < 1 || maxBlocks > 4096 || capacityPerBlock < 1
            || (long) maxBlocks * capacityPerBlock > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("invalid limits");
        }
        // A rejected origin yields an empty colony with zero capacity, not an exception.
        if (!loadedMember.test(origin)) return new Colony(Set.of(), 0);
        Set<Cell> visited = new HashSet<>();
        Set<Cell> members = new HashSet<>();
        ArrayDeque<Cell> pending = new ArrayDeque<>();
        pending.add(origin);
        int checks = 0;
        // Each member can push at most six neighbours, plus the origin. maxBlocks 4096 allows
        // 24577 checks; a rejected cell still uses one check.
        int maxChecks = maxBlocks * 6 + 1;
        while (!pending.isEmpty()) {
            Cell cell = pending.removeFirst();
            if (!visited.add(cell)) continue;
            if (++checks > maxChecks) throw new IllegalStateException("colony scan budget exceeded");
            if (!loadedMember.test(cell)) continue;
            // The test runs before the add, so at most maxBlocks members are kept. Finding one
            // more member throws rather than truncating.
            if (members.size() >= maxBlocks) throw new IllegalStateException("colony exceeds block limit");
            members.add(cell);
            for (Cell candidate : cell.neighbors()) if (!visited.contains(candidate)) pending.addLast(candidate);
        }
        return new Colony(members, members.size() * capacityPerBlock);
    }

    public static Optional<Cell> nextExtension(Colony colony, Predicate<Cell> validAirSite) {
        Objects.requireNonNull(colony); Objects.requireNonNull(validAirSite);
        Set<Cell> candidates = new HashSet<>();
        for (Cell member : colony.cells()) for (Cell neighbor : member.neighbors()) {
            // Candidates are the face-adjacent cells not already in the colony. The set removes
            // duplicates shared by several members, and an empty colony gives none.
            if (!colony.cells().contains(neighbor)) candidates.add(neighbor);
        }
        // The order is lowest y first, then x, then z. Around a lone cell (0,0,0), (0,-1,0) is
        // tested before any side cell.
        Comparator<Cell> deterministic = Comparator.comparingInt(Cell::y)
            .thenComparingInt(Cell::x).thenComparingInt(Cell::z);
        return candidates.stream().sorted(deterministic).filter(validAirSite).findFirst();
    }
}

/*
 * Picks one cell to grow a sampled colony into. Each neighbour of a sampled cell that is not
 * itself sampled becomes a candidate. A seeded hash orders the candidates and keeps the first
 * maxCandidates, and those that pass validSite are scored by how many sampled cells they touch.
 */
package dev.mivebex.colony;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Expansion primitive. The caller supplies a bounded, already sampled set of colony cells and an
 * explicit site-validity predicate, so this class does no block access or scanning of its own.
 */
public final class ColonyExpansionPlanner {
    private ColonyExpansionPlanner() {}

    public enum Shape { COMPACT, HORIZONTAL }

    public static Optional<ConnectedColonyLayout.Cell> choose(Set<ConnectedColonyLayout.Cell> sampledCells,
            Predicate<ConnectedColonyLayout.Cell> validSite, Shape shape, long tieBreakSeed,
            int maxCandidates) {
        Objects.requireNonNull(sampledCells);
        Objects.requireNonNull(validSite);
        Objects.requireNonNull(shape);
        if (maxCandidates < 1) throw new IllegalArgumentException("maxCandidates");
        // Samples over 2048 cells are refused rather than truncated.
        if (sampledCells.size() > 2048) {
            throw new IllegalArgumentException("sample too large; rotate bounded frontier slices");
        }
        if (sampledCells.isEmpty()) return Optional.empty();

        Set<ConnectedColonyLayout.Cell> candidates = new HashSet<>();
        for (ConnectedColonyLayout.Cell cell : sampledCells) {
            for (ConnectedColonyLayout.Cell candidate : cell.neighbors()) {
                if (!sampledCells.contains(candidate)) candidates.add(candidate);
            }
        }
        // Sorting by seeded hash and cutting at maxCandidates lets the seed decide which frontier
        // cells are considered at all; coordinates only break equal hashes.
        List<ConnectedColonyLayout.Cell> ordered = candidates.stream()
                .sorted(Comparator.comparingLong((ConnectedColonyLayout.Cell p) ->
                        stableHash(p, tieBreakSeed))
                        .thenComparingInt(ConnectedColonyLayout.Cell::x)
                        .thenComparingInt(ConnectedColonyLayout.Cell::y)
                        .thenComparingInt(ConnectedColonyLayout.Cell::z))
                .limit(maxCandidates)
                .toList();

        ConnectedColonyLayout.Cell best = null;
        int bestScore = Integer.MIN_VALUE;
        for (ConnectedColonyLayout.Cell candidate : ordered) {
            if (!validSite.test(candidate)) continue;
            int touches = 0;
            for (ConnectedColonyLayout.Cell neighbor : candidate.neighbors()) {
                if (sampledCells.contains(neighbor)) touches++;
            }
            // Example: a candidate touching two sampled cells scores 20, plus 4 under HORIZONTAL
            // if one of them shares its y, giving 24; a candidate touching three scores 30 and
            // wins.
            int score = touches * 10;
            if (shape == Shape.HORIZONTAL) {
                boolean sameHeightNeighbor = candidate.neighbors().stream()
                        .anyMatch(p -> p.y() == candidate.y() && sampledCells.contains(p));
                if (sameHeightNeighbor) score += 4;
            }
            // The strict comparison keeps the earliest candidate in hash order on a tied score; if
            // no candidate passes validSite the result is empty.
            if (score > bestScore) {
                best = candidate;
                bestScore = score;
            }
        }
        return Optional.ofNullable(best);
    }

    /** SplitMix64 finalization keeps deterministic tie-breaks better mixed than raw coordinate XOR. */
    private static long stableHash(ConnectedColonyLayout.Cell p, long seed) {
        // The same seed and cell always give the same value, so the candidate order repeats across
        // calls, and a different seed reshuffles it.
        long value = seed ^ ((long) p.x() * 0x9E3779B97F4A7C15L)
                ^ ((long) p.y() * 0xBF58476D1CE4E5B9L)
                ^ ((long) p.z() * 0x94D049BB133111EBL);
        value ^= value >>> 30;
        value *= 0xBF58476D1CE4E5B9L;
        value ^= value >>> 27;
        value *= 0x94D049BB133111EBL;
        return value ^ (value >>> 31);
    }
}

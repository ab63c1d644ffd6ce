/*
 * Walks the face-connected group of vanilla bee nests and beehives around a starting hive and
 * totals its occupants, honey and capacity. The walk is breadth-first from the origin, queuing
 * only hive neighbours and stopping once one hive more than maxHives is found. Unloaded chunks or
 * a hive block without its block entity mark the snapshot incomplete, and hitting the limit marks
 * it both incomplete and overflowing. Hives are sorted by Y, then X, then Z, so the result does
 * not depend on the walk order.
 */
package dev.mivebex.bee;

import dev.mivebex.config.SwarmConfig;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.BeehiveBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BeehiveBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** Bounded, vanilla-only snapshot of a contiguous hive component on one level. */
public final class BeeHiveColonySnapshot {
    private BeeHiveColonySnapshot() {}

    /**
     * Natural is true for a bee nest and false for a built beehive.
     */
    public record Hive(BlockPos position, int occupants, int honeyLevel, boolean natural) {
        public Hive {
            // Stores an immutable copy, since BlockPos may be a mutable position.
            position = position.immutable();
            if (occupants < 0 || honeyLevel < 0 || honeyLevel > BeehiveBlock.MAX_HONEY_LEVELS) {
                throw new IllegalArgumentException("invalid hive observation");
            }
        }
    }

    public record Snapshot(List<Hive> hives, int occupants, int capacity, int storedHoney,
                           boolean complete, boolean overflow) {
        public Snapshot {
            // List.copyOf gives an unmodifiable list that the caller's list cannot change later.
            hives = List.copyOf(hives);
            if (occupants < 0 || capacity < 0 || storedHoney < 0) {
                throw new IllegalArgumentException("negative colony observation");
            }
        }

        public List<BlockPos> positions() {
            return hives.stream().map(Hive::position).toList();
        }

        public int extensions() {
            // A one-hive group has zero extensions, and an empty snapshot also reports zero rather
            // than -1.
            return Math.max(0, hives.size() - 1);
        }

        /**
         * The root is the first hive in sort order, lowest Y then X then Z, which need not be the
         * origin.
         */
        public BlockPos root() {
            return hives.isEmpty() ? null : hives.get(0).position();
        }

        public Hive at(BlockPos position) {
            if (position == null) {
                return null;
            }
            return hives.stream().filter(hive -> hive.position().equals(position)).findFirst().orElse(null);
        }
    }

    /** Scans at most {@code maxHives}; unloaded neighbors make the snapshot incomplete. */
    public static Snapshot scan(ServerLevel level, BlockPos origin, int maxHives) {
        // The limit must be between 1 and 33 inclusive.
        if (level == null || origin == null || maxHives < 1 || maxHives > 33) {
            throw new IllegalArgumentException("invalid hive scan request");
        }
        // An origin that is out of bounds, unloaded or not a hive yields an empty, incomplete snapshot.
        if (!level.isInWorldBounds(origin) || !level.hasChunkAt(origin) || !isVanillaHive(level.getBlockState(origin))) {
            return new Snapshot(List.of(), 0, 0, 0, false, false);
        }

        ArrayDeque<BlockPos> pending = new ArrayDeque<>();
        Set<Long> visited = new HashSet<>();
        List<Hive> hives = new ArrayList<>();
        pending.add(origin.immutable());
        boolean complete = true;
        boolean overflow = false;
        int totalOccupants = 0;
        int totalHoney = 0;

        while (!pending.isEmpty()) {
            BlockPos current = pending.removeFirst();
            // A position can be queued twice before it is visited, since two hives may share a
            // neighbour; this skips the repeat.
            if (!visited.add(current.asLong())) {
                continue;
            }
            if (!level.isInWorldBounds(current) || !level.hasChunkAt(current)) {
                complete = false;
                continue;
            }
            BlockState state = level.getBlockState(current);
            // Skips positions whose block is no longer a vanilla hive by the time they are
            // dequeued.
            if (!isVanillaHive(state)) {
                continue;
            }
            // A hive block without its block entity cannot report occupants, so the group is not
            // fully known.
            if (!(level.getBlockEntity(current) instanceof BeehiveBlockEntity be)) {
                complete = false;
                continue;
            }
            // With maxHives 2 and three connected hives, the third one sets overflow and stops the
            // walk, keeping two; exactly two hives would not overflow.
            if (hives.size() >= maxHives) {
                complete = false;
                overflow = true;
                break;
            }

            int occupants = be.getOccupantCount();
            int honey = state.getValue(BeehiveBlock.HONEY_LEVEL);
            hives.add(new Hive(current, occupants, honey, state.is(Blocks.BEE_NEST)));
            // addExact throws ArithmeticException instead of wrapping on int overflow.
            totalOccupants = Math.addExact(totalOccupants, occupants);
            totalHoney = Math.addExact(totalHoney, honey);

            // Checks the six face neighbours only, so hives touching by an edge or a corner are
            // separate groups.
            for (Direction direction : Direction.values()) {
                BlockPos neighbor = current.relative(direction);
                // Positions outside the world height are skipped without marking the snapshot
                // incomplete.
                if (!level.isInWorldBounds(neighbor)) {
                    continue;
                }
                // An unloaded neighbour might be a hive, so the group can no longer be called
                // complete.
                if (!level.hasChunkAt(neighbor)) {
                    complete = false;
                    continue;
                }
                if (isVanillaHive(level.getBlockState(neighbor)) && !visited.contains(neighbor.asLong())) {
                    pending.addLast(neighbor.immutable());
                }
            }
        }

        hives.sort(Comparator.<Hive>comparingInt(hive -> hive.position().getY())
                .thenComparingInt(hive -> hive.position().getX())
                .thenComparingInt(hive -> hive.position().getZ()));
        // Capacity is the hive count times the configured per-hive capacity, e.g. 3 hives at 3
        // each give 9; multiplyExact throws on overflow.
        int capacity = Math.multiplyExact(hives.size(), SwarmConfig.BEE_HIVE_CAPACITY.get());
        return new Snapshot(hives, totalOccupants, capacity, totalHoney, complete, overflow);
    }

    private static boolean isVanillaHive(BlockState state) {
        // Only the two vanilla blocks count, not other blocks that share the beehive block class.
        return state.is(Blocks.BEE_NEST) || state.is(Blocks.BEEHIVE);
    }
}

/*
 * Keeps per-target strength marks on coarse cells, each 4 blocks wide and 8 tall. Each mark adds
 * one unit, up to a cap of 4, after decaying the cell by half every 360 ticks. A cell is dropped
 * once its strength falls below 0.025 or 2400 ticks have passed since its last mark. That check
 * runs lazily: in prune before every mark and size call, and in read during coverage. Once 384
 * cells exist, a new key first evicts the weakest cell. No method is synchronized, and even
 * coverage reads mutate the map.
 */
package dev.mivebex.algorithm;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

/**
 * Agent-owned, target-scoped memory of searched terrain.
 *
 * <p>Each mark strengthens a coarse cell that decays with a fixed half-life and
 * is forgotten once it grows too weak or too old.</p>
 */
public final class SwarmSearchTrailField {
  public static final int CELL_SIZE = 4;
  public static final int MAX_CELLS = 384;
  public static final long HALF_LIFE_TICKS = 360L;
  public static final long MAX_AGE_TICKS = 2400L;
  private static final double MAX_STRENGTH = 4.0;
  private static final double FORGET_THRESHOLD = 0.025;

  public record Position(int x, int y, int z) {}

  private record CellKey(UUID targetId, int x, int y, int z) {
    private CellKey offset(int dx, int dz) {
      return new CellKey(targetId, x + dx, y, z + dz);
    }
  }

  private static final class Cell {
    private double strength;
    /**
     * updatedAt records when strength was last decayed, while lastMarkedAt alone drives the age
     * limit.
     */
    private long updatedAt;
    private long lastMarkedAt;

    private Cell(long now) {
      updatedAt = now;
      lastMarkedAt = now;
    }

    private void decay(long now) {
      if (now <= updatedAt) return;
      // Example: 180 ticks since the last update gives a factor of 0.5^0.5, about 0.707, so
      // strength 2.0 becomes about 1.41.
      strength *= Math.pow(0.5, (now - updatedAt) / (double) HALF_LIFE_TICKS);
      updatedAt = now;
    }
  }

  private final Map<CellKey, Cell> cells = new HashMap<>();

  public boolean mark(UUID targetId, Position position, long now) {
    if (targetId == null || position == null || now < 0L) return false;
    prune(now);
    final CellKey key = key(targetId, position);
    Cell cell = cells.get(key);
    // Eviction only happens for a new key, and prune has already removed expired cells, so only
    // live cells compete.
    if (cell == null && cells.size() >= MAX_CELLS) evictWeakest(now);
    cell = cells.computeIfAbsent(key, ignored -> new Cell(now));
    // A new cell has lastMarkedAt equal to now and passes this check. An existing cell marked
    // earlier than its last mark is rejected unchanged.
    if (now < cell.lastMarkedAt) return false;
    cell.decay(now);
    cell.strength = Math.min(MAX_STRENGTH, cell.strength + 1.0);
    cell.lastMarkedAt = now;
    return true;
  }

  /** Conservative coverage is centered plus one contiguous four-neighbor ring. */
  public double coverage(UUID targetId, Position position, long now) {
    if (targetId == null || position == null || now < 0L) return 0.0;
    final CellKey center = key(targetId, position);
    // Example: a centre of 2.0 and four neighbours of 1.0 give 2.0 + 0.18 × 4 = 2.72. The ceiling
    // is 4 + 0.18 × 16 = 6.88.
    return read(center, now) + 0.18 * (
        read(center.offset(1, 0), now) +
        read(center.offset(-1, 0), now) +
        read(center.offset(0, 1), now) +
        read(center.offset(0, -1), now));
  }

  public int size(long now) {
    if (now >= 0L) prune(now);
    return cells.size();
  }

  private static CellKey key(UUID targetId, Position position) {
    // floorDiv keeps negative coordinates in the correct cell; for example, x = -1 maps to cell
    // -1, not 0. The y divisor is doubled, which makes cells twice as tall as they are wide.
    return new CellKey(
        targetId,
        Math.floorDiv(position.x(), CELL_SIZE),
        Math.floorDiv(position.y(), CELL_SIZE * 2),
        Math.floorDiv(position.z(), CELL_SIZE)
    );
  }

  private double read(CellKey key, long now) {
    final Cell cell = cells.get(key);
    // A cell stamped later than now reads as zero but is kept rather than removed.
    if (cell == null || now < cell.updatedAt) return 0.0;
    cell.decay(now);
    if (now - cell.lastMarkedAt >= MAX_AGE_TICKS || cell.strength < FORGET_THRESHOLD) {
      cells.remove(key);
      return 0.0;
    }
    return cell.strength;
  }

  private void prune(long now) {
    final Iterator<Map.Entry<CellKey, Cell>> entries = cells.entrySet().iterator();
    while (entries.hasNext()) {
      final Cell cell = entries.next().getValue();
      // Future-stamped cells are skipped, so a backwards clock never deletes them.
      if (now < cell.updatedAt) continue;
      cell.decay(now);
      if (now - cell.lastMarkedAt >= MAX_AGE_TICKS || cell.strength < FORGET_THRESHOLD) {
        entries.remove();
      }
    }
  }

  private void evictWeakest(long now) {
    CellKey weakest = null;
    double lowest = Double.POSITIVE_INFINITY;
    for (final Map.Entry<CellKey, Cell> entry : cells.entrySet()) {
      final Cell cell = entry.getValue();
      // Every cell is decayed to now before comparing. Ties keep whichever cell comes first in
      // HashMap iteration order.
      cell.decay(now);
      if (cell.strength < lowest) {
        weakest = entry.getKey();
        lowest = cell.strength;
      }
    }
    if (weakest != null) cells.remove(weakest);
  }
}

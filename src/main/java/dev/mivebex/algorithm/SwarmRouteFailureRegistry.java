package dev.mivebex.algorithm;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * Identity-based route-block memory that disappears with removed levels.
 *
 * <p>
 * Agents in different levels can safely own the same block coordinates; this
 * registry deliberately treats them as unrelated observations.</p>
 */
public final class SwarmRouteFailureRegistry {
  /**
   * Weak keys let a level's memory be dropped once the level itself is no longer referenced
   * elsewhere.
   */
  private static final Map<ServerLevel, SwarmRouteFailureMemory> MEMORY = new WeakHashMap<>();

  public static void reportFailure(ServerLevel level, BlockPos pos, long now) {
    // Positions are keyed by their packed long, so equal coordinates in two levels stay apart only
    // because each level has its own memory.
    memory(level).reportFailure(pos.asLong(), now);
  }

  public static void reportSuccess(ServerLevel level, BlockPos pos) {
    memory(level).reportSuccess(pos.asLong());
  }

  public static boolean shouldAvoid(ServerLevel level, BlockPos pos, long now, int threshold,
      long memoryTicks) {
    return memory(level).shouldAvoid(pos.asLong(), now, threshold, memoryTicks);
  }

  public static int size(ServerLevel level, long now) {
    return memory(level).size(now);
  }

  private static SwarmRouteFailureMemory memory(ServerLevel level) {
    // Creates an empty memory on first use, so read-only calls such as shouldAvoid and size also
    // add an entry for the level.
    return MEMORY.computeIfAbsent(level, ignored -> new SwarmRouteFailureMemory());
  }

  private SwarmRouteFailureRegistry() {}
}

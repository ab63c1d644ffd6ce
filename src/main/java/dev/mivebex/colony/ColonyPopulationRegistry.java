/*
 * Per-level, in-memory bookkeeping for nest colonies. It feeds mob sightings into a population
 * ledger and, when a mob targets a live player, into an alarm ledger keyed by the same nest key.
 * Queries read those ledgers back: how many members are live, whether a threat is active, and
 * where a rally should head. Each path checks the mob's persistent nest tag and dimension tag
 * before touching a ledger, and nothing is written to entities.
 */
package dev.mivebex.colony;

import dev.mivebex.agent.SwarmAgentProfiles;
import dev.mivebex.config.SwarmConfig;
import dev.mivebex.registry.SwarmNestBlocks;

import java.util.Map;
import java.util.OptionalLong;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Player;

/** Transient server-local registry for applying the TTL without touching entities on every query. */
public final class ColonyPopulationRegistry {
    /**
     * 400 ticks, which is 20 seconds at the standard 20 ticks per second. A member not re-observed
     * within this window drops out of count.
     */
    private static final long EXPIRY_TICKS = 20L * 20L;
    /**
     * 200 ticks; passed to the alarm ledger as the hold window for both rally lookup and
     * active-threat checks.
     */
    private static final long ALARM_HOLD_TICKS = 10L * 20L;
    /**
     * WeakHashMap keys let a level's ledgers be collected once nothing else references that
     * ServerLevel.
     */
    private static final Map<ServerLevel, ColonyPopulationLedger> LEVELS = new WeakHashMap<>();
    private static final Map<ServerLevel, ColonyAlarmLedger> ALARMS = new WeakHashMap<>();

    private ColonyPopulationRegistry() {}

    public static void observe(ServerLevel level, PathfinderMob mob, long now) {
        if (level == null || mob == null || !mob.isAlive()) return;
        if (!SwarmAgentProfiles.isSupported(mob)) return;
        CompoundTag tag = mob.getPersistentData();
        if (!tag.contains("SwarmColonyNest")) return;
        // A mob tagged for another dimension is ignored, so a packed position from one dimension
        // never lands in another level's ledger.
        if (tag.contains("SwarmColonyDimension")
            && !level.dimension().location().toString().equals(tag.getString("SwarmColonyDimension"))) return;
        LEVELS.computeIfAbsent(level, ignored -> new ColonyPopulationLedger())
            .observe(tag.getLong("SwarmColonyNest"), mob.getUUID(), now);
        LivingEntity target = mob.getTarget();
        // Only a live player target raises an alarm; the report carries the witnessing mob's own
        // packed block position.
        if (target instanceof Player player && player.isAlive()) {
            ALARMS.computeIfAbsent(level, ignored -> new ColonyAlarmLedger())
                .report(tag.getLong("SwarmColonyNest"), now, mob.blockPosition().asLong());
        }
    }

    public static BlockPos localRallySite(ServerLevel level, PathfinderMob mob) {
        if (level == null || mob == null || !SwarmConfig.NEST_COLONY_RALLY_ENABLED.get()) return null;
        CompoundTag tag = mob.getPersistentData();
        if (!tag.contains("SwarmColonyNest")) return null;
        if (tag.contains("SwarmColonyDimension")
            && !level.dimension().location().toString().equals(tag.getString("SwarmColonyDimension"))) return null;
        BlockPos root = BlockPos.of(tag.getLong("SwarmColonyNest"));
        // hasChunkAt is checked first, so the block state and block entity are read only for a
        // loaded root. A connected extension core yields no rally site.
        if (!level.hasChunkAt(root) || !level.getBlockState(root).is(SwarmNestBlocks.NEST_CORE.get())
            || !(level.getBlockEntity(root) instanceof SwarmNestBlockEntity core) || core.isConnectedExtension()) return null;
        ColonyAlarmLedger alarms = ALARMS.get(level);
        if (alarms == null) return null;
        // Uses the level's current game time rather than a caller-supplied tick.
        OptionalLong incident = alarms.witnessPosition(root.asLong(), level.getGameTime(), ALARM_HOLD_TICKS);
        if (incident.isEmpty()) return null;
        BlockPos at = BlockPos.of(incident.getAsLong());
        // The stored incident position is rechecked, so a site outside world bounds or in an
        // unloaded chunk gives null.
        return level.isInWorldBounds(at) && level.hasChunkAt(at) ? at : null;
    }

    public static boolean hasActiveThreat(ServerLevel level, BlockPos root, long now) {
        if (level == null || root == null) return false;
        ColonyAlarmLedger ledger = ALARMS.get(level);
        return ledger != null && ledger.active(root.asLong(), now, ALARM_HOLD_TICKS);
    }

    public static boolean canPerformCivilianWork(ServerLevel level, PathfinderMob mob) {
        // Civilian work is allowed by default: both features disabled, an untagged mob, or a mob
        // tagged for another dimension all return true. Only an active threat at the mob's own
        // nest blocks it.
        if (level == null || mob == null || (!SwarmConfig.NEST_CONNECTED_CORE_GROWTH_ENABLED.get()
            && !SwarmConfig.NEST_COLONY_RALLY_ENABLED.get())) return true;
        CompoundTag data = mob.getPersistentData();
        if (!data.contains("SwarmColonyNest")) return true;
        if (data.contains("SwarmColonyDimension")
            && !level.dimension().location().toString().equals(data.getString("SwarmColonyDimension"))) return true;
        return !hasActiveThreat(level, BlockPos.of(data.getLong("SwarmColonyNest")), level.getGameTime());
    }

    public static int count(ServerLevel level, BlockPos root, long now) {
        if (level == null || root == null) return 0;
        ColonyPopulationLedger ledger = LEVELS.get(level);
        // Delegates to the ledger's count, which also prunes expired members for this root.
        return ledger == null ? 0 : ledger.count(root.asLong(), now, EXPIRY_TICKS);
    }
}

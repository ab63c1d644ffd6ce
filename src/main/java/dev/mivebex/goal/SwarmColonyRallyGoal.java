/*
 * Goal that walks an idle colony mob toward the rally site the population registry reports for it.
 * canUse passes only for an idle mob whose per-mob retry delay has run out, whose site passes
 * ColonyRallyPolicy and when the per-level survey budget allows, and then stores the site. start
 * records the start tick and starts navigation. canContinueToUse ends the move after 90 ticks,
 * once the mob is within six blocks, or when idleness, chunk loading, the registry's site or the
 * path no longer hold. stop clears the site.
 */
package dev.mivebex.goal;

import dev.mivebex.agent.SwarmAgentState;
import dev.mivebex.colony.ColonyAlertPolicy;
import dev.mivebex.algorithm.SwarmNestSurveyBudget;
import dev.mivebex.colony.ColonyPopulationRegistry;
import dev.mivebex.colony.ColonyRallyPolicy;
import dev.mivebex.config.SwarmConfig;
import dev.mivebex.data.SwarmAttachments;

import java.util.EnumSet;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;

public final class SwarmColonyRallyGoal extends Goal {
    private static final int MAX_DURATION_TICKS = 90;
    /**
     * Budgets are shared by every instance of this goal in a level, and the weak keys let an
     * unloaded level be dropped.
     */
    private static final Map<ServerLevel, SwarmNestSurveyBudget> BUDGETS = new WeakHashMap<>();

    private final PathfinderMob mob;
    private BlockPos site;
    /**
     * Long.MIN_VALUE marks "never attempted", so the first canUse call does not wait.
     */
    private long nextAttemptTick = Long.MIN_VALUE;
    private long startedTick;

    public SwarmColonyRallyGoal(PathfinderMob mob) { this.mob = mob; setFlags(EnumSet.of(Flag.MOVE)); }

    /**
     * A mob counts as idle only with the feature enabled, when alive and running AI, with no
     * vanilla target, no swarm target, no destination and the WORK engagement mode.
     */
    private boolean idle(ServerLevel level) {
        if (!SwarmConfig.ENABLED.get() || !SwarmConfig.NEST_COLONY_RALLY_ENABLED.get()
                || !mob.isAlive() || mob.isNoAi() || mob.getTarget() != null) return false;
        SwarmAgentState state = mob.getData(SwarmAttachments.AGENT_STATE.get());
        return state.targetId() == null && !state.hasDestination()
                && state.engagementMode() == ColonyAlertPolicy.Mode.WORK;
    }

    @Override public boolean canUse() {
        if (!(mob.level() instanceof ServerLevel level) || !idle(level)) return false;
        long now = level.getGameTime();
        if (nextAttemptTick != Long.MIN_VALUE && now < nextAttemptTick) return false;
        // Stagger retries per mob so a crowd doesn't poll on the same tick
        nextAttemptTick = now + 60L + Math.floorMod(mob.getId(), 41);
        BlockPos witness = ColonyPopulationRegistry.localRallySite(level, mob);
        if (witness == null || !ColonyRallyPolicy.mayRally(mob.getUUID(), true, true, level.hasChunkAt(witness),
                mob.distanceToSqr(witness.getX() + 0.5, witness.getY() + 0.5, witness.getZ() + 0.5))) return false;
        // The budget is consulted last, so attempts rejected earlier do not spend it.
        if (!BUDGETS.computeIfAbsent(level, ignored -> new SwarmNestSurveyBudget()).trySurvey(now, 4)) return false;
        this.site = witness.immutable(); return true;
    }

    @Override public boolean canContinueToUse() {
        if (!(mob.level() instanceof ServerLevel level) || site == null || !idle(level)
                || level.getGameTime() - startedTick >= MAX_DURATION_TICKS || !level.hasChunkAt(site)
                || !site.equals(ColonyPopulationRegistry.localRallySite(level, mob)) || mob.getNavigation().isDone()) return false;
        // The goal keeps running while the squared distance exceeds 36, that is, farther than six
        // blocks from the site's center.
        return mob.distanceToSqr(site.getX() + 0.5, site.getY() + 0.5, site.getZ() + 0.5) > 36.0;
    }

    @Override public void start() {
        if (mob.level() instanceof ServerLevel level && site != null && idle(level) && level.hasChunkAt(site)) {
            startedTick = level.getGameTime();
            mob.getNavigation().moveTo(site.getX() + 0.5, site.getY(), site.getZ() + 0.5, 1.0);
        }
    }

    @Override public void stop() {
        // Navigation is stopped only when neither target is set, so a path started for a newly
        // acquired target is not cancelled.
        if (mob.getTarget() == null && mob.getData(SwarmAttachments.AGENT_STATE.get()).targetId() == null) mob.getNavigation().stop();
        site = null;
    }
}

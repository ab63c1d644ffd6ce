/*
 * Drives server-side bee behaviour on each entity tick: every live bee whose home is a loaded nest
 * or beehive is fed into per-level foraging-cycle memory, and a finished nectar trip is reported
 * to shared per-hive flower memory. When connected-hive growth is on, idle bees are offered to the
 * overflow router every 20 ticks, at a phase set by their entity id. Every 100 ticks per bee, and
 * only near a non-spectator player and outside an alarm, colonyNeeds turns hive and colony state
 * into need scores, the task allocator picks a task, and the bee is sent home to rest or nurse, or
 * given a remembered flower found by choose and selectFrom.
 */
package dev.mivebex.bee;

import dev.mivebex.config.SwarmConfig;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Bee;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.BeehiveBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BeehiveBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

public final class BeeFlowerEvents {
    /**
     * Per-bee period in ticks of the task and flower decision; adding the entity id to the game
     * time spreads bees over different ticks of the cycle.
     */
    private static final int OBSERVATION_INTERVAL = 100;
    /**
     * Squared 64-block radius, compared against squared distances; it limits both flower-to-home
     * and flower-to-bee reach.
     */
    private static final double MAX_FLOWER_DIST_SQ = 64.0 * 64.0;

    private BeeFlowerEvents() {}

    public static void onEntityTick(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof Bee bee)) return;
        if (!(bee.level() instanceof ServerLevel level)) return;
        if (!SwarmConfig.ENABLED.get() || !bee.isAlive()) return;
        boolean flowerRecruitment = SwarmConfig.BEE_FLOWER_RECRUITMENT_ENABLED.get();
        boolean hiveGrowth = SwarmConfig.BEE_CONNECTED_HIVE_GROWTH_ENABLED.get();
        // With both features off there is nothing to do, so the bee is skipped before any memory
        // is touched.
        if (!flowerRecruitment && !hiveGrowth) return;

        long now = level.getGameTime();
        BlockPos home = bee.getHivePos();
        // Bees without a hive, with an unloaded home, or whose home is no longer a bee nest or
        // beehive block take no part.
        if (home == null || !level.hasChunkAt(home) || !isVanillaHive(level, home)) return;

        BlockPos savedFlower = bee.getSavedFlowerPos();
        // 144 is 12 squared, so the bee counts as at the hive within 12 blocks of the hive block's
        // centre; cycle memory needs this to tell a deposit at home from nectar lost elsewhere.
        boolean nearHive = bee.distanceToSqr(home.getX() + 0.5, home.getY() + 0.5, home.getZ() + 0.5) <= 144.0D;
        // Observed on every tick so that a change from carrying nectar to empty near home is
        // caught on the tick it happens.
        BeeForagingCycleMemory.Snapshot cycle = BeeColonyRuntime.cycles(level).observe(
                bee.getUUID(), bee.hasNectar(), savedFlower == null ? null : savedFlower.asLong(), home.asLong(), nearHive, now);
        // A finished trip is credited to the hive recorded with the trip, with a fixed utility of
        // 0.8, so later bees of that hive can be recruited to the flower.
        if (flowerRecruitment && cycle.completedTrip() && cycle.completedFlower() != BeeForagingCycleMemory.NO_FLOWER) {
            BeeColonyRuntime.flowers(level).report(cycle.completedHive(), cycle.completedFlower(), 0.8D, now);
        }
        // Only an idle bee, one with no nectar, flower, sting or target, is offered for rerouting,
        // once per 20 ticks at a phase set by its id.
        if (hiveGrowth && !bee.hasNectar() && savedFlower == null && !bee.hasStung()
                && bee.getTarget() == null && Math.floorMod(now + bee.getId(), 20L) == 0L) {
            BeeHiveColonyRouter.routeOverflowBee(level, bee, now);
            // Routing may change the bee's hive, so the home is read and checked again before use.
            home = bee.getHivePos();
            if (home == null || !level.hasChunkAt(home) || !isVanillaHive(level, home)) return;
        }
        BlockPos activeHome = home;
        // At game time 1000 a bee with id 0 decides here, while a bee with id 1 waits until time
        // 1099.
        if (!flowerRecruitment || Math.floorMod(now + bee.getId(), OBSERVATION_INTERVAL) != 0L) return;
        // While the home hive holds an active alarm, bees are left to the shelter behaviour and
        // get no new task.
        if (SwarmConfig.BEE_COLONY_SHELTER_ENABLED.get()
                && BeeColonyRuntime.alarms(level).active(activeHome.asLong(), now, BeeColonyEvents.ALARM_HOLD_TICKS).isPresent()) return;
        // Decisions run only when some non-spectator player is within 48 blocks of the home, which
        // limits the entity scans below to watched hives.
        if (level.players().stream().noneMatch(player -> !player.isSpectator()
                && player.distanceToSqr(activeHome.getX() + 0.5, activeHome.getY() + 0.5, activeHome.getZ() + 0.5) <= 48.0 * 48.0)) return;
        // Busy bees keep their current activity.
        if (bee.hasNectar() || bee.hasStung() || bee.getTarget() != null) return;

        BeeTaskPolicy.Needs needs = colonyNeeds(level, activeHome, cycle.fatigue(),
                SwarmConfig.BEE_COLONY_SHELTER_ENABLED.get(), hiveGrowth);
        BeeTaskPolicy.Task task = BeeColonyRuntime.tasks(level).assign(bee.getUUID(), needs, now);
        // Resting records the request in cycle memory, whose observe call later lowers fatigue and
        // resets trips once the bee has been near the hive for 160 ticks; clearing the saved
        // flower and the stay-out countdown leaves nothing keeping the bee out foraging.
        if (task == BeeTaskPolicy.Task.REST) {
            BeeColonyRuntime.cycles(level).markRestRequested(bee.getUUID(), now);
            bee.setSavedFlowerPos(null);
            bee.setStayOutOfHiveCountdown(0);
            double homeDistanceSquared = bee.distanceToSqr(home.getX() + 0.5, home.getY() + 0.5, home.getZ() + 0.5);
            // 6.25 is 2.5 squared: a bee within 2.5 blocks of the hive is left alone, and a
            // farther one is given a path home when its current one is done or on its 20-tick
            // phase.
            if (homeDistanceSquared > 6.25D && (bee.getNavigation().isDone()
                    || (Math.floorMod(now + bee.getId(), 20L) == 0L))) {
                bee.getNavigation().moveTo(home.getX() + 0.5, home.getY() + 0.5, home.getZ() + 0.5, 0.85D);
            }
            return;
        }
        // Nursing sends the bee home the same way but leaves cycle memory untouched, so it earns
        // no rest credit.
        if (task == BeeTaskPolicy.Task.NURSE) {
            bee.setSavedFlowerPos(null);
            bee.setStayOutOfHiveCountdown(0);
            double distanceSquared = bee.distanceToSqr(activeHome.getX() + 0.5, activeHome.getY() + 0.5, activeHome.getZ() + 0.5);
            if (distanceSquared > 6.25D && (bee.getNavigation().isDone()
                    || (Math.floorMod(now + bee.getId(), 20L) == 0L))) {
                bee.getNavigation().moveTo(activeHome.getX() + 0.5, activeHome.getY() + 0.5, activeHome.getZ() + 0.5, 0.85D);
            }
            return;
        }
        // Guards get no flower here, and a bee that already remembers a flower keeps it.
        if (task == BeeTaskPolicy.Task.GUARD || savedFlower != null) return;
        if (task != BeeTaskPolicy.Task.FORAGE) return;
        // The colony's nectar shortage is passed to the recruitment priority as the receiving
        // bee's need.
        BlockPos candidate = choose(BeeColonyRuntime.flowers(level), level, activeHome, bee.blockPosition(),
                now, needs.nectarShortage());
        // When no remembered flower clears the priority threshold, the bee stays without a saved
        // flower.
        if (candidate != null) bee.setSavedFlowerPos(candidate);
    }

    /**
     * Builds five need scores, each between 0 and 1, from the home hive alone or, when growth is
     * on and mob griefing allowed, from the whole connected colony.
     */
    static BeeTaskPolicy.Needs colonyNeeds(ServerLevel level, BlockPos home, double fatigue, boolean guardEnabled, boolean buildEnabled) {
        long now = level.getGameTime();
        BlockState homeState = level.getBlockState(home);
        // Blocks without the honey-level property, or without a beehive block entity, count as
        // empty.
        int localHoney = homeState.hasProperty(BeehiveBlock.HONEY_LEVEL) ? homeState.getValue(BeehiveBlock.HONEY_LEVEL) : 0;
        int localOccupants = level.getBlockEntity(home) instanceof BeehiveBlockEntity hive ? hive.getOccupantCount() : 0;
        int colonyHoney = localHoney;
        int honeyCapacity = BeehiveBlock.MAX_HONEY_LEVELS;
        int occupants = localOccupants;
        int capacity = SwarmConfig.BEE_HIVE_CAPACITY.get();
        boolean buildReady = false;
        // With the mobGriefing game rule off, only the home hive's honey and occupants are used
        // and buildReady stays false.
        if (buildEnabled && level.getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING)) {
            int maxExtensions = SwarmConfig.BEE_HIVE_MAX_EXTENSIONS.get();
            // A limit of maxExtensions + 1 hives covers the home plus every allowed extension; an
            // incomplete, overflowing or empty snapshot leaves the local values in place.
            BeeHiveColonySnapshot.Snapshot colony = BeeColonyRuntime.hives(level)
                    .snapshot(level, home, now, maxExtensions + 1);
            if (colony.complete() && !colony.overflow() && !colony.hives().isEmpty()) {
                occupants = colony.occupants(); capacity = colony.capacity();
                // Honey capacity grows with the hive count, so three hives hold three times
                // MAX_HONEY_LEVELS.
                colonyHoney = colony.storedHoney(); honeyCapacity = colony.hives().size() * BeehiveBlock.MAX_HONEY_LEVELS;
                boolean full = occupants >= capacity;
                boolean underExtensionLimit = colony.extensions() < maxExtensions;
                // Expansion is weighed only when the colony is full, below its extension limit and
                // has a free site; the honey reserve scales with hive count, so two hives with a
                // per-hive reserve of 2 ask for 4.
                if (full && underExtensionLimit && BeeHiveEvents.hasAvailableExpansionSite(level, colony)) {
                    int reservePerHive = SwarmConfig.BEE_HIVE_HONEY_RESERVE.get();
                    int winterReserve = reservePerHive * colony.hives().size();
                    int wax = BeeWaxStockpile.count(level, colony.positions(), BeeWaxStockpile.DEFAULT_RADIUS);
                    BeeHiveGrowthPolicy.State growthState = new BeeHiveGrowthPolicy.State(
                            occupants, capacity, colonyHoney, winterReserve, wax,
                            SwarmConfig.BEE_HIVE_WAX_COST.get(), 1, colony.extensions(), maxExtensions);
                    buildReady = BeeHiveGrowthPolicy.canExpand(growthState);
                }
            }
        }
        // Threats are living monsters within 10 blocks of the home, counted only when the shelter
        // option is on.
        int threats = guardEnabled ? level.getEntitiesOfClass(Monster.class, new AABB(home).inflate(10.0), LivingEntity::isAlive).size() : 0;
        // Honey 3 of capacity 5 gives a shortage of 0.4; the max with 1 guards a zero capacity.
        double nectarShortage = 1.0 - Math.min(1.0, colonyHoney / (double) Math.max(1, honeyCapacity));
        double spaceShortage = buildReady ? 1.0 : 0.0;
        // Saturates at three monsters; two give about 0.67.
        double threat = Math.min(1.0, threats / 3.0);
        // A full colony reports no fatigue need.
        double fatigueNeed = occupants >= capacity ? 0.0 : fatigue;
        // Brood are living baby bees, with negative age, within 12 blocks; four or more give full
        // demand.
        int nearbyBrood = level.getEntitiesOfClass(Bee.class, new AABB(home).inflate(12.0), candidate -> candidate.isAlive() && candidate.getAge() < 0).size();
        double broodDemand = Math.min(1.0, nearbyBrood / 4.0);
        return new BeeTaskPolicy.Needs(nectarShortage, broodDemand, threat, spaceShortage, fatigueNeed);
    }

    /**
     * With a complete, non-overflowing colony snapshot, each hive's memory is tried in snapshot
     * order and the first hit wins, and if none yields a flower null is returned without trying
     * neighbours. Otherwise the home's own memory is tried, then each loaded nest or beehive
     * directly adjacent to the home, in Direction.values() order.
     */
    private static BlockPos choose(
            BeeFlowerMemory shared, ServerLevel level, BlockPos home, BlockPos receiver,
            long now, double receiverNeed) {
        BeeHiveColonySnapshot.Snapshot colony = BeeColonyRuntime.hives(level).snapshot(
                level, home, now, SwarmConfig.BEE_HIVE_MAX_EXTENSIONS.get() + 1);
        if (colony.complete() && !colony.overflow()) {
            for (BeeHiveColonySnapshot.Hive hive : colony.hives()) {
                BlockPos result = selectFrom(shared, level, hive.position(), home, receiver, now, receiverNeed);
                if (result != null) return result;
            }
            return null;
        }
        BlockPos result = selectFrom(shared, level, home, home, receiver, now, receiverNeed);
        if (result != null) return result;
        for (Direction direction : Direction.values()) {
            BlockPos neighborHive = home.relative(direction);
            if (level.hasChunkAt(neighborHive) && isVanillaHive(level, neighborHive)) {
                result = selectFrom(shared, level, neighborHive, home, receiver, now, receiverNeed);
                if (result != null) return result;
            }
        }
        return null;
    }

    /**
     * Returns the one hive's remembered flower with the highest recruitment priority, ignoring
     * priorities below 0.05; equal priorities go to the lower packed position, so the result does
     * not depend on the memory's iteration order.
     */
    private static BlockPos selectFrom(
            BeeFlowerMemory shared, ServerLevel level, BlockPos rememberedBy,
            BlockPos home, BlockPos receiver, long now, double receiverNeed) {
        BlockPos bestPosition = null;
        double bestScore = 0.05;
        for (BeeFlowerMemory.FlowerObservation observation : shared.observations(rememberedBy.asLong(), now)) {
            BlockPos flower = BlockPos.of(observation.flower());
            // Flowers in unloaded chunks are skipped but stay remembered.
            if (!level.hasChunkAt(flower)) continue;
            // A flower that is no longer a flower block or lies over 64 blocks from home is
            // dropped from the remembering hive's memory.
            if (!isValidFlower(level, home, flower)) {
                shared.forget(rememberedBy.asLong(), flower.asLong()); continue;
            }
            double distance = Math.sqrt(receiver.distSqr(flower));
            // Reach from the bee is also capped at 64 blocks, but a flower out of this bee's reach
            // stays remembered for closer bees.
            if (distance * distance > MAX_FLOWER_DIST_SQ) continue;
            int nearbyBees = level.getEntitiesOfClass(Bee.class, new AABB(flower).inflate(6.0), LivingEntity::isAlive).size();
            int nearbyThreats = level.getEntitiesOfClass(Monster.class, new AABB(flower).inflate(8.0), LivingEntity::isAlive).size();
            // The first bee near a flower is not counted as competition; three bees within 6
            // blocks give (3 - 1) / 4 = 0.5.
            double competition = Math.min(1.0, Math.max(0, nearbyBees - 1) / 4.0);
            double danger = Math.min(1.0, nearbyThreats / 3.0);
            // Remembered utility stands for both nectar and pollen yield, so the patch reward
            // equals the utility.
            BeeForagePolicy.Patch patch = new BeeForagePolicy.Patch(
                    observation.utility(), observation.utility(), distance, competition, danger, observation.confidence());
            double score = BeeForagePolicy.score(patch);
            double priority = BeeRecruitmentPolicy.priority(score, observation.confidence(), receiverNeed, competition);
            if (priority > bestScore || (priority == bestScore && (bestPosition == null || flower.asLong() < bestPosition.asLong()))) {
                bestScore = priority; bestPosition = flower;
            }
        }
        return bestPosition;
    }

    /**
     * A flower must be in the flowers block tag, loaded, inside world bounds and within 64 blocks
     * of the home.
     */
    private static boolean isValidFlower(ServerLevel level, BlockPos home, BlockPos flower) {
        return level.isInWorldBounds(flower) && level.hasChunkAt(flower)
                && home.distSqr(flower) <= MAX_FLOWER_DIST_SQ && level.getBlockState(flower).is(BlockTags.FLOWERS);
    }

    /**
     * Only bee nest and beehive blocks count as hives.
     */
    private static boolean isVanillaHive(ServerLevel level, BlockPos pos) {
        return level.isInWorldBounds(pos) && level.hasChunkAt(pos)
                && (level.getBlockState(pos).is(Blocks.BEE_NEST) || level.getBlockState(pos).is(Blocks.BEEHIVE));
    }
}

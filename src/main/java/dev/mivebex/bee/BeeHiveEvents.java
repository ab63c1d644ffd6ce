/*
 * Lets a bee's hive colony place one new hive block beside an existing one when the colony is
 * full, holds honey above its reserve and has wax to spend. The tick handler staggers checks by
 * hive position and hands off to tryExpandIfEligible. That method first runs cheap gates: an idle
 * bee, a complete colony snapshot, a nearby player, no active alarm, the growth policy, a BUILD
 * task and a cooldown claim. It then ranks free neighbour sites, places a block, takes one honey
 * level and consumes wax, undoing earlier steps if a later one fails. On success it records the
 * expansion, invalidates the hive cache and rehomes the bee.
 */
package dev.mivebex.bee;

import dev.mivebex.colony.ColonyPhysicalGrowth;
import dev.mivebex.config.SwarmConfig;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Bee;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.BeehiveBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

public final class BeeHiveEvents {
    private static final int GROWTH_INTERVAL_TICKS = 400;
    private static final int SITE_FLOWER_RADIUS = 4;
    private static final int WAX_RADIUS = 8;

    private BeeHiveEvents() {}

    private record Candidate(BlockPos parent, BlockPos position, double score, int order) {}

    public static void onEntityTick(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof Bee bee) || !(bee.level() instanceof ServerLevel level) || !bee.isAlive()
                || !SwarmConfig.ENABLED.get() || !SwarmConfig.BEE_CONNECTED_HIVE_GROWTH_ENABLED.get()
                || !level.getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING)) return;
        BlockPos home = bee.getHivePos();
        if (home == null || !level.isInWorldBounds(home) || !level.hasChunkAt(home)) return;
        long now = level.getGameTime();
        // Adding the packed home position gives each hive its own phase, so all bees of one hive
        // check on the same tick once every 400 ticks. For example, a home whose packed value is
        // 150 mod 400 checks when the game time mod 400 is 250.
        if (Math.floorMod(now + home.asLong(), GROWTH_INTERVAL_TICKS) != 0) return;
        tryExpandIfEligible(level, bee, now);
    }

    public static boolean tryExpandIfEligible(ServerLevel level, Bee bee) {
        // Uses the current game time, and returns false on a null level or bee instead of
        // throwing.
        return level != null && bee != null && tryExpandIfEligible(level, bee, level.getGameTime());
    }

    static boolean tryExpandIfEligible(ServerLevel level, Bee bee, long now) {
        // The bee must be idle: no nectar, no remembered flower, not stung and no attack target.
        if (level == null || bee == null || !bee.isAlive() || now < 0
                || !SwarmConfig.ENABLED.get() || !SwarmConfig.BEE_CONNECTED_HIVE_GROWTH_ENABLED.get()
                || !level.getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING) || bee.hasNectar()
                || bee.getSavedFlowerPos() != null || bee.hasStung() || bee.getTarget() != null) return false;
        BlockPos home = bee.getHivePos();
        // 1024 is 32 squared, so the bee must be within 32 blocks of its hive's centre.
        if (home == null || !level.isInWorldBounds(home) || !level.hasChunkAt(home)
                || bee.distanceToSqr(home.getX() + 0.5, home.getY() + 0.5, home.getZ() + 0.5) > 1024) return false;

        int maxExtensions = SwarmConfig.BEE_HIVE_MAX_EXTENSIONS.get();
        BeeHiveColonyMemory hiveMemory = BeeColonyRuntime.hives(level);
        // The bound passed is one above the extension cap. An incomplete, overflowing or empty
        // snapshot stops growth before any world reads.
        BeeHiveColonySnapshot.Snapshot colony = hiveMemory.snapshot(level, home, now, maxExtensions + 1);
        if (!colony.complete() || colony.overflow() || colony.hives().isEmpty()) return false;
        List<Long> colonyKeys = colony.positions().stream().map(BlockPos::asLong).toList();
        // 2304 is 48 squared, so some non-spectator player must be within 48 blocks of at least
        // one colony block.
        boolean observed = colony.positions().stream().anyMatch(position ->
                level.players().stream().anyMatch(player -> !player.isSpectator()
                        && player.distanceToSqr(position.getX() + 0.5, position.getY() + 0.5, position.getZ() + 0.5) <= 2304.0));
        if (!observed) return false;
        // With sheltering on, an alarm still active on any colony position blocks growth.
        if (SwarmConfig.BEE_COLONY_SHELTER_ENABLED.get()) {
            for (BlockPos position : colony.positions()) {
                if (BeeColonyRuntime.alarms(level)
                        .active(position.asLong(), now, BeeColonyEvents.ALARM_HOLD_TICKS).isPresent()) return false;
            }
        }

        BeeHiveGrowthMemory growthMemory = BeeColonyRuntime.growth(level);
        int freeSites = countAvailableSites(level, colony);
        int wax = BeeWaxStockpile.count(level, colony.positions(), WAX_RADIUS);
        int reservePerHive = SwarmConfig.BEE_HIVE_HONEY_RESERVE.get();
        // The reserve scales with hive count, for example 2 per hive × 3 hives = 6, so canExpand
        // then needs more than 6 stored honey. multiplyExact throws on int overflow rather than
        // wrapping.
        int winterReserve = Math.multiplyExact(reservePerHive, colony.hives().size());
        int waxCost = SwarmConfig.BEE_HIVE_WAX_COST.get();
        // The State constructor throws if a value is out of range, for instance extensions above
        // maxExtensions.
        BeeHiveGrowthPolicy.State state = new BeeHiveGrowthPolicy.State(colony.occupants(), colony.capacity(),
                colony.storedHoney(), winterReserve, wax, waxCost, freeSites, colony.extensions(), maxExtensions);
        if (!BeeHiveGrowthPolicy.canExpand(state)) return false;
        double fatigue = BeeColonyRuntime.cycles(level).fatigue(bee.getUUID(), now);
        BeeTaskPolicy.Needs needs = BeeFlowerEvents.colonyNeeds(level, home, fatigue,
                SwarmConfig.BEE_COLONY_SHELTER_ENABLED.get(), true);
        // Growth proceeds only when the task assignment for this bee comes out as BUILD.
        if (BeeColonyRuntime.tasks(level).assign(bee.getUUID(), needs, now) != BeeTaskPolicy.Task.BUILD) return false;
        // The claim is taken after the cheaper checks. It refuses when any colony hive was already
        // evaluated this tick or expanded within the cooldown, so only one bee per colony gets
        // through on a given tick.
        if (!growthMemory.claimColony(colonyKeys, now, SwarmConfig.BEE_HIVE_GROWTH_COOLDOWN_TICKS.get())) return false;

        List<Candidate> candidates = findCandidates(level, colony);
        if (candidates.isEmpty()) return false;
        // Picks the hive with the most honey strictly above the per-hive reserve, breaking ties by
        // the smallest packed position so the choice is repeatable.
        BeeHiveColonySnapshot.Hive honeySource = colony.hives().stream()
                .filter(hive -> hive.honeyLevel() > reservePerHive)
                .sorted(Comparator.comparingInt(BeeHiveColonySnapshot.Hive::honeyLevel).reversed()
                        .thenComparingLong(hive -> hive.position().asLong()))
                .findFirst().orElse(null);
        if (honeySource == null) return false;

        // Candidates are tried in rank order. A site that is no longer free, or whose placement
        // fails, is skipped, and the first full success returns.
        for (Candidate candidate : candidates) {
            BlockPos site = candidate.position();
            if (!isAvailableSite(level, site)) continue;
            BlockState parentState = level.getBlockState(candidate.parent());
            // The new block copies its parent's kind: a nest parent gives a nest, and anything
            // else gives a beehive.
            ColonyPhysicalGrowth.Kind kind = parentState.is(Blocks.BEE_NEST)
                    ? ColonyPhysicalGrowth.Kind.BEE_NEST : ColonyPhysicalGrowth.Kind.BEEHIVE;
            if (!ColonyPhysicalGrowth.placeOne(level, candidate.parent(), site, kind)) continue;

            BlockPos sourcePos = honeySource.position();
            BlockState sourceState = level.getBlockState(sourcePos);
            // Read honey from the live block rather than the snapshot, which may be stale. A
            // source that is no longer a hive counts as empty.
            int currentHoney = sourceState.hasProperty(BeehiveBlock.HONEY_LEVEL)
                    ? sourceState.getValue(BeehiveBlock.HONEY_LEVEL) : 0;
            // If the live honey is no longer above the reserve, or the decrement cannot be
            // written, the just-placed block is removed so no hive appears without paying honey.
            if (currentHoney <= reservePerHive || !level.setBlock(sourcePos,
                    sourceState.setValue(BeehiveBlock.HONEY_LEVEL, currentHoney - 1), Block.UPDATE_ALL)) {
                level.removeBlock(site, false);
                return false;
            }
            // Wax is taken last. If it cannot be consumed, the source hive's original state is
            // written back and the new block is removed.
            if (!BeeWaxStockpile.consume(level, colony.positions(), WAX_RADIUS, waxCost)) {
                level.setBlock(sourcePos, sourceState, Block.UPDATE_ALL);
                level.removeBlock(site, false);
                return false;
            }
            // Recording starts the cooldown for every colony hive. Invalidating the cached
            // snapshot makes the next read include the new hive.
            growthMemory.recordExpansion(colonyKeys, now);
            hiveMemory.invalidate(colony);
            // The builder bee moves into the new hive. Its flower memory and task are cleared so
            // it starts fresh there.
            bee.setHivePos(site);
            bee.setSavedFlowerPos(null);
            BeeColonyRuntime.tasks(level).clear(bee.getUUID());
            hiveMemory.reserve(bee.getUUID(), site, 0, now);
            return true;
        }
        return false;
    }

    /**
     * True only for a complete snapshot with at least one free horizontal neighbour.
     */
    static boolean hasAvailableExpansionSite(ServerLevel level, BeeHiveColonySnapshot.Snapshot colony) {
        return colony != null && colony.complete() && countAvailableSites(level, colony) > 0;
    }

    /**
     * Collects packed site positions in a set, so a block next to two colony hives counts once.
     * For example, two hives two blocks apart share their middle neighbour.
     */
    private static int countAvailableSites(ServerLevel level, BeeHiveColonySnapshot.Snapshot colony) {
        Set<Long> sites = new HashSet<>();
        for (BlockPos parent : colony.positions()) {
            for (Direction direction : Direction.Plane.HORIZONTAL) {
                BlockPos site = parent.relative(direction);
                if (isAvailableSite(level, site)) sites.add(site.asLong());
            }
        }
        return sites.size();
    }

    /**
     * Builds one candidate per free horizontal neighbour, scored from flowers, nearby hives and
     * monsters around the site.
     */
    private static List<Candidate> findCandidates(ServerLevel level, BeeHiveColonySnapshot.Snapshot colony) {
        Map<Long, Candidate> unique = new HashMap<>();
        int order = 0;
        for (BlockPos parent : colony.positions()) {
            for (Direction direction : Direction.Plane.HORIZONTAL) {
                BlockPos site = parent.relative(direction);
                if (!isAvailableSite(level, site)) {
                    // The order counter also advances for unavailable sites, so order records scan
                    // position, not the candidate's index.
                    order++;
                    continue;
                }
                int flowers = countNearbyFlowers(level, site);
                int nearbyHives = countNearbyHives(level, site);
                // Counts living monsters within 8 blocks of the site's block box, capped at 3
                // because the threat term saturates there.
                int threats = Math.min(3, level.getEntitiesOfClass(Monster.class, new AABB(site).inflate(8.0),
                        LivingEntity::isAlive).size());
                double score = BeeHiveGrowthPolicy.expansionSiteScore(
                        new BeeHiveGrowthPolicy.SiteSignals(flowers, nearbyHives, threats));
                Candidate candidate = new Candidate(parent.immutable(), site.immutable(), score, order++);
                Candidate previous = unique.get(site.asLong());
                // A site reachable from two parents keeps the higher score. On equal scores it
                // keeps the parent with the smaller packed position.
                if (previous == null || candidate.score() > previous.score()
                        || candidate.score() == previous.score() && candidate.parent().asLong() < previous.parent().asLong()) {
                    unique.put(site.asLong(), candidate);
                }
            }
        }
        List<Candidate> result = new ArrayList<>(unique.values());
        // Sorts by score, highest first, then by scan order, then by packed position, so the
        // ranking is deterministic.
        result.sort(Comparator.comparingDouble(Candidate::score).reversed()
                .thenComparingInt(Candidate::order)
                .thenComparingLong(candidate -> candidate.position().asLong()));
        return result;
    }

    /**
     * A site must be in bounds, in a loaded chunk, air, free of fluid and free of any living
     * entity inside its block box.
     */
    private static boolean isAvailableSite(ServerLevel level, BlockPos site) {
        return level.isInWorldBounds(site) && level.hasChunkAt(site) && level.getBlockState(site).isAir()
                && level.getFluidState(site).isEmpty() && level.getEntities((Entity) null, new AABB(site),
                entity -> entity.isAlive()).isEmpty();
    }

    /**
     * Scans a 9×3×9 box (243 positions) centred on the site, counting only blocks in loaded
     * chunks.
     */
    private static int countNearbyFlowers(ServerLevel level, BlockPos center) {
        int count = 0;
        for (int dx = -SITE_FLOWER_RADIUS; dx <= SITE_FLOWER_RADIUS; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -SITE_FLOWER_RADIUS; dz <= SITE_FLOWER_RADIUS; dz++) {
                    BlockPos pos = center.offset(dx, dy, dz);
                    if (level.hasChunkAt(pos) && level.getBlockState(pos).is(BlockTags.FLOWERS)) count++;
                }
            }
        }
        return count;
    }

    /**
     * Uses the same box as the flower count. The parent one block away lies inside it, so a count
     * usually includes the parent.
     */
    private static int countNearbyHives(ServerLevel level, BlockPos center) {
        int count = 0;
        for (int dx = -SITE_FLOWER_RADIUS; dx <= SITE_FLOWER_RADIUS; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -SITE_FLOWER_RADIUS; dz <= SITE_FLOWER_RADIUS; dz++) {
                    BlockPos pos = center.offset(dx, dy, dz);
                    if (!level.isInWorldBounds(pos) || !level.hasChunkAt(pos)) continue;
                    BlockState state = level.getBlockState(pos);
                    if (state.is(Blocks.BEE_NEST) || state.is(Blocks.BEEHIVE)) count++;
                }
            }
        }
        return count;
    }
}

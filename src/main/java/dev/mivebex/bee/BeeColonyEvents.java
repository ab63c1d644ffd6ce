/*
 * Sends bees home while a monster threatens their hive. A bee within 20 blocks of a loaded nest or
 * beehive can trigger a scan, limited to one per hive per SCAN_INTERVAL_TICKS and only by bees
 * within 12 blocks. The scan finds the nearest living monster, visible to that bee, within 8
 * blocks of the hive centre and reports it to the level's BeeHiveAlarmMemory. While an alert is
 * active, BeeShelterPolicy decides for each bee whether it returns; a returning bee loses its
 * saved flower and is steered to the hive.
 */
package dev.mivebex.bee;

import dev.mivebex.config.SwarmConfig;

import java.util.Comparator;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Bee;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

public final class BeeColonyEvents {
    public static final long ALARM_HOLD_TICKS = 120L;

    private static final long SCAN_INTERVAL_TICKS = 20L;
    private static final double THREAT_RADIUS = 8.0D;
    /**
     * 400 is 20 squared, so bees more than 20 blocks from the hive centre are ignored.
     */
    private static final double SHELTER_RADIUS_SQUARED = 400.0D;

    private BeeColonyEvents() {
    }

    public static void onEntityTick(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof Bee bee) || !(bee.level() instanceof ServerLevel level)) {
            return;
        }

        if (!bee.isAlive()
                || !SwarmConfig.ENABLED.get()
                || !SwarmConfig.BEE_COLONY_SHELTER_ENABLED.get()) {
            return;
        }

        BlockPos home = bee.getHivePos();
        // Skips bees with no hive, or whose hive position is outside the world or in an unloaded
        // chunk, before any block state is read there.
        if (home == null || !level.isInWorldBounds(home) || !level.hasChunkAt(home)) {
            return;
        }

        BlockState hiveState = level.getBlockState(home);
        if (!hiveState.is(Blocks.BEE_NEST) && !hiveState.is(Blocks.BEEHIVE)) {
            return;
        }

        double hiveDistanceSquared = bee.distanceToSqr(
                home.getX() + 0.5D,
                home.getY() + 0.5D,
                home.getZ() + 0.5D
        );

        if (hiveDistanceSquared > SHELTER_RADIUS_SQUARED) {
            return;
        }

        BeeHiveAlarmMemory alarms = BeeColonyRuntime.alarms(level);
        long now = level.getGameTime();

        // 144 is 12 squared. Because of short-circuiting, claimScan is only called by bees within
        // 12 blocks, so the first such bee to tick takes the scan slot for that hive.
        if (hiveDistanceSquared <= 144.0D
                && alarms.claimScan(home.asLong(), now, SCAN_INTERVAL_TICKS)) {
            // The box is the hive block inflated by 8, so its corners reach past 8 blocks. The
            // first filter trims it to a true sphere (64 is 8 squared). Among the monsters this
            // bee can see, the one closest to the hive centre is chosen.
            Monster threat = level.getEntitiesOfClass(
                            Monster.class,
                            new AABB(home).inflate(THREAT_RADIUS),
                            LivingEntity::isAlive
                    )
                    .stream()
                    .filter(candidate -> candidate.distanceToSqr(
                            home.getX() + 0.5D,
                            home.getY() + 0.5D,
                            home.getZ() + 0.5D
                    ) <= 64.0D)
                    .filter(bee::hasLineOfSight)
                    .min(Comparator.comparingDouble(candidate -> candidate.distanceToSqr(
                            home.getX() + 0.5D,
                            home.getY() + 0.5D,
                            home.getZ() + 0.5D
                    )))
                    .orElse(null);

            if (threat != null) {
                alarms.report(
                        home.asLong(),
                        threat.getUUID(),
                        threat.blockPosition().asLong(),
                        now
                );
            }
        }

        // This check runs on every tick whether or not this bee scanned, so bees between 12 and 20
        // blocks away still react to alerts raised by bees nearer the hive.
        Optional<BeeHiveAlarmMemory.Alert> alert =
                alarms.active(home.asLong(), now, ALARM_HOLD_TICKS);
        if (alert.isEmpty()) {
            return;
        }

        BeeShelterPolicy.Mode mode = BeeShelterPolicy.choose(
                alert.get(),
                bee.getUUID(),
                bee.hasHive(),
                bee.hasNectar(),
                bee.hasStung(),
                bee.getTarget() != null,
                Math.sqrt(hiveDistanceSquared)
        );

        if (mode != BeeShelterPolicy.Mode.RETURN_TO_HIVE) {
            return;
        }

        bee.setSavedFlowerPos(null);
        bee.setStayOutOfHiveCountdown(0);

        // Paths only when the bee is more than 2.5 blocks away. The move is re-issued when
        // navigation has finished or once every 20 ticks, staggered by entity id; a bee with id 7
        // repaths on ticks where now mod 20 is 13. floorMod keeps the result non-negative.
        if (hiveDistanceSquared > 2.5D * 2.5D
                && (bee.getNavigation().isDone()
                || Math.floorMod(now + bee.getId(), 20L) == 0L)) {
            bee.getNavigation().moveTo(
                    home.getX() + 0.5D,
                    home.getY() + 0.5D,
                    home.getZ() + 0.5D,
                    0.90D
            );
        }
    }
}

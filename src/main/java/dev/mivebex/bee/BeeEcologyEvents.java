/*
 * Per-tick bee handler for faster aging, bonus honey and colony births. Age acceleration runs for
 * every live server bee when the mod is enabled. Bees tied to a loaded nest or beehive may then
 * add bonus honey. Idle bees near home may trigger a birth, but only while a non-spectator player
 * is within 48 blocks. A birth needs a complete colony snapshot, recruitment approval from
 * BeeEcologyPolicy, a source hive with honey above the per-hive reserve, a free birth site and a
 * successful birth claim. It costs one honey level from the source hive.
 */
package dev.mivebex.bee;

import dev.mivebex.config.SwarmConfig;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Bee;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.BeehiveBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BeehiveBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

public final class BeeEcologyEvents {
    /**
     * Newborns start at this negative age and grow toward zero like vanilla babies.
     */
    private static final int VANILLA_BABY_AGE_TICKS = 24000;
    private static final int HONEY_BASE_INTERVAL_TICKS = 4800;
    private static final int FLOWER_RADIUS = 8;

    private BeeEcologyEvents() {
    }

    public static void onEntityTick(final EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof Bee bee) || !(bee.level() instanceof ServerLevel level)) {
            return;
        }
        if (!bee.isAlive() || !SwarmConfig.ENABLED.get()) {
            return;
        }

        int speedMultiplier = SwarmConfig.BEE_AGE_SPEED_MULTIPLIER.get();
        // With multiplier 3, an age of -100 becomes -98 on this tick and 50 becomes 48. Age 0 is
        // left untouched.
        if (speedMultiplier > 1 && bee.getAge() != 0) {
            bee.setAge(BeeEcologyPolicy.acceleratedAge(bee.getAge(), speedMultiplier));
        }

        final long now = level.getGameTime();
        final BlockPos home = bee.getHivePos();
        if (home == null || !level.isInWorldBounds(home) || !level.hasChunkAt(home) || !isVanillaHive(level, home)) {
            return;
        }

        // Runs before the reproduction gate because bonus honey needs a bee carrying nectar, and
        // the gate rejects such bees.
        tryBonusHoney(level, bee, home, now);
        if (!SwarmConfig.BEE_COLONY_REPRODUCTION_ENABLED.get()
                || !level.getGameRules().getBoolean(GameRules.RULE_DOMOBSPAWNING)
                || bee.hasNectar()
                || bee.hasStung()
                || bee.getTarget() != null
                || bee.distanceToSqr(home.getX() + 0.5D, home.getY() + 0.5D, home.getZ() + 0.5D) > 24.0D * 24.0D) {
            return;
        }

        boolean observed = level.players().stream().anyMatch(player ->
                !player.isSpectator()
                        && player.distanceToSqr(home.getX() + 0.5D, home.getY() + 0.5D, home.getZ() + 0.5D) <= 48.0D * 48.0D
        );
        if (!observed) {
            return;
        }

        // Counts the home hive in addition to the configured number of extensions.
        int maximumHives = SwarmConfig.BEE_HIVE_MAX_EXTENSIONS.get() + 1;
        BeeHiveColonySnapshot.Snapshot colony =
                BeeColonyRuntime.hives(level).snapshot(level, home, now, maximumHives);
        // Births are skipped unless the snapshot reports complete, without overflow, and with at
        // least one hive.
        if (!colony.complete() || colony.overflow() || colony.hives().isEmpty()) {
            return;
        }

        int nearbyFlowers = countNearbyFlowers(level, colony.root());
        // Population is the bees stored in the colony's hives plus loaded live bees whose hive is
        // one of the colony positions.
        int bees = colony.occupants() + countLoadedColonyBees(level, colony.positions(), colony.root());
        // The total reserve scales with hive count; with a reserve of 2 across 3 hives, stored
        // honey must exceed 6.
        int reserve = SwarmConfig.BEE_HIVE_HONEY_RESERVE.get() * colony.hives().size();
        if (!BeeEcologyPolicy.shouldRecruit(
                bees,
                BeeEcologyPolicy.populationLimit(SwarmConfig.BEE_COLONY_MAX_POPULATION.get()),
                colony.storedHoney(),
                reserve,
                nearbyFlowers,
                true,
                true
        )) {
            return;
        }

        int perHiveReserve = SwarmConfig.BEE_HIVE_HONEY_RESERVE.get();
        // Picks the hive holding the most honey above the reserve. Ties go to the smaller packed
        // position, because the negated asLong is maximised.
        BeeHiveColonySnapshot.Hive source = colony.hives().stream()
                .filter(candidate -> candidate.honeyLevel() > perHiveReserve)
                .max(Comparator.comparingInt(BeeHiveColonySnapshot.Hive::honeyLevel)
                        .thenComparingLong(candidate -> -candidate.position().asLong()))
                .orElse(null);
        if (source == null) {
            return;
        }

        BlockPos birthSite = findBirthSite(level, source.position());
        if (birthSite == null) {
            return;
        }

        long interval = SwarmConfig.BEE_REPRODUCTION_INTERVAL_TICKS.get();
        // Claimed only after the cheaper checks pass. The first claim for a colony only starts its
        // timer, so the first birth comes one interval later.
        if (!BeeColonyRuntime.economy(level).claimBirth(colony.root().asLong(), now, interval)) {
            return;
        }

        Bee newborn = EntityType.BEE.create(level);
        if (newborn == null) {
            return;
        }

        // Centred horizontally and standing on the floor block of the site.
        newborn.setPos(birthSite.getX() + 0.5D, birthSite.getY(), birthSite.getZ() + 0.5D);
        newborn.setAge(-VANILLA_BABY_AGE_TICKS);
        newborn.setHivePos(source.position());
        // The newborn has not been added to the level yet, so discarding it here only drops the
        // object.
        if (!level.noCollision(newborn)) {
            newborn.discard();
            return;
        }

        // The newborn costs one honey level from the source hive; restore it if spawning fails.
        BlockState sourceState = level.getBlockState(source.position());
        // Reads honey from the world rather than the snapshot. Paying for the birth may not dip
        // into the per-hive reserve. A source that is no longer a hive counts as empty.
        int currentHoney = sourceState.hasProperty(BeehiveBlock.HONEY_LEVEL)
                ? sourceState.getValue(BeehiveBlock.HONEY_LEVEL) : 0;
        // Cancels the birth if honey no longer exceeds the reserve or the block update fails. The
        // birth claim is already recorded, so the next attempt waits a full interval.
        if (currentHoney <= perHiveReserve || !level.setBlock(
                source.position(),
                sourceState.setValue(BeehiveBlock.HONEY_LEVEL, currentHoney - 1),
                Block.UPDATE_ALL
        )) {
            newborn.discard();
            return;
        }
        if (!level.addFreshEntity(newborn)) {
            // Puts back the state captured before the decrement, which refunds the honey level.
            level.setBlock(source.position(), sourceState, Block.UPDATE_ALL);
            newborn.discard();
        }
    }

    private static void tryBonusHoney(final ServerLevel level, final Bee bee, final BlockPos home, final long now) {
        if (!SwarmConfig.BEE_HONEY_BONUS_ENABLED.get()
                || !bee.hasNectar()
                || bee.distanceToSqr(home.getX() + 0.5D, home.getY() + 0.5D, home.getZ() + 0.5D) > 4.5D * 4.5D) {
            return;
        }

        if (!(level.getBlockEntity(home) instanceof BeehiveBlockEntity hive)) {
            return;
        }

        BlockState state = level.getBlockState(home);
        int honey = state.getValue(BeehiveBlock.HONEY_LEVEL);
        if (honey >= BeehiveBlock.MAX_HONEY_LEVELS || hive.getOccupantCount() < 1) {
            return;
        }

        // Example: base 4800, multiplier 2 and 3 occupants give a worker factor of (3+2)/3 = 1, so
        // the interval is 2400 ticks.
        int interval = BeeEcologyPolicy.honeyBonusInterval(
                HONEY_BASE_INTERVAL_TICKS,
                SwarmConfig.BEE_HONEY_PRODUCTION_MULTIPLIER.get(),
                hive.getOccupantCount()
        );
        // Claimed only after the full-honey and occupancy checks, so a full or empty hive never
        // starts or resets its timer.
        if (!BeeColonyRuntime.economy(level).claimHoney(home.asLong(), now, interval)) {
            return;
        }

        level.setBlock(home, state.setValue(BeehiveBlock.HONEY_LEVEL, honey + 1), Block.UPDATE_ALL);
    }

    private static int countLoadedColonyBees(
            final ServerLevel level,
            final List<BlockPos> hives,
            final BlockPos root
    ) {
        Set<Long> hivePositions = new HashSet<>();
        for (BlockPos position : hives) {
            hivePositions.add(position.asLong());
        }
        // Only bees inside the 48-block box around the root are counted; colony bees outside it
        // are missed.
        return (int) level.getEntitiesOfClass(
                Bee.class,
                new AABB(root).inflate(48.0D),
                LivingEntity::isAlive
        ).stream().filter(candidate -> candidate.getHivePos() != null
                && hivePositions.contains(candidate.getHivePos().asLong())).count();
    }

    /**
     * Scans a 17×5×17 box around the colony root and stops at 8, so the result never exceeds 8.
     * Positions in unloaded chunks count as no flower.
     */
    private static int countNearbyFlowers(final ServerLevel level, final BlockPos center) {
        int count = 0;
        for (int dx = -FLOWER_RADIUS; dx <= FLOWER_RADIUS; dx++) {
            for (int dy = -2; dy <= 2; dy++) {
                for (int dz = -FLOWER_RADIUS; dz <= FLOWER_RADIUS; dz++) {
                    BlockPos pos = center.offset(dx, dy, dz);
                    if (level.hasChunkAt(pos) && level.getBlockState(pos).is(BlockTags.FLOWERS) && ++count >= 8) {
                        return count;
                    }
                }
            }
        }
        return count;
    }

    private static BlockPos findBirthSite(final ServerLevel level, final BlockPos hive) {
        // Searches square rings of radius 2 to 6 one layer above the hive, nearest ring first. The
        // first site that is air, free of fluid, above a floor with a sturdy top face and with no
        // live bee within 1.5 blocks is returned.
        for (int radius = 2; radius <= 6; radius++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    // The inner loops walk the whole square, so interior cells are skipped to keep
                    // only the ring's edge.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != radius) {
                        continue;
                    }
                    BlockPos site = hive.offset(dx, 1, dz);
                    BlockPos floor = site.below();
                    if (!level.isInWorldBounds(site)
                            || !level.hasChunkAt(site)
                            || !level.getBlockState(site).isAir()
                            || !level.getFluidState(site).isEmpty()
                            || !level.getBlockState(floor).isFaceSturdy(level, floor, Direction.UP)
                            || !level.getEntitiesOfClass(
                            Bee.class,
                            new AABB(site).inflate(1.5D),
                            LivingEntity::isAlive
                    ).isEmpty()) {
                        continue;
                    }
                    return site;
                }
            }
        }
        return null;
    }

    private static boolean isVanillaHive(final ServerLevel level, final BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        return state.is(Blocks.BEE_NEST) || state.is(Blocks.BEEHIVE);
    }
}

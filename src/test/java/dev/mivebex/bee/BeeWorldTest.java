/*
 * Runs bee hive code against a real ServerLevel taken from a MinecraftServer built with no
 * arguments, covering what needs blocks, entities and block entities. The helpers place hives with
 * a set honey level and number of occupants, drop honeycomb stacks along x at height 64, and spawn
 * bees bound to a home hive. Tests cover colony snapshot scans, the snapshot cache and slot
 * reservations, the wax stockpile, hive expansion, birth, overflow routing and the range of alarm
 * shelter. Some tests change SwarmConfig values and restore them in finally, and several tests use
 * the per-level state behind BeeColonyRuntime, such as alarms, economy and the hive cache.
 */
package dev.mivebex.bee;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.mivebex.config.SwarmConfig;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Bee;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.BeehiveBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BeehiveBlockEntity;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Hive snapshots, the hive cache, the wax stockpile and the hosted bee rules the game tests miss. */
class BeeWorldTest {
    /**
     * The hive every test builds around; other positions are given relative to it.
     */
    private static final BlockPos HOME = new BlockPos(0, 64, 0);
    private ServerLevel level;

    /**
     * Each test gets a new level, so blocks, entities and runtime state from one test cannot reach
     * the next.
     */
    @BeforeEach
    void newLevel() {
        level = new MinecraftServer(null).overworld();
    }

    /**
     * Flag 3 on setBlock notifies neighbours and clients; occupants are then added through the
     * hive's block entity, one new bee each.
     */
    private void hive(BlockPos pos, int honey, int occupants) {
        level.setBlock(pos, Blocks.BEEHIVE.defaultBlockState().setValue(BeehiveBlock.HONEY_LEVEL, honey), 3);
        for (int i = 0; i < occupants; i++) {
            ((BeehiveBlockEntity) level.getBlockEntity(pos)).addOccupant(EntityType.BEE.create(level));
        }
    }

    /**
     * Creates, places and spawns an entity in one call, so callers always get one that is already
     * in the level.
     */
    private <T extends Entity> T add(EntityType<T> type, double x, double y, double z) {
        T entity = type.create(level);
        entity.setPos(x, y, z);
        level.addFreshEntity(entity);
        return entity;
    }

    /**
     * Every stack sits at y 64 and z 0.5, so the distance from HOME's centre (0.5, 64.5, 0.5) is
     * (x - 0.5)^2 + 0.25.
     */
    private ItemEntity honeycomb(double x, int count) {
        ItemEntity item = new ItemEntity(level, x, 64, 0.5, new ItemStack(Items.HONEYCOMB, count));
        level.addFreshEntity(item);
        return item;
    }

    /**
     * Spawns the bee above the hive's centre, shifted z blocks along z, and binds it to that hive.
     */
    private Bee bee(BlockPos home, double z) {
        Bee bee = add(EntityType.BEE, home.getX() + 0.5, home.getY() + 0.5, home.getZ() + 0.5 + z);
        bee.setHivePos(home);
        return bee;
    }

    @Test
    void snapshotJoinsFaceConnectedHivesRootedAtTheLowest() {
        hive(HOME, 3, 2);
        level.setBlock(new BlockPos(1, 64, 0), Blocks.BEE_NEST.defaultBlockState().setValue(BeehiveBlock.HONEY_LEVEL, 2), 3);
        hive(new BlockPos(1, 63, 0), 0, 0);
        hive(new BlockPos(2, 65, 0), 5, 0); // edge contact only
        BeeHiveColonySnapshot.Snapshot colony = BeeHiveColonySnapshot.scan(level, HOME, 33);
        assertEquals(new BlockPos(1, 63, 0), colony.root());
        assertEquals(3, colony.hives().size());
        assertEquals(2, colony.occupants());
        assertEquals(9, colony.capacity()); // 3 hives with capacity 3
        assertEquals(5, colony.storedHoney());
        assertTrue(colony.complete() && !colony.overflow());
        assertTrue(colony.at(new BlockPos(1, 64, 0)).natural());
        // A limit of 2 stops the scan early, which sets overflow and clears complete.
        BeeHiveColonySnapshot.Snapshot capped = BeeHiveColonySnapshot.scan(level, HOME, 2);
        assertTrue(capped.overflow() && !capped.complete());
        assertEquals(2, capped.hives().size());
        // A position with no hive gives an empty snapshot that is not complete; a limit of 34 is
        // rejected.
        BeeHiveColonySnapshot.Snapshot none = BeeHiveColonySnapshot.scan(level, new BlockPos(9, 64, 9), 1);
        assertTrue(none.hives().isEmpty() && !none.complete());
        assertThrows(IllegalArgumentException.class, () -> BeeHiveColonySnapshot.scan(level, HOME, 34));
    }

    @Test
    void hiveMemoryReusesSnapshotsWithinTtlAndReservesByConfiguredCapacity() {
        hive(HOME, 0, 0);
        hive(new BlockPos(1, 64, 0), 0, 0);
        BeeHiveColonyMemory memory = new BeeHiveColonyMemory();
        BeeHiveColonySnapshot.Snapshot first = memory.snapshot(level, HOME, 100L, 33);
        // The hive added here is not seen at tick 119 because the cached snapshot is still in use.
        hive(new BlockPos(-1, 64, 0), 0, 0);
        // Every member position shares the entry; observed at 100, it is reused through 119.
        assertSame(first, memory.snapshot(level, new BlockPos(1, 64, 0), 119L, 33));
        // At tick 120 the entry has expired, so a rescan finds all three hives.
        BeeHiveColonySnapshot.Snapshot fresh = memory.snapshot(level, HOME, 120L, 33);
        assertEquals(3, fresh.hives().size());
        assertTrue(memory.snapshot(level, HOME, 120L, 2).overflow()); // another limit rescans
        // Invalidating the fresh snapshot drops every entry it cached.
        memory.invalidate(fresh);
        assertEquals(0, memory.cachedHiveCount());
        UUID a = new UUID(0, 1), b = new UUID(0, 2);
        // With the configured capacity at 3, a second reservation at HOME is refused; at 4 it is
        // accepted, and HOME then holds two reserved slots.
        assertTrue(memory.reserve(a, HOME, 2, 0L));
        assertFalse(memory.reserve(b, HOME, 2, 0L));
        try {
            // Set in try and reset to 3 in finally, so a failed assertion cannot leave a changed
            // capacity for later tests.
            SwarmConfig.BEE_HIVE_CAPACITY.set(4);
            assertTrue(memory.reserve(b, HOME, 2, 0L));
        } finally {
            SwarmConfig.BEE_HIVE_CAPACITY.set(3);
        }
        assertEquals(2, memory.reservedSlots(HOME.asLong(), 0L));
    }

    @Test
    void waxStockpileCountsEachStackOnceAndSpendsTheNearestFirst() {
        BlockPos other = new BlockPos(15, 64, 0);
        // Squared distances from the hive centres: near 4.25 from HOME, far 25.25 from other,
        // shared 49.25 from other and 64.25 from HOME.
        ItemEntity near = honeycomb(2.5, 2);   // 4.25 from HOME squared
        ItemEntity shared = honeycomb(8.5, 3); // inside both boxes, 49.25 from other
        ItemEntity far = honeycomb(20.5, 4);   // 25.25 from other
        honeycomb(40.5, 5);                    // out of reach
        // The null entry is skipped, and the shared stack is counted once although it lies within
        // 8 blocks of both hives: 2 + 3 + 4 = 9.
        List<BlockPos> hives = Arrays.asList(null, HOME, other);
        assertEquals(9, BeeWaxStockpile.count(level, hives, 8));
        assertEquals(5, BeeWaxStockpile.count(level, List.of(HOME), 8));
        // Asking for 10 when only 9 exist fails and leaves every stack as it was.
        assertFalse(BeeWaxStockpile.consume(level, hives, 8, 10));
        assertEquals(2, near.getItem().getCount());
        // Spending 3 takes near's 2, then 1 from far (25.25) before shared (49.25), leaving far at
        // 3 and shared at 3.
        assertTrue(BeeWaxStockpile.consume(level, hives, 8, 3));
        assertFalse(near.isAlive());
        assertEquals(3, far.getItem().getCount());
        assertEquals(3, shared.getItem().getCount());
        // A radius of 17 is rejected, and so is an amount of 0.
        assertThrows(IllegalArgumentException.class, () -> BeeWaxStockpile.count(level, hives, 17));
        assertThrows(IllegalArgumentException.class, () -> BeeWaxStockpile.consume(level, hives, 8, 0));
    }

    @Test
    void hiveGrowthNeedsAWatcherHoneycombAndCalm() {
        hive(HOME, 5, 3);
        Bee builder = bee(HOME, 3.0);
        ItemEntity wax = honeycomb(2.5, 3);
        assertFalse(BeeHiveEvents.tryExpandIfEligible(level, builder)); // nobody watches
        ServerPlayer player = add(EntityType.PLAYER, 5.5, 64, 5.5);
        player.setSpectator(true);
        assertFalse(BeeHiveEvents.tryExpandIfEligible(level, builder)); // spectators do not count
        player.setSpectator(false);
        wax.discard();
        assertFalse(BeeHiveEvents.tryExpandIfEligible(level, builder)); // no honeycomb
        honeycomb(2.5, 3);
        BeeColonyRuntime.alarms(level).report(HOME.asLong(), new UUID(5, 5), 0L, 0L);
        assertFalse(BeeHiveEvents.tryExpandIfEligible(level, builder)); // alarmed
        // The failed attempts place no block and spend no honey.
        for (Direction direction : Direction.Plane.HORIZONTAL) assertTrue(level.getBlockState(HOME.relative(direction)).isAir());
        assertEquals(5, level.getBlockState(HOME).getValue(BeehiveBlock.HONEY_LEVEL));
        BeeColonyRuntime.alarms(level).clear(HOME.asLong());
        // Once the alarm is cleared, expansion places a beehive next to HOME, rebinds the builder
        // to it and spends one honey level.
        assertTrue(BeeHiveEvents.tryExpandIfEligible(level, builder));
        assertTrue(level.getBlockState(builder.getHivePos()).is(Blocks.BEEHIVE));
        assertEquals(1.0, builder.getHivePos().distSqr(HOME));
        assertEquals(4, level.getBlockState(HOME).getValue(BeehiveBlock.HONEY_LEVEL));
    }

    @Test
    void growthAndBirthGiveUpWhenTheCachedHoneySourceIsNoLongerAHive() {
        BlockPos source = new BlockPos(1, 64, 0);
        hive(HOME, 0, 3);
        hive(source, 5, 3);
        BlockPos root = BeeHiveColonySnapshot.scan(level, HOME, 33).root();
        BeeColonyRuntime.economy(level).claimBirth(root.asLong(), 0L, 20L);
        for (int i = 0; i < 20; i++) level.tick();
        Bee bee = bee(HOME, 3.0);
        ItemEntity wax = honeycomb(-2.5, 3);
        add(EntityType.PLAYER, 5.5, 64, 5.5);
        level.setBlock(new BlockPos(0, 64, 4), Blocks.DANDELION.defaultBlockState(), 3);
        level.setBlock(new BlockPos(3, 64, 0), Blocks.STONE.defaultBlockState(), 3); // floor of a birth site
        // Caches a snapshot at tick 20 while the full hive at source is still a member, then
        // breaks source so the cache is out of date.
        BeeColonyRuntime.hives(level).snapshot(level, HOME, 20L, SwarmConfig.BEE_HIVE_MAX_EXTENSIONS.get() + 1);
        level.setBlock(source, Blocks.STONE.defaultBlockState(), 3); // broken after the snapshot was cached
        // Expansion does not trust the cached honey source: it places no hive and leaves the
        // honeycomb untouched.
        assertFalse(BeeHiveEvents.tryExpandIfEligible(level, bee));
        for (Direction direction : Direction.Plane.HORIZONTAL) assertFalse(level.getBlockState(HOME.relative(direction)).is(Blocks.BEEHIVE));
        assertEquals(3, wax.getItem().getCount());
        int interval = SwarmConfig.BEE_REPRODUCTION_INTERVAL_TICKS.get();
        try {
            // The interval is shortened to 20 ticks for one tick event, then restored in finally.
            SwarmConfig.BEE_REPRODUCTION_INTERVAL_TICKS.set(20);
            BeeEcologyEvents.onEntityTick(new EntityTickEvent.Post(bee));
        } finally {
            SwarmConfig.BEE_REPRODUCTION_INTERVAL_TICKS.set(interval);
        }
        // Only the original bee is within 16 blocks, so no bee was born.
        assertEquals(1, level.getEntitiesOfClass(Bee.class, new AABB(HOME).inflate(16.0), Bee::isAlive).size());
    }

    @Test
    void routerLeavesBusyBeesInTheirFullHive() {
        hive(HOME, 0, 3);
        BlockPos free = new BlockPos(1, 64, 0);
        hive(free, 0, 0);
        Bee bee = bee(HOME, 3.0);
        // Carrying nectar, having a saved flower, having stung and having a target each keep the
        // bee in its home hive.
        bee.setHasNectar(true);
        assertFalse(BeeHiveColonyRouter.routeOverflowBee(level, bee, 0L));
        bee.setHasNectar(false);
        bee.setSavedFlowerPos(new BlockPos(0, 64, 9));
        assertFalse(BeeHiveColonyRouter.routeOverflowBee(level, bee, 0L));
        bee.setSavedFlowerPos(null);
        bee.setHasStung(true);
        assertFalse(BeeHiveColonyRouter.routeOverflowBee(level, bee, 0L));
        bee.setHasStung(false);
        bee.setTarget(add(EntityType.ZOMBIE, 9, 64, 9));
        assertFalse(BeeHiveColonyRouter.routeOverflowBee(level, bee, 0L));
        assertEquals(HOME, bee.getHivePos());
        bee.setTarget(null);
        // With nothing keeping it busy, the bee is rebound to the free hive.
        assertTrue(BeeHiveColonyRouter.routeOverflowBee(level, bee, 0L));
        assertEquals(free, bee.getHivePos());
    }

    @Test
    void shelterIgnoresBeesBeyond20Blocks() {
        hive(HOME, 0, 0);
        for (int i = 0; i < 3; i++) BeeColonyRuntime.alarms(level).report(HOME.asLong(), new UUID(5, 5), 0L, 0L);
        BlockPos flower = new BlockPos(0, 64, 30);
        Bee far = bee(HOME, 20.5), near = bee(HOME, 19.5);
        far.setSavedFlowerPos(flower);
        near.setSavedFlowerPos(flower);
        // The bee at 20.5 blocks keeps its flower and does not start moving; the bee at 19.5 drops
        // its flower and starts moving.
        BeeColonyEvents.onEntityTick(new EntityTickEvent.Post(far));
        BeeColonyEvents.onEntityTick(new EntityTickEvent.Post(near));
        assertNotNull(far.getSavedFlowerPos());
        assertTrue(far.getNavigation().isDone());
        assertNull(near.getSavedFlowerPos());
        assertFalse(near.getNavigation().isDone());
    }
}

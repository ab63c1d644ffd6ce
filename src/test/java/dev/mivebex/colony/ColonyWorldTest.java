/*
 * Exercises the colony classes against a ServerLevel: each test places blocks and spawns entities
 * through the helpers below, then asserts what the probe, growth, birth-site, population and
 * nest-core code reads back. The level field is replaced before every test and every helper acts
 * on it, so the helpers and the assertions always see the same level. Tests that switch
 * SwarmConfig values restore them in a finally block, because those values are static and would
 * otherwise carry into later tests.
 */
package dev.mivebex.colony;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.mivebex.config.SwarmConfig;
import dev.mivebex.registry.SwarmNestBlocks;

import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Bee;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.BeehiveBlock;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The colony rules that read the level: probes, growth, birth sites, census and the nest core. */
class ColonyWorldTest {
    private ServerLevel level;

    /**
     * Runs once for the whole class, before any level is built.
     */
    @BeforeAll
    static void loadMod() throws Exception {
        standin.Host.load();
    }

    @BeforeEach
    void newLevel() {
        // A new server is built before every test, and the helpers below all use the level it
        // returns.
        level = new MinecraftServer(null).overworld();
    }

    private BlockPos core(BlockPos pos) {
        // Flag 3 is Minecraft's usual mix of neighbour update and client notification. Placing the
        // nest core block is what the tests rely on to get the SwarmNestBlockEntity that entity()
        // reads back.
        level.setBlock(pos, SwarmNestBlocks.NEST_CORE.get().defaultBlockState(), 3);
        return pos;
    }

    private SwarmNestBlockEntity entity(BlockPos pos) {
        // Gives null when no block entity stands there, and throws ClassCastException if a
        // different kind of block entity stands there.
        return (SwarmNestBlockEntity) level.getBlockEntity(pos);
    }

    private <T extends net.minecraft.world.entity.Entity> T add(EntityType<T> type, double x, double y, double z) {
        // EntityType.create may return null for a type that cannot be built, in which case the
        // next line throws and fails the test.
        T entity = type.create(level);
        entity.setPos(x, y, z);
        level.addFreshEntity(entity);
        return entity;
    }

    @Test
    void worldProbeScansLoadedHivesAndFindsAirInBounds() {
        level.setBlock(new BlockPos(0, -64, 0), Blocks.BEEHIVE.defaultBlockState(), 3);
        level.setBlock(new BlockPos(1, -64, 0), Blocks.BEE_NEST.defaultBlockState(), 3);
        level.setBlock(new BlockPos(2, -63, 0), Blocks.BEEHIVE.defaultBlockState(), 3); // edge contact only
        core(new BlockPos(0, -63, 0));
        // Starting at the beehive with the arguments 8 and 3, the scan collects (0,-64,0) and the
        // bee nest at (1,-64,0), so both vanilla hive blocks join one colony; the core placed
        // above is not a hive and stays out.
        ConnectedColonyLayout.Colony hives = ConnectedColonyWorldProbe.scanVanillaBeehives(level, new BlockPos(0, -64, 0), 8, 3);
        assertEquals(Set.of(new ConnectedColonyLayout.Cell(0, -64, 0), new ConnectedColonyLayout.Cell(1, -64, 0)), hives.cells());
        assertEquals(6, hives.capacity());
        // y = -65 lies below the world, so the lowest site is at -64, then lowest x.
        assertEquals(Optional.of(new BlockPos(-1, -64, 0)), ConnectedColonyWorldProbe.nextAirExtension(level, hives));
        // Started from the core itself, the monster scan finds exactly one cell, because the hives
        // touching it from below are not nest cores.
        assertEquals(1, ConnectedColonyWorldProbe.scanMonsterCore(level, new BlockPos(0, -63, 0),
                SwarmNestBlocks.NEST_CORE.get(), 8, 2).cells().size());
        // Started on a beehive rather than a core, the scan gives a colony with capacity 0.
        assertEquals(0, ConnectedColonyWorldProbe.scanMonsterCore(level, new BlockPos(0, -64, 0),
                SwarmNestBlocks.NEST_CORE.get(), 8, 2).capacity());
        // A null core block is rejected with IllegalArgumentException instead of running a scan.
        assertThrows(IllegalArgumentException.class,
                () -> ConnectedColonyWorldProbe.scanMonsterCore(level, BlockPos.ZERO, null, 8, 2));
    }

    @Test
    void physicalGrowthChainsToTheRootAndRefusesBadSites() {
        BlockPos root = core(new BlockPos(0, 64, 0));
        BlockPos first = new BlockPos(1, 64, 0), second = new BlockPos(2, 64, 0);
        // first is air and face-adjacent to the root core, so the placement succeeds.
        assertTrue(ColonyPhysicalGrowth.placeOne(level, root, first, ColonyPhysicalGrowth.Kind.MONSTER));
        // Growing from an extension names the extension's root, not the extension.
        assertTrue(ColonyPhysicalGrowth.placeOne(level, first, second, ColonyPhysicalGrowth.Kind.MONSTER));
        // second records the root (0,64,0), not first (1,64,0), even though it grew from first.
        assertEquals(root, entity(second).connectedRoot());
        // (3,65,0) differs from second (2,64,0) in both x and y, so it is not face-adjacent and is
        // refused.
        assertFalse(ColonyPhysicalGrowth.placeOne(level, second, new BlockPos(3, 65, 0), ColonyPhysicalGrowth.Kind.MONSTER));
        assertFalse(ColonyPhysicalGrowth.placeOne(level, second, first, ColonyPhysicalGrowth.Kind.MONSTER)); // not air
        // A BEEHIVE placement grown from a nest-core extension is refused even though (3,64,0) is
        // air and adjacent.
        assertFalse(ColonyPhysicalGrowth.placeOne(level, second, new BlockPos(3, 64, 0), ColonyPhysicalGrowth.Kind.BEEHIVE));
        // With the root gone, its extensions cannot grow.
        level.removeBlock(root, false);
        assertFalse(ColonyPhysicalGrowth.placeOne(level, second, new BlockPos(3, 64, 0), ColonyPhysicalGrowth.Kind.MONSTER));
        // The refused call left the target untouched.
        assertTrue(level.getBlockState(new BlockPos(3, 64, 0)).isAir());
        // Bee nests copy the parent's facing.
        BlockPos nest = new BlockPos(0, 70, 0);
        level.setBlock(nest, Blocks.BEE_NEST.defaultBlockState().setValue(BeehiveBlock.FACING, Direction.EAST), 3);
        assertTrue(ColonyPhysicalGrowth.placeOne(level, nest, nest.above(), ColonyPhysicalGrowth.Kind.BEE_NEST));
        assertEquals(Direction.EAST, level.getBlockState(nest.above()).getValue(BeehiveBlock.FACING));
    }

    @Test
    void birthSitesSkipCloseSitesAndNeedAWatchedTip() {
        BlockPos root = new BlockPos(0, 65, 0), tip = new BlockPos(100, 65, 0);
        // Each anchor gets a 5 by 5 stone pad one block below it, so the sites two blocks to
        // either side along x, which the asserts expect, stand on stone.
        for (BlockPos anchor : new BlockPos[] {root, tip}) {
            for (int dx = -2; dx <= 2; dx++) {
                for (int dz = -2; dz <= 2; dz++) level.setBlock(anchor.offset(dx, -1, dz), Blocks.STONE.defaultBlockState(), 3);
            }
        }
        // A player 11 blocks from the first site (+2, 0) but 15 from the second (-2, 0) rejects only the first.
        ServerPlayer close = add(EntityType.PLAYER, 13.5, 65, 0.5);
        // (2,65,0) is tried before (-2,65,0), as the next assert shows once the player is gone;
        // here the first is too close, so the second is returned.
        assertEquals(root.offset(-2, 0, 0), ColonyBirthSitePlanner.find(level, root, tip, true));
        close.discard();
        assertEquals(root.offset(2, 0, 0), ColonyBirthSitePlanner.find(level, root, tip, true));
        // A tip within 48 blocks of a watching player is preferred when asked, else it is the last fallback.
        ServerPlayer watcher = add(EntityType.PLAYER, 130.5, 65, 0.5);
        // The watcher at x 130.5 is about 30 blocks from the tip at x 100, so with true the tip's
        // site (102,65,0) wins over the root's.
        assertEquals(tip.offset(2, 0, 0), ColonyBirthSitePlanner.find(level, root, tip, true));
        // With false, the root's own site comes first and the watched tip is only a fallback.
        assertEquals(root.offset(2, 0, 0), ColonyBirthSitePlanner.find(level, root, tip, false));
        // Nothing was placed around y 200, so this root has no ground and offers no site.
        BlockPos bare = new BlockPos(0, 200, 0);
        // The bare root offers nothing, so the watched tip is used even with false.
        assertEquals(tip.offset(2, 0, 0), ColonyBirthSitePlanner.find(level, bare, tip, false));
        watcher.setSpectator(true);
        // As a spectator the player no longer counts as watching, so the tip fallback is gone and
        // find gives null.
        assertNull(ColonyBirthSitePlanner.find(level, bare, tip, false));
        // A null level gives null rather than throwing.
        assertNull(ColonyBirthSitePlanner.find(null, root, tip, false));
    }

    @Test
    void censusAndAlarmFollowTheNestTag() {
        BlockPos root = core(new BlockPos(0, 64, 0));
        String dimension = level.dimension().location().toString();
        Zombie member = add(EntityType.ZOMBIE, 5, 64, 0), foreign = add(EntityType.ZOMBIE, 6, 64, 0);
        Zombie dead = add(EntityType.ZOMBIE, 7, 64, 0), untagged = add(EntityType.ZOMBIE, 8, 64, 0);
        Bee bee = add(EntityType.BEE, 9, 64, 0);
        // Every mob except untagged is tagged with the root, stored as the packed long from
        // BlockPos.asLong.
        for (var mob : new net.minecraft.world.entity.PathfinderMob[] {member, foreign, dead, bee}) {
            mob.getPersistentData().putLong("SwarmColonyNest", root.asLong());
        }
        // foreign claims another dimension, so it must not count toward a nest in this level.
        foreign.getPersistentData().putString("SwarmColonyDimension", "minecraft:the_nether");
        // dead is removed before it is observed, so its sighting has to be ignored.
        dead.discard();
        for (var mob : new net.minecraft.world.entity.PathfinderMob[] {member, foreign, dead, untagged, bee}) {
            ColonyPopulationRegistry.observe(level, mob, 0L);
        }
        // Only the live, supported member counts; a tag without a dimension fits any level.
        assertEquals(1, ColonyPopulationRegistry.count(level, root, 399L));
        // The sighting at tick 0 holds through tick 399 and lapses at 400, a window twice as long
        // as the alarm's below.
        assertEquals(0, ColonyPopulationRegistry.count(level, root, 400L));
        assertTrue(ColonyPopulationRegistry.canPerformCivilianWork(level, member));
        // No threat has been sighted yet, so there is nothing to rally to.
        assertNull(ColonyPopulationRegistry.localRallySite(level, member));

        member.setTarget(add(EntityType.PLAYER, 5, 64, 3));
        // Observing member again, now with a target, raises the nest's alarm at tick 0.
        ColonyPopulationRegistry.observe(level, member, 0L);
        assertFalse(ColonyPopulationRegistry.canPerformCivilianWork(level, member));
        // untagged belongs to no nest, so the alarm does not stop its work.
        assertTrue(ColonyPopulationRegistry.canPerformCivilianWork(level, untagged));
        // The finally block sets both static config values back to true whatever an assert throws,
        // so later tests see them on.
        try {
            // Rally off: no site, but the threat still stops work while core growth is on.
            SwarmConfig.NEST_COLONY_RALLY_ENABLED.set(false);
            assertNull(ColonyPopulationRegistry.localRallySite(level, member));
            assertFalse(ColonyPopulationRegistry.canPerformCivilianWork(level, member));
            SwarmConfig.NEST_CONNECTED_CORE_GROWTH_ENABLED.set(false);
            // With core growth also off, the threat no longer blocks civilian work.
            assertTrue(ColonyPopulationRegistry.canPerformCivilianWork(level, member));
        } finally {
            SwarmConfig.NEST_COLONY_RALLY_ENABLED.set(true);
            SwarmConfig.NEST_CONNECTED_CORE_GROWTH_ENABLED.set(true);
        }
        // One sighting holds the alarm for 200 ticks.
        assertTrue(ColonyPopulationRegistry.hasActiveThreat(level, root, 199L));
        assertFalse(ColonyPopulationRegistry.hasActiveThreat(level, root, 200L));
    }

    @Test
    void rallySiteNeedsALiveRootCore() {
        BlockPos root = core(new BlockPos(0, 64, 0)), extension = core(new BlockPos(1, 64, 0));
        // The second core becomes an extension of the first, so the two cores differ only in that
        // flag.
        entity(extension).markConnectedExtension(root);
        Zombie witness = add(EntityType.ZOMBIE, 5, 64, 0);
        witness.setTarget(add(EntityType.PLAYER, 5, 64, 3));
        // The witness is observed once under each nest tag, including (9,64,9) where no core
        // stands, so each case below has an alarm on record and the outcomes differ only by the
        // core and the dimension.
        for (BlockPos nest : new BlockPos[] {root, extension, new BlockPos(9, 64, 9)}) {
            witness.getPersistentData().putLong("SwarmColonyNest", nest.asLong());
            ColonyPopulationRegistry.observe(level, witness, 0L);
        }
        witness.getPersistentData().putLong("SwarmColonyNest", root.asLong());
        // For a live root with an alarm, the rally site is (5,64,0), where the witness stood when
        // it was observed.
        assertEquals(new BlockPos(5, 64, 0), ColonyPopulationRegistry.localRallySite(level, witness));
        witness.getPersistentData().putLong("SwarmColonyNest", extension.asLong());
        // An extension gives no site, even though its alarm was observed.
        assertNull(ColonyPopulationRegistry.localRallySite(level, witness));
        witness.getPersistentData().putLong("SwarmColonyNest", new BlockPos(9, 64, 9).asLong());
        // No core stands at (9,64,9), so there is no site.
        assertNull(ColonyPopulationRegistry.localRallySite(level, witness));
        witness.getPersistentData().putLong("SwarmColonyNest", root.asLong());
        witness.getPersistentData().putString("SwarmColonyDimension", "minecraft:the_nether");
        // A tag that names another dimension gives no site, even for the live root.
        assertNull(ColonyPopulationRegistry.localRallySite(level, witness));
    }

    @Test
    void nestCoreKeepsItsRootAcrossSaveAndLoad() {
        // A root with a negative y and three distinct coordinates, so a swapped coordinate or a
        // lost sign would fail the assert.
        BlockPos root = new BlockPos(3, -7, 12);
        SwarmNestBlockEntity saved = entity(core(new BlockPos(0, 64, 0)));
        saved.markConnectedExtension(root);
        CompoundTag tag = saved.saveWithoutMetadata(HolderLookup.Provider.EMPTY);
        SwarmNestBlockEntity loaded = entity(core(new BlockPos(5, 64, 0)));
        // The tag is loaded into a core at another position, which shows the root comes from the
        // tag and not from where the entity stands.
        loaded.loadWithComponents(tag, HolderLookup.Provider.EMPTY);
        assertTrue(loaded.isConnectedExtension());
        assertEquals(root, loaded.connectedRoot());
        // A saved root loads as a root, naming itself.
        loaded.loadWithComponents(entity(core(new BlockPos(9, 64, 0))).saveWithoutMetadata(HolderLookup.Provider.EMPTY),
                HolderLookup.Provider.EMPTY);
        assertFalse(loaded.isConnectedExtension());
        // The root's tag came from (9,64,0), yet connectedRoot gives (5,64,0): a loaded root names
        // its own position, not the one in the tag.
        assertEquals(new BlockPos(5, 64, 0), loaded.connectedRoot());
    }
}

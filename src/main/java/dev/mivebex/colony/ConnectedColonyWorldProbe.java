/*
 * Connects the grid-cell colony scan to a live server level. Block positions are turned into
 * cells, and membership is tested against loaded, in-bounds block states: either one given
 * nest-core block, or vanilla beehives and bee nests. It also maps the chosen growth cell back to
 * a BlockPos, accepting only air. Budget and size exceptions from the layout scan pass through
 * unchanged.
 */
package dev.mivebex.colony;

import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Loaded-block adapter over the platform-free colony layout scan. */
public final class ConnectedColonyWorldProbe {
    private ConnectedColonyWorldProbe() {}

    public static ConnectedColonyLayout.Colony scanMonsterCore(ServerLevel level, BlockPos origin,
        Block existingNestCore, int maxBlocks, int capacityPerBlock) {
        if (existingNestCore == null) throw new IllegalArgumentException("nest core");
        // The match is on the block type only, not on the block entity or its state properties.
        return scan(level, origin, state -> state.is(existingNestCore), maxBlocks, capacityPerBlock);
    }

    public static ConnectedColonyLayout.Colony scanVanillaBeehives(ServerLevel level, BlockPos origin,
        int maxBlocks, int capacityPerBlock) {
        // Mixed beehives and bee nests join one colony, since either block satisfies the
        // predicate.
        return scan(level, origin, state -> state.is(Blocks.BEEHIVE) || state.is(Blocks.BEE_NEST),
            maxBlocks, capacityPerBlock);
    }

    private static ConnectedColonyLayout.Colony scan(ServerLevel level, BlockPos origin,
        Predicate<BlockState> matches, int maxBlocks, int capacityPerBlock) {
        if (level == null || origin == null || matches == null) {
            throw new IllegalArgumentException("null world probe inputs");
        }
        return ConnectedColonyLayout.scan(
            new ConnectedColonyLayout.Cell(origin.getX(), origin.getY(), origin.getZ()),
            cell -> {
                BlockPos pos = new BlockPos(cell.x(), cell.y(), cell.z());
                // Because of short-circuit order, getBlockState is reached only for positions
                // whose chunk is loaded and that lie within world bounds. An unloaded neighbour
                // simply counts as a non-member.
                return level.hasChunkAt(pos) && level.isInWorldBounds(pos)
                    && matches.test(level.getBlockState(pos));
            }, maxBlocks, capacityPerBlock);
    }

    public static Optional<BlockPos> nextAirExtension(
        ServerLevel level, ConnectedColonyLayout.Colony colony) {
        if (level == null || colony == null) throw new IllegalArgumentException("null extension probe inputs");
        return ConnectedColonyLayout.nextExtension(colony, cell -> {
            BlockPos pos = new BlockPos(cell.x(), cell.y(), cell.z());
            // An extension site must be loaded, in bounds and air. Replaceable non-air blocks are
            // never offered.
            return level.hasChunkAt(pos) && level.isInWorldBounds(pos)
                && level.getBlockState(pos).isAir();
        }).map(cell -> new BlockPos(cell.x(), cell.y(), cell.z()));
    }
}

/*
 * Places one block of the given kind into an air cell face-adjacent to a parent of the same kind,
 * and returns false with no change when a check before placement fails. Monster nest cores also
 * resolve the parent's root, refuse cells next to cores of another root, and tag the new block
 * entity as an extension of that root. Bee nests and hives copy the parent's facing.
 */
package dev.mivebex.colony;

import dev.mivebex.registry.SwarmNestBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.BeehiveBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Explicit placement of one colony block directly beside a matching parent block. */
public final class ColonyPhysicalGrowth {
    private ColonyPhysicalGrowth() {}

    public enum Kind { MONSTER, BEE_NEST, BEEHIVE }

    public static boolean placeOne(ServerLevel level, BlockPos parent, BlockPos target, Kind kind) {
        if (level == null || parent == null || target == null || kind == null) return false;
        // A Manhattan distance of 1 admits only the six face neighbours; a diagonal target sums to
        // 2 or 3 and is refused.
        int faceDistance = Math.abs(parent.getX() - target.getX())
                + Math.abs(parent.getY() - target.getY())
                + Math.abs(parent.getZ() - target.getZ());
        if (faceDistance != 1 || !level.isInWorldBounds(parent) || !level.isInWorldBounds(target)
                || !level.hasChunkAt(parent) || !level.hasChunkAt(target)) return false;
        BlockState parentState = level.getBlockState(parent);
        Block source = switch (kind) {
            case MONSTER -> SwarmNestBlocks.NEST_CORE.get();
            case BEE_NEST -> Blocks.BEE_NEST;
            case BEEHIVE -> Blocks.BEEHIVE;
        };
        if (!parentState.is(source)) return false;
        BlockPos owner = parent;
        if (kind == Kind.MONSTER) {
            // The parent may itself be an extension, so growth is attributed to its connected
            // root, which must be loaded and must not be an extension itself.
            if (!(level.getBlockEntity(parent) instanceof SwarmNestBlockEntity parentCore)) return false;
            owner = parentCore.connectedRoot();
            if (owner == null || !level.hasChunkAt(owner)
                    || !(level.getBlockEntity(owner) instanceof SwarmNestBlockEntity root)
                    || root.isConnectedExtension()) return false;
        }
        if (!level.getBlockState(target).isAir()) return false;
        if (kind == Kind.MONSTER) {
            // Every face of the target must be loaded, and any adjacent nest core must share this
            // root, so a new core never bridges two colonies.
            for (Direction direction : Direction.values()) {
                BlockPos neighbor = target.relative(direction);
                if (!level.hasChunkAt(neighbor)) return false;
                if (level.getBlockState(neighbor).is(SwarmNestBlocks.NEST_CORE.get())
                        && (!(level.getBlockEntity(neighbor) instanceof SwarmNestBlockEntity adjacent)
                        || !owner.equals(adjacent.connectedRoot()))) return false;
            }
        }
        BlockState newState = source.defaultBlockState();
        // Only the bee kinds take the parent's facing, and only when both states carry that
        // property.
        if (kind != Kind.MONSTER && newState.hasProperty(BeehiveBlock.FACING)
                && parentState.hasProperty(BeehiveBlock.FACING)) {
            newState = newState.setValue(BeehiveBlock.FACING, parentState.getValue(BeehiveBlock.FACING));
        }
        // UPDATE_ALL updates neighbours and sends the change to clients.
        if (!level.setBlock(target, newState, Block.UPDATE_ALL)) return false;
        if (kind == Kind.MONSTER) {
            // If the placed block lacks the expected block entity, the block is removed again and
            // false is returned, so no untagged core is left behind.
            if (!(level.getBlockEntity(target) instanceof SwarmNestBlockEntity extension)) {
                level.removeBlock(target, false);
                return false;
            }
            // Links the new core to the same root that was checked above.
            extension.markConnectedExtension(owner);
        }
        return true;
    }
}

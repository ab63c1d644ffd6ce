/*
 * find searches the tip first when preferTip is set, then the root, then the tip as a late
 * fallback when preferTip is not set. Each findAround tries eight spots two blocks from the anchor
 * and returns the first one with air at feet and head, a sturdy dry floor and no player within 12
 * blocks.
 */
package dev.mivebex.colony;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Picks a clear spawn site with a sturdy floor around a colony root or a verified tip, keeping
 * away from players standing close to the site.
 */
public final class ColonyBirthSitePlanner {
    /**
     * Offsets are tried in this order: four axial spots first, then four diagonal ones.
     */
    private static final int[] DX = {2, -2, 0, 0, 2, -2, 2, -2};
    private static final int[] DZ = {0, 0, 2, -2, 2, 2, -2, -2};
    private static final double SAFETY_RADIUS_SQUARED = 12.0 * 12.0;
    private static final double OBSERVED_RADIUS_SQUARED = 48.0 * 48.0;

    private ColonyBirthSitePlanner() {}

    public static BlockPos find(ServerLevel level, BlockPos root, BlockPos verifiedTip,
                                boolean preferTip) {
        if (level == null || root == null) return null;
        if (preferTip && verifiedTip != null) {
            BlockPos remote = findAround(level, verifiedTip, true);
            if (remote != null) return remote;
        }
        BlockPos nearRoot = findAround(level, root, false);
        if (nearRoot != null) return nearRoot;
        // The tip is searched here only when preferTip was false, because a preferred tip was
        // already tried first.
        return !preferTip && verifiedTip != null ? findAround(level, verifiedTip, true) : null;
    }

    private static BlockPos findAround(ServerLevel level, BlockPos anchor, boolean requirePlayerNearby) {
        if (!level.hasChunkAt(anchor) || !level.isInWorldBounds(anchor)) return null;
        // A tip search succeeds only when a live non-spectator player is within 48 blocks of the
        // anchor's centre; root searches skip this check.
        if (requirePlayerNearby && level.players().stream().noneMatch(player ->
                player.isAlive()
                        && !player.isSpectator()
                        && player.distanceToSqr(anchor.getX() + 0.5, anchor.getY() + 0.5,
                        anchor.getZ() + 0.5) <= OBSERVED_RADIUS_SQUARED)) {
            return null;
        }
        for (int i = 0; i < DX.length; i++) {
            // Example: anchor (100, 64, 100) at index 4 gives ground (102, 63, 102) and, if it
            // fits, returns feet (102, 64, 102).
            BlockPos ground = anchor.offset(DX[i], -1, DZ[i]);
            BlockPos feet = ground.above();
            BlockPos head = feet.above();
            if (!level.hasChunkAt(ground) || !level.hasChunkAt(feet) || !level.hasChunkAt(head)
                    || !level.isInWorldBounds(ground) || !level.isInWorldBounds(head)) continue;
            BlockState below = level.getBlockState(ground);
            if (level.getBlockState(feet).isAir()
                    && level.getBlockState(head).isAir()
                    && below.isFaceSturdy(level, ground, Direction.UP)
                    && level.getFluidState(feet).isEmpty()
                    && level.getFluidState(ground).isEmpty()) {
                // A close player rejects only this spot, so a later offset farther from that
                // player can still be chosen.
                boolean playerClose = level.players().stream().anyMatch(player ->
                        player.isAlive()
                                && !player.isSpectator()
                                && player.distanceToSqr(feet.getX() + 0.5, feet.getY(), feet.getZ() + 0.5)
                                <= SAFETY_RADIUS_SQUARED);
                if (!playerClose) return feet;
            }
        }
        return null;
    }

}

// Stand-in for Minecraft 1.21.1's GameTestHelper, written from the mod's calls.
package net.minecraft.gametest.framework;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * One running test: positions are relative to the template's origin. fail throws; succeedWhen
 * checks its criterion after every tick until it stops throwing.
 */
public class GameTestHelper {
    private final ServerLevel level;
    private final BlockPos origin;
    private Runnable criterion;
    private boolean succeeded;
    private String failure;

    public GameTestHelper(ServerLevel level, BlockPos origin) {
        this.level = level;
        this.origin = origin;
    }

    public ServerLevel getLevel() { return level; }

    public BlockPos absolutePos(BlockPos relative) { return origin.offset(relative); }

    public void setBlock(BlockPos relative, Block block) { setBlock(relative, block.defaultBlockState()); }

    public void setBlock(BlockPos relative, BlockState state) { level.setBlock(absolutePos(relative), state, Block.UPDATE_ALL); }

    public BlockState getBlockState(BlockPos relative) { return level.getBlockState(absolutePos(relative)); }

    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> T getBlockEntity(BlockPos relative) {
        return (T) level.getBlockEntity(absolutePos(relative));
    }

    /** Spawns at the centre of the block's floor. */
    public <E extends Entity> E spawn(EntityType<E> type, BlockPos relative) {
        BlockPos at = absolutePos(relative);
        E entity = type.create(level);
        entity.setPos(at.getX() + 0.5D, at.getY(), at.getZ() + 0.5D);
        level.addFreshEntity(entity);
        return entity;
    }

    /** A survival player standing at the template's origin. */
    public ServerPlayer makeMockServerPlayerInLevel() {
        return spawn(EntityType.PLAYER, BlockPos.ZERO);
    }

    public void fail(String message) { throw new GameTestAssertException(message); }

    public void succeed() { succeeded = true; }

    /**
     * A second call replaces the first criterion in this stub, while in Minecraft each call starts
     * its own sequence that waits for its criterion.
     */
    public void succeedWhen(Runnable criterion) { this.criterion = criterion; }

    /** Called by the runner after each tick. */
    public void checkCriterion() {
        if (succeeded || criterion == null) return;
        try {
            criterion.run();
            succeeded = true;
        } catch (GameTestAssertException notYet) {
            failure = notYet.getMessage();
        }
    }

    public boolean hasSucceeded() { return succeeded; }

    public String lastFailure() { return failure; }
}

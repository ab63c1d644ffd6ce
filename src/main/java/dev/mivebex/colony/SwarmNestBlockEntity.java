/*
 * Links each nest core to its colony root and writes that link into the block's saved data, so an
 * extension stays tied to its root after a reload; a root saves no link.
 */
package dev.mivebex.colony;

import dev.mivebex.registry.SwarmNestBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A nest core is either a colony root or a passive extension that names its root. The root is
 * kept across save and load.
 */
public class SwarmNestBlockEntity extends BlockEntity {
    /** Null while this core is a root. */
    private BlockPos root;

    public SwarmNestBlockEntity(BlockPos pos, BlockState state) {
        super(SwarmNestBlocks.NEST_CORE_ENTITY.get(), pos, state);
    }

    public boolean isConnectedExtension() {
        return root != null;
    }

    /** A root names itself. */
    public BlockPos connectedRoot() {
        return root == null ? getBlockPos() : root;
    }

    public void markConnectedExtension(BlockPos root) {
        // immutable() stops a caller's mutable position from later changing the stored root, and
        // setChanged() marks the entity dirty so the new link gets saved.
        this.root = root.immutable();
        setChanged();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // The root is packed into one long, and a root core writes no key, which is how loading
        // tells the two kinds apart.
        if (root != null) tag.putLong("ConnectedRoot", root.asLong());
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Without the key the core becomes a root again, so loading also clears any link the
        // entity held before.
        root = tag.contains("ConnectedRoot") ? BlockPos.of(tag.getLong("ConnectedRoot")) : null;
    }
}

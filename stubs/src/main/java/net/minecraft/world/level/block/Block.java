// Stand-in for Minecraft 1.21.1's Block, written from the mod's calls.
package net.minecraft.world.level.block;

import java.util.Map;
import java.util.Set;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class Block extends BlockBehaviour {
    /** The setBlock flags for a change that updates neighbours and reaches clients. */
    public static final int UPDATE_ALL = 3;

    private BlockState defaultState = new BlockState(this, Map.of());
    private Set<TagKey<Block>> tags = Set.of();

    public Block(BlockBehaviour.Properties properties) { super(properties); }

    public final BlockState defaultBlockState() { return defaultState; }

    protected final void registerDefaultState(BlockState state) { defaultState = state; }

    public BlockBehaviour.Properties properties() { return properties; }

    /** The tags this block is in; the stand-in's vanilla blocks set theirs in {@link Blocks}. */
    public Set<TagKey<Block>> tags() { return tags; }

    Block tagged(Set<TagKey<Block>> tags) { this.tags = tags; return this; }
}

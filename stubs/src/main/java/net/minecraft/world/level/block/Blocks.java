// Stand-in for Minecraft 1.21.1's Blocks: the vanilla blocks the mod and its tests use, written from their calls.
package net.minecraft.world.level.block;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.BlockBehaviour;

public final class Blocks {
    private static final Map<String, Block> BY_ID = new LinkedHashMap<>();

    public static final Block AIR = register("air", new Block(BlockBehaviour.Properties.of().air()));
    public static final Block STONE = register("stone", new Block(BlockBehaviour.Properties.of()));
    /**
     * Only in FLOWERS here; Minecraft's dandelion is also in SMALL_FLOWERS and other tags.
     */
    public static final Block DANDELION = register("dandelion",
            new Block(BlockBehaviour.Properties.of().noCollission()).tagged(Set.of(BlockTags.FLOWERS)));
    public static final Block BEE_NEST = register("bee_nest", new BeehiveBlock(BlockBehaviour.Properties.of()));
    public static final Block BEEHIVE = register("beehive", new BeehiveBlock(BlockBehaviour.Properties.of()));

    private Blocks() {}

    private static Block register(String path, Block block) {
        BY_ID.put("minecraft:" + path, block);
        return block;
    }

    /** The vanilla block with this id ("minecraft:stone"), or null; the host reads templates with it. */
    public static Block byId(String id) { return BY_ID.get(id); }
}

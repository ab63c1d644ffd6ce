// Stand-in for Minecraft 1.21.1's BlockTags, written from the mod's calls.
package net.minecraft.tags;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

public final class BlockTags {
    public static final TagKey<Block> FLOWERS = new TagKey<>(ResourceLocation.parse("flowers"));

    private BlockTags() {}
}

/*
 * Registers the nest core block and its block entity type through two deferred registers. The
 * type's supplier calls NEST_CORE.get(), so it works only once the block has been registered;
 * NeoForge fills the block registry before block entity types. Each placed core gets a new
 * SwarmNestBlockEntity, whose constructor in turn reads NEST_CORE_ENTITY, so no core can exist
 * before both holders have resolved.
 */
package dev.mivebex.registry;

import dev.mivebex.Mivebex;
import dev.mivebex.colony.SwarmNestBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** The monster nest core block and the block entity it carries. */
public final class SwarmNestBlocks {
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks(Mivebex.MOD_ID);
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITY_TYPES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, Mivebex.MOD_ID);

    public static final DeferredBlock<Block> NEST_CORE =
            BLOCKS.register("nest_core", () -> new NestCoreBlock(BlockBehaviour.Properties.of().strength(2.0F)));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SwarmNestBlockEntity>> NEST_CORE_ENTITY =
            BLOCK_ENTITY_TYPES.register("nest_core",
                    () -> BlockEntityType.Builder.of(SwarmNestBlockEntity::new, NEST_CORE.get()).build(null));

    private SwarmNestBlocks() {}

    private static final class NestCoreBlock extends Block implements EntityBlock {
        private NestCoreBlock(BlockBehaviour.Properties properties) {
            super(properties);
        }

        @Override
        public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
            // Every new core starts as a root, because the constructor leaves its link unset.
            return new SwarmNestBlockEntity(pos, state);
        }
    }
}

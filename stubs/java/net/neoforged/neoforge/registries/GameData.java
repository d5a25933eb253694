// Stand-in for NeoForge 21.1's GameData (see README): the block-state ID map that the wire uses.
package net.neoforged.neoforge.registries;

import net.minecraft.core.IdMapper;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public final class GameData {
    private static final ClearableIdMapper BLOCK_STATE_IDS = new ClearableIdMapper();

    static {
        // The modpack's IDs: every possible state of every block, in registry order.
        for (Block block : BuiltInRegistries.BLOCK) {
            for (BlockState state : block.getStateDefinition().getPossibleStates()) BLOCK_STATE_IDS.add(state);
        }
    }

    private GameData() {
    }

    public static IdMapper<BlockState> getBlockStateIDMap() {
        return BLOCK_STATE_IDS;
    }

    private static final class ClearableIdMapper extends IdMapper<BlockState> {
        void clear() {
            idToT.clear();
        }
    }
}

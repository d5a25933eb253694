// Stand-in for Minecraft 1.21.1's block (see README).
package net.minecraft.world.level.block;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;

public class Block {
    private final ResourceLocation id;
    private final StateDefinition stateDefinition;

    /**
     * The game's Block takes no name or properties; its registry key names it.
     */
    public Block(String id, Property... properties) {
        this.id = ResourceLocation.parse(id);
        this.stateDefinition = new StateDefinition(this, properties);
    }

    public ResourceLocation getId() {
        return id;
    }

    public BlockState defaultBlockState() {
        return stateDefinition.any();
    }

    public StateDefinition getStateDefinition() {
        return stateDefinition;
    }

    @Override
    public String toString() {
        return "Block{" + id + "}";
    }
}

// Stand-in for Minecraft 1.21.1's block state (see README), printed as the game prints it.
package net.minecraft.world.level.block.state;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

public class BlockState extends StateHolder<BlockState> {
    private final Block owner;
    private final Map<Property, Comparable<?>> values;

    public BlockState(Block owner, Map<Property, Comparable<?>> values) {
        this.owner = owner;
        this.values = values;
    }

    @Override
    public BlockState setValue(Property property, Comparable<?> value) {
        if (!values.containsKey(property)) {
            throw new IllegalArgumentException(
                "Cannot set property " + property.getName() + " as it does not exist in " + owner
            );
        }
        // The game returns its one shared state and rejects a disallowed value; this stub builds a
        // new state, any value.
        Map<Property, Comparable<?>> changed = new LinkedHashMap<>(values);
        changed.put(property, value);
        return new BlockState(owner, changed);
    }

    @Override
    public String toString() {
        return owner + (values.isEmpty() ? "" : values.entrySet().stream()
            .map(entry -> entry.getKey().getName() + "=" + entry.getValue())
            .collect(Collectors.joining(",", "[", "]")));
    }
}

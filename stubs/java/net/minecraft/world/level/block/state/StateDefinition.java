// Stand-in for Minecraft 1.21.1's state definition (see README).
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

public class StateDefinition {
    private final List<Property> properties;
    private final BlockState defaultState;

    public StateDefinition(Block owner, Property... properties) {
        this.properties = List.of(properties);
        Map<Property, Comparable<?>> values = new LinkedHashMap<>();
        for (Property property : properties) values.put(property, property.getPossibleValues().get(0));
        this.defaultState = new BlockState(owner, values);
    }

    public BlockState any() {
        return defaultState;
    }

    public Property getProperty(String name) {
        for (Property property : properties) {
            if (property.getName().equals(name)) return property;
        }
        return null;
    }

    /**
     * Every combination of the property values, the last property changing fastest.
     */
    public List<BlockState> getPossibleStates() {
        // The game builds this list once at construction and returns the same states; this stub
        // builds new states on every call.
        List<BlockState> states = List.of(defaultState);
        for (Property property : properties) {
            List<BlockState> expanded = new ArrayList<>();
            for (BlockState state : states) {
                for (String value : property.getPossibleValues()) expanded.add(state.setValue(property, value));
            }
            states = expanded;
        }
        return states;
    }
}

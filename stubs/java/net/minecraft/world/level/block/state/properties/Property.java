// Stand-in for Minecraft 1.21.1's block-state property (see README), with named values.
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import java.util.Optional;

/**
 * The game's Property is abstract and typed; these values are strings.
 */
public class Property {
    private final String name;
    private final List<String> possibleValues;

    public Property(String name, String... possibleValues) {
        this.name = name;
        this.possibleValues = List.of(possibleValues);
    }

    public String getName() {
        return name;
    }

    public List<String> getPossibleValues() {
        return possibleValues;
    }

    public Optional<String> getValue(String value) {
        return possibleValues.contains(value) ? Optional.of(value) : Optional.empty();
    }
}

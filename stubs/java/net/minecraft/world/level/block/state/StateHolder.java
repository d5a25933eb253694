// Stand-in for Minecraft 1.21.1's state holder (see README).
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.block.state.properties.Property;

public abstract class StateHolder<S> {
    public abstract S setValue(Property property, Comparable<?> value);
}

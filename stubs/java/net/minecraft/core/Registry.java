// Stand-in for Minecraft 1.21.1's registry type (see README), iterated in registration order.
package net.minecraft.core;

import net.minecraft.resources.ResourceLocation;

public interface Registry<T> extends Iterable<T> {
    T get(ResourceLocation name);
}

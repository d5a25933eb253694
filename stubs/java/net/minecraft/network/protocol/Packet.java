// Stand-in for Minecraft 1.21.1's packet type (see README): no wire format, only the type.
package net.minecraft.network.protocol;

public interface Packet<T> {
}

// Stand-in for Minecraft 1.21.1's pong packet (see README).
package net.minecraft.network.protocol.common;

import net.minecraft.network.protocol.Packet;

public record ServerboundPongPacket(int id) implements Packet<Object> {
}

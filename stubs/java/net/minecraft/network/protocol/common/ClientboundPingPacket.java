// Stand-in for Minecraft 1.21.1's ping packet (see README).
package net.minecraft.network.protocol.common;

import net.minecraft.network.protocol.Packet;

public class ClientboundPingPacket implements Packet<Object> {
    private final int id;

    public ClientboundPingPacket(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}

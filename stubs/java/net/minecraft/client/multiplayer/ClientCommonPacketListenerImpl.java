// Stand-in for Minecraft 1.21.1's client packet listener (see README): the connection is standard
// output, and the payload flow is the game's.
package net.minecraft.client.multiplayer;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.ClientboundPingPacket;
import net.minecraft.network.protocol.common.ServerboundPongPacket;
import net.minecraft.network.protocol.common.custom.BrandPayload;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public abstract class ClientCommonPacketListenerImpl {
    public void handlePing(ClientboundPingPacket packet) {
        send(new ServerboundPongPacket(packet.getId()));
    }

    public void send(Packet<?> packet) {
        System.out.println("sent " + packet);
    }

    public void handleCustomPayload(ClientboundCustomPayloadPacket packet) {
        CustomPacketPayload payload = packet.payload();
        if (payload instanceof BrandPayload brand) {
            // The game keeps the brand as the server's brand; this stub prints it instead.
            System.out.println("server brand " + brand.brand());
        } else {
            handleCustomPayload(payload);
        }
    }

    protected abstract void handleCustomPayload(CustomPacketPayload payload);
}

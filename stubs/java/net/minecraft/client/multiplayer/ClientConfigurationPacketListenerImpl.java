// Stand-in for Minecraft 1.21.1's configuration listener (see README), one for each connection.
package net.minecraft.client.multiplayer;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.configuration.ClientConfigurationPacketListener;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public class ClientConfigurationPacketListenerImpl extends ClientCommonPacketListenerImpl
    implements ClientConfigurationPacketListener {
    @Override
    protected void handleCustomPayload(CustomPacketPayload payload) {
        System.out.println("handled " + payload);
    }

    /**
     * Where NeoForge sees that the server has no NeoForge.
     */
    public void handleEnabledFeatures() {
        NetworkRegistry.initializeOtherConnection(this);
    }

    @Override
    public void disconnect(String reason) {
        System.out.println("disconnected: " + reason);
    }
}

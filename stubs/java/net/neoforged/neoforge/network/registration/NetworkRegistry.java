// Stand-in for NeoForge 21.1's network registry (see README): the setup of a connection to a server
// without NeoForge.
package net.neoforged.neoforge.network.registration;

import java.util.List;
import java.util.Set;
import net.minecraft.network.protocol.configuration.ClientConfigurationPacketListener;
import net.neoforged.neoforge.network.configuration.CheckExtensibleEnums;
import net.neoforged.neoforge.network.configuration.CheckFeatureFlags;
import net.neoforged.neoforge.network.negotiation.NegotiationResult;

public final class NetworkRegistry {
    /**
     * NeoForge gathers the required channels from the mods' registered payloads; this stub fixes a
     * single one.
     */
    private static final List<String> REQUIRED_CHANNELS = List.of("examplemod:crystal_sync");

    private NetworkRegistry() {
    }

    public static void initializeOtherConnection(ClientConfigurationPacketListener listener) {
        // A server without NeoForge offers no payload channels.
        NegotiationResult result = negotiate(Set.of());
        if (!result.success()) {
            listener.disconnect("the server lacks the payload channels " + result.missingChannels());
            return;
        }
        if (!CheckExtensibleEnums.handleVanillaServerConnection(listener)) return;
        if (!CheckFeatureFlags.handleVanillaServerConnection(listener)) return;
        System.out.println("connection configured without NeoForge");
    }

    private static NegotiationResult negotiate(Set<String> serverChannels) {
        List<String> missing = REQUIRED_CHANNELS.stream().filter(channel -> !serverChannels.contains(channel)).toList();
        return new NegotiationResult(missing, missing.isEmpty());
    }
}

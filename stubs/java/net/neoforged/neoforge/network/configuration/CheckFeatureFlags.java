// Stand-in for NeoForge 21.1's feature-flag check (see README).
package net.neoforged.neoforge.network.configuration;

import net.minecraft.network.protocol.configuration.ClientConfigurationPacketListener;

public final class CheckFeatureFlags {
    private CheckFeatureFlags() {
    }

    public static boolean handleVanillaServerConnection(ClientConfigurationPacketListener listener) {
        // The stand-in modpack adds one feature flag, which a server without NeoForge lacks.
        listener.disconnect("the server lacks the feature flag examplemod:crystals");
        return false;
    }
}

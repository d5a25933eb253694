// Stand-in for NeoForge 21.1's extensible-enum check (see README).
package net.neoforged.neoforge.network.configuration;

import net.minecraft.network.protocol.configuration.ClientConfigurationPacketListener;

public final class CheckExtensibleEnums {
    private CheckExtensibleEnums() {
    }

    public static boolean handleVanillaServerConnection(ClientConfigurationPacketListener listener) {
        // The stand-in modpack extends one serverbound enum, which a server without NeoForge lacks.
        listener.disconnect("the server lacks the extended enum examplemod:crystal_action");
        return false;
    }
}

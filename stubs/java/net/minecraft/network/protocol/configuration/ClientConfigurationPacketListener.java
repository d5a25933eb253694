// Stand-in for Minecraft 1.21.1's configuration listener type (see README): the connection's
// disconnect stands on it.
package net.minecraft.network.protocol.configuration;

public interface ClientConfigurationPacketListener {
    void disconnect(String reason);
}

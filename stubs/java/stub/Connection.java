// Part of the stand-in client (see README): one connection to a server, whose packets come as
// lines.
package stub;

import io.netty.buffer.Unpooled;
import java.util.HexFormat;
import net.minecraft.client.multiplayer.ClientConfigurationPacketListenerImpl;
import net.minecraft.core.IdMapper;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.ClientboundPingPacket;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.BrandPayload;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.registries.GameData;

public class Connection {
    private ClientConfigurationPacketListenerImpl listener = new ClientConfigurationPacketListenerImpl();

    public void run(String line) {
        String[] words = line.split(" ", 2);
        String argument = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "configure" -> listener = new ClientConfigurationPacketListenerImpl();
            case "ping" -> listener.handlePing(new ClientboundPingPacket(Integer.parseInt(argument)));
            case "brand" -> listener.handleCustomPayload(new ClientboundCustomPayloadPacket(new BrandPayload(argument)));
            case "features" -> listener.handleEnabledFeatures();
            case "send" -> listener.send(new ServerboundCustomPayloadPacket(new BrandPayload(argument)));
            case "bool" -> {
                try {
                    System.out.println(new FriendlyByteBuf(Unpooled.wrappedBuffer(HexFormat.of().parseHex(argument))).readBoolean());
                } catch (RuntimeException error) {
                    System.out.println(error);
                }
            }
            case "states" -> {
                IdMapper<BlockState> states = GameData.getBlockStateIDMap();
                for (int id = 0; states.byId(id) != null; id++) System.out.println(id + " " + states.byId(id));
            }
            default -> System.out.println("unknown command: " + line);
        }
    }
}

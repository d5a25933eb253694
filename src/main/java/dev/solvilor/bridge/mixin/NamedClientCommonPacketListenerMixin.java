/*
 * Hooks the client's common packet listener so the bridge is switched on by a ping probe and, once
 * on, controls custom payload traffic in both directions. The pong reply's id goes through
 * BridgeState.acknowledge, which may replace it. Outbound custom payload packets are cancelled,
 * and inbound ones go to BridgeState.handleCustomPayload instead of the regular handler.
 */
package dev.solvilor.bridge.mixin;

import dev.solvilor.bridge.BridgeState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(
    targets = "net.minecraft.client.multiplayer.ClientCommonPacketListenerImpl",
    remap = false
)
abstract class NamedClientCommonPacketListenerMixin {
    /**
     * Rewrites the first constructor argument of the pong packet, so a probe ping is answered with
     * the acknowledgement value and any other ping id is echoed unchanged.
     */
    @ModifyArg(
        method = "handlePing",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/network/protocol/common/ServerboundPongPacket;<init>(I)V"),
        index = 0
    )
    private int solviLor$acknowledgeProbe(int id) {
        return BridgeState.acknowledge(id);
    }

    /**
     * While the bridge is active, serverbound custom payload packets are not sent.
     */
    @Inject(method = "send(Lnet/minecraft/network/protocol/Packet;)V", at = @At("HEAD"), cancellable = true)
    private void solviLor$dropOutboundModPayload(@Coerce Object packet, CallbackInfo callback) {
        // Matches the exact class name, so no compile-time reference to the packet class is
        // needed; a subclass with another name would not match.
        if (BridgeState.isActive()
            && packet.getClass().getName().equals(
                "net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket"
            )) {
            callback.cancel();
        }
    }

    /**
     * While the bridge is active, inbound custom payloads are handed to the bridge
     * and kept from the regular payload handler.
     */
    @Inject(
        method = "handleCustomPayload(Lnet/minecraft/network/protocol/common/ClientboundCustomPayloadPacket;)V",
        at = @At("HEAD"),
        cancellable = true
    )
    private void solviLor$dropInboundUnknownPayload(@Coerce Object packet, CallbackInfo callback) {
        if (BridgeState.isActive()) {
            // The packet is cancelled whatever handleCustomPayload returns, so payloads other than
            // brand are also discarded while active.
            BridgeState.handleCustomPayload(packet);
            callback.cancel();
        }
    }
}

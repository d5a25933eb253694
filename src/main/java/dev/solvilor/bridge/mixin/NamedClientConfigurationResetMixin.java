/*
 * Clears all bridge state at the start of the client configuration listener's constructor, so each
 * new configuration phase begins with the bridge off and any saved block-state IDs put back.
 */
package dev.solvilor.bridge.mixin;

import dev.solvilor.bridge.BridgeState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(
    targets = "net.minecraft.client.multiplayer.ClientConfigurationPacketListenerImpl",
    remap = false
)
abstract class NamedClientConfigurationResetMixin {
    @Inject(method = "<init>", at = @At("HEAD"))
    private static void solviLor$resetBridgeState(CallbackInfo callback) {
        BridgeState.reset();
    }
}

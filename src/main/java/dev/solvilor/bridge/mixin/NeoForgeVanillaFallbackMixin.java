package dev.solvilor.bridge.mixin;

import dev.solvilor.bridge.BridgeState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.neoforged.neoforge.network.registration.NetworkRegistry", remap = false)
abstract class NeoForgeVanillaFallbackMixin {
    private static final String CLIENT_CONNECTION =
        "initializeOtherConnection(Lnet/minecraft/network/protocol/configuration/ClientConfigurationPacketListener;)V";

    /**
     * Lets the guards pass while NeoForge checks a server without NeoForge.
     */
    @Inject(method = CLIENT_CONNECTION, at = @At("HEAD"))
    private static void solviLor$beginVanillaFallback(CallbackInfo callback) {
        BridgeState.beginNeoForgeVanillaFallback();
    }

    /**
     * Every return, the early ones after a disconnect included, drops the thread flag.
     */
    @Inject(method = CLIENT_CONNECTION, at = @At("RETURN"))
    private static void solviLor$endVanillaFallback(CallbackInfo callback) {
        BridgeState.endNeoForgeVanillaFallback();
    }

    /**
     * The connection was set up to its end, so the bridge stays on.
     */
    @Inject(method = CLIENT_CONNECTION, at = @At("TAIL"))
    private static void solviLor$completeVanillaFallback(CallbackInfo callback) {
        BridgeState.completeNeoForgeVanillaFallback();
    }
}

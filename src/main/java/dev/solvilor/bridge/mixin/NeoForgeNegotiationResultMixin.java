package dev.solvilor.bridge.mixin;

import dev.solvilor.bridge.BridgeState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "net.neoforged.neoforge.network.negotiation.NegotiationResult", remap = false)
abstract class NeoForgeNegotiationResultMixin {
    /**
     * While the bridge or the vanilla fallback is active, a failed payload
     * negotiation is reported as successful.
     */
    @Inject(method = "success", at = @At("RETURN"), cancellable = true)
    private void solviLor$acceptMissingServerPayloads(CallbackInfoReturnable<Boolean> callback) {
        // Only a false result is replaced, and true passes through unchanged. getReturnValueZ
        // reads the primitive boolean.
        if ((BridgeState.isActive() || BridgeState.isNeoForgeVanillaFallback())
            && !callback.getReturnValueZ()) {
            callback.setReturnValue(true);
        }
    }
}

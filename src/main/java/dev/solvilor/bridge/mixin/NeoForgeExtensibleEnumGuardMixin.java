/*
 * Lets NeoForge's extensible-enum check on a vanilla server connection succeed when the bridge is
 * on or the current thread is in a fallback attempt, by returning true before the check runs;
 * otherwise the original check proceeds.
 */
package dev.solvilor.bridge.mixin;

import dev.solvilor.bridge.BridgeState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(
    targets = "net.neoforged.neoforge.network.configuration.CheckExtensibleEnums",
    remap = false
)
abstract class NeoForgeExtensibleEnumGuardMixin {
    @Inject(method = "handleVanillaServerConnection", at = @At("HEAD"), cancellable = true)
    private static void solviLor$allowVanillaLayout(CallbackInfoReturnable<Boolean> callback) {
        if (BridgeState.isActive() || BridgeState.isNeoForgeVanillaFallback()) {
            callback.setReturnValue(true);
        }
    }
}

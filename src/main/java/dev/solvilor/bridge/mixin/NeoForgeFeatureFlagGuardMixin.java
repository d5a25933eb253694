/*
 * Makes NeoForge's feature-flag check on a vanilla server connection report success while the
 * bridge or the current thread's fallback marker is on. @Pseudo and require = 0 make the target
 * class and the injection optional, so the game still starts when either is absent.
 */
package dev.solvilor.bridge.mixin;

import dev.solvilor.bridge.BridgeState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(
    targets = "net.neoforged.neoforge.network.configuration.CheckFeatureFlags",
    remap = false
)
abstract class NeoForgeFeatureFlagGuardMixin {
    @Inject(
        method = "handleVanillaServerConnection",
        at = @At("HEAD"),
        cancellable = true,
        require = 0
    )
    private static void solviLor$allowVanillaFlags(CallbackInfoReturnable<Boolean> callback) {
        if (BridgeState.isActive() || BridgeState.isNeoForgeVanillaFallback()) {
            callback.setReturnValue(true);
        }
    }
}

package dev.solvilor.bridge.mixin;

import dev.solvilor.bridge.BridgeState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "net.minecraft.network.FriendlyByteBuf", remap = false)
abstract class NeoForgeBooleanTailPaddingMixin {
    @Shadow public abstract int readableBytes();

    /**
     * While the bridge is active, a boolean read at the end of the buffer
     * yields false instead of failing.
     */
    @Inject(method = "readBoolean", at = @At("HEAD"), cancellable = true)
    private void solviLor$defaultMissingExtensionFlag(CallbackInfoReturnable<Boolean> callback) {
        // Only an exhausted buffer is affected. With any bytes left, the normal read runs.
        if (BridgeState.isActive() && this.readableBytes() == 0) {
            callback.setReturnValue(false);
        }
    }
}

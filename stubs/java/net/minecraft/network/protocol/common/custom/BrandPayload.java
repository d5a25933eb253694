// Stand-in for Minecraft 1.21.1's brand payload (see README).
package net.minecraft.network.protocol.common.custom;

import net.minecraft.resources.ResourceLocation;

public record BrandPayload(String brand) implements CustomPacketPayload {
    public static final Type<BrandPayload> TYPE = new Type<>(ResourceLocation.parse("brand"));

    @Override
    public Type<BrandPayload> type() {
        return TYPE;
    }
}

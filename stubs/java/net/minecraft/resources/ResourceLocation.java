// Stand-in for Minecraft 1.21.1's resource location (see README).
package net.minecraft.resources;

public record ResourceLocation(String namespace, String path) {
    /**
     * Unlike the game, this stub accepts any characters.
     */
    public static ResourceLocation parse(String location) {
        int separator = location.indexOf(':');
        return separator < 0
            ? new ResourceLocation("minecraft", location)
            : new ResourceLocation(location.substring(0, separator), location.substring(separator + 1));
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}

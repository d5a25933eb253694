// Stand-in for Minecraft 1.21.1's registries (see README): the stand-in modpack's four blocks.
package net.minecraft.core.registries;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

public final class BuiltInRegistries {
    public static final Registry<Block> BLOCK = blocks(
        new Block("minecraft:air"),
        new Block("minecraft:stone"),
        new Block("examplemod:glow_crystal"),
        new Block("minecraft:oak_log", new Property("axis", "x", "y", "z"))
    );

    private BuiltInRegistries() {
    }

    /**
     * Like the game's block registry, it answers its first entry, air, for an unknown name.
     */
    private static Registry<Block> blocks(Block... blocks) {
        Map<ResourceLocation, Block> byName = new LinkedHashMap<>();
        for (Block block : blocks) byName.put(block.getId(), block);
        return new Registry<>() {
            @Override
            public Block get(ResourceLocation name) {
                return byName.getOrDefault(name, blocks[0]);
            }

            @Override
            public Iterator<Block> iterator() {
                return byName.values().iterator();
            }
        };
    }
}

// Stand-in for Minecraft's texture manager: registered textures by id.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public final class TextureManager {
    private final Map<Identifier, DynamicTexture> textures = new HashMap<>();

    public void register(Identifier id, DynamicTexture texture) {
        textures.put(id, texture);
    }

    public void release(Identifier id) {
        textures.remove(id);
    }

    public DynamicTexture getTexture(Identifier id) {
        // An unregistered id gives null here; Minecraft loads it instead.
        return textures.get(id);
    }
}

// Stand-in for Minecraft's texture setup, for builds and runs here only.
package net.minecraft.client.gui.render;

public record TextureSetup() {
    public static TextureSetup noTexture() {
        return new TextureSetup();
    }
}

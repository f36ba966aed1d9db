package dev.beldavik.render;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

/**
 * Thin wrapper around the Minecraft rendering calls the HUD uses, so the card code above it
 * doesn't touch the graphics API directly.
 */
final class Gfx {
    private Gfx() {}

    /** GUI scale, rounded to an integer. */
    static int guiScale() {
        return Math.round(Minecraft.getInstance().getWindow().getGuiScale());
    }

    /** Pose-stack bracket, named by intent rather than by the stack's API. */
    static void push(GuiGraphicsExtractor g) {
        // Every push needs a matching pop within the same draw, or later transforms inherit this
        // one.
        g.pose().pushMatrix();
    }

    static void pop(GuiGraphicsExtractor g) {
        g.pose().popMatrix();
    }

    /** Translation on the GUI stack, in GUI units. */
    static void translate(GuiGraphicsExtractor g, float x, float y) {
        g.pose().translate(x, y);
    }

    /** Uniform scale on the GUI stack. */
    static void scale(GuiGraphicsExtractor g, float s) {
        g.pose().scale(s, s);
    }

    /** Scissor from GUI-unit bounds, rounded to whole units. */
    static void enableScissor(GuiGraphicsExtractor g, float x0, float y0, float x1, float y1, int guiScale) {
        g.enableScissor(Math.round(x0), Math.round(y0), Math.round(x1), Math.round(y1));
    }

    /** Uploads top-row-first ARGB pixels as a texture under the mod's namespace and returns its id. */
    static Identifier createTexture(String path, int[] argb, int width, int height) {
        // Every pixel is written below, so nothing depends on the image's initial contents.
        NativeImage image = new NativeImage(width, height, false);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = argb[y * width + x];
                image.setPixel(x, y, c);
            }
        }
        // The path must be valid for an Identifier; Artwork passes "artwork/" plus a counter, so
        // each texture gets its own id.
        Identifier id = Identifier.fromNamespaceAndPath("beldavik", path);
        DynamicTexture texture = new DynamicTexture(() -> "Spotify Island artwork", image);
        Minecraft.getInstance().getTextureManager().register(id, texture);
        return id;
    }

    /** Frees what {@link #createTexture} registered. */
    static void releaseTexture(Identifier id) {
        // The caller must drop the id afterwards; Artwork clears its map right after releasing.
        Minecraft.getInstance().getTextureManager().release(id);
    }

    /**
     * Blits a square {@code regionSize} region from a {@code texSize} texture, scaled to
     * {@code size} on screen, tinted by the ARGB color {@code argb} (opaque white = unmodified).
     */
    static void blit(GuiGraphicsExtractor g, Identifier tex, int x, int y, int size, int u, int v, int regionSize, int texSize, int argb) {
        // regionSize serves as both region width and height and texSize as both texture
        // dimensions, so only square regions of square textures can be drawn.
        g.blit(RenderPipelines.GUI_TEXTURED, tex, x, y, u, v, size, size, regionSize, regionSize, texSize, texSize, argb);
    }
}

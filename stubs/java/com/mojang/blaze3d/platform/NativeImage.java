// Stand-in for Minecraft's native image: ARGB pixels kept in a Java2D image.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;

public final class NativeImage {
    private final BufferedImage image;

    /**
     * useCalloc is ignored here, and no native memory is allocated, unlike Minecraft.
     */
    public NativeImage(int width, int height, boolean useCalloc) {
        image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    }

    public void setPixel(int x, int y, int argb) {
        image.setRGB(x, y, argb);
    }

    public int getPixel(int x, int y) {
        return image.getRGB(x, y);
    }

    public int getWidth() {
        return image.getWidth();
    }

    public int getHeight() {
        return image.getHeight();
    }

    public BufferedImage toBufferedImage() {
        return image;
    }
}

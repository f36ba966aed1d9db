// Stand-in for Minecraft's render target: the last frame, as an image.
package com.mojang.blaze3d.pipeline;

import java.awt.image.BufferedImage;

public final class RenderTarget {
    public BufferedImage image;
}

// Stand-in for Minecraft's game renderer: owns the frame image.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;

public final class GameRenderer {
    private final RenderTarget target = new RenderTarget();

    public RenderTarget mainRenderTarget() {
        return target;
    }
}

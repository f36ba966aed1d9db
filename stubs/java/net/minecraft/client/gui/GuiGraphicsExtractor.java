// Stand-in for Minecraft's GUI graphics: each call is queued on the frame's GuiRenderState with the
// pose and scissor of the moment, and painted plainly (quads, text, blits) into the frame image.
package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.NativeImage;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

public final class GuiGraphicsExtractor {
    private final Minecraft minecraft;
    private final GuiRenderState guiRenderState;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final Deque<ScreenRectangle> scissors = new ArrayDeque<>();

    public GuiGraphicsExtractor(Minecraft minecraft, GuiRenderState state) {
        this.minecraft = minecraft;
        this.guiRenderState = state;
    }

    public int guiWidth() {
        return minecraft.getWindow().getGuiScaledWidth();
    }

    public int guiHeight() {
        return minecraft.getWindow().getGuiScaledHeight();
    }

    public Matrix3x2fStack pose() {
        return pose;
    }

    /** Scissor from a rectangle taken through the current pose, within the enclosing one. */
    public void enableScissor(int x0, int y0, int x1, int y1) {
        Vector2f a = pose.transformPosition(x0, y0, new Vector2f());
        Vector2f b = pose.transformPosition(x1, y1, new Vector2f());
        int left = (int) Math.floor(Math.min(a.x, b.x));
        int top = (int) Math.floor(Math.min(a.y, b.y));
        ScreenRectangle r = new ScreenRectangle(left, top,
                Math.max(0, (int) Math.ceil(Math.max(a.x, b.x)) - left), Math.max(0, (int) Math.ceil(Math.max(a.y, b.y)) - top));
        ScreenRectangle outer = scissors.peek();
        if (outer != null) {
            r = r.intersection(outer);
            if (r == null) {
                r = new ScreenRectangle(0, 0, 0, 0);
            }
        }
        scissors.push(r);
    }

    public void disableScissor() {
        scissors.pop();
    }

    public void fill(int x0, int y0, int x1, int y1, int color) {
        Matrix3x2f p = new Matrix3x2f(pose);
        ScreenRectangle scissor = scissors.peek();
        Vector2f a = p.transformPosition(x0, y0, new Vector2f());
        Vector2f b = p.transformPosition(x1, y1, new Vector2f());
        guiRenderState.add((g, scale) -> GuiRenderState.quad(g, scale, a.x, a.y, b.x, b.y, color, color, scissor));
    }

    public void text(Font font, Component text, int x, int y, int color) {
        text(font, text, x, y, color, true);
    }

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
        if ((color >>> 24) == 0) {
            return;
        }
        // Only the style's font and bold flag are used here; Minecraft also applies the
        // component's own colours, italics and other formatting.
        java.awt.Font face = font.face(text.getStyle());
        String s = text.getString();
        guiRenderState.texts.add(s);
        draw((g, at) -> {
            g.transform(at);
            g.translate(x, y);
            if (face == null) {
                g.setColor(new Color(color, true));
                for (int i = 0; i < s.length(); i++) {
                    g.drawRect(i * 6, 0, 4, 7);
                }
                return;
            }
            g.setFont(face);
            if (shadow) {
                int dark = (color & 0xFF000000) | ((color & 0xFCFCFC) >> 2);
                g.setColor(new Color(dark, true));
                g.drawString(s, 1, 8);
            }
            g.setColor(new Color(color, true));
            g.drawString(s, 0, 7);
        });
    }

    public void centeredText(Font font, Component text, int x, int y, int color) {
        text(font, text, x - font.width(text) / 2, y, color, true);
    }

    /** Draws a region of a registered texture, with the colour's alpha as opacity. */
    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
                     int regionWidth, int regionHeight, int textureWidth, int textureHeight, int color) {
        // This stub ignores the pipeline and the colour's red, green and blue, using only its
        // alpha; Minecraft draws with the given pipeline and tints the texture by the full colour.
        NativeImage image = minecraft.getTextureManager().getTexture(texture).getPixels();
        draw((g, at) -> {
            g.transform(at);
            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (color >>> 24) / 255f));
            float sx = image.getWidth() / (float) textureWidth;
            float sy = image.getHeight() / (float) textureHeight;
            g.drawImage(image.toBufferedImage(), x, y, x + width, y + height, Math.round(u * sx), Math.round(v * sy),
                    Math.round((u + regionWidth) * sx), Math.round((v + regionHeight) * sy), null);
        });
    }

    private interface Draw {
        void draw(Graphics2D g, AffineTransform pose);
    }

    private void draw(Draw d) {
        Matrix3x2f p = new Matrix3x2f(pose);
        ScreenRectangle scissor = scissors.peek();
        guiRenderState.add((g, scale) -> {
            Graphics2D copy = (Graphics2D) g.create();
            GuiRenderState.clip(copy, scale, scissor);
            copy.scale(scale, scale);
            d.draw(copy, new AffineTransform(p.m00(), p.m01(), p.m10(), p.m11(), p.m20(), p.m21()));
            copy.dispose();
        });
    }
}

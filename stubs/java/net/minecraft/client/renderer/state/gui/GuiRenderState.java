// Stand-in for Minecraft's GUI render state: what a frame submitted, painted in order into a
// Java2D image (GUI units times the GUI scale give pixels). Quads come in as vertices.
package net.minecraft.client.renderer.state.gui;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import net.minecraft.client.gui.navigation.ScreenRectangle;

import org.joml.Matrix3x2fc;
import org.joml.Vector2f;

public final class GuiRenderState {
    private final List<BiConsumer<Graphics2D, Float>> ops = new ArrayList<>();
    /** The strings drawn this frame, in order, as the game's text elements hold them. */
    public final List<String> texts = new ArrayList<>();

    public void addGuiElement(GuiElementRenderState element) {
        ops.add((g, scale) -> {
            List<float[]> vertices = new ArrayList<>();
            element.buildVertices(new VertexConsumer() {
                @Override
                public VertexConsumer addVertexWith2DPose(Matrix3x2fc pose, float x, float y) {
                    Vector2f p = pose.transformPosition(x, y, new Vector2f());
                    vertices.add(new float[] {p.x, p.y, 0});
                    return this;
                }

                @Override
                public VertexConsumer setColor(int argb) {
                    vertices.get(vertices.size() - 1)[2] = Float.intBitsToFloat(argb);
                    return this;
                }
            });
            for (int i = 0; i + 3 < vertices.size(); i += 4) {
                float[] a = vertices.get(i);
                float[] c = vertices.get(i + 2);
                quad(g, scale, a[0], a[1], c[0], c[1], Float.floatToRawIntBits(a[2]),
                        Float.floatToRawIntBits(vertices.get(i + 1)[2]), element.scissorArea());
            }
        });
    }

    /** Queues a draw of the stand-in's own (text, blit, fill). */
    public void add(BiConsumer<Graphics2D, Float> op) {
        ops.add(op);
    }

    public void paint(Graphics2D g, float scale) {
        for (BiConsumer<Graphics2D, Float> op : ops) {
            op.accept(g, scale);
        }
        g.setClip(null);
    }

    /** An axis-aligned quad in GUI units with a vertical gradient, clipped to the scissor. */
    public static void quad(Graphics2D g, float scale, float x0, float y0, float x1, float y1,
                            int top, int bottom, ScreenRectangle scissor) {
        clip(g, scale, scissor);
        float left = Math.min(x0, x1) * scale;
        float right = Math.max(x0, x1) * scale;
        float upper = Math.min(y0, y1) * scale;
        float lower = Math.max(y0, y1) * scale;
        g.setPaint(top == bottom ? new Color(top, true)
                : new GradientPaint(0, upper, new Color(top, true), 0, lower, new Color(bottom, true)));
        g.fill(new Rectangle2D.Float(left, upper, right - left, lower - upper));
    }

    public static void clip(Graphics2D g, float scale, ScreenRectangle scissor) {
        g.setClip(scissor == null ? null : new Rectangle2D.Float(scissor.x() * scale, scissor.y() * scale,
                scissor.width() * scale, scissor.height() * scale));
    }
}

/*
 * Collects axis-aligned quads, each with a top and a bottom color, into one growable float array
 * and hands them to the GUI renderer as a single element. Each fill call records a quad and widens
 * a running bounding box. submit then copies the current pose and optional clip, maps the box
 * through that pose to get screen bounds, and registers the batch with the GUI render state, which
 * it reaches by reflection. buildVertices emits four vertices per recorded quad through the pose
 * captured in submit, so all fill calls must come before submit.
 */
package dev.beldavik.render;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.lang.reflect.Field;
import java.util.Arrays;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.state.gui.GuiElementRenderState;
import net.minecraft.client.renderer.state.gui.GuiRenderState;

import org.joml.Matrix3x2f;
import org.joml.Vector2f;

/**
 * {@link GuiElementRenderState} batching flat-color quads into a single GUI element drawn with
 * the stock GUI pipeline.
 */
final class ShapeBatch implements GuiElementRenderState {
    private static final int STRIDE = 6; // x0, y0, x1, y1, topColor, bottomColor

    /**
     * Starts with room for 64 quads and doubles when full; only the first count * STRIDE floats
     * hold data.
     */
    private float[] quads = new float[64 * STRIDE];
    private int count;
    /**
     * The bounds start inverted so that the first fill sets them outright; submit returns on an
     * empty batch, so these sentinels never reach the transform.
     */
    private float minX = Float.MAX_VALUE;
    private float minY = Float.MAX_VALUE;
    private float maxX = -Float.MAX_VALUE;
    private float maxY = -Float.MAX_VALUE;

    private static Field guiRenderStateField;
    // Filled in by submit().
    private Matrix3x2f pose;
    private ScreenRectangle bounds;
    private ScreenRectangle scissor;

    void fill(float x0, float y0, float x1, float y1, int argb) {
        fill(x0, y0, x1, y1, argb, argb);
    }

    /** Vertical-gradient quad — top row color to bottom row color. */
    void fill(float x0, float y0, float x1, float y1, int top, int bottom) {
        // Empty or inverted rectangles are dropped, and so are quads whose two colors both have
        // zero alpha, so they neither use space nor widen the bounds.
        if (x1 <= x0 || y1 <= y0 || ((top | bottom) >>> 24) == 0) {
            return;
        }
        // Doubling once is enough because each call adds exactly one quad of STRIDE floats.
        if ((count + 1) * STRIDE > quads.length) {
            quads = Arrays.copyOf(quads, quads.length * 2);
        }
        int i = count++ * STRIDE;
        quads[i] = x0;
        quads[i + 1] = y0;
        quads[i + 2] = x1;
        quads[i + 3] = y1;
        // Colors are stored as float bit patterns so that the array holds a single type;
        // buildVertices turns them back into ints with floatToRawIntBits.
        quads[i + 4] = Float.intBitsToFloat(top);
        quads[i + 5] = Float.intBitsToFloat(bottom);
        minX = Math.min(minX, x0);
        minY = Math.min(minY, y0);
        maxX = Math.max(maxX, x1);
        maxY = Math.max(maxY, y1);
    }

    /**
     * Captures the current pose and scissor and submits the batch as one GUI element; nothing
     * is submitted when the batch is empty or fully clipped.
     */
    void submit(GuiGraphicsExtractor g, int[] clip) {
        if (count == 0) {
            return;
        }
        pose = new Matrix3x2f(g.pose());
        // The clip array is read as x, y, width, height.
        scissor = clip == null ? null : new ScreenRectangle(clip[0], clip[1], clip[2], clip[3]);

        // Only the two extreme corners are mapped; taking the min and max of the results keeps the
        // rectangle ordered even when the pose flips an axis.
        Vector2f a = pose.transformPosition(minX, minY, new Vector2f());
        Vector2f b = pose.transformPosition(maxX, maxY, new Vector2f());
        int bx0 = (int) Math.floor(Math.min(a.x, b.x));
        int by0 = (int) Math.floor(Math.min(a.y, b.y));
        int bx1 = (int) Math.ceil(Math.max(a.x, b.x));
        int by1 = (int) Math.ceil(Math.max(a.y, b.y));
        // The size is at least 1, so a sub-pixel batch still gets a real rectangle: a span from
        // 10.2 to 10.4 floors and ceils to 10..11, width 1.
        ScreenRectangle full = new ScreenRectangle(bx0, by0, Math.max(1, bx1 - bx0), Math.max(1, by1 - by0));
        // When the clip and the batch do not overlap, intersection yields null and nothing is
        // submitted.
        bounds = scissor != null ? full.intersection(scissor) : full;
        if (bounds == null) {
            return;
        }
        renderState(g).addGuiElement(this);
    }

    private static GuiRenderState renderState(GuiGraphicsExtractor g) {
        try {
            // The field is looked up once and cached in a static, which every batch then shares.
            if (guiRenderStateField == null) {
                // Locate the field by its type rather than by name.
                for (Field f : GuiGraphicsExtractor.class.getDeclaredFields()) {
                    if (f.getType() == GuiRenderState.class) {
                        f.setAccessible(true);
                        guiRenderStateField = f;
                        break;
                    }
                }
            }
            return (GuiRenderState) guiRenderStateField.get(g);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Spotify Island: can't reach the GUI render state", e);
        }
    }

    @Override
    public void buildVertices(VertexConsumer consumer) {
        // The vertices go top-left, bottom-left, bottom-right, top-right; the top edge takes the
        // top color and the bottom edge the bottom color, which makes the vertical gradient.
        for (int q = 0; q < count; q++) {
            int i = q * STRIDE;
            float x0 = quads[i];
            float y0 = quads[i + 1];
            float x1 = quads[i + 2];
            float y1 = quads[i + 3];
            int top = Float.floatToRawIntBits(quads[i + 4]);
            int bottom = Float.floatToRawIntBits(quads[i + 5]);
            vertex(consumer, x0, y0, top);
            vertex(consumer, x0, y1, bottom);
            vertex(consumer, x1, y1, bottom);
            vertex(consumer, x1, y0, top);
        }
    }

    private void vertex(VertexConsumer consumer, float x, float y, int color) {
        consumer.addVertexWith2DPose(pose, x, y).setColor(color);
    }

    @Override
    public RenderPipeline pipeline() {
        return RenderPipelines.GUI;
    }

    @Override
    public TextureSetup textureSetup() {
        return TextureSetup.noTexture();
    }

    @Override
    public ScreenRectangle scissorArea() {
        return scissor;
    }

    @Override
    public ScreenRectangle bounds() {
        return bounds;
    }
}

/*
 * Tests parts of IslandRenderer on their own: the timed auto-expand after a track change and the
 * toggle key, the left edge for each anchor, the m:ss time text, hiding a paused track, and a
 * square ring built from quads. Times are passed in nanoseconds as multiples of S. The ring is
 * checked by replaying its vertices into a 10x10 coverage grid.
 */
package dev.beldavik.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.beldavik.IslandConfig;
import dev.beldavik.TestGame;
import dev.beldavik.media.TrackInfo;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.state.gui.GuiRenderState;

import org.joml.Matrix3x2fc;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class IslandRendererTest {
    /**
     * S is one second in nanoseconds, so with 4f, 4 * S - 1 is the last instant of a four-second
     * window.
     */
    private static final long S = 1_000_000_000L;

    @BeforeAll
    static void host() throws Exception {
        TestGame.start();
    }

    @Test
    void newTrackAutoExpandsForItsWindowAndTheKeyEndsItEarly() {
        IslandRenderer island = new IslandRenderer();
        assertTrue(island.expanded("a", 4f, 0));
        assertTrue(island.expanded("a", 4f, 4 * S - 1));
        // At exactly 4 * S the window has closed, so its end is exclusive.
        assertFalse(island.expanded("a", 4f, 4 * S));
        // A new id, b, opens a fresh window that counts from its own time.
        assertTrue(island.expanded("b", 4f, 5 * S));
        island.toggleExpanded(); // collapses and ends the window
        assertFalse(island.expanded("b", 4f, 6 * S));
        island.toggleExpanded();
        assertTrue(island.expanded("b", 4f, 20 * S)); // the user's choice stays
        assertFalse(new IslandRenderer().expanded("c", 0f, 0)); // 0 = never
    }

    @Test
    void anchorsPlaceTheLeftEdge() {
        assertEquals(10f, IslandRenderer.left(IslandConfig.Anchor.TOP_LEFT, 800, 200, 10));
        // Centred gives (800 - 200) / 2 = 300, plus the margin of 10, which is 310; TOP_RIGHT
        // gives 800 - 200 - 10 = 590.
        assertEquals(310f, IslandRenderer.left(IslandConfig.Anchor.TOP_CENTER, 800, 200, 10));
        assertEquals(590f, IslandRenderer.left(IslandConfig.Anchor.TOP_RIGHT, 800, 200, 10));
    }

    @Test
    void timesAreMinutesAndPaddedSeconds() {
        assertEquals("0:00", IslandRenderer.time(-5));
        // 65 999 ms truncates to 65 s, shown as 1:05, and the -5 above is clamped to 0:00.
        assertEquals("1:05", IslandRenderer.time(65_999));
        assertEquals("12:00", IslandRenderer.time(720_000));
    }

    @Test
    void pausedTrackShowsOnlyWhenAllowed() throws Exception {
        TrackInfo paused = new TrackInfo("p", "Quiet Song", "Someone", "", 100_000, 5_000, false, null, 0);
        IslandConfig config = new IslandConfig();
        config.showWhenPaused = false;
        // frames returns only the last frame's texts, so the empty list means that frame drew no
        // text.
        assertEquals(List.of(), frames(new IslandRenderer(), paused, config));
        config.showWhenPaused = true;
        assertTrue(frames(new IslandRenderer(), paused, config).stream().anyMatch(s -> s.contains("Quiet")));
    }

    @Test
    void squareRingThickerThanItsRadiusHasAllFourEdges() {
        ShapeBatch batch = new ShapeBatch();
        // This is a 10x10 square with radius 0 and a ring 2 wide, so the ring is thicker than its
        // radius.
        Paint.roundedRing(batch, 0, 0, 10, 10, 0, 2, 0xFFFFFFFF, 0xFFFFFFFF);
        List<float[]> corners = new ArrayList<>();
        batch.buildVertices(new VertexConsumer() {
            @Override
            public VertexConsumer addVertexWith2DPose(Matrix3x2fc pose, float x, float y) {
                corners.add(new float[] {x, y});
                return this;
            }

            @Override
            public VertexConsumer setColor(int argb) {
                return this;
            }
        });
        int[][] painted = new int[10][10];
        // Each quad yields four vertices, the first and third are taken as opposite corners, and
        // every pixel in that box is counted.
        for (int q = 0; q < corners.size(); q += 4) {
            float[] a = corners.get(q), c = corners.get(q + 2);
            for (int y = (int) a[1]; y < c[1]; y++) for (int x = (int) a[0]; x < c[0]; x++) painted[y][x]++;
        }
        for (int y = 0; y < 10; y++) {
            for (int x = 0; x < 10; x++) {
                // Each pixel within 2 of the border must be painted exactly once, so overlapping
                // corners fail as well as gaps, and the inside must stay empty.
                boolean edge = x < 2 || y < 2 || x >= 8 || y >= 8;
                assertEquals(edge ? 1 : 0, painted[y][x], "pixel " + x + "," + y);
            }
        }
    }

    /**
     * This renders ten frames 20 ms apart so animations can progress, and returns the texts of the
     * last one.
     */
    private static List<String> frames(IslandRenderer island, TrackInfo track, IslandConfig config) throws Exception {
        GuiRenderState state = null;
        for (int i = 0; i < 10; i++) {
            state = new GuiRenderState();
            island.render(new GuiGraphicsExtractor(TestGame.mc, state), track, config);
            Thread.sleep(20);
        }
        return state.texts;
    }
}
